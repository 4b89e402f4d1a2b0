/*
 * String constants for role and membership filter values, with no behavior.
 */
package com.clockbyte.vkgroupwatcher.model;

public class GroupFilter {
	public static final String Administrator = "admin";
	public static final String Editor = "editor";


	//membership filters
	public static final String Groups = "groups";

	public static final String Moderator = "moder";
}
