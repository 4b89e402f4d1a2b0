/*
 * Fetches one VK user profile through users.get, either blocking and returning a VkResponse or
 * asynchronously through a callback. Both forms request the same field list and build a User from
 * the first element of the response array. The class keeps its own reference to the API client.
 */
package com.clockbyte.vkgroupwatcher.vk;

import android.text.TextUtils;

import com.clockbyte.vkgroupwatcher.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsersCategory {
    private final VkApiEx Api;
    private static final String Method = "users.get";
    private static final String USER_IDS_PARAM = "user_ids";
    private static final String FIELDS_PARAM = "fields";
    public UsersCategory(VkApiEx api) {
        Api = api;
    }


    public VkResponse<User> getUser(long userId) {
        VkParameters parameters = new VkParameters();
        parameters.put(USER_IDS_PARAM, Long.valueOf(userId));
        String[] fields = new String[] {"first_name", "last_name", "nickname", "photo_100", "id"};
        // The fields are sent as one comma-separated string:
        // first_name,last_name,nickname,photo_100,id.
        parameters.put(FIELDS_PARAM, TextUtils.join(",", fields));
        VkResponse<JSONObject> response = Api.call(Method, parameters);
        if(response.IsSuccess) {
            try {
                JSONArray jsonItems = response.Result.getJSONArray("response");
                // An empty array makes get(0) throw, and the catch turns that into a -1 response
                // with the request URL.
                return response.create(User.fromJson((JSONObject) jsonItems.get(0)));
            } catch(Throwable e) {
                return new VkResponse(-1, null, e, response.RequestUrl);
            }
        } else {
            return response.create(null);
        }
    }

    public void getUser(long userId, final VkApiResponseHandler<User> responseHandler) {
        VkParameters parameters = new VkParameters();
        parameters.put(USER_IDS_PARAM, Long.valueOf(userId));
        String[] fields = new String[] {"first_name", "last_name", "nickname", "photo_100", "id"};
        parameters.put(FIELDS_PARAM, TextUtils.join(",", fields));
        Api.call(Method, parameters, new VkApiResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // optJSONArray yields null when response is missing or is not an array. That case
                // and an empty array are both reported as User isn't found, with a null message.
                JSONArray jsonItems = response.optJSONArray("response");
                try{
                    if (jsonItems != null && jsonItems.length() > 0) {
                        User user = User.fromJson((JSONObject) jsonItems.get(0));
                        responseHandler.onSuccess(user);
                    } else {
                        responseHandler.onFailure(null, new Exception("User isn't found"));
                    }
                } catch (Exception ex) {
                    // Parse errors go to the caller's onFailure with a null message, so onSuccess
                    // runs only with a User that was built.
                    responseHandler.onFailure(null, ex);
                }
            }

            @Override
            public void onFailure(String errorMessage, Throwable error) {
                responseHandler.onFailure(errorMessage, error);
            }
        });
    }
}
