/*
 * Drives a ViewPager from a list of fragments, where each fragment is added to the FragmentManager
 * the first time its page is created and is never removed. After that, pages are built and torn
 * down only by attaching or detaching the fragment's view. The constructor installs this object as
 * both the pager's adapter and its page-change listener. Of the page-change events, only scroll
 * events are passed on, to an optional extra listener. Replacing a list entry and notifying makes
 * getItemPosition report the old fragment as gone, so the pager rebuilds that page with the new
 * fragment.
 */
package com.ralrano.adapters.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器：每页的 Fragment 加入后一直保留，其视图作为页面；
 * 同时作为 ViewPager 的页面切换监听
 */
public class FragmentViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    private List<Fragment> mFragments;
    private FragmentManager mFragmentManager;
    /**
     * Optional; when set, it receives every onPageScrolled call unchanged, while page selection
     * and scroll-state changes are dropped.
     */
    private OnExtraPageChangeListener mOnExtraPageChangeListener;

    public interface OnExtraPageChangeListener {
        void onExtraPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    public FragmentViewPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
        mFragmentManager = fragmentManager;
        mFragments = fragments;
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
    }

    public void setOnExtraPageChangeListener(OnExtraPageChangeListener listener) {
        mOnExtraPageChangeListener = listener;
    }

    // 替换某个位置的 Fragment，ViewPager 移除旧页面并加入新页面
    public void changePageFragment(int position, Fragment fragment) {
        // The list is the one given to the constructor, so the caller's list changes too; position
        // must lie in 0..size-1 or set throws.
        mFragments.set(position, fragment);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((Fragment) object).getView();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = mFragments.get(position);
        if (!fragment.isAdded()) {
            mFragmentManager.beginTransaction().add(fragment, fragment.getClass().getSimpleName())
                    .commitAllowingStateLoss();
            // Runs the add at once so the fragment has built its view before getView() is read
            // below; otherwise the commit would only be queued.
            mFragmentManager.executePendingTransactions();
        }
        // A page can be instantiated again while its view is still attached, and adding a view
        // that already has a parent throws.
        if (fragment.getView().getParent() == null) {
            container.addView(fragment.getView());
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is detached; the fragment stays added, so a later instantiateItem skips
        // the transaction and reattaches the same view.
        container.removeView(((Fragment) object).getView());
    }

    // 已被替换的 Fragment 返回 POSITION_NONE
    @Override
    public int getItemPosition(Object object) {
        // After changePageFragment(1, f), the old fragment is no longer in the list and indexOf
        // gives -1. POSITION_NONE then makes the pager destroy that page and instantiate f.
        int index = mFragments.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnExtraPageChangeListener != null) {
            mOnExtraPageChangeListener.onExtraPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
