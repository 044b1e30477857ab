/*
 * A text view whose auto-fitting of font size is handled by an attached AutoFitFontTextViewHelper.
 * The helper is created in the constructor and registered with this view as its text-size
 * listener. The size and line overrides first apply the change to the view, then pass it on to the
 * helper. The remaining getters and setters forward directly to the helper.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AutoFitFontTextView extends AppCompatTextView implements AutoFitFontTextViewHelper.OnTextSizeChangeListener {

    private AutoFitFontTextViewHelper mHelper;

    public AutoFitFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mHelper = AutoFitFontTextViewHelper.create(this, attrs, defStyle)
                .addOnTextSizeChangeListener(this);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // The null check covers calls made by the superclass constructor, which run before init
        // has assigned mHelper.
        if (mHelper != null) mHelper.setTextSize(unit, size);
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        // A fixed line count is given to the helper as its maximum line count.
        if (mHelper != null) mHelper.setMaxLines(lines);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (mHelper != null) mHelper.setMaxLines(maxLines);
    }

    public AutoFitFontTextViewHelper getAutoFitHelper() {
        return mHelper;
    }

    @Override
    public void onTextSizeChange(float textSize, float oldTextSize) {
    }

    ///////
    //
    // auto-fit attribute getters and setters
    //
    //////

    public void setSizeToFit(boolean fit) {
        mHelper.setEnabled(fit);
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

    public void setMinTextSize(int minSize) {
        // The minimum is always interpreted in scaled pixels (sp), unlike setMaxTextSize, which
        // passes a raw float with no unit.
        mHelper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, minSize);
    }

    public float getPrecision() {
        return mHelper.getPrecision();
    }

    public void setPrecision(float precision) {
        mHelper.setPrecision(precision);
    }
}
