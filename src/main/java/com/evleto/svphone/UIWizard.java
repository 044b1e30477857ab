package com.evleto.svphone;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIPage;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.view.UIWizardController;

import java.util.ArrayList;
import java.util.List;

/**
 * Three-step wizard shown in a ViewPager with numbered bullets. Finishing returns to the first
 * page and then notifies the UIWizardController.
 */
public class UIWizard extends UIBase {
	////////////////////////////////////////////////////////////////////////////////////////////////
	//region Variables
	////////////////////////////////////////////////////////////////////////////////////////////////

	private static final String DTAG = "UIWizard";


	/// UI wizard controller interface
	private UIWizardController mUIWizardController;

	/// UI pages management. Pages are used to display all wizard steps. Here we have 3 different pages
	private final int WIZARD_STEP1 = 0;
	/**
	 * These indexes must match the order pages are added in setupPages, because they are compared
	 * with pager positions.
	 */
	private final int WIZARD_STEP2 = 1;
	private final int WIZARD_STEP3 = 2;

	/// Pager allowing getting a left/right page swipe
	private ViewPager mViewPager;

	/// Pager adapter (suitable for list of fragment pages)
	private UIPage.UIPageAdapter mPagesAdapter = null;

	/// List of all pages used to instantiate adapter for pager
	private final List<UIPage.UIPageInfo<? extends UIPage>> mPages = new ArrayList<>();

	/// UI components dealing with drawer steps bullet
	private ViewGroup mStepViews;

	/// UI component dealing with next button
	private TextView mNextButton;
	//endregion Variables

	////////////////////////////////////////////////////////////////////////////////////////////////
	//region Object life cycle handling
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The page list is filled only once per instance. The adapter is built around that same
		// list.
		super.onCreate(savedInstanceState);
		Log.i(DTAG, "onCreate()");

		// To display nested pages, use a child fragment adapter
		mPagesAdapter = new UIPage.UIPageAdapter(getChildFragmentManager(), mPages);

		// Setup wizard steps
		if (mPages.isEmpty()) setupPages();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(DTAG, "onCreateView()");
		return inflater.inflate(R.layout.main_wizard, container, false);
	}

	/**
	 * Bullets are built here, before onResume. updateStepsState then looks them up by tag.
	 */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		Log.i(DTAG, "onViewCreated()");

		mViewPager = (ViewPager) view.findViewById(R.id.wizard_viewpager);
		mViewPager.setAdapter(mPagesAdapter);
		mViewPager.addOnPageChangeListener(mOnPageChangeListener);

		mNextButton = (TextView) view.findViewById(R.id.wizard_next_step);
		mNextButton.setOnClickListener(mOnClickListener);

		mStepViews = (ViewGroup) view.findViewById(R.id.wizard_steps);
		bindStepViews();
	}

	@Override
	public void onResume() {
		Log.i(DTAG, "onResume()");
		super.onResume();

		// Reset proper state of wizard step
		updateStepsState();

		// setStatusBarColor exists only from API 21. The wizard colour set here is replaced in
		// onDestroy.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.ui_wizard_statusBar));
		}

	}

	@Override
	public void onDestroy() {
		Log.i(DTAG, "onDestroy()");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
		}

		super.onDestroy();
	}

	@Override
	public void onStop() {
		Log.i(DTAG, "onStop()");
		super.onStop();
	}
	//endregion Object life cycle handling

	////////////////////////////////////////////////////////////////////////////////////////////////
	//region UI components handling
	@Override
	public void onAttach(Context context) {
		// The controller must be resolved here. onWizardTerminate is later called on it without a
		// null check.
		super.onAttach(context);

		/// Check that components implement the proper interface
		checkParentInterface(getParentFragment(), getActivity());
	}
	//endregion UI components handling

	////////////////////////////////////////////////////////////////////////////////////////////////
	//region Wizard setup of steps
	/** Add each wizard page to be displayed */
	private void setupPages() {
		// Add order sets each page's pager position and must follow WIZARD_STEP1..3.
		Log.i(DTAG, "Setup wizard pages");
		final Context lContext = getContext();

		// Setup first wizard page
		final UIPage.UIPageInfo<UIWizardStep1> lWizardStep1 = new UIPage.UIPageInfo<>(lContext, UIWizardStep1.class, "Wizard step 1", WIZARD_STEP1, R.layout.wizard_step1, R.color.tab_selected, R.color.tab_unselected);
		mPages.add(lWizardStep1);

		// Setup second wizard page
		final UIPage.UIPageInfo<UIWizardStep2> lWizardStep2 = new UIPage.UIPageInfo<>(lContext, UIWizardStep2.class, "Wizard step 2", WIZARD_STEP2, R.layout.wizard_step2, R.color.tab_selected, R.color.tab_unselected);
		mPages.add(lWizardStep2);

		// Setup third wizard page
		final UIPage.UIPageInfo<UIWizardStep3> lWizardStep3 = new UIPage.UIPageInfo<>(lContext, UIWizardStep3.class, "Wizard step 3", WIZARD_STEP3, R.layout.wizard_step3, R.color.tab_selected, R.color.tab_unselected);
		mPages.add(lWizardStep3);
	}
	//endregion Wizard setup of steps

	////////////////////////////////////////////////////////////////////////////////////////////////
	//region Wizard steps state (bullets)
	/** Update bullets versus state of wizard */
	private void bindStepViews() {
		// removeAllViews keeps a recreated view from doubling the bullets. Each bullet is tagged
		// with its 0-based Integer index and shows index + 1, so index 0 reads "1". All bullets
		// start inactive.
		Log.i(DTAG, "Binding step views");
		final Context lContext = getContext();

		mStepViews.removeAllViews();
		for(Integer i = 0; i < mPages.size(); i++) {
			final View lStepView = LayoutInflater.from(lContext).inflate(R.layout.stepper_bullet, mStepViews, false);

			final ImageView lBulletImageView = (ImageView) lStepView;
			UIUtils.setImageViewRoundText(lContext, lBulletImageView, String.valueOf(i + 1), R.color.stepper_bullet_inactive);
			lStepView.setTag(i);

			mStepViews.addView(lStepView);
		}
	}

	/** Update step state value */
	private void updateStepsState() {
		// Example with 3 pages on index 1: bullets 0 and 1 become active and bullet 2 inactive.
		final Integer lCurrentIndex = mViewPager.getCurrentItem();
		setPreviousStepsActive(lCurrentIndex, true);
		setFollowingStepsActive(1 + lCurrentIndex, false);
	}

	/** Set state of current step ; set activated state or not accordingly to state value */
	private void setStepActive(final Integer pStepIndex, final boolean pState) {
		final Context lContext = getContext();

		final ImageView lBulletImageView = (ImageView)mStepViews.findViewWithTag(pStepIndex);
		// An index with no matching tag, such as one past the last page, is skipped silently.
		if(lBulletImageView == null) return;
		UIUtils.setImageViewRoundText(lContext, lBulletImageView, String.valueOf(pStepIndex+1), pState ? R.color.stepper_bullet_active : R.color.stepper_bullet_inactive);
	}

	/** Set state of following steps ; set activated state or not accordingly to state value */
	private void setFollowingStepsActive(Integer pStepIndex, final boolean pEnable) {
		// Example: with 3 pages, index 3 returns at once. Index 1 deactivates bullets 1 and 2.
		if (pStepIndex == mPages.size()) return;
		while (pStepIndex < mPages.size()) {
			setStepActive(pStepIndex,pEnable);
			pStepIndex++;
		}
	}

	/** Set state of previous steps ; set activated state or not accordingly to state value */
	private void setPreviousStepsActive(Integer pStepIndex, final boolean pEnable) {
		// Walks down to index 0 inclusive. An index equal to the page count returns without
		// changes.
		if (pStepIndex == mPages.size()) return;
		while (pStepIndex >= 0) {
			setStepActive(pStepIndex,pEnable);
			pStepIndex--;
		}
	}
	//endregion Wizard steps state (bullets)

	////////////////////////////////////////////////////////////////////////////////////////////////
	//region UI listeners
	private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			onNewPageSelected(position);
		}

		@Override
		public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private void onNewPageSelected(final int pNewPageIndex) {
		mStepViews.setVisibility(View.VISIBLE);
		// Earlier bullets are left unchanged; they were lit when those pages were passed.
		setStepActive(pNewPageIndex,true);
		setFollowingStepsActive(1+pNewPageIndex,false);
		mNextButton.setText(getString(R.string.wizard_next));
		mStepViews.setVisibility(View.VISIBLE);

		// The last page shows the discover label instead of "next".
		if ( pNewPageIndex == WIZARD_STEP3 ) mNextButton.setText(getString(R.string.menu_discover_base));
	}

	/** Request change of tab : Currently there is no limitation enforced on tab change [next tab is not disabled until data are available] */
	private void onNextPage() {
		final int lCurrentPageIndex = mViewPager.getCurrentItem();
		// On the last page termination starts. Next index 3 then reaches the page count, so the
		// pager does not move.
		if (lCurrentPageIndex == WIZARD_STEP3) onWizardTerminated();

		final int lNextPageIndex = lCurrentPageIndex + 1;
		if (lNextPageIndex >= mPages.size()) return;
		mViewPager.setCurrentItem(lNextPageIndex, true);
	}

	private void onPreviousPage() {
		final int lNewPageIndex = mViewPager.getCurrentItem() - 1;
		// On the first page, 0 - 1 gives -1 and nothing moves.
		if (lNewPageIndex < 0) return;
		mViewPager.setCurrentItem(lNewPageIndex, true);
	}

	/**
	 * Hides the bullets and button, removes both page listeners, and after 800 ms jumps to page 0.
	 * The controller is told 200 ms later, 1000 ms in all. Neither runs once the wizard is detached.
	 */
	private void onWizardTerminated() {
		// Hide mStepView
		mStepViews.setVisibility(View.INVISIBLE);
		mNextButton.setVisibility(View.INVISIBLE);

		// Disable pager
		mViewPager.removeOnPageChangeListener(mPagesAdapter);
		mViewPager.removeOnPageChangeListener(mOnPageChangeListener);

		// Post runnable to go back to the first page
		mViewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Nothing is left to do once the user has left and the wizard is detached.
				if (!isAdded()) return;
				// Post another runnable to really get out of the Wizard
				mViewPager.setCurrentItem(WIZARD_STEP1, false);
				// Called by hand because the page listener is removed. This makes the bullets
				// visible again, but the next button stays hidden.
				onNewPageSelected(WIZARD_STEP1);
				mViewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) mUIWizardController.onWizardTerminate();
					}
				}, 200);

			}
		}, 800);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) { switch (v.getId()) {
			// Only the next button is handled, so no break is needed.
			case R.id.wizard_next_step:
				onNextPage();
		}}
	};

	//endregion UI listeners

	////////////////////////////////////////////////////////////////////////////////////////////////
	//region interface handling

	/**
	 * Check that the container activity or parent fragment has implemented a proper interface. If not, throws an exception
	 *
	 * @param pActivity the activity that should implement the interface.
	 */
	private void checkParentInterface(final Fragment pFragmentParent, final Activity pActivity) {
		// The activity is tried first. If the cast fails, the parent fragment is tried, and
		// ClassCastException is thrown if neither implements UIWizardController.
		Log.i(DTAG, "Checking if parent implements needed interfaces");
		// First search in activity then in parent fragment

		try {
			mUIWizardController = (UIWizardController) pActivity;
		} catch (final ClassCastException e1) {
			// With no parent fragment, the error names the activity.
			if (pFragmentParent == null) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(pActivity.toString()
						+ " must implement UIWizardController");
			}

			if (pFragmentParent instanceof UIWizardController) {
				mUIWizardController = (UIWizardController) pFragmentParent;
			} else {
				// The parent fragment doesn't implement the interface, throw exception
				throw new ClassCastException(pFragmentParent.toString()
						+ " must implement UIWizardController");
			}
		}
	}
	//endregion interface handling
}
