/*
 * Moves one needle image by animating its rotation from the last angle to an angle proportional to
 * the value. rotate maps the value linearly from 0..mMaxValue onto 0..mMaxAngle, clamping values
 * above the maximum. It also stores the end angle, so the next animation starts where this one
 * stopped.
 */
package tools.powersports.motorscan.fragment.dashboard;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

class DashboardArrow {
    private ImageView mArrow;
    private float mMaxAngle;
    private float mMaxValue;
    /**
     * Angle the needle was last sent to; it is the start point of the next rotation.
     */
    private float endAngle;
    private static final int DURATION = 500;

    DashboardArrow(ImageView arrow, float maxAngle, float maxValue) {
        mArrow = arrow;
        endAngle = 0;
        mMaxAngle = maxAngle;
        mMaxValue = maxValue;
    }

    void rotate(float value) {
        value = value > mMaxValue ? mMaxValue : value; //Protection for over max value
        // For example, with a max angle of 252.5 and a max value of 8000, a value of 4000 gives
        // 126.25 degrees.
        float endAngle = mMaxAngle * value / mMaxValue; // formula for received values
        endAngle = endAngle > mMaxAngle ? mMaxAngle : endAngle; //Protection for over max angle

        RotateAnimation animRotate = new RotateAnimation(this.endAngle, endAngle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        this.endAngle = endAngle;
        animRotate.setDuration(DURATION);
        // Keeps the needle at the end angle after the 500 ms animation finishes.
        animRotate.setFillAfter(true);
        animRotate.setInterpolator(new LinearInterpolator());
        mArrow.startAnimation(animRotate);
    }

    ImageView getArrow() {
        return mArrow;
    }

    void setMaxValue(float newValue) {
        mMaxValue = newValue;
    }

}
