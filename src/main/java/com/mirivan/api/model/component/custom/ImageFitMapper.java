package com.mirivan.api.model.component.custom;

import androidx.compose.ui.layout.ContentScale;

public final class ImageFitMapper {

    /**
     * Map the current paywall image fit mode to Compose {@link ContentScale}.
     */
    public static final ContentScale toContentScale(ImageFit $this$toContentScale) {
        // A null fit falls back to FillBounds, the same as UNSUPPORTED.
        if ($this$toContentScale == null) {
            return ContentScale.Companion.getFillBounds();
        }
        switch ($this$toContentScale) {
            case FIT:
                return ContentScale.Companion.getFit();
            // Crop keeps the aspect ratio and cuts off overflow, unlike FillBounds.
            case FILL:
                return ContentScale.Companion.getCrop();
            case UNSUPPORTED:
                return ContentScale.Companion.getFillBounds();
            default:
                return ContentScale.Companion.getFillBounds();
        }
    }

}
