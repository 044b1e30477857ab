/*
 * Implements a dial-pad key as a LinearLayout built from an inflated layout. The constructor reads
 * styled attributes for background, digit text, digit colours and an optional label, then fills
 * the child views and registers one inner listener for click, long-click and touch. That listener
 * forwards events to whatever DialpadButtonListener was set through setListener, or drops them if
 * none was set. setClickable swaps both the listeners and the digit colour between the enabled and
 * disabled states. An optional start icon can be shown or hidden at any time.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.R;

public class DialpadButton extends LinearLayout {

    /**
     * Kept as a field so setClickable can re-register the same instance after it has been removed.
     */
    private IDialpadButtonListener mIListener = null;
    /**
     * May stay null: each forwarding method checks for null and then ignores the event.
     */
    private DialpadButtonListener mListener = null;
    private ColorStateList        mDigitTextColor = null;
    private ColorStateList        mDigitDisabledTextColor = null;
    private ImageView             mDigitStartIcon = null;
    private String                mDigitText = null;
    private String                mLabelText = null;
    private TextView              mDigit = null;

    public DialpadButton(Context context) {
        this(context, null);
    }

    public DialpadButton(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public DialpadButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        Drawable     background = null;
        // Only attributes present in the XML or style appear in the index list, so fields whose
        // attribute is absent keep their null defaults.
        TypedArray   a          = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DialpadButton, 0, 0);
        int          count      = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int      attr       = a.getIndex(i);
            // Indices into R.styleable.DialpadButton
            switch (attr) {
                case 0:
                    // Kept in a local only until inflation, because it replaces the default
                    // background that is applied after the layout is inflated.
                    background = a.getDrawable(attr);
                    break;

                case 1:
                    mDigitDisabledTextColor = a.getColorStateList(attr);
                    break;

                case 2:
                    mDigitText = a.getString(attr);
                    break;

                case 3:
                    mDigitTextColor = a.getColorStateList(attr);
                    break;

                case 4:
                    mLabelText = a.getString(attr);
                    break;
            }
        }
        a.recycle();

        LayoutInflater.from(context).inflate(R.layout.dialpad_btn, this);
        // The default dial-pad drawable is used only when no background attribute was given.
        setBackground(background == null ? UIUtils.getDrawable(context, R.drawable.dialpad_btn) : background);
        mDigitStartIcon = (ImageView) findViewById(R.id.DialpadDigitStartIcon);
        mDigit          = (TextView)  findViewById(R.id.DialpadDigit);

        // A missing digit attribute shows as empty text, but getDigit still returns null.
        mDigit.setText(mDigitText == null ? "" : mDigitText);
        if (mDigitTextColor != null) {
            mDigit.setTextColor(mDigitTextColor);
        }

        ViewStub labelStub = (ViewStub) findViewById(R.id.DialpadLabelStub);
        // The label view is inflated only when a label exists, so keys without one never build
        // that view.
        if(mLabelText == null) {
            labelStub.setVisibility(View.GONE);
        }
        else {
            TextView label = (TextView) labelStub.inflate().findViewById(R.id.DialpadLabel);
            label.setText(mLabelText);
            // getDimension returns pixels, so dividing by density and passing DIP keeps the
            // resource size; for example, 12dp at density 2 gives 24px, then 24 / 2 = 12dip.
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.getResources().getDimension(R.dimen.dialpad_btn_label) / this.getResources().getDisplayMetrics().density);
        }

        // A single instance handles all three event kinds and reports this button rather than the
        // raw View.
        mIListener = new IDialpadButtonListener(this);
        setOnClickListener(mIListener);
        setOnLongClickListener(mIListener);
        setOnTouchListener(mIListener);
    }


    public void setListener(DialpadButtonListener listener)
    {
        mListener = listener;
    }

    public String getDigit()
    {
        return mDigitText;
    }

    public String getLabel()
    {
        return mLabelText;
    }

    @Override
    public void setClickable(boolean clickable)
    {
        super.setClickable(clickable);

        if (clickable) {
            // If the previous state was disabled, reset the button's text color
            // to the normal color.
            if (mDigitTextColor != null) {
                mDigit.setTextColor(mDigitTextColor);
            }
            // Re-adding the listeners restores event forwarding that the disabled branch removed.
            setOnClickListener(mIListener);
            setOnLongClickListener(mIListener);
            setOnTouchListener(mIListener);
        }
        else {
            setOnClickListener(null);
            setOnLongClickListener(null);
            setOnTouchListener(null);
            // Setting a listener re-enables clicking, so disable again after the set calls.
            super.setClickable(false);
            // Set the text color for disabled state
            if (mDigitDisabledTextColor != null) {
                mDigit.setTextColor(mDigitDisabledTextColor);
            }
        }
    }

    public void setStartIcon(int resId) {
        setStartIcon(resId, -1);
    }

    public void setStartIcon(int resId, int width) {
        // A resId of zero or less hides the icon and clears its drawable, so no image stays
        // attached while hidden.
        if(resId <= 0) {
            mDigitStartIcon.setVisibility(View.GONE);
            mDigitStartIcon.setImageDrawable(null);
        }
        else {
            // A width of zero or less, including the -1 from the one-argument overload, loads the
            // drawable without a width; otherwise the width goes to the UIUtils overload.
            if(width <= 0) {
                mDigitStartIcon.setImageDrawable(UIUtils.getDrawable(getContext(), resId));
            }
            else {
                mDigitStartIcon.setImageDrawable(UIUtils.getDrawable(getContext(), resId, width));
            }
            mDigitStartIcon.setVisibility(View.VISIBLE);
        }
    }

    public interface DialpadButtonListener{
        public void onClick(DialpadButton btn);
        public void onLongClick(DialpadButton btn);
        public void onTouch(DialpadButton btn, MotionEvent event);
    }

    private class IDialpadButtonListener implements OnClickListener, OnLongClickListener, OnTouchListener {

        private final DialpadButton btn;

        IDialpadButtonListener(DialpadButton btn) {
            this.btn = btn;
        }

        @Override
        public void onClick(View view) {
            if(mListener != null){
                mListener.onClick(btn);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_DOWN and ACTION_UP are forwarded, so MOVE and CANCEL never reach
            // mListener.
            switch(event.getAction()){
                default:
                    break;

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if(mListener != null){
                        mListener.onTouch(btn, event);
                    }
                    break;
            }

            // Returning false lets the view's own handling continue, so click and long-click still
            // fire after touch events.
            return false;
        }

        @Override
        public boolean onLongClick(View view) {
            if(mListener != null){
                mListener.onLongClick(btn);
            }
            // Returning true consumes the long press, so no onClick follows it.
            return true;
        }
    }
}
