/*
 * Reads a community wall through the "wall.get" API method and turns its items into WallMessage
 * objects. Parameters are assembled in VkParameters, sent through VkApiEx.call, and the JSON
 * "response.items" array is parsed element by element. Failures pass through with their original
 * status, while a parse error anywhere discards the whole page.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.clockbyte.vkgroupwatcher.model.WallMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WallCategory extends VkCategory {

    public WallCategory(VkApiEx api) {
        super(api);
    }


    public VkResponse<ArrayList<WallMessage>> getMessages(long gid, int count, int offset, String filter) {
        VkParameters params = new VkParameters();
        params.put("owner_id", gid);
        // A count of zero or less is left out, so the server applies its own default page size.
        if (count > 0)
            params.put("count", count);
        params.put("offset", offset);
        // A null or empty filter is skipped by the String overload of put, so no filter parameter
        // is sent.
        params.put("filter", filter);

        VkResponse<JSONObject> response = Api.call("wall.get", params);
        if(response.IsSuccess) {
            JSONArray itemsJson = response.Result.optJSONObject(API_JSON_RESPONSE).optJSONArray(API_JSON_ITEMS);
            ArrayList<WallMessage> messages = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++)
                try {
                    messages.add(WallMessage.fromJSON((JSONObject)itemsJson.get(i)));
                } catch (Exception e) {
                    // One element that fails to parse abandons the whole list. The result is a
                    // failure with status -1 and no headers, so Location must not be called on it.
                    return new VkResponse<>(-1, null, e, response.RequestUrl);
                }
            return response.create(messages);
        }else
            return response.create(null);
    }
}
