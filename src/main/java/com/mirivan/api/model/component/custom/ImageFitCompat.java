package com.mirivan.api.model.component.custom;

import android.os.Build;

import com.mirivan.paywall.component.utils.UiUtils;

public final class ImageFitCompat {

    /**
     * Maps image fit mode to a compat rendering mode. For fill, the compat mode is only used below
     * API 34 and when both resolution values are present and pass the percent check
     *
     * @param resolutionWidth The resolution width of the image, if available
     * @param resolutionHeight The resolution height of the image, if available
     * @return The compat rendering mode
     */
    public static final int getImageFitCompatMode(ImageFit $this$imageFitCompatMode, Object resolutionWidth, Object resolutionHeight) {
        // Null, UNSUPPORTED and the default branch all return 4. FILL also returns 4 when both
        // resolutions are percent strings below API 34.
        if ($this$imageFitCompatMode == null) {
            return 4;
        }
        switch ($this$imageFitCompatMode) {
            case FIT:
                return 0;
            case FILL:
                // The checks short-circuit, so isPercentString is never called with a null
                // resolution.
                if (Build.VERSION.SDK_INT >= 34 || resolutionWidth == null || resolutionHeight == null || !UiUtils.isPercentString(resolutionWidth) || !UiUtils.isPercentString(resolutionHeight)) {
                    return 3;
                }
                return 4;
            case UNSUPPORTED:
                return 4;
            default:
                return 4;
        }
    }
}
