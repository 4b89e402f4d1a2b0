/*
 * Scans a watcher's groups for new wall posts and new topic comments that are newer than a bound
 * date, and passes each find to an ExecutionContext. Check loops over the groups and calls
 * CheckWall and CheckGroupTopics according to the watcher's flags. CheckGroupTopics compares
 * freshly fetched topics with those saved on the GroupWatcher and hands changed ones to
 * CheckGroupTopic. CheckWall pages through posts until it reaches the saved last post or the check
 * mark's minimum date. The saved topics and the check mark both live on the GroupWatcher and are
 * updated here, so each run picks up where the previous one stopped.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.clockbyte.vkgroupwatcher.ExecutionContext;
import com.clockbyte.vkgroupwatcher.common.CbLog;
import com.clockbyte.vkgroupwatcher.common.DateExtensions;
import com.clockbyte.vkgroupwatcher.model.Comment;
import com.clockbyte.vkgroupwatcher.model.FoundMessage;
import com.clockbyte.vkgroupwatcher.model.GroupWatcher;
import com.clockbyte.vkgroupwatcher.model.Topic;
import com.clockbyte.vkgroupwatcher.model.WallMessage;
import com.clockbyte.vkgroupwatcher.model.Watcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WatchCategory extends VkCategory {

    private static final String TAG = "WatchCategory";

    WatchCategory(VkApiEx apiEx){
        super(apiEx);
    }

    /**
     * After each group, groupProgess receives the running 1-based count of groups handled.
     * Exceptions from either scan go to groupProgess.OnError with the group id. context.onFinish
     * is called once, after the loop ends.
     */
    public void Check(final Watcher watcher, final long boundDate, final ExecutionContext<FoundMessage> context,
                      final ExecutionContext<Integer> groupProgess) throws Throwable {
        int i=0;
        for(final GroupWatcher groupWatcher : watcher.getGroupWatchers()){
            try{
                if (watcher.checkWall()) {
                    // The adapter wraps each wall post in a FoundMessage tied to this watcher and
                    // group. It routes errors to the group-level handler, whereas topic errors go
                    // through context.
                    CheckWall(groupWatcher, boundDate, new ExecutionContext<WallMessage>() {
                        @Override
                        public void onProgress(WallMessage item) throws Throwable {
                            context.onProgress(new FoundMessage(item, watcher.getId(), groupWatcher));
                        }

                        @Override
                        public boolean OnError(Throwable tr, long errorOn) {
                            return groupProgess.OnError(tr, errorOn);
                        }
                    });
                }
                if (watcher.checkTopics()) {
                    CheckGroupTopics(watcher.getId(), groupWatcher, boundDate, context);
                }
            }
            catch (Throwable tr){
                //stop checking the remaining groups unless the error handler allows to go on
                if(!groupProgess.OnError(tr, groupWatcher.getGroupId()))
                    break;
            }
            finally{
                // This sits in finally, so a group that failed is still counted, even when the
                // catch block breaks out of the loop.
                groupProgess.onProgress(++i);
            }
        }

        context.onFinish();
    }

    private void CheckGroupTopics(final long watcherId, final GroupWatcher groupWatcher,
                                  final long boundDate, final ExecutionContext<FoundMessage> context) throws Throwable {
        // Saved topics are indexed by id. A null saved list leaves the map empty, so every fetched
        // topic is handled as new.
        List<Topic> topicsCopy = groupWatcher.getTopics();
        Map<Long, Topic> topicsSaved = new HashMap<Long, Topic>();
        if(topicsCopy!=null)
            for(Topic topic: topicsCopy)
                topicsSaved.put(topic.getId(), topic);

        VkResponse<List<Topic>> response = Api.Board.getAllTopics(groupWatcher.getGroupId());
        // If listing the topics fails, the group's topics are skipped quietly and the saved topics
        // stay as they were.
        if(!response.IsSuccess)
            return;

        List<Topic> topics = response.Result;
        try {
            for (final Topic topic : topics) {
                if (topic.isClosed())
                    continue;
                Topic oldTopic = null;
                // For a known topic, the saved last comment id is carried forward. The topic is
                // skipped when its update time has not changed or is not after boundDate. New
                // topics fall through, and CheckGroupTopic applies its own date check to them.
                if (topicsSaved.containsKey(topic.getId())) {
                    oldTopic = topicsSaved.get(topic.getId());
                    topic.setLastCommentId(oldTopic.getLastCommentId());
                    if (oldTopic.getUpdated() == topic.getUpdated())
                        continue;
                    if (topic.getUpdated() <= boundDate)
                        continue;
                }

                final long topicId = topic.getId();
                final String topicName = topic.getTitle();
                try {
                    CheckGroupTopic(topic, oldTopic, groupWatcher, boundDate, new ExecutionContext<Comment>() {
                        @Override
                        public void onProgress(Comment item) throws Throwable {
                            FoundMessage message = new FoundMessage(item, watcherId,
                                    topicId, topicName, groupWatcher);
                            // Each reported comment moves the topic's update time and last comment
                            // id forward. The list saved in finally then records this progress
                            // even if a later topic fails.
                            topic.setUpdated(item.getDate());
                            topic.setLastCommentId(item.getId());
                            context.onProgress(message);
                        }

                        @Override
                        public boolean OnError(Throwable tr, long errorOn) {
                            return context.OnError(tr, errorOn);
                        }
                    });
                }
                catch (VkException vkException) {
                    // Only codes 203 and 15 are rethrown, which abandons the group's remaining
                    // topics. Any other VkException is dropped and the loop moves on to the next
                    // topic.
                    switch (vkException.error_code) {
                        case 203: //access to group denied
                        case 15:  //access is denied
                            CbLog.i(TAG, "Skip checking wall " + groupWatcher.getGroupName() +
                                    " Cause: access to group is denied");
                            throw vkException;
                    }
                }
            }
        }
        finally {
            // The fetched topics are saved whether or not an exception escaped, so the next run
            // compares against them.
            groupWatcher.setTopics(new ArrayList<Topic>(topics));
        }
    }

    private void CheckGroupTopic(final Topic topic,
                                 final Topic oldTopic,
                                 final GroupWatcher groupWatcher,
                                 final long boundDate,
                                 final ExecutionContext<Comment> context)
            throws Throwable{

        long stopDate;
        long startCommentId;

        // Only comments newer than both the previous update time and boundDate are reported. A new
        // topic uses boundDate alone and a start comment id of -1.
        stopDate = oldTopic != null
                ? Math.max(oldTopic.getUpdated(), boundDate)
                : boundDate;
        startCommentId = oldTopic != null
                ? oldTopic.getLastCommentId()
                : -1;

        CbLog.dformat(TAG, "Checking the topic [{0}]", topic.getTitle());
        CbLog.dformat(TAG, "CheckBound Date: {0}, Start from comment {1}",
                DateExtensions.ToDateString(boundDate), startCommentId);

        long LIMIT_VALUE = 100;
        // For a known topic, paging starts at offset 1 and is passed the saved start comment id.
        long offset = 1;

        if(topic.getUpdated() <= boundDate){
            return;
        }

        // Example: a topic with 550 comments starts at offset 350. With 150 comments, 150 - 200 =
        // -50, which is clamped to 0.
        if(oldTopic==null){
            //for the first check of a topic only the last 200 comments are looked at
            long propOffset = topic.getComments()-(LIMIT_VALUE*2);

            //offsets start at 0, so the topic's opening comment is checked too
            offset = Math.max(propOffset, 0);
        }

        VkResponse<List<Comment>> response;
        // Comments are fetched 100 at a time until a page comes back shorter than 100. For
        // example, with 250 remaining comments the pages hold 100, 100 and 50, and the loop stops
        // after the third. A failed request throws its error.
        do {
            response = Api.Board.getComments(groupWatcher.getGroupId(),
                    topic.getId(), LIMIT_VALUE, offset, startCommentId);

            if (!response.IsSuccess)
                throw response.Error;

            for (Comment c : response.Result) {

                // Comments that are not after stopDate are only logged. Paging still continues
                // past them.
                if(c.getDate()>stopDate)
                    context.onProgress(c);
                else{
                    CbLog.dformat(TAG, "Comment date {0} is less than history date {1}",
                            DateExtensions.ToDateString(c.getDate()),
                            DateExtensions.ToDateString(boundDate));
                }
            }
            offset+=LIMIT_VALUE;
        } while (response.Result.size() == LIMIT_VALUE);
    }

    /**
     * Pages hold 10 posts, or 30 on a group's first run. The negated group id is passed as the
     * wall owner.
     */
    private void CheckWall(final GroupWatcher groupWatcher, final long boundDate, final ExecutionContext<WallMessage> context) throws Throwable {
        int offset = 0;
        int step = 10;

        if (groupWatcher.IsFirstRun()) {
            step = 30;
        }

        //the last post date
        long lastDate = 0;

        CheckMark checkMark = groupWatcher.getCheckMark(boundDate);


        CbLog.dformat(TAG, "Checking the wall [{0}]", groupWatcher.getGroupName());
        CbLog.dformat(TAG, "Step size: {0}, LastPostDate: {1}", step, DateExtensions.ToDateString(groupWatcher.getLastPostDate()));
        CbLog.dformat(TAG, "CheckMark: {0}", checkMark);

        do {
            VkResponse<ArrayList<WallMessage>> response = Api.Wall.getMessages(-groupWatcher.getGroupId(), step, offset, null);

            if (!response.IsSuccess)
                throw response.Error;

            CbLog.dformat(TAG, "Got {0} messages, offset: {1}",
                    response.Result.size(), offset);

            // An empty page ends the scan without storing the check mark.
            if (response.Result.size() == 0) {
                CbLog.dformat(TAG, "Nothing new was found. Finish processing of the wall [{0}]", groupWatcher.getGroupName());
                context.onFinish();
                return;
            }

            ArrayList<WallMessage> messages = response.Result;

            // On the first page, the check mark is updated from the newest non-pinned post before
            // any post is processed.
            if (offset == 0) {
                for (WallMessage m : messages) {
                    if (!m.is_pinned) {            //skip pinned
                        checkMark.updateIfNewer(m);
                        break;
                    }
                }
            }

            for (int msgNdx = 0; msgNdx < messages.size(); msgNdx++) {
                WallMessage message = messages.get(msgNdx);

                // Pinned posts are ignored entirely. They neither move the check mark nor set
                // lastDate.
                if(message.is_pinned)
                    continue;

                checkMark.updateIfNewer(message);
                lastDate = message.date;

                // The scan stops at the first post that matches the saved last post id or is not
                // newer than the mark's minimum date. At that point it stores the check mark and
                // finishes. This relies on posts arriving in newest-first order.
                if ((message.id != groupWatcher.getLastPostId())
                        && (message.date > checkMark.getMinimumDate())) {
                    context.onProgress(message);
                }
                else {
                    groupWatcher.setCheckMark(checkMark);
                    CbLog.dformat(TAG, "Reached the check bound [{0}]. Finish processing of the wall [{1}]", checkMark, groupWatcher.getGroupName());
                    context.onFinish();
                    return;
                }
            }


            // A page shorter than step means the wall has run out. For example, 7 posts on a
            // 10-post page ends the loop. Otherwise the offset moves forward by one page, and the
            // loop repeats while the last non-pinned post is still newer than the minimum date.
            if (step != messages.size()) {
                break;
            } else {
                offset += step;
            }

        } while (lastDate > checkMark.getMinimumDate());

        CbLog.dformat(TAG, "Finish processing of the wall [{0}]", groupWatcher.getGroupName());

        // The check mark is stored here as well, when the pages ran out before the check bound was
        // reached.
        groupWatcher.setCheckMark(checkMark);

        CbLog.dformat(TAG, "New CheckMark for the wall [{0}]: [{1}]", groupWatcher.getGroupName(), checkMark);
        context.onFinish();
    }
}
