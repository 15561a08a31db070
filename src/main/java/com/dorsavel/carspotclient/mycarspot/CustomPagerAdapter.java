/*
 * Supplies ViewPager pages, one per ModelPresentationObject constant in declaration order. Each
 * page is inflated from that constant's layout resource, added to the container and returned as
 * its own key. Because of this, isViewFromObject is a plain identity test and destroyItem only
 * removes the view. Page titles come from each constant's string resource.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class CustomPagerAdapter extends PagerAdapter {

    private final Context mContext;

    public CustomPagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The position indexes the enum's values; positions run from 0 to getCount() - 1.
        ModelPresentationObject modelObject = ModelPresentationObject.values()[position];
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without attaching so the container's layout params apply, then added explicitly
        // because the adapter must add the page itself.
        ViewGroup layout = (ViewGroup) inflater.inflate(modelObject.getLayoutResId(), collection, false);
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return ModelPresentationObject.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        ModelPresentationObject modelObject = ModelPresentationObject.values()[position];
        return mContext.getString(modelObject.getTitleResId());
    }

}
