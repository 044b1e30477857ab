/*
 * Wraps an AutofitHelper attached to a TextView and forwards the text size, line limit, size
 * bounds, precision and enable calls to it unchanged. Callers then depend only on this class and
 * its own listener interface. An instance can only be made through create, which builds the
 * underlying helper from the view's attributes and default style.
 */
package com.lanvalio.appkit.view;

import android.util.AttributeSet;
import android.widget.TextView;

import me.grantland.widget.AutofitHelper;

/**
 * Fits a text view's text size to its width, through the autofittextview library's helper.
 */
public class AutoFitFontTextViewHelper {

    /**
     * Mirrors the helper's size-change callback, giving the new size first and then the previous
     * one.
     */
    public interface OnTextSizeChangeListener {
        void onTextSizeChange(float textSize, float oldTextSize);
    }

    /**
     * Set once in the constructor; every call on this wrapper lands on this helper.
     */
    private final AutofitHelper mHelper;

    private AutoFitFontTextViewHelper(AutofitHelper helper) {
        mHelper = helper;
    }

    public static AutoFitFontTextViewHelper create(TextView view, AttributeSet attrs, int defStyle) {
        return new AutoFitFontTextViewHelper(AutofitHelper.create(view, attrs, defStyle));
    }

    /**
     * Each call registers a new adapter that forwards to the given listener. Returning this lets
     * calls chain directly after create.
     */
    public AutoFitFontTextViewHelper addOnTextSizeChangeListener(final OnTextSizeChangeListener listener) {
        mHelper.addOnTextSizeChangeListener(new AutofitHelper.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChange(float textSize, float oldTextSize) {
                listener.onTextSizeChange(textSize, oldTextSize);
            }
        });
        return this;
    }

    public void setTextSize(int unit, float size) {
        mHelper.setTextSize(unit, size);
    }

    public void setMaxLines(int lines) {
        mHelper.setMaxLines(lines);
    }

    public void setEnabled(boolean enabled) {
        mHelper.setEnabled(enabled);
    }

    public float getMaxTextSize() {
        return mHelper.getMaxTextSize();
    }

    public void setMaxTextSize(float size) {
        mHelper.setMaxTextSize(size);
    }

    public float getMinTextSize() {
        return mHelper.getMinTextSize();
    }

    public void setMinTextSize(int unit, float size) {
        mHelper.setMinTextSize(unit, size);
    }

    public float getPrecision() {
        return mHelper.getPrecision();
    }

    public void setPrecision(float precision) {
        mHelper.setPrecision(precision);
    }
}
