/*
 * Holds the JSON key names for user fields, the same keys User.fromJson reads, plus photo_50,
 * which fromJson does not read.
 */
package com.clockbyte.vkgroupwatcher.model;

public class UserFields {
    public static final String FirstName = "first_name";
    public static final String LastName = "last_name";
    public static final String Nickname = "nickname";
    public static final String Photo50 = "photo_50";
    public static final String Photo100 = "photo_100";
    public static final String Id = "id";
}
