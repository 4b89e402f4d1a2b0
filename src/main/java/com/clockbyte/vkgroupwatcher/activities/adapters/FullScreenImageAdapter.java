/*
 * Pager adapter that shows one full-screen, zoomable image per URI and loads each one through the
 * injected ImageLoader, using the display height in pixels. The caller passes the URI list through
 * setImageURIs, and the pager then creates and removes pages on demand. destroy asks the loader to
 * remove each URI in the list; anything thrown along the way stops the loop and is dropped.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.customcontrols.TouchImageView;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class FullScreenImageAdapter extends PagerAdapter {

    @RootContext
    Context Context;

    // Image URIs
    private ArrayList<String> _imageURIs;

    @Bean
    ImageLoader ImageLoader;

    private int displayHeightPx;


    public FullScreenImageAdapter(){
    }

    /**
     * Must be called before the pager queries the adapter, because getCount and instantiateItem
     * read the list without a null check. The list is held by reference.
     */
    public void setImageURIs(ArrayList<String> imageURIs){
        _imageURIs = imageURIs;
    }

    @AfterInject
    void afterInject(){
        // Runs after injection because Context is only set by then. The height in pixels is passed
        // to the loader with each image.
        displayHeightPx =  Context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public int getCount() {
        return this._imageURIs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its own root view, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = (LayoutInflater) Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);

        TouchImageView imgDisplay;

        imgDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);

        ImageLoader.DisplayImage(_imageURIs.get(position), imgDisplay, displayHeightPx, true);

        container.addView(viewLayout);
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);

    }
    public void destroy(){
        try {
            for (String url : _imageURIs)
                ImageLoader.remove(url);
        }catch (Throwable tbl){}
    }

}
