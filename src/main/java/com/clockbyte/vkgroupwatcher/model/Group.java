/*
 * Models a community built from a JSON object, a GroupWatcher or a Parcel, and notifies listeners
 * through OnPropertyChanged when its remove-button flag changes. updateFrom refreshes an existing
 * instance in place from a newer copy with the same id. toGroupWatcher goes the other way and
 * copies only id, name, photo and type.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.clockbyte.vkgroupwatcher.IPropertyChanged;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventSource;
import com.clockbyte.vkgroupwatcher.WebExtensions;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Parcelable, IPropertyChanged {

	/**
	 * Stays -1 until set by fromJson, a GroupWatcher or a Parcel.
	 */
	private long Id = -1;
	private String Name;
	private String Description;
	private Boolean ShowButtonRemove = false;
	private GroupType Type = GroupType.GROUP;
	private boolean IsWatchingEnabled;
	private int MemberCount;
	private Boolean IsMember = false;
	public final transient PropertyChangedEventSource OnPropertyChanged = new PropertyChangedEventSource();

	private Boolean IsClosed = false;
	private String Photo;

	public Group() {
	}

	private Group(Parcel p) {
		this.Id = p.readLong();
		this.Name = p.readString();
		this.Photo = p.readString();
		this.Description = p.readString();
		this.MemberCount = p.readInt();
		// Booleans travel as ints, so any positive value reads back as true, matching the 1 or 0
		// written by writeToParcel.
		this.IsMember = (p.readInt() > 0);
		this.IsClosed = (p.readInt() > 0);
		this.Type = GroupType.get(p.readInt());
	}

	/**
	 * A null watcher leaves the defaults, id -1 and type GROUP; a watched group is marked as
	 * joined and open.
	 */
	public Group(GroupWatcher group) {
		this();
		if (group == null)
			return;
		Id = group.getGroupId();
		Name = group.getGroupName();
		Photo = group.getGroupPhoto();
		Type = group.getGroupType();

		IsClosed = false;
		IsMember = true;
	}

	/**
	 * "id", "name", "is_closed" and "type" are required, and getLong, getString and getInt throw
	 * JSONException when one is absent; the other keys are optional.
	 */
	public static Group fromJson(JSONObject jo) throws JSONException, IOException {
		Group grp = new Group();

		grp.Id = jo.getLong("id");
		grp.Name = WebExtensions.unescape(jo.getString("name"));
		grp.Photo = jo.optString("photo_100");
		if (jo.has("members_count"))
			grp.MemberCount = jo.optInt("members_count", 0);
		grp.Description = jo.has("description") ? WebExtensions.unescape(jo.getString("description")) : null;
		grp.IsMember = ((jo.has("is_member") ? jo.getInt("is_member") : 0) > 0);
		grp.IsClosed = jo.getInt("is_closed") > 0;
		// A type other than "group" or "page" keeps the default GROUP.
		switch (jo.getString("type")) {
		case "group":
			grp.Type = GroupType.GROUP;
			break;
		case "page":
			grp.Type = GroupType.PAGE;
			break;
		}
		return grp;
	}

	public long getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public boolean getIsMember() {
		return IsMember;
	}

	public Boolean getIsClosed() {
		return IsClosed;
	}

	public String getPhoto() {
		return Photo;
	}

	public GroupType getType() {
		return Type;
	}

	public String getDescription() {
		return Description;
	}

	public int getMemberCount() {
		return MemberCount;
	}

	public boolean getIsWatchingEnabled() {
		return IsWatchingEnabled;
	}

	public void setIsWatchingEnabled(Boolean enabled) {
		IsWatchingEnabled = enabled;
	}

	public void setCurrentCleaningIsFinished(long now) {
		
	}

	public void setShowButtonRemove(Boolean val){
		// The event is raised only when the value actually changes, so repeated calls with the
		// same value stay silent.
		if (ShowButtonRemove.equals(val)) {
			return;
		}
		ShowButtonRemove = val;
		raisePropertyChanged("ShowButtonRemove");
	}

	/**
	 * Copies every parsed field but keeps Id, the watching flag and the remove-button flag, and
	 * raises no property event.
	 */
	public void updateFrom(Group group) {
		if (group == null) throw new NullPointerException();
		Description = group.Description;
		MemberCount = group.MemberCount;
		Name = group.Name;
		Photo = group.Photo;
		IsMember = group.IsMember;
		IsClosed = group.IsClosed;
		Type = group.Type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(Id);
		// Null strings are written as "", so they come back as empty strings rather than null; the
		// watching and remove-button flags are not carried across the parcel.
		dest.writeString(Name != null ? Name : "");
		dest.writeString(Photo != null ? Photo : "");
		dest.writeString(Description != null ? Description : "");
		dest.writeInt(MemberCount);
		dest.writeInt(IsMember ? 1 : 0);
		dest.writeInt(IsClosed ? 1 : 0);
		dest.writeInt(Type.getValue());
	}

	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		@Override
		public Group createFromParcel(Parcel source) {
			return new Group(source);
		}

		@Override
		public Group[] newArray(int size) {
			return new Group[size];
		}
	};

	@Override
	public void raisePropertyChanged(String propertyName) {
		OnPropertyChanged.raiseEvent(this, propertyName);
	}

	@Override
	public String toString() {
		return getName();

	}

	public GroupWatcher toGroupWatcher() {
		GroupWatcher watcher = new GroupWatcher();
		watcher.setGroupId(Id);
		watcher.setGroupName(Name);
		watcher.setGroupPhoto(Photo);
		watcher.setGroupType(getType());
		return watcher;
	}
}
