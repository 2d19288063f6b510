/*
 * Shows a numeric reading in a text view, clamped to a min..max range that setUnits can change for
 * other units.
 */
package tools.powersports.motorscan.fragment.dashboard;

import android.view.View;
import android.widget.TextView;

class DashboardDigits {
    private TextView mDigit;
    private float mMaxValue;
    private float mMinValue;

    DashboardDigits(TextView digit, float minValue, float maxValue) {
        mDigit = digit;
        mMinValue = minValue;
        mMaxValue = maxValue;
    }

    void setText(String value) {

        value = value.replace(",", "."); // decimal comma to period

        // clamp the value to the allowed range
        if(Float.parseFloat(value) < mMinValue) value = String.valueOf(mMinValue);
        // For example, with the range -16..239 the text "250" is shown as "239.0", because the
        // limit is printed through String.valueOf(float).
        if(Float.parseFloat(value) > mMaxValue) value = String.valueOf(mMaxValue);
        mDigit.setVisibility(View.VISIBLE);
        if (mDigit != null) mDigit.setText(value);
    }

    void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
    }
    void setMinValue(float minValue) {
        mMinValue = minValue;
    }
    /**
     * Called from CommandsHandler.onDestroy; the next setText makes the view visible again.
     */
    void setVisibilityGone() {
        mDigit.setVisibility(View.GONE);
    }

}
