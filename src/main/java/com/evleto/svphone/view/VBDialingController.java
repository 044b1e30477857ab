/*
 * Wraps a bottom-sheet dialog built from a given layout. Callers can show or dismiss it, look up
 * views inside it, and wire click or checked listeners by view id. The sheet view is inflated once
 * in the constructor and kept, so every lookup searches the same view tree. Setters return this
 * for chaining, and a free tag slot lets callers attach their own data.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class VBDialingController {

    private final static String TAG = "VBDialingController";

    private BottomSheetDialog mBottomSheet;
    private View              mBottomSheetView;

    private Object mTag = null;

    public VBDialingController(Context context, int layoutId) {
        // Inflated without a parent; setContentView then makes the dialog its container.
        mBottomSheetView = LayoutInflater.from(context).inflate(layoutId, null);
        mBottomSheet = new BottomSheetDialog(context);
        mBottomSheet.setContentView(mBottomSheetView);
    }

    public void showBottomSheet() {
        mBottomSheet.show();
    }

    public void dismissBottomSheet() {
        mBottomSheet.dismiss();
    }

    public TextView getTextView(int id) {
        return (TextView) mBottomSheetView.findViewById(id);
    }

    public CheckBox getCheckBox(int id) {
        return (CheckBox) mBottomSheetView.findViewById(id);
    }

    public VBDialingController setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    /**
     * The id must name a view in the sheet layout, because the lookup result is used without a
     * null check.
     */
    public VBDialingController setOnClickListener(int id, View.OnClickListener listener) {
        View v = mBottomSheetView.findViewById(id);
        v.setOnClickListener(listener);
        return this;
    }

    /**
     * The id must name a CompoundButton in the sheet layout, because the cast and the call happen
     * without any check.
     */
    public VBDialingController setOnCheckedChangeListener(int id, CompoundButton.OnCheckedChangeListener listener) {
        ((CompoundButton) mBottomSheetView.findViewById(id)).setOnCheckedChangeListener(listener);
        return this;
    }
}
