/*
 * Shows one found message: group name, relative time, HTML-rendered text, the group photo and,
 * when there is one, an attached photo, plus a button that opens the message URL in an external
 * viewer. The message arrives as an intent extra and is kept across recreation. After the views
 * are bound, afterViewBinding installs a crash handler, sets a thread policy that permits network
 * access and calls loadState to fill the views. Image heights are computed from display density
 * the first time they are needed and then cached.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.io.ImageLoader;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;

import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.ocpsoft.prettytime.PrettyTime;

@EActivity(R.layout.message_details)
public class MessageDetailsActivity extends Activity {

    /** Used to mark log messages from this class **/
    private static final String TAG = MessageDetailsActivity.class.getCanonicalName();


    /** Binded Resources **/
    @Bean
    ImageLoader ImageLoader;


    /** Activity Bootstrap data **/
    @Extra @InstanceState
    FoundMessage Message;


    /** Binded Views; **/
    @ViewById
    TextView tvText;
    @ViewById
    TextView txtMessage;
    @ViewById
    TextView txtTimeSince;
    @ViewById
    ImageView ivImgMsg;

    @ViewById ImageView img;


    /** Cached data **/
    Integer imgHeight;
    Integer imgMsgHeight;


    /** Helpers **/
    Integer getImgHeight(){
        // 80 dp converted to pixels and computed only once; at density 2.0 this gives 160 px, and
        // the cast drops any fraction.
        if (imgHeight!=null) return imgHeight;
        else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            imgHeight = (int)(80 * dm.density);
            return imgHeight;
        }
    }
    /**
     * Same lazy caching for the attached photo at 200 dp, for example 300 px at density 1.5.
     */
    Integer getImgMsgHeight(){
        if (imgMsgHeight!=null) return imgMsgHeight;
        else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            imgMsgHeight = (int)(200 * dm.density);
            return imgMsgHeight;
        }
    }

    /** Activity-Level Event Handlers **/
    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                // Crash reporting is delegated to ActivityHelpers; any failure inside it is caught
                // and printed so it does not escape the handler.
                ActivityHelpers.uncaughtException(thread, ex, MessageDetailsActivity.this);
            }catch (Throwable ex2){
                ex2.printStackTrace();
            }
        }
    };

    @AfterViews
    public void afterViewBinding() {
        // Sets the default handler for every thread in the process, not only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);
        // The policy permits network access on the calling thread and enables no other checks,
        // because the builder starts empty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
        loadState();
    }

    @UiThread
    protected void loadState(){
        // With no message from extras or saved state, the views are left as the layout defines
        // them.
        if (Message==null) return;
        txtMessage.setText(Message.getGroupName());
        PrettyTime pt = new PrettyTime();
        // Relative time is always worded in Russian whatever the device locale; getDate is used as
        // epoch milliseconds.
        pt.setLocale(new Locale("ru"));
        Date d = new Date(Message.getDate());
        txtTimeSince.setText(pt.format(d));
        tvText.setText(ActivityHelpers_.getInstance_(this).fromHtml(Message.getText(), null));
        ImageLoader.DisplayImage(Message.getGroupPhoto(), img, getImgHeight(), false);
        // The attached-photo view is hidden when the photo URL is null or empty and is made
        // visible again before an image is loaded into it.
        if (StringExtensions.isNullOrEmpty(Message.getPhoto()))
            ivImgMsg.setVisibility(View.GONE);
        else {
            ivImgMsg.setVisibility(View.VISIBLE);
            ImageLoader.DisplayImage(Message.getPhoto(), ivImgMsg, getImgMsgHeight(), false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_bar, menu);
        MenuItem item_search = menu.findItem(R.id.action_search);
        // Uses the main screen's menu but hides search, so only its other items, such as settings,
        // are shown.
        item_search.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent's result is ignored; only settings is handled here, and every other item
        // returns false.
        super.onOptionsItemSelected(item);

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                ActivityHelpers.preferences(this);
                return true;
            case R.id.action_search:
                return false;
            default:
                return false;
        }
    }

    /** Custom event handlers **/
    @Click(R.id.btnForwardMsg)
    public void onForwardMessage(){
        // Does nothing when there is no message or its URL is null or empty; otherwise an
        // ACTION_VIEW intent lets the system choose the app that opens it.
        if (Message==null || StringExtensions.isNullOrEmpty(Message.getUrl())) return;
        // Open the message URL in an external viewer
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(Message.getUrl()));
        startActivity(intent);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
