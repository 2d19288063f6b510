/*
 * Wraps a DonutProgress view so that a raw reading within a configurable [min, max] range is shown
 * as a donut fill from 0 to 80. Each progress update also makes the view visible again after
 * setVisibilityGone.
 */
package tools.powersports.motorscan.fragment.dashboard;

import android.view.View;

import com.github.lzyzsd.circleprogress.DonutProgress;

class DashboardIndicator {

    private float mMinValue;
    private float mMaxValue;

    private DonutProgress mProgressView;


    DashboardIndicator(DonutProgress view, float minValue, float maxvalue) {
        mProgressView = view;
        mMinValue = minValue;
        mMaxValue = maxvalue;

    }

    void setProgress(float value) {// clamp value to [min, max] and map it onto 0..80 progress
        mProgressView.setVisibility(View.VISIBLE);
        if (value > mMaxValue) value = mMaxValue;
        if (value < mMinValue) value = mMinValue;
        // For example, min 0, max 200 and value 100 give 100 / 200 * 80 = 40, and the cast drops
        // any fraction. If min equals max, the clamped value equals min, the division gives NaN,
        // and the int cast turns that into 0.
        final float percentage = (value - mMinValue) / (mMaxValue - mMinValue) * 80;
        mProgressView.setProgress((int) percentage);
    }

    void setMaxValue(float newValue) {
        mMaxValue = newValue;
    }

    void setMinValue(float minValue) {
        mMinValue = minValue;
    }

    void setVisibilityGone() {
        mProgressView.setVisibility(View.GONE);
    }
}
