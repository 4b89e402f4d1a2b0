/*
 * Compact list card for one found message. bind() fills in the text, header, relative time, group
 * photo, attachment icons and read-state background from a FoundMessage. The click handlers expand
 * or collapse long text, open the map, share, or jump to the post, and they act on TheMessage
 * stored by the base class, so bind must run before any click. Sharing is split in two: onShare
 * picks a target on the UI thread, onShareThread does the work in the background, and it reaches
 * the UI through the main-thread-routed indicatorShow, indicatorHide and showSnack.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.LoadIndicator;
import com.clockbyte.vkgroupwatcher.activities.LoadIndicator_;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.model.AttachementType;
import com.clockbyte.vkgroupwatcher.model.Attachment;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;

import java.util.Date;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@SuppressLint("ResourceAsColor")
@EViewGroup(R.layout.messagelistview_item)
public class MessageListViewItem extends MessageListViewItemBase {

    public MessageListViewItem(Context context) {
        super(context);
    }

    /**
     * These are filled from the layout by id after inflation and are null until then.
     */
    @ViewById
    ImageView img, imgVideo, imgAudio, imgLocation, imgPoll, imgDoc;
    @ViewById
    TextView txtMessage,txtGroupName,txtTimeSince,tvShowAll;
    @ViewById
    ViewGroup container;

    /**
     * Localized strings injected from resources with the same names.
     */
    @StringRes
    String
            err_share, err_geo, show_all,collapse, vk_name;


    /**
     * The field is named like its type; ImageLoader.DisplayImage below resolves to this instance,
     * not to a static method.
     */
    @Bean
    ImageLoader ImageLoader;

    @Override
    public MessageListViewItem bind(FoundMessage item) {
        // The message is stored first so that the click handlers act on the item being shown.
        super.bind(item);

        //main text
        String msgText = item.getText();
        // A post without its own text gets one built from its first link attachment: title,
        // processed URL and description, with the nonempty parts joined by tabs. Example: title
        // "News", empty URL and description "More" give "News\tMore".
        Attachment link = item.firstAttachment(AttachementType.LINK);
        if (link != null && StringExtensions.isNullOrEmpty(msgText)){
            msgText = "";
            if (!StringExtensions.isNullOrEmpty(link.Title))
            {
                if (!StringExtensions.isNullOrEmpty(msgText)) msgText += "\t";
                msgText += link.Title;
            }
            if (!StringExtensions.isNullOrEmpty(link.Url))
            {
                if (!StringExtensions.isNullOrEmpty(msgText)) msgText += "\t";
                msgText += FoundMessage.processLinks(link.Url);
            }
            if (!StringExtensions.isNullOrEmpty(link.Description))
            {
                if (!StringExtensions.isNullOrEmpty(msgText)) msgText += "\t";
                msgText += link.Description;
            }
        }

        //update text for message
        tvShowAll.setVisibility(View.GONE);
        // Nonempty text is parsed as HTML inside the empty span pair, with found tags styled by
        // the base handler, and is shown with clickable links.
        if (!StringExtensions.isNullOrEmpty(msgText)) {
            Spanned spa =  activityHelpers.fromHtml(spanTag+msgText+spanTag,htmlTagHandler);
            spa = MessageListViewItemsHelper.revertSpanned(spa);
            txtMessage.setText(spa);
            txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
            txtMessage.setVisibility(View.VISIBLE);

            // The line count is known only after layout, so the show-all label is set in a posted
            // runnable.
            txtMessage.post(new Runnable() {
                @Override
                public void run() {
                    int lineCnt = txtMessage.getLineCount();
                    // The label appears only when the text runs past maxLinesText, which is 8
                    // lines.
                    if (lineCnt>maxLinesText) tvShowAll.setVisibility(View.VISIBLE);
                    else tvShowAll.setVisibility(View.GONE);

                    // When the current line cap hides lines, the label offers show_all, otherwise
                    // collapse; for example, 12 lines under a cap of 8 reads show_all.
                    if (lineCnt > TextViewCompat.getMaxLines(txtMessage))
                        tvShowAll.setText(show_all);
                    else
                        tvShowAll.setText(collapse);

                }
            });
        } else {
            txtMessage.setVisibility(View.GONE);
        }

        //fill headerbar
        String grName = item.getGroupName();
        if (StringExtensions.isNullOrEmpty(grName))
            txtGroupName.setVisibility(View.GONE);
        else {
            txtGroupName.setVisibility(View.VISIBLE);
            txtGroupName.setText(grName);
        }

        // Built from a millisecond value and rendered as relative time by the shared PrettyTime.
        Date msgDate = new Date(item.getDate());
        txtTimeSince.setText(PrettyTime.format(msgDate));
        // The group photo is loaded into img at imgHeight, the base class's 30dp size in pixels.
        ImageLoader.DisplayImage(item.getGroupPhoto(),img,imgHeight,false);

        //icons
        imgVideo.setVisibility(item.hasAttachment(AttachementType.VIDEO)?View.VISIBLE:View.GONE);
        imgAudio.setVisibility(item.hasAttachment(AttachementType.AUDIO)?View.VISIBLE:View.GONE);
        // The location icon depends on geo data, not on an attachment type.
        imgLocation.setVisibility(item.getGeo()!=null?View.VISIBLE:View.GONE);
        imgDoc.setVisibility(item.hasAttachment(AttachementType.DOC)?View.VISIBLE:View.GONE);
        imgPoll.setVisibility(item.hasAttachment(AttachementType.POLL)?View.VISIBLE:View.GONE);

        //underline readed items on backround
        container.setBackgroundResource(item.getIsReaded()? R.color.Transparent:R.drawable.bg_card);

        return this;
    }

    @Click(R.id.imgLocation)
    void onGeoClick() {
        // openMap reports failure by returning false, which becomes a long snackbar.
        boolean res = MessageListViewItemsHelper.openMap(this.getContext(), TheMessage);
        if (!res) showSnack(this,err_geo, Snackbar.LENGTH_LONG);
    }

    @Click({R.id.txtMessage,R.id.tvShowAll})
    void onTextClick() {
        // Toggles between the 8-line cap and no cap, and leaves texts of 8 lines or fewer alone.
        // Example: 12 lines with no cap become capped at 8 and the label shows show_all; the next
        // click lifts the cap and shows collapse.
        int lineCnt = txtMessage.getLineCount();
        if (lineCnt<=maxLinesText) return;

        if (TextViewCompat.getMaxLines(txtMessage)==Integer.MAX_VALUE) {
            txtMessage.setMaxLines(maxLinesText);
            tvShowAll.setText(show_all);
        } else {
            txtMessage.setMaxLines(Integer.MAX_VALUE);
            tvShowAll.setText(collapse);
        }
    }

    @Click(R.id.btnShare)
    void onShare() {
        // The chosen index is passed on: 0 shares to VK, and any other choice uses the general
        // share.
        String[] items = new String[]{vk_name,show_all};
        AlertDialog.Builder ab = new AlertDialog.Builder(this.getContext());
        ab.setTitle(R.string.sharePostWith);
        ab.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onShareThread(which);
            }
        }).show();
    }

    @Background
    void onShareThread(int option) {
        // Runs off the UI thread; the indicator and snackbar calls hop to the main thread through
        // their UiThread routing.
        LoadIndicator loadIndicator = LoadIndicator_.getInstance_(getContext());
        indicatorShow(loadIndicator);
        boolean res = option==0?
                MessageListViewItemsHelper.sharePostVK(this.getContext(), TheMessage):
                MessageListViewItemsHelper.sharePost(this.getContext(), TheMessage);
        if (!res) showSnack(this,err_share, Snackbar.LENGTH_LONG);
        indicatorHide(loadIndicator);
    }

    /**
     * With REUSE, the body runs directly when already on the main thread and is posted otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void indicatorShow(LoadIndicator loadIndicator) {
        // The context is cast to Activity, so the view must have been created with an Activity
        // context.
        loadIndicator.Show((Activity) this.getContext());
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void indicatorHide(LoadIndicator loadIndicator) {
        loadIndicator.Hide();
    }

    @Click(R.id.btnGotoVK)
    void onGotoVK() {
        MessageListViewItemsHelper.gotoVK(this.getContext(), TheMessage);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showSnack(View v, String msg, int lenghtMSG) {
        Snackbar.make(v, msg, lenghtMSG).show();
    }
}
