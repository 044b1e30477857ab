package com.lanvalio.appkit;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A page of a {@link ViewPager}: its view is the layout of its {@link UIPageInfo}, and the
 * {@link UIPageAdapter} tells it when it is selected and scrolled.
 */
public class UIPage extends UIBase {

    private static final String LAYOUT_KEY = "com.lanvalio.appkit.UIPage.layout";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getInt(LAYOUT_KEY), container, false);
    }

    /**
     * Called on every page when the selected page changes.
     *
     * @param selected true for the page now selected
     */
    public void onUIPageSelected(boolean selected) {
    }

    /**
     * Called on every page while the pager scrolls.
     *
     * @param pageAtPosition the page at the scroll position (the left one of the two shown)
     */
    public void onUIPageScrolled(UIPage pageAtPosition, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Describes a page: its class, name, position, layout and tab icon.
     */
    public static class UIPageInfo<T extends UIPage> {
        private final Context mContext;
        private final Class<T> mPageClass;
        private final String mName;
        private final int mPosition;
        private final int mLayout;
        private final int mSelectedColor;
        private final int mUnselectedColor;
        private int mIconRes = 0;

        public UIPageInfo(Context context, Class<T> pageClass, String name, int position, @LayoutRes int layout,
                          @ColorRes int selectedColor, @ColorRes int unselectedColor) {
            mContext = context.getApplicationContext();
            mPageClass = pageClass;
            mName = name;
            mPosition = position;
            mLayout = layout;
            mSelectedColor = selectedColor;
            mUnselectedColor = unselectedColor;
        }

        public UIPageInfo<T> setIconRes(@DrawableRes int iconRes) {
            mIconRes = iconRes;
            return this;
        }

        public int getPosition() {
            return mPosition;
        }

        public String getName() {
            return mName;
        }

        /**
         * @return the tab icon, tinted with the selected or unselected colour by the tab's state,
         * or null without an icon.
         */
        public Drawable getICon() {
            if (mIconRes == 0) {
                return null;
            }
            Drawable icon = DrawableCompat.wrap(UIUtils.getDrawable(mContext, mIconRes));
            DrawableCompat.setTintList(icon, new ColorStateList(
                    new int[][]{{android.R.attr.state_selected}, {}},
                    new int[]{UIUtils.getColor(mContext, mSelectedColor), UIUtils.getColor(mContext, mUnselectedColor)}));
            return icon;
        }
    }

    /**
     * Makes the pages of the list (filled in position order, possibly after the adapter is made)
     * and, as the pager's page listener, tells them of selection and scrolling.
     */
    public static class UIPageAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final List<UIPageInfo<? extends UIPage>> mPages;
        private final SparseArray<UIPage> mInstances = new SparseArray<>();

        public UIPageAdapter(FragmentManager fm, List<UIPageInfo<? extends UIPage>> pages) {
            super(fm);
            mPages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            UIPageInfo<? extends UIPage> info = mPages.get(position);
            UIPage page = UIBase.Allocate(info.mPageClass, null);
            page.putInt(LAYOUT_KEY, info.mLayout);
            return page;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            UIPage page = (UIPage) super.instantiateItem(container, position);
            mInstances.put(position, page);
            return page;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            UIPage pageAtPosition = mInstances.get(position);
            for (int i = 0; i < mInstances.size(); i++) {
                mInstances.valueAt(i).onUIPageScrolled(pageAtPosition, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < mInstances.size(); i++) {
                mInstances.valueAt(i).onUIPageSelected(mInstances.keyAt(i) == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
