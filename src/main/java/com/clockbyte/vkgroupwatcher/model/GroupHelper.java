/*
 * Static helpers that merge fetched groups into a GroupsHashMap and find where joined groups end
 * in a list.
 */
package com.clockbyte.vkgroupwatcher.model;

import java.util.Comparator;
import java.util.List;

public class GroupHelper {

	private static final Comparator<Group> GroupSortComparator = new Comparator<Group>() {
		@Override
		public int compare(Group entity1, Group entity2) {
			return entity1.getId() < entity2.getId() ? -1 : entity1.getId() > entity2
					.getId() ? 1 : 0;
		}
	};

	public static void refreshGroups(GroupsHashMap to, List<Group> newCollection) {
		if (newCollection == null) {
			throw new NullPointerException();
		}

		// Existing entries keep their identity and take the new fields; only new ids raise an
		// added event.
		for (Group g : newCollection) {
			Group group = to.putIfAbsent(g);
			if (group != null) {
				group.updateFrom(g);
			}
		}
	}

	/**
	 * Returns the index just before the first non-member, e.g. [member, member, other] gives 1; an
	 * empty list, or a non-member first, gives -1.
	 */
	public static int LastMyGroupIdx(List<Group> groups) {
		if (groups == null)
			throw new IllegalArgumentException();
		for (int i = 0; i < groups.size(); i++) {
			if (!groups.get(i).getIsMember())
				return i - 1;
		}
		return groups.size() - 1;
	}

}
