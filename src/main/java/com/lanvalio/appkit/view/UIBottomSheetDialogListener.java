package com.lanvalio.appkit.view;

/**
 * Listener interface for {@link UIBottomSheetDialog} click event on each dialog button
 */
public interface UIBottomSheetDialogListener extends UIBottomSheetListener {

  /**
   * When the "Accept" dialog button is clicked
   *
   * @param dialog The clicked dialog object
   */
  void onDialogAccept(UIBottomSheetDialog dialog);

  /**
   * When the "Cancel" dialog button is clicked
   *
   * @param dialog The clicked dialog object
   */
  void onDialogDismiss(UIBottomSheetDialog dialog);
}
