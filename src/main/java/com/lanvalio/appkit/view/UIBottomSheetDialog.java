/*
 * Builds a confirmation-style sheet on top of UIBottomSheet. The constructor inflates a dialog
 * layout into the sheet, copies the sheet's background to it, and wires the accept and cancel
 * views to one shared click listener. It also registers an internal forwarder with the superclass
 * as its sheet listener. Setters return the instance so title, content, illustration, accept text
 * and cancel visibility can be chained. Clicks and sheet state changes go to the single
 * UIBottomSheetDialogListener given to setListener, and are dropped while none is set. The
 * overload taking a plain UIBottomSheetListener does nothing, so outside code cannot replace the
 * forwarder through this class.
 */
package com.lanvalio.appkit.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvalio.appkit.R;

public class UIBottomSheetDialog extends UIBottomSheet {

  private final View mContainer;

  private final ViewGroup mIllustratorContainer;

  private final View mAcceptBtn;

  private final View mAcceptChevron;

  private final TextView mAcceptText;

  private final TextView mCancelText;

  private final TextView mTitleText;

  private final TextView mContentText;

  private UIBottomSheetDialogListener mListener = null;

  public UIBottomSheetDialog(Context context, AttributeSet attrs, int defStyleAttr) {

    super(context, attrs, defStyleAttr);

    // The background is read before the dialog layout exists, so any background set during
    // superclass construction can be handed to the inflated container.
    final Drawable background = getBackground();

    // Inflated with attachToRoot false so this view supplies the layout params while the view is
    // not yet added; it is added below, after its background is set.
    this.mContainer =
        LayoutInflater.from(context).inflate(R.layout.appkit_bottomsheet_dialog, this, false);

    if (background != null) {
      this.mContainer.setBackground(background);
    }

    this.addView(this.mContainer);

    this.mIllustratorContainer =
        (ViewGroup) this.findViewById(R.id.appkit_bottomsheet_dialog_illustrator_container);

    this.mAcceptBtn = this.findViewById(R.id.appkit_bottomsheet_dialog_btn_accept);
    this.mAcceptBtn.setOnClickListener(this.mOnClickListener);

    this.mAcceptChevron = this.findViewById(R.id.appkit_bottomsheet_dialog_btn_accept_chevron);

    this.mAcceptText = (TextView) this.findViewById(R.id.appkit_bottomsheet_dialog_btn_accept_text);

    this.mCancelText = (TextView) this.findViewById(R.id.appkit_bottomsheet_dialog_btn_cancel);
    this.mCancelText.setOnClickListener(this.mOnClickListener);

    this.mTitleText = (TextView) this.findViewById(R.id.appkit_bottomsheet_dialog_header_title);

    this.mContentText = (TextView) this.findViewById(R.id.appkit_bottomsheet_dialog_header_content);

    this.setUserHideable(false);
    this.setPeekHeight(0);
    this.setExpandedStatusBarColor(R.color.appkit_bottomsheet_dialog_bg);

    // The superclass method is called directly because this class's
    // setListener(UIBottomSheetListener) override ignores its argument and would not register the
    // forwarder.
    super.setListener(this.mUIBottomSheetListener);
  }

  public UIBottomSheetDialog(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Mirrors every later background change onto the inflated container so the container and the
   * sheet keep the same background.
   */
  @Override
  public void setBackground(Drawable background) {

    // May be called from the super constructor, before mContainer is set
    if (this.mContainer != null) {
      this.mContainer.setBackground(background);
    }

    super.setBackground(background);
  }

  public UIBottomSheetDialog setTitle(@StringRes int stringResId) {
    this.mTitleText.setText(stringResId);
    return this;
  }

  public UIBottomSheetDialog setContentText(@StringRes int stringResId) {
    this.mContentText.setText(stringResId);
    return this;
  }

  /**
   * Existing children are removed first, so repeated calls replace the illustration instead of
   * stacking layouts; inflating with attach true adds the new root straight into the container.
   */
  public UIBottomSheetDialog setContentIllustrator(@LayoutRes int layoutResId) {

    this.mIllustratorContainer.removeAllViews();
    LayoutInflater.from(this.getContext())
        .inflate(layoutResId, this.mIllustratorContainer, true);

    return this;
  }

  public UIBottomSheetDialog setAcceptText(@StringRes int stringResId) {
    this.mAcceptText.setText(stringResId);
    return this;
  }

  /**
   * INVISIBLE rather than GONE keeps the cancel view's space in the layout, so hiding it does not
   * move the other views.
   */
  public UIBottomSheetDialog setCancelable(boolean cancelable) {

    this.mCancelText.setVisibility(cancelable ? View.VISIBLE : View.INVISIBLE);

    return this;
  }

  /**
   * Stores the one receiver for both button clicks and forwarded sheet events; passing null
   * silences both.
   */
  public UIBottomSheetDialog setListener(UIBottomSheetDialogListener listener) {
    this.mListener = listener;
    return this;
  }

  /**
   * Ignores the argument and returns this; sheet events reach callers only through
   * UIBottomSheetDialogListener, which extends UIBottomSheetListener.
   */
  @Override
  public UIBottomSheetDialog setListener(UIBottomSheetListener listener) {
    return this;
  }

  /**
   * The accept and cancel views share this listener and are told apart by view id; if the two ids
   * were equal, every click would be reported as accept.
   */
  private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {

      // mListener is read at click time, so a listener set after construction still receives
      // clicks.
      if (mListener == null) {
        return;
      }

      if (view.getId() == mAcceptBtn.getId()) {
        mListener.onDialogAccept(UIBottomSheetDialog.this);
      } else if (view.getId() == mCancelText.getId()) {
        mListener.onDialogDismiss(UIBottomSheetDialog.this);
      }
    }
  };

  /**
   * Re-dispatches each superclass callback, swapping the UIBottomSheet argument for this dialog
   * instance so receivers get the typed dialog.
   */
  private final UIBottomSheetListener mUIBottomSheetListener = new UIBottomSheetListener() {

    @Override
    public void onBottomSheetExpanded(UIBottomSheet bottomSheet) {
      if (mListener != null) {
        mListener.onBottomSheetExpanded(UIBottomSheetDialog.this);
      }
    }

    @Override
    public void onBottomSheetCollapsed(UIBottomSheet bottomSheet) {
      if (mListener != null) {
        mListener.onBottomSheetCollapsed(UIBottomSheetDialog.this);
      }
    }

    @Override
    public void onBottomSheetHidden(UIBottomSheet bottomSheet) {
      if (mListener != null) {
        mListener.onBottomSheetHidden(UIBottomSheetDialog.this);
      }
    }

    @Override
    public void onBottomSheetDragging(UIBottomSheet bottomSheet, float slideOffset) {
      if (mListener != null) {
        mListener.onBottomSheetDragging(UIBottomSheetDialog.this, slideOffset);
      }
    }
  };
}
