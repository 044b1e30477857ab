package com.evleto.svphone.view;

import android.view.View;

/**
 * Receives the clicks of list rows; each row sets its item as the clicked view's tag. A disabled
 * listener is one whose owner ignores the clicks for a while (the subclass checks the flag).
 */
public abstract class UIListItemListener implements View.OnClickListener, View.OnLongClickListener {

    private boolean mDisabled = false;

    @Override
    public abstract void onClick(View v);

    @Override
    public abstract boolean onLongClick(View v);

    public void setDisabled(boolean disabled) {
        mDisabled = disabled;
    }

    public boolean isDisabled() {
        return mDisabled;
    }
}
