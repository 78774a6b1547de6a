/*
 * Supplies pages to a rollviewpager carousel. Every page is a full-size ImageView showing the same
 * banner mipmap, and the page count is fixed at three no matter what setList stores.
 */
package com.callevel.safelight.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callevel.safelight.R;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Lun bo adapter.
 */
public class LunBoAdapter extends StaticPagerAdapter {
    private List<String> list=new ArrayList<>();

    /**
     * Sets list.
     *
     * @param list the list
     */
    public void setList(List<String> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public LunBoAdapter() {
    }

    /**
     * Builds a fresh view on each call without reading position, so all pages look alike; FIT_XY
     * stretches the image to fill the container.
     */
    @Override
    public View getView(ViewGroup container, int position) {
        ImageView view = new ImageView(container.getContext());
        view.setImageResource(R.mipmap.banner);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }


    @Override
    public int getCount() {
        return 3;
    }
}
