/*
 * Checks the watchers tab of the main screen: the empty-state text, the add button that opens the
 * editor, what a stored watcher's row shows, and the edit, long-press and remove actions that a
 * tap on the row reveals. store writes a watcher before openTab builds the main screen and moves
 * its pager to the second page. The main field is set by openTab and read by the row, nextStarted
 * and storedCount helpers. Results from the editor are handed back to the main screen by hand.
 */
package com.clockbyte.vkgroupwatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The watchers tab of the main screen, signed in on the VK API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchersFragmentTest {
    @Rule
    public final AppTestSupport.VkStandIn vk = new AppTestSupport.VkStandIn(true);
    private Activity main;

    /** Stores a watcher of seven groups with a keyword and an excluded word. */
    private long store() {
        Watcher w = new Watcher();
        w.setFilterWords("диван");
        w.setExcludedWords("куплю");
        ArrayList<GroupWatcher> groups = new ArrayList<>();
        // Seven groups, ids 101 to 107, so the row has more groups than it shows one by one.
        for (long id = 101; id <= 107; id++) {
            GroupWatcher gw = new GroupWatcher();
            gw.setGroupId(id);
            gw.setGroupName("Группа " + id);
            gw.setGroupPhoto(vk.server.getBaseUrl() + "/img/g" + id + ".png");
            groups.add(gw);
        }
        w.setGroupWatchers(groups);
        WatcherRepo repo = new WatcherRepo(RuntimeEnvironment.getApplication(), false);
        repo.add(w);
        repo.close();
        return w.getId();
    }

    private void openTab() throws Exception {
        main = Robolectric.buildActivity(MainContainerActivity_.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // The pager is now on page 1, the watchers tab, and the 300 ms idle lets the tab fill
        // before the test looks.
        AppTestSupport.idleFor(300);
    }

    private View row() {
        // Each test has at most one watcher, so the first child is the only row.
        return ((RecyclerView) main.findViewById(R.id.rvWatchers)).getChildAt(0);
    }

    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyTextThenAddButtonOpensNewWatcherThatReturnsToList() throws Exception {
        openTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoWatchers).getVisibility());

        main.findViewById(R.id.fabAdd).performClick();
        Intent edit = nextStarted();
        assertEquals(WatcherEditActivity_.class.getName(), edit.getComponent().getClassName());
        // A new watcher is requested with no WatcherId value.
        assertNull(edit.getExtras().get("WatcherId"));

        WatcherEditActivity_ editor = Robolectric.buildActivity(WatcherEditActivity_.class, edit).setup().get();
        GroupWatcher gw = new GroupWatcher();
        gw.setGroupId(101);
        // One group is enough for Save here. Once the editor's result reaches the tab, the empty
        // text is hidden and the list has one row.
        editor.GroupsAdapter.updateData(Arrays.asList(gw));
        editor.findViewById(R.id.btnSave).performClick();
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppTestSupport.idleFor(100);

        assertEquals(View.GONE, main.findViewById(R.id.tvNoWatchers).getVisibility());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rvWatchers)).getAdapter().getItemCount());
    }

    @Test
    public void rowShowsWatcherAndTapShowsItsButtonsForAWhile() throws Exception {
        store();
        openTab();
        assertTrue(text(row(), R.id.txtDescription).contains("диван"));
        assertEquals("куплю", text(row(), R.id.txtExclude));
        // Seven groups give "another 2", meaning two groups are counted rather than shown.
        assertEquals(main.getString(R.string.another) + " 2", text(row(), R.id.tbAnother));
        assertEquals(View.VISIBLE, row().findViewById(R.id.imgTop5).getVisibility());

        // A tap swaps the row to its remove and edit buttons; after 3500 ms of idling the buttons
        // are gone and the image container is back.
        row().findViewById(R.id.container).performClick();
        AppTestSupport.idleFor(0);
        assertEquals(View.VISIBLE, row().findViewById(R.id.btnRemove).getVisibility());
        assertEquals(View.VISIBLE, row().findViewById(R.id.btnEdit).getVisibility());

        AppTestSupport.idleFor(3500);
        assertEquals(View.GONE, row().findViewById(R.id.btnRemove).getVisibility());
        assertEquals(View.VISIBLE, row().findViewById(R.id.imgContainer).getVisibility());
    }

    private long storedCount() {
        // Counts rows in the database rather than the adapter, so the tests can tell a deletion
        // from a list change.
        WatcherRepo repo = new WatcherRepo(main, true);
        long count = repo.count();
        repo.close();
        return count;
    }

    /** Taps the row's remove button and answers the question with the given button. */
    private void remove(int button) throws Exception {
        // The first tap reveals the buttons, so the remove button can be clicked.
        row().findViewById(R.id.container).performClick();
        row().findViewById(R.id.btnRemove).performClick();
        AppTestSupport.idleFor(0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The question text is read from the dialog's standard message view.
        assertEquals(main.getString(R.string.removeWatcherBody), text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(button).performClick();
        AppTestSupport.idleFor(0);
    }

    @Test
    public void editOrLongPressOpensWatcherAndRemoveDeletesItOnlyOnYes() throws Exception {
        long id = store();
        openTab();
        // A long press opens the editor for this watcher, with its id in the WatcherId extra.
        row().findViewById(R.id.container).performLongClick();
        AppTestSupport.idleFor(0);
        assertEquals(id, nextStarted().getExtras().get("WatcherId"));

        row().findViewById(R.id.container).performClick();
        row().findViewById(R.id.btnEdit).performClick();
        AppTestSupport.idleFor(0);
        assertEquals(id, nextStarted().getExtras().get("WatcherId"));

        // Answering no keeps both the stored row and the list item; yes deletes the watcher and
        // the empty text shows again.
        remove(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, storedCount());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.rvWatchers)).getAdapter().getItemCount());

        remove(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, storedCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoWatchers).getVisibility());
    }
}
