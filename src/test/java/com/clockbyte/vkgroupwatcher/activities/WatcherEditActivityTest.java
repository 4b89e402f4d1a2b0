/*
 * Exercises the watcher editor screen through its views. Tags are typed into the keyword and
 * excluded-word flows, and groups are either put straight into GroupsAdapter or returned from the
 * group picker. Save writes a watcher through WatcherRepo, and the tests read it back with all.
 * open builds the editor for a new watcher when given null, or for a stored watcher by id; stored
 * puts a known watcher into the database first. Assertions check toasts, the activity result and
 * the saved rows.
 */
package com.clockbyte.vkgroupwatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.customcontrols.EditableButton;
import com.clockbyte.vkgroupwatcher.customcontrols.TagsFlowLayout;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatcherEditActivityTest {

    /**
     * Types a tag the way a user does: tapping the text of child 0, the empty tag, opens its
     * EditText, and the Done action commits the text. Child 0 stays the empty tag after each
     * commit, so the next call types into it again.
     */
    private static void typeTag(TagsFlowLayout flow, String text) {
        EditableButton empty = (EditableButton) flow.getChildAt(0);
        empty.findViewById(R.id.tvTagContent).performClick();
        EditText et = empty.findViewById(R.id.etTagContent);
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * The WatcherId extra selects the stored watcher to edit; null asks for a new one.
     */
    private static WatcherEditActivity_ open(Long id) {
        return Robolectric.buildActivity(WatcherEditActivity_.class,
                WatcherEditActivity_.intent(RuntimeEnvironment.getApplication()).WatcherId(id).get()).setup().get();
    }

    private static GroupWatcher group(long id) {
        GroupWatcher gw = new GroupWatcher();
        gw.setGroupId(id);
        gw.setGroupName("Группа " + id);
        return gw;
    }

    /** Stores a watcher of group 101 with the keyword "кот", searching the wall and discussions. */
    private static long stored() {
        Watcher w = new Watcher();
        w.setFilterWords("кот");
        w.checkTopics(true);
        w.setGroupWatchers(new ArrayList<>(Arrays.asList(group(101))));
        // The repo is closed right after the write, so the editor has to read the watcher from the
        // database itself.
        WatcherRepo repo = new WatcherRepo(RuntimeEnvironment.getApplication(), false);
        repo.add(w);
        repo.close();
        // add fills in the id on the watcher object, so it is read afterwards.
        return w.getId();
    }

    private static List<Watcher> all() {
        // A fresh repo reads every stored watcher, so the checks see exactly what Save wrote.
        WatcherRepo repo = new WatcherRepo(RuntimeEnvironment.getApplication(), true);
        List<Watcher> all = repo.getAll();
        repo.close();
        return all;
    }

    @Test
    public void committedAndRemovedTagsEndUpInSavedWatcher() {
        WatcherEditActivity_ a = open(null);

        typeTag(a.keywordsFlow, "кот");
        typeTag(a.keywordsFlow, "пёс");
        typeTag(a.excludeWordsFlow, "продам");
        // After three commits, child 0 is still the empty tag, and getTags lists the keywords
        // newest first.
        assertTrue(((EditableButton) a.keywordsFlow.getChildAt(0)).IsEmptyTag());
        assertEquals(Arrays.asList("пёс", "кот"), Arrays.asList(a.keywordsFlow.getTags()));

        // removes "пёс"
        a.keywordsFlow.getChildAt(1).findViewById(R.id.imgTagRemove).performClick();

        // Group 42 together with the checked wall box makes the watcher valid, so Save goes
        // through.
        GroupWatcher gw = new GroupWatcher();
        gw.setGroupId(42);
        gw.setGroupName("Группа");
        a.GroupsAdapter.updateData(Arrays.asList(gw));
        a.chbWall.setChecked(true);
        a.findViewById(R.id.btnSave).performClick();

        // Save ends with RESULT_OK and the new id in the result extra. After the removal, only
        // "кот" is left among the keywords, and the excluded word is kept separately.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        List<Watcher> all = all();
        assertEquals(1, all.size());
        assertEquals(all.get(0).getId(), Shadows.shadowOf(a).getResultIntent().getLongExtra("com.clockbyte.vkgroupwatcher.WatcherId", -1));
        assertEquals("кот", all.get(0).getFilterWords());
        assertEquals("продам", all.get(0).getExcludedWords());
    }

    @Test
    public void saveRefusesWatcherWithoutGroupsOrPlaceToSearch() {
        WatcherEditActivity_ a = open(null);
        a.findViewById(R.id.btnSave).performClick();
        // With no groups, the groups message shows. With a group but no place to search, the
        // place-to-search message shows, the screen stays open and nothing is stored.
        assertEquals(a.getString(R.string.group_not_valid_groups), ShadowToast.getTextOfLatestToast());

        a.GroupsAdapter.updateData(Arrays.asList(group(101)));
        a.chbWall.setChecked(false);
        a.findViewById(R.id.btnSave).performClick();
        assertEquals(a.getString(R.string.group_not_valid_placetosearch), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(all().isEmpty());
    }

    @Test
    public void groupsComeFromPickerAndLeaveFromStrip() {
        WatcherEditActivity_ a = open(null);
        // Add Group starts AddGroupsActivity_, and the picker's answer comes back through
        // receiveResult with the chosen list in an extra.
        a.findViewById(R.id.btnAddGroup).performClick();
        Intent pick = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(AddGroupsActivity_.class.getName(), pick.getComponent().getClassName());

        ArrayList<GroupWatcher> chosen = new ArrayList<>(Arrays.asList(group(101), group(104)));
        Shadows.shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("com.clockbyte.vkgroupwatcher.addGroupWatcherKey", chosen));
        // Two picked groups give an adapter count of 3, and a dialog is showing until the looper
        // is idled.
        assertEquals(3, a.GroupsAdapter.getCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLooper.idleMainLooper();

        RecyclerView strip = a.groupsRecyclerView;
        // Removing strip child 1 drops group 101 and brings the count to 2, so the list sent on
        // the tap of child 0 holds only 104.
        strip.getChildAt(1).findViewById(R.id.imgRemove).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, a.GroupsAdapter.getCount());

        strip.getChildAt(0).findViewById(R.id.container).performClick();
        ShadowLooper.idleMainLooper();
        List<GroupWatcher> sent = (List<GroupWatcher>) Shadows.shadowOf(a).getNextStartedActivity()
                .getSerializableExtra("savedGroups");
        assertEquals(1, sent.size());
        assertEquals(104, sent.get(0).getGroupId());
    }

    @Test
    public void discussionsStayOffWithoutBilling() {
        long id = stored();
        WatcherEditActivity_ a = open(id);
        // Without billing, the discussions box is disabled and unchecked even though the stored
        // watcher had topics on, and the purchase text shows the service-not-available message.
        assertFalse(a.chbDiscussions.isEnabled());
        assertFalse(a.chbDiscussions.isChecked());
        assertEquals(a.getString(R.string.purchase_err_service_not_available), a.tvPurchaseInfo.getText().toString());

        // Clicking the disabled box changes nothing: the saved watcher has topics off and the wall
        // on.
        a.chbDiscussions.performClick();
        a.findViewById(R.id.btnSave).performClick();
        Watcher saved = all().get(0);
        assertFalse(saved.checkTopics());
        assertTrue(saved.checkWall());
    }

    @Test
    public void helpDialogExplainsKeywords() {
        WatcherEditActivity_ a = open(null);
        a.findViewById(R.id.btnHelp).performClick();
        android.app.AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.howto_keywords_body), Shadows.shadowOf(help).getMessage());
    }

    @Test
    public void backFirstEndsTagEditThenLeavesKeepingNothing() {
        long id = stored();
        WatcherEditActivity_ a = open(id);
        // The new tag becomes child 1, and tapping its text opens it for editing.
        typeTag(a.keywordsFlow, "пёс");
        ((EditableButton) a.keywordsFlow.getChildAt(1)).findViewById(R.id.tvTagContent).performClick();

        // The first back press only ends the tag edit. The second finishes the screen with
        // RESULT_CANCELED, and the stored keywords are still "кот", so nothing typed was saved.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(a).getResultCode());
        assertEquals("кот", all().get(0).getFilterWords());
    }
}
