/*
 * Callback contract for bottom sheet state changes, where each method receives the sheet that
 * changed and dragging also gets its slide offset.
 */
package com.lanvalio.appkit.view;

/**
 * Listener interface for UI Bottomsheet events
 */
public interface UIBottomSheetListener {

  void onBottomSheetExpanded(UIBottomSheet bottomSheet);

  void onBottomSheetCollapsed(UIBottomSheet bottomSheet);

  void onBottomSheetHidden(UIBottomSheet bottomSheet);

  void onBottomSheetDragging(UIBottomSheet bottomSheet, float slideOffset);
}
