/*
 * Robolectric tests for scheduling the periodic check and for reacting to boot and network
 * changes. The first test drives SendSchedulingService.scheduleJob through CommonPref_ settings
 * and reads back the JobScheduler's pending jobs. The other two send system broadcasts and read
 * which service the application was asked to start or stop, through started() and the shadow's
 * stopped-service queue. setUp resets the shared singletons before each test and builds fresh
 * preferences.
 */
package com.clockbyte.vkgroupwatcher.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import vkapistub.VkApiStubServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAndEnvironmentTest {
    private Application app;
    private CommonPref_ pref;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        pref = new CommonPref_(app);
    }

    /**
     * Takes the next intent the application started as a service and returns its class name, or
     * null when none is queued. Each call consumes one entry, so a second call sees the next
     * start.
     */
    private String started() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void scheduleFollowsIntervalAndWifiOnlyAndTheJobStartsTheService() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        pref.edit().checkInterval().put(30).wifiOnly().put(true).apply();
        assertTrue(SendSchedulingService.scheduleJob(app));
        pref.edit().checkInterval().put(60).wifiOnly().put(false).apply();
        assertTrue(SendSchedulingService.scheduleJob(app));

        // the second schedule replaces the first
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(SendSchedulingService.class.getName(), job.getService().getClassName());
        // With checkInterval 60 the test expects a periodic interval of 2 * 3600 * 1000 =
        // 7,200,000 ms, and NETWORK_TYPE_ANY because wifiOnly is false.
        assertEquals(2 * 3600 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // cancelAll empties the queue, so the next assertion reads only the job built from
        // wifiOnly true, which is expected to require an unmetered network.
        scheduler.cancelAll();
        pref.edit().checkInterval().put(30).wifiOnly().put(true).apply();
        SendSchedulingService.scheduleJob(app);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, scheduler.getAllPendingJobs().get(0).getNetworkType());

        // switched off: the job scheduled before is cancelled
        pref.edit().checkInterval().put(0).wifiOnly().put(false).apply();
        // An interval of 0 makes scheduleJob return false and leave no pending job.
        assertFalse(SendSchedulingService.scheduleJob(app));
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        // Runs the job directly with null parameters; the job is expected to start
        // WatcherService_.
        Robolectric.buildService(SendSchedulingService.class).create().get().onRunJob(null);
        assertEquals(WatcherService_.class.getName(), started());
    }

    @Test
    public void bootStartsServiceAndNetworkChangesStopAndStartIt() throws Exception {
        // Collects, in arrival order, every intent that the app's connectivity and environment
        // registrations pass on to this receiver.
        final List<Intent> local = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        };
        Broadcasts.registerConnectivityIsChangedBroadcast(app, receiver);
        Broadcasts.registerEnvironmentIsChangedBroadcast(app, receiver);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same active network can be restored after it is cleared.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // a regained network refreshes the cookies from the stand-in
        VkApiStubServer server = AppTestSupport.startVk();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Each broadcast is followed by idleFor(0) so its receivers have run before the service
        // queues are read.
        AppTestSupport.idleFor(0);
        assertEquals(WatcherService_.class.getName(), started());

        // A null active network means no connection: the service is expected to be stopped and no
        // new start queued.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.idleFor(0);
        assertEquals(WatcherService_.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(started());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.idleFor(0);
        assertEquals(WatcherService_.class.getName(), started());

        // A Wi-Fi state change with no Wi-Fi connection info set is expected to stop the service
        // again.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        AppTestSupport.idleFor(0);
        assertEquals(WatcherService_.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        AppTestSupport.stopVk(server);
        // Only the two connectivity changes and the Wi-Fi change reach the receiver, not the boot.
        // In order they report the lost network, the regained network and no Wi-Fi.
        assertEquals(3, local.size());
        assertFalse(local.get(0).getBooleanExtra(IntentKeys.IsConnected, true));
        assertTrue(local.get(1).getBooleanExtra(IntentKeys.IsConnected, false));
        assertFalse(local.get(2).getBooleanExtra(IntentKeys.Wifi, true));
    }

    @Test
    public void wifiOnlyKeepsTheServiceFromCheckingWithoutWifi() throws Exception {
        // With wifiOnly set and no Wi-Fi connection info, boot must not start the service. A
        // service started directly must stop itself without broadcasting that watching started.
        pref.edit().wifiOnly().put(true).apply();
        final List<String> checks = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checks.add(intent.getAction());
            }
        }, Broadcasts.getWatchingIsStartedFilter());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppTestSupport.idleFor(0);
        assertNull(started());
        WatcherService_ service = Robolectric.buildService(WatcherService_.class).create().startCommand(0, 1).get();
        AppTestSupport.idleFor(0);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(checks.isEmpty());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Giving the Wi-Fi connection an address is expected to make Wi-Fi count as connected, so
        // the same boot broadcast now starts the service.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppTestSupport.idleFor(0);
        assertEquals(WatcherService_.class.getName(), started());
    }
}
