/*
 * Runs as a foreground service that checks every stored watcher against VK and reports new
 * messages. onStartCommand either re-arms the next alarm or starts a pass. startCheck lets only
 * one pass run at a time, and startCheckTask walks the watchers on a background thread, collecting
 * hits keyed by message id. The pass ends in onFinishAll on the UI thread, which sorts,
 * broadcasts, notifies and stores the hits, clears isStarted and calls stopService, which sets the
 * AlarmManager alarm that starts the service again. ProcessFailure decides for each error whether
 * the pass goes on.
 */
package com.clockbyte.vkgroupwatcher.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.util.LongSparseArray;
import android.widget.Toast;

import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.ErrorGroups;
import com.clockbyte.vkgroupwatcher.ExecutionContext;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.NotificationHelper;
import com.clockbyte.vkgroupwatcher.common.CancelationToken;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.DateExtensions;
import com.clockbyte.vkgroupwatcher.database.MatchQuery;
import com.clockbyte.vkgroupwatcher.database.MessageRepo;
import com.clockbyte.vkgroupwatcher.database.SearchRepo;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.environment.EnvironmentManager;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.MatchedMessage;
import com.clockbyte.vkgroupwatcher.model.Watcher;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;
import com.clockbyte.vkgroupwatcher.vk.VkException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.SupposeUiThread;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;

@EService
public class WatcherService extends Service {

    private static final String TAG = "WatcherService";
    /**
     * This request code is shared by every PendingIntent built here; with FLAG_UPDATE_CURRENT the
     * intents match, so setting or cancelling an alarm acts on the same one.
     */
    private final int StartPendingCode = 9935;

    @Pref
    CommonPref_ CommonPref;
    @Bean
    VkApiEx Api;
    @Bean
    NotificationHelper notificationHelper;
    @Bean
    EnvironmentManager EnvironmentManager;

    @StringRes(R.string.errorLogin)
    String errorServiceAuth;

    @SystemService
    AlarmManager AlarmManager;

    /**
     * This is set once a VK error calls for a new login, and the check loop then stops before the
     * next watcher; nothing in this class resets it.
     */
    private final AtomicBoolean AuthorizationRequired = new AtomicBoolean(false);

    /**
     * Orders by date descending, so the newest message comes first: dates 200 and 100 give 200,
     * 100. onFinishAll notifies only the first element.
     */
    private final java.util.Comparator<FoundMessage> Comparator = new java.util.Comparator<FoundMessage>() {
        public int compare(FoundMessage o1, FoundMessage o2) {
            return (o1.getDate() > o2.getDate() ? -1 : (o1.getDate() < o2.getDate() ? 1 : 0));
        }
    };

    /**
     * True from the moment startCheck claims a pass until onFinishAll ends it.
     */
    private volatile AtomicBoolean isStarted = new AtomicBoolean(false);
    /**
     * A new token is made for each pass; stopService and logout mark the current one cancelled,
     * and the loop checks it before each watcher.
     */
    private volatile CancelationToken cancelationToken = new CancelationToken();

    @Override
    public void onCreate() {
        super.onCreate();
        // Called on create so that a start through startForegroundService promptly puts the
        // service in the foreground, as Android 8 and later require.
        startForeground();
    }

    private void startForeground() {
        // On Android 8 and later the notification channel must exist before the foreground
        // notification can be shown.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            notificationHelper.createChannelServiceActivity();
        }
        final Notification notification = notificationHelper.getNotificationServiceForegroundStart();
        startForeground(102, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("hunter service doesn't support binding");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; it falls into the else branch and starts a
        // check like any non-update action.
        String action = (intent != null) ? intent.getAction() : "";
        if (IntentKeys.ACTION_SERVICE_UPDATE_NEXT_CHEKING_TIME.equals(action)) {
            addAlarmToNextCheck(true);
            // A running pass stops the service when it finishes.
            if (!isStarted.get()) {
                stopSelf();
            }
        } else {
            // Without work permission no pass runs; stopService still arms the next alarm when
            // there is a login and at least one watcher.
            if(EnvironmentManager.serviceHasWorkPermission()) {
                startCheck();
            } else {
                stopService(true);
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Arms one RTC_WAKEUP alarm one checking interval from now that starts the service with
     * ACTION_SERVICE_START_ALL. disableWhenZero decides whether an interval of zero also cancels
     * the pending alarm or leaves it in place.
     */
    private void addAlarmToNextCheck(boolean disableWhenZero) {
        long now = System.currentTimeMillis();
        long checkingInterval = getCheckingInterval();
        if (checkingInterval==0){
             //user disabled timer
            if(disableWhenZero) {
                Intent startIntent = WatcherService_.intent(this).action(IntentKeys.ACTION_SERVICE_START_ALL).get();
                PendingIntent startPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? PendingIntent.getForegroundService(this, StartPendingCode, startIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        : PendingIntent.getService(this, StartPendingCode, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager.cancel(startPendingIntent);
            }
            return;
        }
        now += checkingInterval;
        Intent startIntent = WatcherService_.intent(this).action(IntentKeys.ACTION_SERVICE_START_ALL).get();
        // From Android 8 a service started from the background must be a foreground service;
        // onCreate calls startForeground at once.
        PendingIntent startPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(this, StartPendingCode, startIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getService(this, StartPendingCode, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A one-shot alarm, not a repeating one: each finished pass arms the next through
        // stopService.
        AlarmManager.set(AlarmManager.RTC_WAKEUP, now, startPendingIntent);
        CbLog.i(TAG, "Next checking time " + new java.util.Date(now));
    }

    /**
     * Returns milliseconds. A unit of zero or less means minutes, so the default value 1 gives
     * 1*60*1000 = 60000; any positive unit takes the value as seconds, so 5 gives 5000.
     */
    private long getCheckingInterval() {
        int unit = CommonPref.checkIntervalUnit().getOr(0);
        int value = CommonPref.checkInterval().getOr(1);
        if (unit <= 0) {
            value *= 60;
        }
        return value * 1000;
    }

    @SupposeUiThread
    protected synchronized void stopService(boolean startNextCheckAlarm) {
        long watchersCount = 0;
        WatcherRepo watcherRepo = new WatcherRepo(this, true);
        try {
            watchersCount = watcherRepo.count();
        }
        catch(Throwable error){
            CbLog.e(TAG,"Can't get watchers count from repo",error);
        }
        finally {
            watcherRepo.close();
        }
        if (startNextCheckAlarm) {
            if (Api.isAuthorized()) {
                if (watchersCount > 0) {
                    addAlarmToNextCheck(false);
                }
            }
        }
        cancelationToken.setCancel(true);
        CbLog.i(TAG, "Stop service. Cause: Nothing to do");
        this.stopSelf();
    }

    @SupposeUiThread
    protected void startCheck() {
        Broadcasts.sendWatchingIsStartedBroadcast(this);

        // compareAndSet claims the pass atomically, so a second start command during a pass only
        // resends the started broadcast.
        if (isStarted.compareAndSet(false, true)) {
            cancelationToken = new CancelationToken();
            startCheckTask(cancelationToken);
        }
    }

    /**
     * The background id checkTask lets LogOutReceiver cancel this task through BackgroundExecutor.
     */
    @Background(id = "checkTask")
    protected void startCheckTask(CancelationToken token) {

        WatcherRepo wRepo = new WatcherRepo(this, false);
        SearchRepo repo = new SearchRepo(this);
        List<Watcher> wlist = wRepo.getAll();

        // Hits to report, keyed by message id, so a message found by several watchers appears
        // once.
        LongSparseArray<FoundMessage> matches = new LongSparseArray<FoundMessage>();

        // Messages returned by the current watcher's check; emptied after each watcher.
        LongSparseArray<FoundMessage> found = new LongSparseArray<FoundMessage>();

        // Only watchers whose check finished without throwing get their check dates saved.
        List<Watcher> checkedWatchers = new ArrayList<Watcher>();

        // Once inside this try, the finally block closes both repos and reaches onFinishAll, even
        // after the early return below, so isStarted is cleared.
        try {
            // With watchers present but no login, the user is asked to log in and the pass ends
            // with no hits.
            if (!Api.isAuthorized() && wlist.size() > 0) {
                notificationHelper.notifyLogin();
                return;
            }
            // keepHistory has CommonPref's default until the user sets it; 1 when the preference is not
            // injected.
            long lastCheck = DateExtensions.CurrentDateShifted(CommonPref==null ? 1 : CommonPref.keepHistory().get()).getTime();

            // Total group watchers across all watchers, used as the denominator of the progress
            // percent.
            int groupWatchersCountFinal = 0;
            for (Watcher w : wlist) {
                groupWatchersCountFinal += w.getGroupWatchers().size();
            }

            final int groupWatchersCount= groupWatchersCountFinal;

            ExecutionContext progressContext = new ExecutionContext<Integer>(token) {

                private int groupwWatchersCurrent = 0;

                @Override
                public void onProgress(Integer result) throws Throwable {
                    groupwWatchersCurrent += 1;
                    // Each progress call counts one group watcher, e.g. the 3rd of 4 sends 75.
                    Broadcasts.sendWatchingProgressBrodcast(WatcherService.this, (int) ((groupwWatchersCurrent*100.0) / groupWatchersCount));
                }

                // Both contexts hand errors to ProcessFailure and return its verdict to the check.
                @Override
                public boolean OnError(Throwable e, long groupId) {
                    return ProcessFailure(e, groupId);
                }
            };

            ExecutionContext executionContext = new ExecutionContext<FoundMessage>(token) {
                @Override
                public void onProgress(FoundMessage result) throws Throwable {
                    // A later message with the same id replaces the earlier one.
                    found.put(result.getMessageId(), result);
                }

                @Override
                public boolean OnError(Throwable e, long groupId) {
                    return ProcessFailure(e, groupId);
                }
            };

            for (int i = 0; i < wlist.size(); i++) {
                // Checked before each watcher: cancellation, a login error from an earlier watcher
                // or lost work permission ends the loop.
                if (token.getCancel() || AuthorizationRequired.get() || !EnvironmentManager.serviceHasWorkPermission()) {
                    break;
                }
                // The watcher is reloaded by id; one deleted since getAll gives null and is
                // skipped.
                Watcher w = wRepo.get(wlist.get(i).getId());
                if (w != null) {
                    // Taken before the check starts, so the time saved as this watcher's last
                    // check is the start of its check.
                    Date checkDate = new Date(System.currentTimeMillis());
                    boolean cleared = false;
                    try {

                        Api.Watch.Check(w, lastCheck, executionContext, progressContext);
                        if (found.size() > 0) {

                            // Without filters, every found message is a hit.
                            if (!w.isAnyFilter()) {
                                for (int n = 0; n < found.size(); n++) {
                                    FoundMessage f = found.valueAt(n);
                                    matches.put(f.getMessageId(), f);
                                }
                            } else {
                                // the search repo is cleared in finally once anything was put in it
                                cleared=true;
                                //put messages in database
                                for(int n=0; n<found.size();n++){
                                    repo.add(found.valueAt(n));
                                }
                                MatchQuery[] queries = w.getQuery();
                                for(MatchQuery query:queries){
                                    // The messages were put into the search repo so that each
                                    // query can be matched against them there.
                                    List<MatchedMessage> msgs=repo.getMatches(query);
                                    for (MatchedMessage msg:msgs){
                                        // Only messages in this watcher's found set count; each
                                        // hit moves to matches and leaves found, so a later query
                                        // can't match it again.
                                        FoundMessage foundMsg=found.get(msg.getId(), null);
                                        if(foundMsg!=null){
                                            if (query.useMatch()) {
                                                // With useMatch the text is cut down to the matched
                                                // phrase.
                                                foundMsg.setText(msg.extractPhrase(foundMsg.getText()));
                                            }
                                            matches.put(foundMsg.getMessageId(), foundMsg);
                                            found.delete(msg.getId());
                                        }
                                        // Once found is empty no later query can add anything, so
                                        // both loops stop.
                                        if(found.size()==0) break;
                                    }
                                    if(found.size()==0) break;
                                }
                            }

                        }
                        w.setLastChecking(checkDate);
                        checkedWatchers.add(w);
                    } catch (Throwable e) {
                        // A false verdict ends the pass; true moves on to the next watcher.
                        if (!ProcessFailure(e, -1)) {
                            break;
                        }
                    } finally {
                        if(cleared){
                            repo.clear();
                        }
                        // Found messages that no query matched are dropped here.
                        found.clear();
                    }
                }
            }

            for(Watcher w:checkedWatchers){
                try{
                    // A failure saving one watcher is logged, and the rest are still saved.
                    wRepo.updateCheckDates(w);
                }
                catch(Throwable e){
                    CbLog.e(TAG,"Error occure while updateCheckDates",e);
                }
            }

        } catch (Throwable e) {
            CbLog.e(TAG, "startCheckTask error", e);
        } finally {
            repo.close();
            wRepo.close();
            // Hits are copied into a list in key order and handed to onFinishAll, even when there
            // are none.
            ArrayList<FoundMessage> msgs = new ArrayList<FoundMessage>(matches.size());
            for (int i = 0; i < matches.size(); i++) {
                msgs.add(matches.valueAt(i));
            }
            onFinishAll(msgs);
        }
    }

    @UiThread
    protected void onFinishAll(ArrayList<FoundMessage> messages) {
        MessageRepo messageRepo = null;
        try {
            if (messages.size() > 0) {
                // Sorted newest first. The newest message gets the notification, all of them are
                // broadcast and stored, and then history older than keepHistory is deleted.
                java.util.Collections.sort(messages, Comparator);
                Broadcasts.sendFindedMessagesBroadcast(this, messages);
                notificationHelper.notifyMessage(messages.get(0));
                messageRepo = new MessageRepo(this, false);
                for(FoundMessage msg:messages){
                    messageRepo.add(msg);
                }
                messageRepo.deleteAllOlderThan( CommonPref==null ? 1 : CommonPref.keepHistory().get());
            }
        } catch (Throwable e2) {
            CbLog.e(TAG, "OnFinishAll error", e2);
        } finally {
            // This runs whether or not storing failed: the finished broadcast is sent, isStarted
            // is cleared and stopService arms the next alarm.
            Broadcasts.sendWatchingIsFinishedBroadcast(this);
            if (messageRepo != null) {
                messageRepo.close();
            }
            isStarted.set(false);
            stopService(true);
        }
    }

    /**
     * Classifies an error for the check loop: false stops the whole pass, true skips this group or
     * watcher and goes on. Network errors, captcha, flood control and codes 5 and 113 stop the
     * pass; 5 and 113 also set AuthorizationRequired and ask the user to log in.
     */
    protected boolean ProcessFailure(Throwable e, long groupId) {
        switch (ErrorGroups.get(e)) {
            case InternetConnectionException:
            case NetworkException:
                CbLog.e(TAG, "Error of checking group " + groupId, e);
                return false;
            case VkException:
                VkException vkError = (VkException) e;
                switch (vkError.error_code) {
                    case 14: {
                        CbLog.i(TAG, "Vk CaptchaNeeded");
                        return false;
                    }
                    case 9: {
                        CbLog.i(TAG, "Vk returned FloodControll exception");
                        return false;
                    }
                    case 5:
                    case 113:
                        AuthorizationRequired.set(true);
                        notificationHelper.notifyLogin();
                        CbLog.i(TAG, "Stop service. Cause: Authorization is required");
                        return false;
                    case 203:
                    case 15:
                        // Codes 203 and 15 broadcast the group id as access denied and let the
                        // pass continue.
                        Broadcasts.sendGroupAccessDeniedBroadcast(this, groupId);
                        return true;
                    default:
                        CbLog.e(TAG, "Error of checking group " + groupId, e);
                        return true;
                }
            default:
                CbLog.e(TAG, "Error of checking group " + groupId, e);
                return true;
        }
    }

    @UiThread
    protected void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    @Receiver(actions = {IntentKeys.ACTION_LOGOUT}, local = true)
    protected void LogOutReceiver(Context context, Intent intent) {
        cancelationToken.setCancel(true);
        BackgroundExecutor.cancelAll("checkTask", true);
        CbLog.i(TAG, "Stop service. Cause: Logout");
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        CbLog.i(TAG,"Destroy WatcherService");
    }
}
