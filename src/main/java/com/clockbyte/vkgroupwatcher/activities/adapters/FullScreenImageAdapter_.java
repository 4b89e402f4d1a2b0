/*
 * Factory subclass that stores the context and places it, together with an ImageLoader_ from
 * getInstance_, into the parent's fields, then runs afterInject. rebind repeats this for a new
 * context, which also recomputes the display height.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;

import com.clockbyte.vkgroupwatcher.io.ImageLoader_;

public final class FullScreenImageAdapter_
        extends FullScreenImageAdapter
{

    private Context context_;

    private FullScreenImageAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static FullScreenImageAdapter_ getInstance_(Context context) {
        return new FullScreenImageAdapter_(context);
    }

    private void init_() {
        ImageLoader = ImageLoader_.getInstance_(context_);
        Context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
