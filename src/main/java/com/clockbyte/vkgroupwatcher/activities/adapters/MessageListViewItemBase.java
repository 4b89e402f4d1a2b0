/*
 * Base card for message rows. The constructor sets full-width, wrap-height RecyclerView layout
 * params and computes the pixel sizes and colors that all items share. bind stores the message,
 * and htmlTagHandler marks search hits for subclasses that parse message HTML.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.ActivityHelpers;
import com.clockbyte.vkgroupwatcher.activities.ActivityHelpers_;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;

import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;
import org.xml.sax.XMLReader;

public class MessageListViewItemBase extends FrameLayout
{
    /**
     * Line cap that subclasses use to decide when text counts as collapsible.
     */
    protected static final int maxLinesText = 8;

    public MessageListViewItemBase(Context context) {
        super(context);
        // The helpers, sizes and colors live in static fields, so each new item overwrites them
        // for every item.
        activityHelpers = ActivityHelpers_.getInstance_(context);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(lp);

        Yellow = ContextCompat.getColor(context, R.color.Yellow);
        dm = this.getResources().getDisplayMetrics();
        // Density-scaled sizes: at density 2.0, imgHeight is 60 px, while fontSize follows the
        // user's text scale through scaledDensity.
        imgHeight = (int) (30 * dm.density);
        fontSize = (int) (14 * dm.scaledDensity);
    }


    static DisplayMetrics dm;
    static ActivityHelpers activityHelpers;

    static int fontSize;
    static int imgHeight;
    static int Yellow;

    /**
     * Formatter for relative times shared by all items, with its locale set to Russian.
     */
    static final PrettyTime PrettyTime = new PrettyTime();
    static {
        PrettyTime.setLocale(new Locale("ru"));
    }

    FoundMessage TheMessage;


    // keeps the current message when the same one is bound again
    void setTheMessage(FoundMessage item) {
        // Keeps the stored object when both the id and the hash match; any difference, or no
        // stored message yet, replaces it.
        if (TheMessage==null || TheMessage.getId()!=item.getId() || TheMessage.hashCode()!=item.hashCode()){
            TheMessage = item;
        }
    }

    /**
     * Empty span pair wrapped around the message HTML before parsing.
     */
    static final String spanTag = "<span></span>";
    // highlights the <found> tags of the search result
    final Html.TagHandler htmlTagHandler = new Html.TagHandler() {
        @Override
        public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader) {
            AppearanceSpan marker = null;
            // Only found tags get a marker, built from white, the Yellow color and fontSize; other
            // tags are left untouched.
            if ("found".equalsIgnoreCase(tag)) {
                marker = new AppearanceSpan(Color.WHITE, Yellow, fontSize, true, false,false);

            }
            if (marker!=null) MessageListViewItemsHelper.processSpan(opening, output, marker);
        }
    };

    public MessageListViewItemBase bind(FoundMessage item) {
        setTheMessage(item);
        return this;
    }
}
