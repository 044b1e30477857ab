package com.evleto.svphone.drawable;

import android.support.annotation.ColorInt;

import com.lanvalio.appkit.UIUtils;

/**
 * Text on a filled shape, made through its builder.
 */
public class TextDrawable extends UIUtils.RoundTextDrawable {

    private TextDrawable(String text, @ColorInt int color, boolean bold) {
        super(text, color, bold);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean mBold = false;

        public Builder beginConfig() {
            return this;
        }

        public Builder bold() {
            mBold = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        /**
         * @return the text on a filled circle of the colour
         */
        public TextDrawable buildRound(String text, @ColorInt int color) {
            return new TextDrawable(text, color, mBold);
        }
    }
}
