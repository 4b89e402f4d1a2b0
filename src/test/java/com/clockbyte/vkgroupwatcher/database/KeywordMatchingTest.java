/*
 * Checks keyword matching in SearchRepo against three stored messages. A watcher's words become
 * MatchQuery objects through getQuery, and getMatches runs each query over the stored texts.
 * openRepo stores the same three messages before every test, and closeRepo clears and closes the
 * repo afterwards, so no message carries over.
 */
package com.clockbyte.vkgroupwatcher.database;

import static org.junit.Assert.assertEquals;

import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.MatchedMessage;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeywordMatchingTest {
    private SearchRepo repo;

    @Before
    public void openRepo() {
        repo = new SearchRepo(RuntimeEnvironment.getApplication());
        // Messages 1 and 3 use different forms of the same words, message 2 is about something
        // else, and only message 3 contains the word the exclusion tests use.
        store(1, "Продаю диваны недорого");
        store(2, "Куплю шкаф в хорошем состоянии");
        store(3, "Продам диван, самовывоз, без торга");
    }

    @After
    public void closeRepo() {
        // clear empties the stored messages, so the next test starts again from exactly these
        // three.
        repo.clear();
        repo.close();
    }

    private void store(long id, String text) {
        FoundMessage message = new FoundMessage();
        message.setMessageId(id);
        message.setText(text);
        repo.add(message);
    }

    /** The ids that the watcher's queries find, as the service runs them. */
    private List<Long> matches(Watcher watcher) {
        List<Long> ids = new ArrayList<>();
        // Ids from all queries are appended in query order with no de-duplication, so a message
        // found by two queries would be listed twice.
        for (MatchQuery query : watcher.getQuery())
            for (MatchedMessage message : repo.getMatches(query))
                ids.add(message.getId());
        return ids;
    }

    @Test
    public void keywordMatchesItsOtherWordFormsAndHighlightsThem() {
        Watcher watcher = new Watcher();
        watcher.setFilterWords("Продам диван");

        // Both word forms match, so messages 1 and 3 come back in that order, and extractPhrase
        // wraps each matched form in found tags.
        assertEquals(List.of(1L, 3L), matches(watcher));
        MatchedMessage first = repo.getMatches(watcher.getQuery()[0]).get(0);
        assertEquals("<found>Продаю</found> <found>диваны</found> недорого",
                first.extractPhrase("Продаю диваны недорого"));
    }

    @Test
    public void excludedWordRemovesMatch() {
        Watcher watcher = new Watcher();
        watcher.setFilterWords("диван");
        watcher.setExcludedWords("торг");

        // The excluded word drops message 3, which contains it.
        assertEquals(List.of(1L), matches(watcher));
    }

    @Test
    public void changedWordsApplyToTheNextMatch() {
        Watcher watcher = new Watcher();
        watcher.setFilterWords("диван");
        assertEquals(List.of(1L, 3L), matches(watcher));

        // getQuery reflects the current words, so each change applies to the next match.
        watcher.setExcludedWords("торг");
        assertEquals(List.of(1L), matches(watcher));
        watcher.setFilterWords("шкаф");
        assertEquals(List.of(2L), matches(watcher));
    }

    @Test
    public void excludedWordsAloneMatchEverythingElse() {
        Watcher watcher = new Watcher();
        watcher.setExcludedWords("шкаф");

        // With no keywords, every message that lacks the excluded word matches.
        assertEquals(List.of(1L, 3L), matches(watcher));
    }
}
