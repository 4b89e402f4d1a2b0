/*
 * Drives AddGroupsActivity_ against the local VK API server with the sample user signed in, and
 * reads its state through the wrapped list's adapter. open builds the activity with an intent
 * listing groups that are already saved, then waits for the first rows. rows renders each group as
 * its id plus "+" when checked, and the tests compare these as lists. tapRow, search and press act
 * as a user would and then run the looper. Each test starts from reset singletons and a fresh
 * server, and tearDown pauses, stops and destroys the activity before stopping the server.
 */
package com.clockbyte.vkgroupwatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.CommonPref_;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.GroupSimpleAdapter;
import com.clockbyte.vkgroupwatcher.activities.adapters.GroupSimpleAdapter_;
import com.clockbyte.vkgroupwatcher.eventing.IntentKeys;
import com.clockbyte.vkgroupwatcher.model.Group;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import vkapistub.VkApiStubServer;

/** The group picker on the VK API stand-in's sample data (user 1001 is in groups 104 and 101). */
@RunWith(RobolectricTestRunner.class)
public class AddGroupsActivityTest {
    private VkApiStubServer server;
    /**
     * Stays null in the test that builds the activity itself, which is why tearDown checks it
     * before driving the lifecycle.
     */
    private ActivityController<AddGroupsActivity_> controller;
    private AddGroupsActivity_ a;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        server = AppTestSupport.startVk();
        AppTestSupport.signIn();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        AppTestSupport.stopVk(server);
    }

    private void open(long... savedIds) throws Exception {
        ArrayList<GroupWatcher> saved = new ArrayList<>();
        for (long id : savedIds) {
            GroupWatcher gw = new GroupWatcher();
            gw.setGroupId(id);
            // The names are filler; in the first test, opening with 101 shows row 101 checked.
            gw.setGroupName("Группа " + id);
            saved.add(gw);
        }
        controller = Robolectric.buildActivity(AddGroupsActivity_.class,
                AddGroupsActivity_.intent(RuntimeEnvironment.getApplication()).savedGroups(saved).get()).setup();
        a = controller.get();
        waitForRows(null);
    }

    private ListView list() {
        // The sticky-header view wraps a plain ListView; the adapter and the item clicks are taken
        // from that inner list.
        return ((StickyListHeadersListView) a.findViewById(R.id.groupsListView)).getWrappedList();
    }

    /** The listed group ids, a "+" marking the checked ones. */
    private List<String> rows() {
        ListAdapter adapter = list().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Group g = (Group) adapter.getItem(i);
            rows.add(g.getId() + (g.getIsWatchingEnabled() ? "+" : ""));
        }
        return rows;
    }

    /** Runs the looper until the list is loaded and differs from the given one. */
    private void waitForRows(List<String> before) throws Exception {
        // Polls in 50 ms steps up to 100 times, about 5 s, and stops once the adapter has rows
        // that no longer equal before. With before null, any non-empty list ends the wait. When
        // time runs out it returns without failing, leaving the next assertion to report it.
        for (int i = 0; i < 100 && (list().getAdapter().getCount() == 0 || rows().equals(before)); i++)
            AppTestSupport.idleFor(50);
    }

    private void tapRow(String id) {
        // The row is found by its rendered text, so a checked row must be named with its "+", as
        // in "101+"; an id not listed gives index -1.
        shadowOf(list()).performItemClick(rows().indexOf(id));
    }

    private SearchView searchView() {
        // The search box is the action view of the options menu's action_search item, so setup
        // must already have built the menu.
        return (SearchView) MenuItemCompat.getActionView(shadowOf(a).getOptionsMenu().findItem(R.id.action_search));
    }

    private void search(String query) throws Exception {
        // Passing true submits the query at once; idleFor(0) then only drains the main looper
        // once.
        searchView().setQuery(query, true);
        AppTestSupport.idleFor(0);
    }

    /** Presses a button (android.R.id.button1 or button2) of the shown dialog that has the given text. */
    private void press(int text, int button) throws Exception {
        // ShadowDialog keeps every dialog ever shown, so only those still showing are searched.
        // The first one whose view tree holds a TextView with exactly this text is used.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && has(d.getWindow().getDecorView(), a.getString(text))) {
                d.findViewById(button).performClick();
                AppTestSupport.idleFor(0);
                return;
            }
        throw new AssertionError("no dialog " + a.getString(text));
    }

    private static boolean has(View view, String text) {
        // Walks the view tree recursively and matches whole text only, so a view that merely
        // contains the string does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (has(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void ownGroupsAreListedTappingTogglesAndSaveReturnsTheChosen() throws Exception {
        open(101);
        // The own groups come back as 104 then 101, and 101 is checked because it was passed in as
        // saved.
        assertEquals(Arrays.asList("104", "101+"), rows());

        tapRow("104");
        tapRow("101+");
        assertEquals(Arrays.asList("104+", "101"), rows());
        // After 104 is checked and 101 unchecked, one group is checked, and the save button's text
        // shows that count.
        assertEquals("Сохранить (1)", a.btnAdd.getText().toString());

        a.btnAdd.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The checked groups come back as a serializable extra under this key; only 104 remains.
        List<GroupWatcher> chosen = (List<GroupWatcher>) shadowOf(a).getResultIntent()
                .getSerializableExtra("com.clockbyte.vkgroupwatcher.addGroupWatcherKey");
        assertEquals(1, chosen.size());
        assertEquals(104, chosen.get(0).getGroupId());
    }

    @Test
    public void cachedListShowsWhenVkIsUnreachable() throws Exception {
        open();
        // The first screen is destroyed and the server restarts on a new port, while the old URL
        // is put back. The second open therefore sends its requests to a port that nothing serves.
        controller.pause().stop().destroy();
        String url = VkApiEx.ServerUrl;
        server.stop();
        server = VkApiStubServer.start(java.nio.file.Paths.get("stubs/vk-api-data.json"), 0);
        VkApiEx.ServerUrl = url;

        open();
        // The rows come from what the first open kept, in the order 101, 104 rather than the
        // server's 104, 101.
        assertEquals(Arrays.asList("101", "104"), rows());
    }

    @Test
    public void searchRunsOnSubmitAndAfterTypingStops() throws Exception {
        open();
        List<String> own = rows();
        search("мебел");
        // The search keeps the own groups 101 and 104 ahead of the found 102 and 103.
        assertEquals(Arrays.asList("101", "104", "102", "103"), rows());

        // With false the query is only typed, not submitted. After 1000 ms the earlier four rows
        // are still listed, and waitForRows then waits for the delayed search to replace them with
        // 105 alone.
        searchView().setQuery("новост", false);
        AppTestSupport.idleFor(1000);
        assertEquals(4, rows().size());
        waitForRows(rows());
        assertEquals(Arrays.asList("105"), rows());

        // An empty query brings back the own groups listed at the start.
        search("");
        waitForRows(rows());
        assertEquals(own, rows());
    }

    @Test
    public void closedGroupAsksToJoinAndJoinsThroughVk() throws Exception {
        open();
        search("клуб");
        assertEquals(Arrays.asList("103"), rows());
        tapRow("103");

        // Tapping 103 shows the join_group dialog; its positive button joins through the server
        // and checks the row.
        press(R.string.join_group, android.R.id.button1);
        assertEquals(Arrays.asList("103+"), rows());

        search("");
        waitForRows(rows());
        // After the search is cleared, 103 is still listed and still checked.
        assertTrue(rows().contains("103+"));
    }

    @Test
    public void storagePermissionIsAskedAfterTheTipAndItsPermanentDenialCanBeSilenced() throws Exception {
        open();
        // No permission is requested while the tip dialog is up; the request comes only after the
        // tip's positive button is pressed.
        assertNull(shadowOf(a).getLastRequestedPermission());

        press(R.string.searchGroupByNameBody, android.R.id.button1);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The result below is delivered under 150, so the activity's request must use that same
        // code.
        assertEquals(150, request.requestCode);
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE"), Arrays.asList(request.requestedPermissions));

        // The denial is delivered by hand, as the framework would after the system's permission
        // dialog.
        a.onRequestPermissionsResult(150, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        press(R.string.need_permission_images, android.R.id.button2);
        // The need-permission dialog's negative button turns showImagePermissionRequired off in
        // CommonPref.
        assertFalse(new CommonPref_(a).showImagePermissionRequired().getOr(true));
    }

    @Test
    public void selectionSurvivesShowCheckedAndShowAll() throws Exception {
        open(101);
        tapRow("104");

        // Show-checked lists only the checked groups, here 101 and 104 in that order.
        a.btnShowChecked.performClick();
        AppTestSupport.idleFor(100);
        assertEquals(Arrays.asList("101+", "104+"), rows());
        tapRow("101+");

        a.btnShowAll.performClick();
        waitForRows(rows());
        // Show-all restores the server's order and keeps the choice made while filtered: 104
        // checked, 101 unchecked.
        assertEquals(Arrays.asList("104+", "101"), rows());
        assertEquals("Сохранить (1)", a.btnAdd.getText().toString());
    }

    @Test
    public void logoutBeforeTheFirstLoadClosesTheScreen() {
        // The activity is only created, so no load has finished. The logout broadcast is sent
        // synchronously and must finish the screen at once. controller stays null, so tearDown
        // only stops the server.
        a = Robolectric.buildActivity(AddGroupsActivity_.class).create().get();
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(new Intent(IntentKeys.ACTION_LOGOUT));
        assertTrue(a.isFinishing());
    }

    @Test
    public void addedGroupsListMembersFirst() throws Exception {
        GroupSimpleAdapter adapter = GroupSimpleAdapter_.getInstance_(RuntimeEnvironment.getApplication());
        List<Group> groups = new ArrayList<>();
        // Each JSON gets is_closed 0 and type "group" before parsing, so the three groups differ
        // only in name and membership.
        for (String g : new String[]{"{id:1,name:Б,is_member:0}", "{id:2,name:В,is_member:1}", "{id:3,name:А,is_member:1}"})
            groups.add(Group.fromJson(new JSONObject(g).put("is_closed", 0).put("type", "group")));
        adapter.add(groups);
        // Members come first, А before В, then the non-member Б. The last member is at index 1,
        // and index 2 gets the other-groups header.
        assertEquals(Arrays.asList(3L, 2L, 1L), Arrays.asList(adapter.getItem(0).getId(), adapter.getItem(1).getId(), adapter.getItem(2).getId()));
        assertEquals(1, adapter.getLastGroupMemberIdx());
        assertEquals(GroupSimpleAdapter.Header_OtherGroupId, adapter.getHeaderId(2));
    }
}
