/*
 * Tests the messages tab of MainContainerActivity_ under Robolectric. Each test seeds the database
 * through MessageRepo and WatcherRepo, starts the main activity, and inspects the MessagesFragment
 * at tab 0: its MessagesAdapter, the ad-wrapping adapter and the RecyclerView rows. Loading,
 * filtering and broadcasts finish asynchronously, so steps that change data are followed by
 * idleFor or by the polling helpers nextStarted and card. The static helpers message, nextStarted,
 * card, tab and texts are shared with MessageScreensTest and PreferencesActivityTest. Together the
 * tests cover ordering, ad rows, the watcher selector, search, refresh progress, card actions and
 * combined filters.
 */
package com.clockbyte.vkgroupwatcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.AppTestSupport;
import com.clockbyte.vkgroupwatcher.R;
import com.clockbyte.vkgroupwatcher.activities.adapters.MessagesAdapter;
import com.clockbyte.vkgroupwatcher.customcontrols.PictureGridView;
import com.clockbyte.vkgroupwatcher.database.MessageRepo;
import com.clockbyte.vkgroupwatcher.database.WatcherRepo;
import com.clockbyte.vkgroupwatcher.model.AttachementType;
import com.clockbyte.vkgroupwatcher.model.Attachment;
import com.clockbyte.vkgroupwatcher.model.FilterType;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.Geo;
import com.clockbyte.vkgroupwatcher.model.Place;
import com.clockbyte.vkgroupwatcher.model.Watcher;
import com.clockbyte.vkgroupwatcher.eventing.Broadcasts;
import com.clockbyte.vkgroupwatcher.vk.VkApiEx;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;


/** The messages tab of the main screen over found messages stored in the database. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {
    /**
     * One hour in milliseconds, used to age messages.
     */
    static final long HOUR = 3600_000L;
    @Rule
    public final AppTestSupport.VkStandIn vk = new AppTestSupport.VkStandIn(true);
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The date is now minus ageHours hours, so a larger age means an older message. The URL and
     * group name both end in the age, which keeps messages distinguishable. Photo attachments get
     * ids 0..photos-1 and URLs /img/p0.png, /img/p1.png and so on.
     */
    static FoundMessage message(long watcherId, long ageHours, String text, int photos) {
        FoundMessage m = new FoundMessage();
        m.setDate(System.currentTimeMillis() - ageHours * HOUR);
        m.setWatcherId(watcherId);
        m.setGroupId(101);
        m.setText(text);
        m.setUrl("https://vk.com/wall-101_" + ageHours);
        m.setGroupName("Кошки " + ageHours);
        m.setGroupPhoto(VkApiEx.ServerUrl + "/img/g101.png");
        m.setSource(FilterType.WALL);
        ArrayList<Attachment> attachments = new ArrayList<>();
        for (int i = 0; i < photos; i++) {
            Attachment a = new Attachment();
            a.Type = AttachementType.PHOTO;
            a.Id = (long) i;
            a.OwnerId = -101L;
            a.Photo_604 = VkApiEx.ServerUrl + "/img/p" + i + ".png";
            attachments.add(a);
        }
        m.setAttachments(attachments);
        return m;
    }

    /**
     * Adds each message through one repo and then closes it.
     */
    private void store(FoundMessage... messages) {
        MessageRepo repo = new MessageRepo(app, false);
        for (FoundMessage m : messages) repo.add(m);
        repo.close();
    }

    /**
     * Stores a watcher with the given filter words and returns the id the repo assigned.
     */
    private long watcher(String words) {
        Watcher w = new Watcher();
        w.setFilterWords(words);
        WatcherRepo repo = new WatcherRepo(app, false);
        long id = repo.add(w).getId();
        repo.close();
        return id;
    }

    /**
     * Waits 1500 ms after setup so the first load of messages and watchers can finish.
     */
    private MainContainerActivity_ startMain() throws Exception {
        MainContainerActivity_ main = Robolectric.buildActivity(MainContainerActivity_.class).setup().get();
        AppTestSupport.idleFor(1500);
        return main;
    }

    /** The next activity the given one starts, waiting up to 10 s for background work to start it. */
    static Intent nextStarted(android.app.Activity activity) throws InterruptedException {
        // Polls up to 100 times at 100 ms. It returns null if nothing was started, and callers
        // dereference the result directly.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            AppTestSupport.idleFor(100);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /**
     * Position 0 of the tabs adapter holds the messages fragment.
     */
    static MessagesFragment tab(MainContainerActivity main) {
        return (MessagesFragment) main.MainTabsAdapter.getItem(0);
    }

    /** The row at the given position, waiting up to 5 s for the list to lay it out. */
    static View card(MainContainerActivity main, int position) throws InterruptedException {
        // Scrolls first so the row gets laid out, then polls up to 50 times at 100 ms. If no
        // holder appears, the test fails on the null holder.
        RecyclerView rv = main.findViewById(R.id.rvMessages);
        rv.scrollToPosition(position);
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < 50 && holder == null; i++) {
            AppTestSupport.idleFor(100);
            holder = rv.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    @Test
    public void storedMessagesNewestFirstWithPhotoGridAdRowWatcherSelectorAndSearch() throws Exception {
        long cats = watcher("кот"), dogs = watcher("пёс");
        // The messages are stored out of order, with ages 5, 1 and 0 hours. Newest first, the
        // adapter lists them by age as 0, 1, 5.
        store(message(cats, 5, "Старый кот", 0), message(dogs, 1, "Пёс и фото", 3), message(cats, 0, "Новый <found>кот</found>", 0));
        MainContainerActivity_ main = startMain();
        MessagesFragment tab = tab(main);
        MessagesAdapter adapter = tab.MessageAdapter;

        // The adapter keeps the raw text with its found markup; the card shows it stripped, as
        // "Новый кот".
        assertEquals(Arrays.asList("Новый <found>кот</found>", "Пёс и фото", "Старый кот"), texts(adapter));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rvMessages).getVisibility());
        assertEquals("Новый кот", ((TextView) card(main, 0).findViewById(R.id.txtMessage)).getText().toString());
        // Row 1 is the dogs message with three photos, so its grid has three children.
        assertEquals(3, ((PictureGridView) card(main, 1).findViewById(R.id.picContainer)).getChildren().size());
        // the third row of the list is an ad, the last message follows it
        assertNotNull(card(main, 2).findViewById(R.id.ad_container));
        // List positions count the ad row while adapter positions do not, so the third message
        // sits at list position 3.
        assertEquals("Старый кот", ((TextView) card(main, 3).findViewById(R.id.txtMessage)).getText().toString());

        Spinner selector = main.findViewById(R.id.watcherSelector);
        // the newest watcher comes first after "all"
        assertEquals(3, selector.getCount());
        assertEquals(dogs, ((Watcher) selector.getItemAtPosition(1)).getId());
        // Selecting dogs narrows the adapter to that watcher's message; position 0 restores all
        // three.
        selector.setSelection(1);
        AppTestSupport.idleFor(300);
        assertEquals(Arrays.asList("Пёс и фото"), texts(adapter));
        selector.setSelection(0);
        AppTestSupport.idleFor(300);
        assertEquals(3, adapter.getItemCount());

        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // the search reads the text as the card shows it
        search.setQuery("НОВЫЙ КОТ", true);
        AppTestSupport.idleFor(300);
        assertEquals(Arrays.asList("Новый <found>кот</found>"), texts(adapter));
    }

    /**
     * Collects the raw texts in adapter order, so assertions check both filtering and ordering.
     */
    static java.util.List<String> texts(MessagesAdapter adapter) {
        java.util.List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) texts.add(adapter.getItem(i).getText());
        return texts;
    }

    @Test
    public void emptyTabLinksToGroupPickerOfNewWatcher() throws Exception {
        // With no stored messages, the list is hidden and the placeholder is shown.
        MainContainerActivity_ main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.rvMessages).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noMessagesContainer).getVisibility());
        main.findViewById(R.id.tvAddGroupsToSearch).performClick();

        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(WatcherEditActivity_.class.getName(), editor.getComponent().getClassName());
        // The editor opened from the placeholder link immediately starts AddGroupsActivity_ for a
        // result once it is set up.
        WatcherEditActivity_ edit = Robolectric.buildActivity(WatcherEditActivity_.class, editor).setup().get();
        assertEquals(AddGroupsActivity_.class.getName(),
                shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void refreshStartsCheckWhoseProgressAndFoundMessagesShowInTab() throws Exception {
        store(message(1, 2, "Первое", 0), message(1, 3, "Второе", 0), message(1, 4, "Третье", 0));
        MainContainerActivity_ main = startMain();
        ShadowApplication shadowApp = shadowOf(app);
        // Discards services started during startup, so the next started service is the one
        // triggered by refresh.
        shadowApp.clearStartedServices();

        // onRefresh is called directly, and after 700 ms the started service carries the
        // refresh-groups action.
        tab(main).onRefresh();
        AppTestSupport.idleFor(700);
        Intent check = shadowApp.getNextStartedService();
        assertEquals("com.clockbyte.vkgroupwatcher.ACTION_SERVICE_REFRESH_GROUPS_STATE", check.getAction());

        ProgressBar bar = main.findViewById(R.id.progressBar);
        // A started broadcast followed by progress 40 leaves the bar visible, determinate and at
        // 40.
        Broadcasts.sendWatchingIsStartedBroadcast(main);
        Broadcasts.sendWatchingProgressBrodcast(main, 40);
        AppTestSupport.idleFor(100);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(bar.isIndeterminate());
        assertEquals(40, bar.getProgress());

        // The found-messages broadcast adds a zero-hour message, which the adapter puts on top.
        // The finished broadcast hides the bar and shows the scroll-to-top button.
        Broadcasts.sendFindedMessagesBroadcast(main, new ArrayList<>(Arrays.asList(message(1, 0, "Свежее", 0))));
        Broadcasts.sendWatchingIsFinishedBroadcast(main);
        AppTestSupport.idleFor(100);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Свежее", tab(main).MessageAdapter.getItem(0).getText());
        View fab = main.findViewById(R.id.fabTop);
        assertTrue(fab.isShown());

        RecyclerView rv = main.findViewById(R.id.rvMessages);
        // After scrolling down, tapping the button returns the first visible row to 0 and hides
        // the button again.
        rv.scrollToPosition(4);
        fab.performClick();
        AppTestSupport.idleFor(300);
        assertEquals(0, ((android.support.v7.widget.LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void cardExpandsOpensInVkSharesShowsMapAndOpensPhoto() throws Exception {
        // "Длинный" followed by twelve "<br>строка i" parts makes 13 lines. The card caps them at
        // 8 and shows tvShowAll. Show-all lifts the cap to Integer.MAX_VALUE, and tapping the text
        // restores 8.
        StringBuilder longText = new StringBuilder("Длинный");
        for (int i = 0; i < 12; i++) longText.append("<br>строка ").append(i);
        FoundMessage withGeo = message(1, 1, longText.toString(), 2);
        Geo geo = new Geo();
        geo.setType("point");
        geo.setLatitude(55.75);
        geo.setLongitude(37.62);
        withGeo.setGeo(geo);
        store(withGeo);
        MainContainerActivity_ main = startMain();
        View card = card(main, 0);

        TextView text = card.findViewById(R.id.txtMessage);
        TextView showAll = card.findViewById(R.id.tvShowAll);
        assertEquals(8, text.getMaxLines());
        assertEquals(View.VISIBLE, showAll.getVisibility());
        showAll.performClick();
        assertEquals(Integer.MAX_VALUE, text.getMaxLines());
        text.performClick();
        assertEquals(8, text.getMaxLines());

        card.findViewById(R.id.imgLocation).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        // A point geo gives coordinates with six decimals, zoom 19, and the same coordinates as
        // the query.
        assertEquals("geo:55.750000,37.620000?z=19&q=55.750000,37.620000", map.getData().toString());

        // Tapping the second photo opens the viewer at Position 1 with both photo URLs.
        android.widget.ImageView photo = ((PictureGridView) card.findViewById(R.id.picContainer)).getChildren().get(1);
        photo.performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewActivity_.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("Position", -1));
        assertEquals(2, viewer.getStringArrayListExtra("ImageURIs").size());

        card.findViewById(R.id.btnShare).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", share.getType());
        String shared = "Длинный\nстрока 0\nстрока 1";
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(shared));
        // Once the VK client package is installed, the first share item yields an intent aimed at
        // that package, with the same text.
        PackageInfo vkClient = new PackageInfo();
        vkClient.packageName = "com.vkontakte.android";
        shadowOf(app.getPackageManager()).installPackage(vkClient);
        card.findViewById(R.id.btnShare).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent toVk = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.vkontakte.android", toVk.getPackage());
        assertTrue(toVk.getStringExtra(Intent.EXTRA_TEXT).startsWith(shared));

        // Opening in VK starts a view of the message URL and marks it read in the database. After
        // 200 ms the adapter's copy is read too.
        card.findViewById(R.id.btnGotoVK).performClick();
        assertEquals(withGeo.getUrl(), shadowOf(main).getNextStartedActivity().getData().toString());
        MessageRepo repo = new MessageRepo(app, true);
        assertTrue(repo.getAll().get(0).getIsReaded());
        repo.close();
        AppTestSupport.idleFor(200);
        assertTrue(tab(main).MessageAdapter.getItem(0).getIsReaded());
    }

    @Test
    public void mapOfStoredPlaceNamesThePlace() throws Exception {
        FoundMessage m = message(1, 1, "Встреча", 0);
        Geo geo = new Geo();
        geo.setType("place");
        geo.setLatitude(55.75);
        geo.setLongitude(37.62);
        Place place = new Place();
        place.setId(5);
        place.setTitle("Парк");
        place.setCity("Москва");
        place.setCountry("Россия");
        geo.setPlace(place);
        m.setGeo(geo);
        store(m);
        MainContainerActivity_ main = startMain();

        card(main, 0).findViewById(R.id.imgLocation).performClick();
        // The place name is percent-encoded in the data, so the URI is decoded before comparing. A
        // place geo queries "title city, country" instead of coordinates.
        assertEquals("geo:55.750000,37.620000?z=19&q=Парк Москва, Россия",
                Uri.decode(shadowOf(main).getNextStartedActivity().getData().toString()));
    }

    @Test
    public void adapterFiltersByWatcherAndTextTogetherAlsoForArrivingMessages() throws Exception {
        // Watcher 1 has "Кот рыжий" and "Пёс"; watcher 2 has "кот серый".
        store(message(1, 1, "Кот рыжий", 0), message(1, 2, "Пёс", 0), message(2, 3, "кот серый", 0));
        MainContainerActivity_ main = startMain();
        MessagesAdapter adapter = tab(main).MessageAdapter;
        // The watcher filter and the name filter apply together, so only watcher 1's messages
        // containing "кот" in any case remain: "Кот рыжий".
        adapter.setFilterWatcherId(1L);
        adapter.setNameFilter("КОТ");
        adapter.getFilter().filter("КОТ");
        AppTestSupport.idleFor(200);
        assertEquals(Arrays.asList("Кот рыжий"), texts(adapter));

        // Arriving messages pass the same filters: watcher 2's "кот новый" is dropped, and "Котик"
        // is shown above "Кот рыжий".
        adapter.addNewMessages(new ArrayList<>(Arrays.asList(message(2, 0, "кот новый", 0), message(1, 0, "Котик", 0))));
        AppTestSupport.idleFor(200);
        assertEquals(Arrays.asList("Котик", "Кот рыжий"), texts(adapter));

        // Clearing the watcher keeps the name filter, so all four "кот" messages show and only
        // "Пёс" stays hidden.
        adapter.setFilterWatcherId(null);
        adapter.getFilter().filter("КОТ");
        AppTestSupport.idleFor(200);
        assertEquals(Arrays.asList("кот новый", "Котик", "Кот рыжий", "кот серый"), texts(adapter));
    }

    @Test
    public void selectorPositionZeroShowsAllAndEachOtherPositionItsWatcher() throws Exception {
        // Watchers a, b and c are created in that order. With the newest first after "all",
        // position p maps to ids[3 - p], so p=1 is c and p=3 is a.
        long[] ids = {watcher("a"), watcher("b"), watcher("c")};
        MainContainerActivity_ main = startMain();
        MessagesFragment tab = tab(main);
        Spinner selector = main.findViewById(R.id.watcherSelector);
        // Position 0 holds a watcher with Watcher.EmptyId, and selecting it sets the filter to
        // null.
        assertEquals(Watcher.EmptyId, ((Watcher) selector.getItemAtPosition(0)).getId());
        for (int p = 0; p <= 3; p++) {
            selector.setSelection(p);
            AppTestSupport.idleFor(100);
            assertEquals(p == 0 ? null : (Long) ids[3 - p], tab.MessageAdapter.getFilterWatcherId());
        }
        // the tab fills the selector again each time it is shown, keeping the chosen watcher
        tab.fillSelector();
        AppTestSupport.idleFor(100);
        // After refilling, the selection stays at 3 and the filter stays at a's id.
        assertEquals(3, selector.getSelectedItemPosition());
        assertEquals((Long) ids[0], tab.MessageAdapter.getFilterWatcherId());
    }

    @Test
    public void adRowsNeverHideAMessage() throws Exception {
        // For every count from 0 to 30, messages get ids 1..n and the wrapper is checked
        // synchronously right after updateData. Rows of view type 2 count as ads. There must be at
        // most two ads, and at least one once n reaches 3. The total must be n plus the ads, and
        // the remaining ids must read 1..n in order, so no message is skipped or repeated.
        MainContainerActivity_ main = startMain();
        MessagesFragment tab = tab(main);
        RecyclerView.Adapter<RecyclerView.ViewHolder> list = tab.MessageAdapterWrapper;
        for (int n = 0; n <= 30; n++) {
            ArrayList<FoundMessage> messages = new ArrayList<>();
            for (int i = 1; i <= n; i++) {
                FoundMessage m = message(1, i, "Сообщение " + i, 0);
                m.setId(i);
                messages.add(m);
            }
            tab.MessageAdapter.updateData(messages);
            java.util.List<Long> shown = new ArrayList<>();
            int ads = 0;
            for (int row = 0; row < list.getItemCount(); row++) {
                if (list.getItemViewType(row) == 2) ads++;
                else shown.add(list.getItemId(row));
            }
            assertTrue(ads <= 2 && (n < 3 || ads > 0));
            assertEquals(n + ads, list.getItemCount());
            for (int i = 1; i <= n; i++) assertEquals((long) i, (long) shown.get(i - 1));
        }
    }
}
