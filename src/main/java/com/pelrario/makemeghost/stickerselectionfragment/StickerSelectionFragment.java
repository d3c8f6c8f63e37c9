/*
 * Builds one sticker picker page in code: a GridView of fixed-size square image cells, one per
 * StickerItem, whose clicks go to a StickerSelectionListener. newInstance sets the items and
 * listener directly on the fragment, and onCreateView reads both, so the fragment must come from
 * newInstance before its view is made.
 */
package com.pelrario.makemeghost.stickerselectionfragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelrario.makemeghost.stickerselectionfragment.model.StickerItem;

/**
 * One page of the sticker picker: a grid of one group's sticker images. A tap on one hands its
 * item to the listener.
 */
public class StickerSelectionFragment extends Fragment {

    /**
     * Implemented by whatever places the sticker; it receives the very StickerItem object from the
     * page's array.
     */
    public interface StickerSelectionListener {

        void onStickerItemSelected(StickerItem item);
    }

    private StickerItem[] items;
    private StickerSelectionListener listener;

    public static StickerSelectionFragment newInstance(StickerItem[] items, StickerSelectionListener listener) {
        StickerSelectionFragment fragment = new StickerSelectionFragment();
        fragment.items = items;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns 64 density-independent pixels into real pixels, truncated; at density 2 it is 128
        // px.
        final int size = (int) (64 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(getContext());
        grid.setColumnWidth(size);
        // AUTO_FIT fits as many 64 dp columns as the width allows.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                // The array never changes, so the position is stable enough to serve as the id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell; the cast holds because this adapter only ever returns
                // ImageViews.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
                // The params are reset on every bind, so a reused cell keeps the square size.
                image.setLayoutParams(new GridView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageResource(items[position].getResId());
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position indexes the same array the adapter draws from, so the clicked
                // image and the reported item always agree.
                listener.onStickerItemSelected(items[position]);
            }
        });
        return grid;
    }
}
