package com.clockbyte.vkgroupwatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.customcontrols.EditableButton;
import com.clockbyte.vkgroupwatcher.customcontrols.TagsFlowLayout;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class WatcherEditActivityTest {

    private static void typeTag(TagsFlowLayout flow, String text) {
        EditableButton empty = (EditableButton) flow.getChildAt(0);
        empty.findViewById(R.id.tvTagContent).performClick();
        EditText et = empty.findViewById(R.id.etTagContent);
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void committedAndRemovedTagsEndUpInSavedWatcher() {
        WatcherEditActivity_ a = Robolectric.buildActivity(WatcherEditActivity_.class,
                WatcherEditActivity_.intent(RuntimeEnvironment.getApplication()).WatcherId(null).get()).setup().get();

        typeTag(a.keywordsFlow, "кот");
        typeTag(a.keywordsFlow, "пёс");
        typeTag(a.excludeWordsFlow, "продам");
        assertTrue(((EditableButton) a.keywordsFlow.getChildAt(0)).IsEmptyTag());
        assertEquals(Arrays.asList("пёс", "кот"), Arrays.asList(a.keywordsFlow.getTags()));

        // removes "пёс"
        a.keywordsFlow.getChildAt(1).findViewById(R.id.imgTagRemove).performClick();

        GroupWatcher gw = new GroupWatcher();
        gw.setGroupId(42);
        gw.setGroupName("Группа");
        a.GroupsAdapter.updateData(Arrays.asList(gw));
        a.chbWall.setChecked(true);
        a.findViewById(R.id.btnSave).performClick();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        WatcherRepo repo = new WatcherRepo(a, true);
        List<Watcher> all = repo.getAll();
        repo.close();
        assertEquals(1, all.size());
        assertEquals("кот", all.get(0).getFilterWords());
        assertEquals("продам", all.get(0).getExcludedWords());
    }
}
