/*
 * Provides the screen that edits one watcher. It loads the watcher by id or starts a new one,
 * shows its keyword and exclude-word tags, its group watchers and its wall and discussions
 * checkboxes, and copies widget state back into the watcher on pause and on save. Groups come back
 * from AddGroupsActivity under request code 140, and removals and clicks arrive as local
 * broadcasts. The discussions checkbox is enabled only in the billing callbacks, for an
 * auto-renewing subscription or a successful purchase of the topic-search product. The shared
 * watcher field is filled in afterView, changed by the checkbox listener and saveState, and
 * validated and persisted by onSave.
 */
package com.clockbyte.vkgroupwatcher.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.clockbyte.vkgroupwatcher.PropertyChangedEvent;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventListener;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.GroupsWatcherAdapter;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.StringExtensions;
import com.clockbyte.vkgroupwatcher.customcontrols.TagsFlowLayout;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.eventing.IEventListener;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.watcher_edit)
public class WatcherEditActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    private static final String TAG = WatcherEditActivity.class.getCanonicalName();

    @InstanceState
    @Extra Long WatcherId;
    /**
     * When true, afterInject opens the group picker at once; onResume resets it to null.
     */
    @Extra Boolean PassToAddGroups;

    /**
     * Holds the group watchers shown in the list. Its "Count" changes drive the list/empty-label
     * swap, and saveState copies its items into the watcher.
     */
    @Bean
    GroupsWatcherAdapter GroupsAdapter;

    @ViewById Toolbar toolbar;
    @ViewById RecyclerView groupsRecyclerView;
    @ViewById TextView tvNoGroups;
    @ViewById TagsFlowLayout keywordsFlow;
    @ViewById TagsFlowLayout excludeWordsFlow;
    @ViewById CheckBox chbWall;
    @ViewById CheckBox chbDiscussions;
    @ViewById Button btnPurchaseDiscussions;
    @ViewById TextView tvPurchaseInfo;
    @ViewById ImageButton btnHelp;

    @StringRes String howto_keywords_body;
    @StringRes String howto_keywords_title;
    @StringRes String pressWatchOnToSelectGroups;
    @StringRes String pressSaveToWatch;

    @StringRes String purchase_err_service_not_available;
    @StringRes String purchaseErrorBillingInit;
    @StringRes String purchaseError100;
    @StringRes String purchaseError101;
    @StringRes String purchaseError102;
    @StringRes String purchaseError103;
    @StringRes String purchaseError104;
    @StringRes String purchaseError110;
    @StringRes String purchaseError111;
    @StringRes String purchaseError112;
    @StringRes String purchaseSuccess;

    @ColorRes
    int LogoBlue;
    @ColorRes
    int Okhra;

    /**
     * The model under edit. loadState, saveState and the checkbox listener all return early while
     * it is null.
     */
    Watcher watcher;

    //In-app purchases
    @StringRes String cancel;
    @StringRes String ok;
    @StringRes String purchase;
    @StringRes String purchaseWanna;
    @StringRes String price;

    @StringRes String google_play_key;
    @StringRes String inapp_productId_topic_search;
    /**
     * Copied from the resource in initBillingProc and used for every subscription check and
     * purchase below.
     */
    private String productIdTopicSearch;
    /**
     * Stays null when the billing service is unavailable or building the processor throws.
     */
    BillingProcessor bp;

    /**
     * Shows the list when the adapter has items and the "No groups" label when it has none; events
     * for other property names are ignored. It is added in afterView and onResume and removed in
     * onPause and onDestroy.
     */
    final IEventListener groupsAdapterCountChanged = new PropertyChangedEventListener() {
        @Override
        public void handle(PropertyChangedEvent e) {
            if("Count".equals(e.GetPropertyName())){
                if (GroupsAdapter.getCount() == 0){
                    groupsRecyclerView.setVisibility(View.GONE);
                    tvNoGroups.setVisibility(View.VISIBLE);
                }
                else {
                    groupsRecyclerView.setVisibility(View.VISIBLE);
                    tvNoGroups.setVisibility(View.GONE);
                }
            }
        }
    };

    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            try {
                // The catch keeps a failure inside the reporting helper from escaping the handler
                // itself.
                ActivityHelpers.uncaughtException(thread, exception, WatcherEditActivity.this);
            }
            catch (Throwable e){
                e.printStackTrace();
            }
        }
    };

    @AfterInject
    void afterInject(){
        // Runs after the extras are injected and before views are bound.
        if (PassToAddGroups != null && PassToAddGroups == true){
            onAddGroup();
        }
    }

    @AfterViews
    void afterView() {
        if (WatcherId != null) {
            // The repository is closed right after the single read.
            WatcherRepo repo = new WatcherRepo(this, true);
            watcher = repo.get(WatcherId);
            repo.close();
        } else {
            watcher = new Watcher();
        }

        // Becomes the default handler for every thread that has no handler of its own, not only
        // the UI thread.
        Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);

        // Replaces the current thread's StrictMode policy with one whose only setting is
        // permitNetwork.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        initToolbar();
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        groupsRecyclerView.setLayoutManager(llm);
        groupsRecyclerView.setHasFixedSize(true);
        groupsRecyclerView.setAdapter(GroupsAdapter);
        GroupsAdapter.OnPropertyChanged.addListener(groupsAdapterCountChanged);
        // Called once by hand so the visibility already matches the adapter's count before any
        // change event fires.
        groupsAdapterCountChanged.handle(new PropertyChangedEvent(this, "Count"));
        // loadState runs before setupFilters, so setting the checkboxes during restore does not
        // reach the listener; the watcher already holds those flags.
        loadState();
        setupFilters();
        initBillingProc();
    }

    private void initToolbar() {
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initBillingProc() {
        productIdTopicSearch = inapp_productId_topic_search;
        // Disabled until a billing callback confirms the product. On either failure path it is
        // also unchecked and an Okhra-coloured message replaces the purchase button.
        chbDiscussions.setEnabled(false);

        try{
            if (BillingProcessor.isIabServiceAvailable(this)) {
                bp = BillingProcessor.newBillingProcessor(this, google_play_key, this);
                bp.initialize();
            }
            else{
                chbDiscussions.setChecked(false);
                showPurchaseInfo(purchase_err_service_not_available, Okhra);
            }
        }
        catch(Exception e)  {
            chbDiscussions.setChecked(false);
            showPurchaseInfo(purchaseErrorBillingInit, Okhra);
        }
    }

    /**
     * Swaps the info label for the purchase button.
     */
    void hidePurchaseInfo(){
        tvPurchaseInfo.setVisibility(View.GONE);
        btnPurchaseDiscussions.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a message in place of the purchase button; the two are never visible together through
     * these helpers.
     */
    void showPurchaseInfo(String text, int textColor){
        tvPurchaseInfo.setText(text);
        tvPurchaseInfo.setTextColor(textColor);
        tvPurchaseInfo.setVisibility(View.VISIBLE);
        btnPurchaseDiscussions.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread 3000 ms later. It hides only the label and leaves the purchase button
     * hidden.
     */
    @UiThread(delay = 3000)
    void hidePurchaseInfoWithDelay(){
        tvPurchaseInfo.setVisibility(View.GONE);
    }

    protected void loadState() {
        //restore watcher
        if (watcher == null) return;

        // Stored lists are comma-separated strings, so "cat, big dog" becomes the tags "cat" and
        // "big dog".
        String[] keywords = getKeywordsTrimmed(watcher.getFilterWords());
        String[] exWords  = getKeywordsTrimmed(watcher.getExcludedWords());

        keywordsFlow.createTags(keywords);
        excludeWordsFlow.createTags(exWords);

        ArrayList<GroupWatcher> items = watcher.getGroupWatchers();
        // An empty or null list leaves the adapter as it is.
        if (items != null && items.size() != 0)
            GroupsAdapter.updateData(items);

        // These only ever check a box. A false flag leaves the checkbox in whatever state the
        // layout gave it.
        if (watcher.checkTopics())
            chbDiscussions.setChecked(true);
        if (watcher.checkWall())
            chbWall.setChecked(true);
    }

    /**
     * Joins non-empty tags with commas, drops the trailing comma, then collapses whitespace.
     * Example: tags "cat", "" and " big  dog " give "cat, big  dog ," and then "cat, big dog". The
     * parameter shadows the field of the same name.
     */
    String getKeywordsQuery(TagsFlowLayout keywordsFlow){
        String lcKeywords = "";
        String[] keywords = keywordsFlow.getTags();
        for(int i = 0; i < keywords.length; i++)
            if (!StringExtensions.isNullOrEmpty(keywords[i])) {
                lcKeywords += keywords[i];
                lcKeywords += ",";
            }
        if (lcKeywords.length() > 0)
            lcKeywords = lcKeywords.substring(0, lcKeywords.length()-1);
        lcKeywords = fixFilterWords(lcKeywords);
        return lcKeywords;
    }

    /**
     * Null or empty input gives an empty array. String.split drops trailing empty parts, but
     * "a,,b" still yields an empty middle element.
     */
    private String[] getKeywordsTrimmed(String filterWords){
        String[] keywords;
        if (StringExtensions.isNullOrEmpty(filterWords))
            keywords = new String[0];
        else {
            keywords = filterWords.split(",");
            for (int i = 0; i < keywords.length; i++)
                keywords[i] = keywords[i].trim();
        }
        return keywords;
    }

    /**
     * Only updates the in-memory watcher; the database is written only in onSave. The checkbox
     * flags already reach the watcher through the listener, so only the tags and groups are copied
     * here.
     */
    private void saveState() {
        //Save watcher
        if (watcher == null) return;

        //topics filter can't stay on while the discussions option is disabled
        if (!chbDiscussions.isEnabled())
            watcher.checkTopics(false);

        String lcKeywords = getKeywordsQuery(keywordsFlow);
        watcher.setFilterWords(lcKeywords);

        lcKeywords = getKeywordsQuery(excludeWordsFlow);
        watcher.setExcludedWords(lcKeywords);

        List<GroupWatcher> items = GroupsAdapter.getItems();
        watcher.updateGroups(items);
    }

    private String fixFilterWords(String str){
        if (StringExtensions.isNullOrEmpty(str)) return "";
        // Any run of whitespace, including tabs or newlines, becomes one space before trimming.
        return str.replaceAll("\\s+", " ").trim();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed before saving, so adapter changes after this point do not touch
        // the views.
        GroupsAdapter.OnPropertyChanged.removeListener(groupsAdapterCountChanged);
        saveState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the listener that onPause removed.
        GroupsAdapter.OnPropertyChanged.addListener(groupsAdapterCountChanged);
        String screenName = this.getClass().getSimpleName();
        CbLog.i(TAG, "Setting screen name: " + screenName);
        ActivityHelpers.sendAnalyticsScreen(this, screenName);

        if (PassToAddGroups != null && PassToAddGroups == true) {
            PassToAddGroups = null;
        }
    }

    @Receiver(actions = IntentKeys.ACTION_GROUPWATCHER_IS_REMOVED, local = true)
    public void onGroupWatcherRemovedReceive(Context ctx, Intent intent){
        // A missing extra passes -1 to removeById.
        long gwId = intent.getLongExtra(IntentKeys.GroupWatcherId, -1);
        GroupsAdapter.removeById(gwId);
    }

    @Receiver(actions = IntentKeys.ACTION_GROUPWATCHER_IS_CLICKED, local = true)
    public void onGroupWatcherClickedReceive(Context ctx, Intent intent){
        // Clicking a group watcher reopens the picker with the current groups.
        onAddGroup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the main screen's menu and hides three of its items.
        getMenuInflater().inflate(R.menu.main_activity_bar, menu);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.action_silent).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, so an open tag edit is cancelled before the
                // screen closes.
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * 140 matches the request code used in onAddGroup. On RESULT_OK the picker's list replaces the
     * adapter data and a tip dialog follows.
     */
    @OnActivityResult(140)
    void onAddGroupsResult(int resultCode, @OnActivityResult.Extra(IntentKeys.addGroupWatcherKey) ArrayList<GroupWatcher> data) {
        CbLog.i(TAG, "Received result from AddGroupsActivity.ResultCode " + resultCode);
        if (resultCode == RESULT_OK) {
            GroupsAdapter.updateData(data);
            ActivityHelpers.showTipDialog(this, pressWatchOnToSelectGroups, pressSaveToWatch, true);
        }
    }

    @Click(R.id.btnActWatchEdSave)
    void onSave() {
        // The widgets are copied in first so validation sees the current edits. isValid returns a
        // string resource id, or 0 when the watcher is valid.
        saveState();
        int resIdError = Watcher.isValid(watcher);
        if (resIdError != 0) {
            Toast.makeText(this.getApplicationContext(), resIdError, Toast.LENGTH_SHORT).show();
            return;
        }

        WatcherRepo repo = new WatcherRepo(this, false);
        repo.update(watcher);
        repo.close();

        // Other screens are told to refresh before the id goes back to the caller.
        Broadcasts.sendRefreshWatchersStateBroadcast(this);
        Intent returnIntent = WatcherEditActivity_.intent(this)
                .extra(IntentKeys.WatcherId, watcher.getId())
                .get();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Each back press first cancels an open tag edit, keywords before exclude words. Only a
        // press with no open edit finishes with RESULT_CANCELED, and nothing is written to the
        // database.
        if (keywordsFlow.tryCancelActiveEdit())
            return;

        if (excludeWordsFlow.tryCancelActiveEdit())
            return;

        setResult(RESULT_CANCELED);
        finish();
    }

    @Click(R.id.btnActWatchEdAddGroup)
    public void onAddGroup() {

        // Works on a copy, so removing entries does not change the adapter. Decrementing i after a
        // removal re-checks the item shifted into that slot. Example: [empty, empty, C] removes
        // both empties and keeps C.
        ArrayList<GroupWatcher> cGws = new ArrayList<GroupWatcher>(GroupsAdapter.getItems());
        //excluding groupWatcher that doesn't contain a valid ID
        for (int i = 0; i < cGws.size(); i++) {
            if (cGws.get(i).getGroupId() == GroupWatcher.EmptyId)
                cGws.remove(i--);
        }

        AddGroupsActivity_.intent(this)
                .savedGroups(cGws)
                .startForResult(140);
    }

    @UiThread
    void showToast(String text){
        // Runs on the UI thread, so it can be called from any thread.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    @Click(R.id.btnActWatchEdHelp)
    void onHelpClick(View v) {
        ActivityHelpers.sendAnalyticsAction(this, "onHelpClick");
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(howto_keywords_body)
                .setTitle(howto_keywords_title)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    private void setupFilters() {
        // One listener serves both boxes and writes both flags on every change.
        CompoundButton.OnCheckedChangeListener lst = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (watcher == null) return;
                watcher.checkWall(chbWall.isChecked());
                watcher.checkTopics(chbDiscussions.isChecked());
            }
        };

        chbDiscussions.setOnCheckedChangeListener(lst);
        chbWall.setOnCheckedChangeListener(lst);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first; the result goes to super only if no
        // processor exists or it does not consume it.
        if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // a touch outside a tag layout cancels its active edit and hides the soft keyboard
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // One Rect is reused for both layouts, since getGlobalVisibleRect overwrites it.
            Rect outRect = new Rect();

            if (keywordsFlow != null && keywordsFlow.getVisibility() == View.VISIBLE) {
                if (keywordsFlow.hasActiveEditingTag()) {
                    keywordsFlow.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int)ev.getX(), (int)ev.getY())) {
                        keywordsFlow.tryCancelActiveEdit();
                        ActivityHelpers.tryCloseSoftKeyboard(this);
                    }
                }
            }

            if (excludeWordsFlow != null && excludeWordsFlow.getVisibility() == View.VISIBLE) {
                if (excludeWordsFlow.hasActiveEditingTag()) {
                    excludeWordsFlow.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) ev.getX(), (int) ev.getY())) {
                        excludeWordsFlow.tryCancelActiveEdit();
                        ActivityHelpers.tryCloseSoftKeyboard(this);
                    }
                }
            }
        }
        // The event is always passed on, so the touch still reaches its target after an edit is
        // cancelled.
        return super.dispatchTouchEvent( ev );
    }

    @Override
    public void onBillingInitialized() {
        // Reaching this callback means billing works, so any error label gives way to the purchase
        // button.
        hidePurchaseInfo();
        bp.loadOwnedPurchasesFromGoogle();
        TransactionDetails td = bp.getSubscriptionTransactionDetails(productIdTopicSearch);
        // The && keeps td from being read unless a subscription exists. Without an auto-renewing
        // subscription the checkbox stays disabled and the button stays visible.
        if (bp.isSubscribed(productIdTopicSearch) && td.purchaseInfo.purchaseData.autoRenewing) {
            btnPurchaseDiscussions.setVisibility(View.GONE);
            chbDiscussions.setEnabled(true);
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // A null details object is ignored, as are purchases of other products or states other
        // than PurchasedSuccessfully.
        if (details == null)
            return;
        if (productId.equals(productIdTopicSearch) &&
                details.purchaseInfo.purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully) {
            chbDiscussions.setEnabled(true);
            // The success text is shown in LogoBlue and hidden again 3 seconds later.
            showPurchaseInfo(purchaseSuccess, LogoBlue);
            hidePurchaseInfoWithDelay();
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        String msg;
        // The Throwable's message wins; only when it is null is the code mapped to a string
        // resource.
        if (error != null)
            msg = error.getMessage();
        else
            msg = handleBillingError(errorCode);
        CbLog.e(TAG, msg, error);
        //errors mentioning developerPayload aren't shown to the user
        if (!msg.contains("developerPayload"))
            showPurchaseInfo(msg, Okhra);
    }

    private String handleBillingError(int errorCode) {
        // Codes 100 to 104, 111 and 112 have their own strings. Any other code, including 110,
        // falls to purchaseError110; for example, 105 gives purchaseError110.
        switch (errorCode){
            case 100:
                return purchaseError100;
            case 101:
                return purchaseError101;
            default:
                break;
        }
        switch (errorCode){
            case 102:
                return purchaseError102;
            case 103:
                return purchaseError103;
            case 104:
                return purchaseError104;
            case 111:
                return purchaseError111;
            case 112:
                return purchaseError112;
            default:
                return purchaseError110;
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Click(R.id.btnActWatchEdPurchaseDiscussions)
    void onPurchaseDiscussionsClick(){
        ActivityHelpers.sendAnalyticsAction(this, "onPurchaseTopicSearch");
        // The confirmation dialog opens only when the processor reports that subscription updates
        // are supported.
        if (bp.isSubscriptionUpdateSupported()) {
            purchaseByProductId(productIdTopicSearch);
        }
    }

    void purchaseByProductId(final String productId){

        // Empty when no listing matches, and then the dialog has a title but no message.
        String message = this.getDescriptionByProductId(productId);

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message)
                .setTitle(purchaseWanna)
                .setPositiveButton(purchase, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the subscription flow with an empty developer payload. Its result
                        // comes back through onActivityResult to onProductPurchased or
                        // onBillingError.
                        bp.subscribe(WatcherEditActivity.this, productId, "");
                        dialog.cancel();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    String getDescriptionByProductId(String productId){
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(productId);
        List<SkuDetails> skDetais = bp.getPurchaseListingDetails(productIds);
        // Used only when exactly one listing comes back and its id matches. The text joins the
        // description, the price label, priceText and the currency with single spaces.
        if (skDetais.size() == 1 &&
                skDetais.get(0).productId != null &&
                skDetais.get(0).productId.equals(productId))
            return String.format("%s %s %s %s",
                    skDetais.get(0).description,
                    price,
                    skDetais.get(0).priceText,
                    skDetais.get(0).currency);
        CbLog.w(TAG, "no info was found by product id " + productId);
        return "";
    }

    @Override
    public void onDestroy() {
        // The finally block makes super.onDestroy run even if releasing billing or destroying a
        // tag layout throws.
        try {
            if (bp != null) {
                bp.release();
            }
            GroupsAdapter.OnPropertyChanged.removeListener(groupsAdapterCountChanged);
            keywordsFlow.destroy();
            excludeWordsFlow.destroy();
        }
        finally {
            super.onDestroy();
        }
    }
}
