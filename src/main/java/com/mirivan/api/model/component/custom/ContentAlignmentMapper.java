package com.mirivan.api.model.component.custom;

import androidx.compose.ui.Alignment;
import androidx.compose.ui.text.style.TextAlign;

public final class ContentAlignmentMapper {

    /**
     * defaultStart overrides the alignment and returns Start even for RIGHT. Otherwise null and
     * TOP, BOTTOM or UNSUPPORTED center. LEFT and RIGHT map to Start and End, which flip in
     * right-to-left layouts.
     */
    public static final Alignment.Horizontal toHorizontalAlignment(ContentAlignment $this$toHorizontalAlignment, boolean defaultStart) {
        if (defaultStart) {
            return Alignment.Companion.getStart();
        }
        if ($this$toHorizontalAlignment == null) {
            return Alignment.Companion.getCenterHorizontally();
        }

        switch ($this$toHorizontalAlignment) {
            case LEFT:
                return Alignment.Companion.getStart();
            case CENTER:
                return Alignment.Companion.getCenterHorizontally();
            case RIGHT:
                return Alignment.Companion.getEnd();
            default:
                return Alignment.Companion.getCenterHorizontally();
        }
    }

    /**
     * LEFT, RIGHT, UNSUPPORTED and null all center vertically.
     */
    public static final Alignment.Vertical toVerticalAlignment(ContentAlignment $this$toVerticalAlignment) {
        if ($this$toVerticalAlignment == null) {
            return Alignment.Companion.getCenterVertically();
        } else {
            switch ($this$toVerticalAlignment) {
                case TOP:
                    return Alignment.Companion.getTop();
                case CENTER:
                    return Alignment.Companion.getCenterVertically();
                case BOTTOM:
                    return Alignment.Companion.getBottom();
                default:
                    return Alignment.Companion.getCenterVertically();
            }
        }
    }

    /**
     * Only LEFT and RIGHT leave the center, and they also pin to the top. TOP and BOTTOM still
     * center.
     */
    public static final Alignment toAlignment(ContentAlignment $this$toAlignment) {
        if ($this$toAlignment == null) {
            return Alignment.Companion.getCenter();
        }

        switch ($this$toAlignment) {
            case RIGHT:
                return Alignment.Companion.getTopEnd();
            case LEFT:
                return Alignment.Companion.getTopStart();
            default:
                return Alignment.Companion.getCenter();
        }
    }

    /**
     * Returns TextAlign as its raw int. LEFT and RIGHT map to absolute Left and Right, which do
     * not flip in right-to-left text.
     */
    public static final int toTextAlign(ContentAlignment $this$toTextAlign) {
        if ($this$toTextAlign == null) {
            return 3; // TextAlign.Center
        }

        switch ($this$toTextAlign) {
            case RIGHT:
                return 2; // TextAlign.Right
            case LEFT:
                return 1; // TextAlign.Left
            default:
                return 3; // TextAlign.Center
        }
    }
}
