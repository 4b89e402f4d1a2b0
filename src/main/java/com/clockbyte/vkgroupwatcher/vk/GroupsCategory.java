/*
 * Wraps the VK group methods for lookup, a user's groups, search and joining. Each method builds
 * its parameters, makes one call through the shared client and parses the group array into Group
 * objects. A failed call comes back with a null result, and a parse error as a -1 response
 * carrying the exception and the request URL. Search results are reordered so that groups the user
 * belongs to come first.
 */
package com.clockbyte.vkgroupwatcher.vk;

import com.clockbyte.vkgroupwatcher.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GroupsCategory
        extends VkCategory {
    public GroupsCategory(VkApiEx api) {
        super(api);
    }

    /**
     * Delegates to getByIds with a one-element list and returns its first group.
     */
    public VkResponse<Group> getById(long id) {
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        VkResponse<List<Group>> vkResponse = this.getByIds(ids);
        return vkResponse.IsSuccess ? vkResponse.create(vkResponse.Result.get(0)) : vkResponse.create(null);
    }

    public VkResponse<List<Group>> getByIds(Collection<Long> ids) {
        VkParameters parameters = new VkParameters();
        parameters.put("group_ids", ids);
        parameters.put("fields", new String[]{"id", "name", "photo_100", "members_count"});
        parameters.put("extended", true);
        VkResponse<JSONObject> response = this.Api.call("groups.getById", parameters);
        if (response.IsSuccess) {
            try {
                // groups.getById is read as a top-level array, whereas groups.get and
                // groups.search below read response.items.
                JSONArray jsonGroups = response.Result.getJSONArray("response");
                ArrayList groups = new ArrayList();

                for (int i = 0; i < jsonGroups.length(); ++i) {
                    groups.add(Group.fromJson((JSONObject) jsonGroups.get(i)));
                }

                return response.create(groups);
            } catch (Throwable e) {
                return new VkResponse(-1, null, e, response.RequestUrl);
            }
        } else {
            return response.create(null);
        }
    }


    public VkResponse<List<Group>> getUserGroups(Long userId) {
       VkParameters parameters = new VkParameters();
        parameters.put("user_id", userId);
        parameters.put("fields", new String[]{"id", "name", "photo_100", "members_count"});
        parameters.put("extended", true);
        VkResponse<JSONObject> response = this.Api.call("groups.get", parameters);
        if (response.IsSuccess) {
            try {
                JSONArray jsonGroups = response.Result.getJSONObject("response").getJSONArray("items");
                ArrayList groups = new ArrayList();

                for (int i = 0; i < jsonGroups.length(); ++i) {
                    groups.add(Group.fromJson((JSONObject) jsonGroups.get(i)));
                }

                return response.create(groups);
            } catch (Throwable e) {
                return new VkResponse(-1, null, e, response.RequestUrl);
            }
        } else {
            return response.create(null);
        }
    }

    public VkResponse<List<Group>> findGroups(String query, int count, int offset) {
        VkParameters parameters = new VkParameters();
        parameters.put("q", query);
        parameters.put("count", count);
        parameters.put("offset", offset);

        VkResponse<JSONObject> response = this.Api.call("groups.search", parameters);
        if (response.IsSuccess) {
            try {
                JSONArray jsonGroups = response.Result.getJSONObject("response").getJSONArray("items");
                ArrayList groups = new ArrayList();

                for (int i = 0; i < jsonGroups.length(); ++i) {
                    groups.add(Group.fromJson((JSONObject) jsonGroups.get(i)));
                }

                // move the groups the user is a member of to the top of the list
                int insertIndex = 0;
                // Scans from the end. When a member group is moved to the front, every earlier
                // element shifts right by one, so i stays put to examine the element that now sits
                // there. The scan stops once i reaches insertIndex, the count of groups moved so
                // far. Example: A, B(member), C, D(member) becomes D, A, B, C after the first move
                // and B, D, A, C after the second; i is then 2 and the loop ends. Non-members keep
                // their relative order.
                for (int i = groups.size() - 1; i > insertIndex; ) {
                    Group group = (Group) groups.get(i);
                    if (group.getIsMember()) {
                        groups.remove(i);
                        groups.add(0, group);
                        ++insertIndex;
                    } else {
                        --i;
                    }
                }

                return response.create(groups);
            } catch (Throwable e) {
                return new VkResponse(-1, null, e, response.RequestUrl);
            }
        } else {
            return response.create(null);
        }
    }

    public VkResponse<Boolean> join(long groupId) {
        VkParameters parameters = new VkParameters();
        parameters.put("group_id", groupId);
        // Every join request sends not_sure as 1.
        parameters.put("not_sure", 1);

        VkResponse response = this.Api.call("groups.join", parameters);
        // Success yields true; a failed call keeps its status and has a null result.
        if (response.IsSuccess) {
            return response.create(true);
        }
        return response.create(null);
    }
}
