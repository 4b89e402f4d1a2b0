/*
 * Reads a VK group's discussion board through the shared API client. getTopics and getComments
 * each make one call, parse the items array into model objects and rewrap them with create on the
 * call's response; getAllTopics repeats getTopics page by page. A failed call passes through with
 * a null result. A parse error becomes a response with status -1, the exception and the request
 * URL.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.clockbyte.vkgroupwatcher.model.Comment;
import com.clockbyte.vkgroupwatcher.model.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoardCategory
    extends VkCategory
{
    public BoardCategory(VkApiEx api) {
        super(api);
    }

    /**
     * Requests pages of 100 at offsets 0, 100, 200 and so on, and stops at the first page that
     * does not hold exactly 100 items. With 250 topics that is three calls returning 100, 100 and
     * 50; with exactly 200 topics a third call returns none. A failed page is returned as it is,
     * and the topics gathered so far are dropped.
     */
    public VkResponse<List<Topic>> getAllTopics(long groupId){
        List<Topic> allTopics = new ArrayList<Topic>();
        long offset = 0;
        VkResponse<List<Topic>> page;
        while (true) {
            page = getTopics(groupId, 100, offset);
            if (!page.IsSuccess) {
                return page;
            }

            allTopics.addAll(page.Result);

            int readedItems = page.Result.size();
            offset += 100;

            if (readedItems != 100) break;
        }
        // The last page's response carries the combined list.
        return page.create(allTopics);
    }

    public VkResponse<List<Topic>> getTopics(long groupId, long count, long offset) {
        VkParameters parameters = new VkParameters();
        parameters.put("group_id", Long.valueOf(groupId));
        parameters.put("count", Long.valueOf(count));
        parameters.put("offset", Long.valueOf(offset));

        VkResponse<JSONObject> response = Api.call("board.getTopics", parameters);
        if (response.IsSuccess) {
            try {
                JSONArray jsonItems = response.Result.getJSONObject("response").getJSONArray("items");
                List topics = new ArrayList();
                for (int i = 0; i < jsonItems.length(); i++) {
                    topics.add(Topic.fromJson((JSONObject)jsonItems.get(i)));
                }

                return response.create(topics);
            } catch (Throwable e) {
                return new VkResponse(-1, null, e, response.RequestUrl);
            }
        }

        return response.create(null);
    }

    public VkResponse<List<Comment>> getComments(long groupId, long topicId, long count, long offset, long startCommentId) {
        VkParameters parameters = new VkParameters();

        parameters.put("count", Long.valueOf(count));
        parameters.put("offset", Long.valueOf(offset));
        parameters.put("group_id", Long.valueOf(groupId));
        parameters.put("topic_id", Long.valueOf(topicId));
        parameters.put("sort", "asc");
        parameters.put("extended", Integer.valueOf(1));
        // An id of zero or less omits start_comment_id, so the page is chosen by offset alone.
        if (startCommentId > 0) {
            parameters.put("start_comment_id", Long.valueOf(startCommentId));
        }

        VkResponse<JSONObject> response = Api.call("board.getComments", parameters);
        if (response.IsSuccess) {
            try {
                JSONObject jsonResponse = response.Result.getJSONObject("response");
                JSONArray jsonItems = jsonResponse.getJSONArray("items");
                List comments = new ArrayList();
                for (int i = 0; i < jsonItems.length(); i++) {
                    comments.add(Comment.fromJson((JSONObject)jsonItems.get(i)));
                }

                // Profiles are read only when there are comments; if the response then lacks the
                // profiles array, the catch turns it into a -1 response.
                if (comments.size() > 0){
                    HashMap<Long, String> profileNames = new HashMap<Long, String>();
                    JSONArray jsonProfiles = jsonResponse.getJSONArray("profiles");
                    for (int i = 0; i < jsonProfiles.length(); i++) {
                        JSONObject jsonProfile =    (JSONObject)jsonProfiles.get(i);
                        profileNames.put(jsonProfile.getLong("id"),jsonProfile.getString("first_name"));
                    }

                    // A comment whose author has no entry in profiles gets no first name here.
                    for (Comment comment : (List<Comment>)comments) {
                        if (profileNames.containsKey(comment.getFromId())){
                            comment.setFromFirstName(profileNames.get(comment.getFromId()));
                        }
                    }
                }

                return response.create(comments);
            } catch (Throwable e) {
                return new VkResponse(-1, null, e, response.RequestUrl);
            }
        }

        return response.create(null);
    }


}
