package com.clockbyte.vkgroupwatcher.vk;

/**
 * Access rights to information from the user.
 */
public final class VkAuthorizeScope {
    /**
     * Access to user notifications.
     **/
    public static final String notify = "notify";
    /**
     * Access to your friends.
     **/
    public static final String friends = "friends";
    /**
     * Access to your new pictures
     **/
    public static final String photos = "photos";
    /**
     * New song access.
     **/
    public static final String audio = "audio";
    /**
     * Access to your new video.
     **/
    public static final String video = "video";
    /**
     * New Access Documents (do not confuse with photos)
     **/
    public static final String docs = "docs";
    /**
     * Access to news from your entries.
     **/
    public static final String notes = "notes";
    /**
     * Access to pages of storage groups in which you are a participant, and the public pages, which you control.
     **/
    public static final String pages = "pages";
    /**
     * Access to your statuses in the web (listed in your profile on the left).
     * Do not confuse with the correspondence statuses.
     **/
    public static final String status = "status";
    /**
     * Access to the wall.
     **/
    public static final String wall = "wall";
    /**
     * Access to management of the organizations in which you are a participant.
     **/
    public static final String groups = "groups";
    /**
     * New access to messages.
     **/
    public static final String messages = "messages";
    /**
     * Access to notifications on your answers.
     **/
    public static final String notifications = "notifications";
    /**
     * Access to retrieve statistics of attendance through the public pages that you manage.
     **/
    public static final String stats = "stats";
    /**
     * New access to email.
     **/
    public static final String email = "email";
    /**
     * Access to the advertising API.
     **/
    public static final String ads = "ads";
    /**
     * Offline access.
     **/
    public static final String offline = "offline";
    /**
     * No HTTPS.
     **/
    public static final String nohttps = "nohttps";

    /**
     * All scopes except offline and nohttps.
     **/
    public static final String All = getScopesFormatted(
            notify,
            friends,
            photos,
            audio,
            video,
            docs,
            notes,
            pages,
            status,
            wall,
            groups,
            messages,
            notifications,
            stats,
            email,
            ads
    );

    /**
     * Limited set of scopes.
     **/
    public static final String Custom = getScopesFormatted(
            friends,
            pages,
            status,
            wall,
            groups,stats
    );

    /**
     * Get formatted scopes string.
     * @param scopeNames  Names of scopes.
     * @return            Formatted string.
     */

    public static String getScopesFormatted(String... scopeNames) {
        // Joins the names with commas, e.g. ("wall", "groups") gives "wall,groups". No names gives
        // "". Duplicates are kept, and a null name appears as "null".
        StringBuilder str = new StringBuilder();
        for(String name : scopeNames) {
           str.append(name).append(",");
        }
        // Guard needed so an empty builder does not make deleteCharAt fail.
        if(str.length()>0) str.deleteCharAt(str.length()-1);
        return str.toString();
    }
}
