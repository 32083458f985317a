/*
 * Holds an ordered list of page views and serves them to a ViewPager, using each view as its own
 * item key. addPage appends a page and notifies the pager. removePage detaches and reattaches the
 * adapter so the pager rebuilds its pages, then moves to a current item that is still valid.
 */
package com.quaritor.sm2.gui;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> pages = new ArrayList<>();
    private ViewPager pager;

    public ViewPagerAdapter(ViewPager pager) {
        this.pager = pager;
    }

    /**
     * index must be in range, or List.remove throws. Example: with 3 pages while viewing 2,
     * removing 2 gives min(1, 2) = 1. Viewing 3 and removing 1 gives 2. Removing the only page
     * clamps to 0.
     */
    public void removePage(int index) {
        int viewedPageIndex = pager.getCurrentItem();
        // detach adapter
        pager.setAdapter(null);
        pages.remove(index);
        // reattach adapter
        pager.setAdapter(this);
        // restore page, which moves back one when a page before it goes, or go to another page if removed
        pager.setCurrentItem(Math.max(0, Math.min(getCount() - 1, index < viewedPageIndex ? viewedPageIndex - 1 : viewedPageIndex)));
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Views are reused rather than created. Removing the view first avoids adding a child that
        // the container still holds.
        View page = pages.get(position);
        // remove view from layout if already present
        container.removeView(page);
        container.addView(page);
        return page;
    }

    public View getLastPage() {
        // Returns null when there are no pages, because getPage(-1) is out of range.
        return getPage(pages.size() - 1);
    }

    public View getPage(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public View getCurrentPage() {
        return getPage(pager.getCurrentItem());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view itself as the key.
        return view == object;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public View addPage(View page) {
        pages.add(page);
        notifyDataSetChanged();
        return page;
    }
}
