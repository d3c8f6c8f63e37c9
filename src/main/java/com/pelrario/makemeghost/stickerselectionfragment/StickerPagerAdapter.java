/*
 * Feeds the sticker picker's ViewPager one page per tab. Each page is a new
 * StickerSelectionFragment built from the matching row of groups, and all pages share the one
 * listener, so a pick on any page reaches the same receiver.
 */
package com.pelrario.makemeghost.stickerselectionfragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelrario.makemeghost.stickerselectionfragment.model.StickerItem;

/**
 * Page i is the picker for sticker group i; there is one page per tab.
 */
public class StickerPagerAdapter extends FragmentStatePagerAdapter {

    private final int tabCount;
    private final StickerItem[][] groups;
    private final StickerSelectionFragment.StickerSelectionListener listener;

    /**
     * tabCount must not exceed groups.length, or getItem fails with an index error for the last
     * pages.
     */
    public StickerPagerAdapter(FragmentManager fm, int tabCount, StickerItem[][] groups,
                               StickerSelectionFragment.StickerSelectionListener listener) {
        super(fm);
        this.tabCount = tabCount;
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager calls this when a page is first needed or rebuilt from saved state; the row at
        // position is handed over as is.
        return StickerSelectionFragment.newInstance(groups[position], listener);
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
