/*
 * Renders one message in full: the text with a collapse toggle, group name and photo, relative
 * time, attachment icons and up to ten photo thumbnails. The base class binds the message to
 * TheMessage before this class fills in the views. The click handlers use that message to open
 * photos, maps, VK or a share dialog. Sharing runs on a background thread and shows a load
 * indicator while it works.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.ImageViewActivity_;
import com.clockbyte.vkgroupwatcher.activities.LoadIndicator;
import com.clockbyte.vkgroupwatcher.activities.LoadIndicator_;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.customcontrols.PictureGridView;
import com.clockbyte.vkgroupwatcher.model.AttachementType;
import com.clockbyte.vkgroupwatcher.model.Attachment;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * The view which will represent each group message item in a messages feed.
 */
@SuppressLint("ResourceAsColor")
@EViewGroup(R.layout.messagelistview_full_item)
public class MessageListViewFullItem extends MessageListViewItemBase {
    @StringRes
    String vk_name, show_all, collapse, err_geo, err_share;

    @Pref
    CommonPref_ commonPref;

    @ViewById
    ViewGroup container;

    @ViewById
    ImageView img,
            imgVideo,
            imgAudio,
            imgLocation,
            imgDoc,
            imgPoll;

    @ViewById
    TextView  txtGroupName,
            txtTimeSince,
            txtMessage,
            tvShowAll;

    @ViewById
    PictureGridView picContainer;

    /**
     * These are static, so all instances share them and each constructor overwrites them.
     */
    static int displayHeightPx, displayWidthPx;

    /**
     * Finds the clicked view's index among the thumbnails by walking the children; if no child
     * matches, pos ends up equal to the child count. The URLs of all photos are passed along, so
     * thumbnail i lines up with photo i.
     */
    final View.OnClickListener ImageClickedListener = new  View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Iterator<ImageView> it = picContainer.getChildren().iterator();
            int pos = 0;
            while(it.hasNext()){
                if(it.next().equals(v))
                    break;
                pos++;
            }
            ArrayList<Attachment> photos = TheMessage.getAttachmentsWithPhoto();
            ArrayList<String> urls = new ArrayList<String>();
            for(Attachment a : photos)
                urls.add(a.getBiggestImageUrl());

            ImageViewActivity_.intent(getContext())
                    .Position(pos)
                    .ImageURIs(urls)
                    .start();
        }
    };

    @SuppressWarnings("deprecation")
    public MessageListViewFullItem(Context context) {
        super(context);
        displayHeightPx = dm.heightPixels;
        displayWidthPx = dm.widthPixels;
    }

    @Override
    public MessageListViewFullItem bind(final FoundMessage fm) {
        super.bind(fm);
        String msgText = fm.getText();

        // Link details fill the text only when the message itself has none. Title, processed URL
        // and description are appended in that order, separated by tabs.
        Attachment attLink = fm.firstAttachment(AttachementType.LINK);
        if(attLink!=null && StringExtensions.isNullOrEmpty(msgText)){
            if(!StringExtensions.isNullOrEmpty(attLink.Title))
                msgText = msgText + ((StringExtensions.isNullOrEmpty(msgText)?"":"\t") + attLink.Title);
            if(!StringExtensions.isNullOrEmpty(attLink.Url))
                msgText = msgText + ((StringExtensions.isNullOrEmpty(msgText)?"":"\t") + FoundMessage.processLinks(attLink.Url));
            if(!StringExtensions.isNullOrEmpty(attLink.Description))
                msgText = msgText + ((StringExtensions.isNullOrEmpty(msgText)?"":"\t") + attLink.Description);
        }

        // The toggle is hidden until the posted check below has measured the text.
        tvShowAll.setVisibility(View.GONE);

        if(!StringExtensions.isNullOrEmpty(msgText)){
            // The text is wrapped in spanTag on both sides and parsed through fromHtml with
            // htmlTagHandler, then passed through revertSpanned.
            Spannable spanned = MessageListViewItemsHelper.revertSpanned(
                    activityHelpers.fromHtml(spanTag+msgText+spanTag, htmlTagHandler));
            txtMessage.setText(spanned);

            // LinkMovementMethod lets taps on links in the text open them.
            txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
            txtMessage.setVisibility(View.VISIBLE);

            // The line count is only known after layout, so the check runs in a Runnable posted to
            // the view's queue.
            txtMessage.post(new Runnable() {
                @Override
                public void run() {

                    int linesCount = txtMessage.getLineCount();
                    // maxLinesText is the collapsed line limit, also used by onTextClick.
                    if(linesCount>maxLinesText)
                        tvShowAll.setVisibility(View.VISIBLE);
                    else tvShowAll.setVisibility(View.GONE);

                    // Text is collapsed when it has more lines than its current maximum. It then
                    // offers show_all; otherwise it offers collapse.
                    if(linesCount>TextViewCompat.getMaxLines(txtMessage))
                        tvShowAll.setText(show_all);
                    else
                        tvShowAll.setText(collapse);
                }
            });
        } else {
            txtMessage.setVisibility(View.GONE);
        }

        //set up a group name
        String gname = fm.getGroupName();

        if (StringExtensions.isNullOrEmpty(gname))
            txtGroupName.setVisibility(View.GONE);
        else {
            txtGroupName.setVisibility(View.VISIBLE);
            txtGroupName.setText(gname);
        }

        //set up a time description
        Date messageDate = new Date(fm.getDate());
        // PrettyTime turns the message date into a relative description.
        String timeSince = PrettyTime.format(messageDate);
        txtTimeSince.setText(timeSince);

        //set up an image
        if(!TextUtils.isEmpty(fm.getGroupPhoto()))
            Picasso.with(getContext())
                    .load(Uri.parse(fm.getGroupPhoto()))
                    .noFade()
                    .placeholder(R.drawable.empty_image)
                    .error(R.drawable.empty_image)
                    .centerCrop()
                    .resize(imgHeight, imgHeight)
                    .into(img);
        else
            img.setImageResource(R.drawable.empty_image);

        //set up a video icon
        imgVideo.setVisibility(fm.hasAttachment(AttachementType.VIDEO) ? VISIBLE : GONE);

        //set up an audio icon
        imgAudio.setVisibility(fm.hasAttachment(AttachementType.AUDIO) ? VISIBLE : GONE);

        //set up a location icon
        imgLocation.setVisibility((fm.getGeo() != null) ? VISIBLE : GONE);

        //set up a doc icon
        imgDoc.setVisibility(fm.hasAttachment(AttachementType.DOC) ? VISIBLE : GONE);

        //set up a poll icon
        imgPoll.setVisibility(fm.hasAttachment(AttachementType.POLL) ? VISIBLE : GONE);

        // Read messages get a transparent background and unread ones get the card background.
        container.setBackgroundResource(fm.getIsReaded() ? R.color.Transparent : R.drawable.bg_card);

        setPictures();

        return this;
    }


    public void setPictures(){

        // Old thumbnails are removed before the preference check, so turning images off leaves no
        // stale pictures.
        picContainer.cleanUp();//remove the previous ImageViews

        // The preference defaults to true, so images load when it was never set.
        if(!commonPref.fetchImages().getOr(true)){
            picContainer.setVisibility(View.GONE);
            return;
        }
        picContainer.setVisibility(View.VISIBLE);

        ArrayList<Attachment> photos = TheMessage.getAttachmentsWithPhoto();
        // At most 10 thumbnails are shown. The loop below runs over the created children, and each
        // child i shows photo i.
        int count = Math.min(photos.size(), 10);
        picContainer.initialize(count);

        for(int i=0;i<picContainer.getChildren().size();i++){
            Attachment a = photos.get(i);
            ImageView iv = picContainer.getChildren().get(i);
            iv.setOnClickListener(ImageClickedListener);

            // The preferred size is looked up by a 1-based index, then requested from the
            // attachment at that width and height.
            int picSize = picContainer.getImagePreferredSize(i+1);
            final String url = a.getImageUrl(picSize, picSize);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Picasso.with(getContext())
                    .load(Uri.parse(url))
                    .noFade()
                    .into(iv);
        }
    }

    @Click({R.id.txtMessage,R.id.tvShowAll})
    void onTextClick(){
        // Text of maxLinesText lines or fewer never collapses, so clicks on it are ignored.
        if(txtMessage.getLineCount()<=maxLinesText) return;

        int maxlinesNow = TextViewCompat.getMaxLines(txtMessage);

        // A maximum of Integer.MAX_VALUE means the text is expanded, so this click collapses it to
        // maxLinesText.
        if(maxlinesNow== Integer.MAX_VALUE) {
            txtMessage.setMaxLines(maxLinesText);
            tvShowAll.setText(show_all);
        }
        else {
            txtMessage.setMaxLines(Integer.MAX_VALUE);
            tvShowAll.setText(collapse);
        }
    }

    @Click(R.id.imgLocation)
    void onGeoClick(){
        boolean ok = MessageListViewItemsHelper.openMap(getContext(), TheMessage);
        if(!ok) showSnack(this,err_geo,Snackbar.LENGTH_LONG);
    }

    @Click(R.id.imgShare)
    void onShare(){
        // The two labels come from the vk_name and show_all strings. Choice 0 shares to VK and any
        // other choice uses the general share.
        final String[] items = new String[] {vk_name, show_all};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.sharePostWith);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            onShareThread(which);
            }
        }).show();
    }
    /**
     * Runs off the UI thread. The indicator and the error snackbar are sent back to the UI thread
     * through the methods below.
     */
    @Background
    void onShareThread(int which){
        LoadIndicator ind = LoadIndicator_.getInstance_(getContext());
        indicatorShow(ind);
        boolean ok;
        if(which==0){
            ok = MessageListViewItemsHelper.sharePostVK(getContext(), TheMessage);
        }
        else{
            ok = MessageListViewItemsHelper.sharePost(getContext(), TheMessage);
        }
        if(!ok) showSnack(this, err_share, Snackbar.LENGTH_LONG);
        indicatorHide(ind);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void indicatorShow(LoadIndicator ind) {
        // This requires the view's context to be an Activity; the cast fails otherwise.
        ind.Show((Activity) getContext());
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void indicatorHide(LoadIndicator ind) {
        ind.Hide();
    }

    @Click(R.id.imgLink)
    void onGotoVK(){
        MessageListViewItemsHelper.gotoVK(getContext(), TheMessage);
    }


    /**
     * REUSE runs the call directly when already on the UI thread and posts it there otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSnack(View v,String text,int length){
        Snackbar.make(v,
                text,
                length)
                .show();
    }

}
