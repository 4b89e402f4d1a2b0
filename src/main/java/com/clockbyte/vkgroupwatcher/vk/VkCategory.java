/*
 * Base for the API groupings. It holds the shared VkApiEx, through which subclasses in this
 * package reach its package-private call methods. It also keeps the parameter names, JSON keys and
 * method names the subclasses pass to call and directCall. API names go through call with the
 * token attached, while the direct names target site pages posted via directCall.
 */
package com.clockbyte.vkgroupwatcher.vk;

/**
 * Base category.
 */
public abstract class VkCategory {
    protected final VkApiEx Api;

    protected VkCategory(VkApiEx api) {
        Api = api;
    }

    //Common parameters
    protected final static String API_FILTER_PARAM = "filter";

    //JSON parameters
    protected final static String API_JSON_RESPONSE = "response";
    /**
     * JSON keys are read in nesting order: "response" first, then its "items" array.
     */
    protected final static String API_JSON_ITEMS = "items";

    //Api methods
    protected final static String API_GETMEMBERS_METHOD = "groups.getMembers";
    protected final static String API_SEARCH_GROUPS_METHOD = "groups.search";
    protected final static String API_GETGROUPS_METHOD = "groups.get";

    protected final static String API_GID_PARAM = "group_id";
    protected final static String API_OFFSET_PARAM = "offset";
    protected final static String API_FIELDS_PARAM = "fields";
    protected final static String API_EXTENDED_PARAM = "extended";

    //Direct parameters
    protected final static String DIRECT_TAB_PARAM = "tab";
    protected final static String DIRECT_ID_PARAM = "id";
    protected final static String DIRECT_AL_PARAM = "al";
    protected final static String DIRECT_ACTION_PARAM = "action";
    protected final static String DIRECT_ADDR_PARAM = "addr";
    protected final static String DIRECT_ACT_PARAM = "act";
    protected final static String DIRECT_HASH_PARAM = "hash";
    /**
     * Marker text held for subclasses that handle direct-call responses.
     */
    protected final static String DIRECT_JSON_TAG = "<!json>";

    //Direct methods
    protected final static String DIRECT_GROUPEDIT_METHOD = "groupsedit.php";
}
