/*
 * Names the JSON keys for group fields, such as "members_count" and "photo_100", which
 * Group.fromJson reads as literals.
 */
package com.clockbyte.vkgroupwatcher.model;

public class GroupFields {

	public static final String NAME = "name"; 
	public static final String ID = "id";
	public static final String IS_ADMIN = "is_admin";
	public static final String DESCRIPTION = "description";
	public static final String Photo100 = "photo_100";
	public static final String Photo50 = "photo_50";
	public static final String MEMBERS_COUNT = "members_count";
}
