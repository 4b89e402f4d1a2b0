package com.clockbyte.vkgroupwatcher.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the wall.get response. The date is kept in milliseconds, like Comment and Topic.
 */
public class WallMessage {
    public long id;
    public long owner_id;
    public long date;
    public boolean is_pinned;
    public String text;
    public List<Attachment> attachments;
    public Geo geo;
    public List<WallMessage> copy_history;

    /**
     * The post's page in the community, e.g. https://vk.com/club5?w=wall-5_12. The owner id of a
     * community's post is minus the community's id.
     */
    public String getUrl(GroupType groupType) {
        String community = groupType == GroupType.PAGE ? "public" : "club";
        return "https://vk.com/" + community + (-owner_id) + "?w=wall" + owner_id + "_" + id;
    }

    public static WallMessage fromJSON(JSONObject jo) throws Exception {
        WallMessage message = new WallMessage();
        message.id = jo.getLong("id");
        message.owner_id = jo.optLong("owner_id");
        message.date = jo.getLong("date") * 1000;
        message.is_pinned = jo.optInt("is_pinned") == 1;
        message.text = jo.optString("text");
        message.attachments = Attachment.fromJson(jo.optJSONArray("attachments"));
        message.geo = Geo.fromJson(jo.optJSONObject("geo"));
        JSONArray history = jo.optJSONArray("copy_history");
        if (history != null) {
            message.copy_history = new ArrayList<>();
            for (int i = 0; i < history.length(); i++)
                message.copy_history.add(fromJSON(history.getJSONObject(i)));
        }
        return message;
    }
}
