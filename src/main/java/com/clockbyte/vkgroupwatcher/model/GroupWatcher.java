/*
 * Tracks a watched group: its identity, the date and id of the last post seen, and its topics.
 * getCheckMark turns that state into a CheckMark for a check at a given time, and setCheckMark
 * stores the outcome back, so one run reads and then writes. Instances move through CREATOR
 * parcels and announce remove-button changes via OnPropertyChanged.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.clockbyte.vkgroupwatcher.IPropertyChanged;
import com.clockbyte.vkgroupwatcher.PropertyChangedEventSource;
import com.clockbyte.vkgroupwatcher.vk.CheckMark;

import java.util.ArrayList;

public class GroupWatcher implements Parcelable, IPropertyChanged {

	/**
	 * Sentinel id for a watcher not yet bound to a group; the constructor starts with it and
	 * setShowButtonRemove ignores such watchers.
	 */
	public static final long EmptyId = -100500;
	private long GroupId;// системный id

	private String GroupName;

	private String GroupPhoto;

	private GroupType groupType;

	private long LastPostDate;

	private long LastPostId;

	private Boolean ShowButtonRemove = false;
	public final transient PropertyChangedEventSource OnPropertyChanged = new PropertyChangedEventSource();

	private ArrayList<Topic> Topics = new ArrayList<Topic>();

	public GroupWatcher() {
		 
		setGroupId(EmptyId);
		// A new watcher starts at the current time with post id -1, which IsFirstRun reads as
		// never checked.
		setLastPostDate(System.currentTimeMillis());
		setLastPostId(-1);
		 
		groupType = GroupType.GROUP;
	}

	private GroupWatcher(Parcel p) {
		GroupId = p.readLong();
		GroupName = p.readString();
		GroupPhoto = p.readString();
		LastPostDate = p.readLong();
		LastPostId = p.readLong();
		groupType = GroupType.get(p.readInt());
		// Fills the list created by the field initializer, in the order writeTypedList wrote it.
		p.readTypedList(Topics, Topic.CREATOR);
	}

	public long getGroupId() {
		return GroupId;
	}

	public void setGroupId(long groupId) {
		GroupId = groupId;
	}

	public String getGroupName() {
		return GroupName;
	}

	public void setGroupName(String groupName) {
		GroupName = groupName;
	}

	public GroupType getGroupType() {
		return groupType;
	}

	public void setGroupType(GroupType p) {
		groupType = p;

	}

	public String getGroupPhoto() {
		return GroupPhoto;
	}

	public void setGroupPhoto(String groupPhoto) {
		GroupPhoto = groupPhoto;
	}

	
	public boolean IsFirstRun() {
		return LastPostId == -1;
	}

	public long getLastPostDate() {
		return LastPostDate;
	}

	public void setLastPostDate(long threadLastMessageDate) {
		LastPostDate = threadLastMessageDate;
	}

	public long getLastPostId() {
		return LastPostId;		
	}
	
	public CheckMark getCheckMark(long now) {
		
		// On a first run both bounds are now; otherwise, with now=1000 and a last post date of
		// 800, minDate is 1000 and maxDate is 800.
		long minDate = IsFirstRun() ? now : Math.max(now, getLastPostDate());
		long maxDate = IsFirstRun() ? now : getLastPostDate();
		
		return new CheckMark(minDate, maxDate, getLastPostId());
	}

	public void setCheckMark(CheckMark checkMark) {
		setLastPostId(checkMark.getLastPostId());
		setLastPostDate(checkMark.getLastDate());
	}


	
	public void setLastPostId(long threadLastMessageId) {
		LastPostId = threadLastMessageId;
	}

	public ArrayList<Topic> getTopics() {
		return Topics;
	}

	public void setTopics(ArrayList<Topic> topics) {
		Topics = topics;
	}

	public boolean getShowButtonRemove() {
		return ShowButtonRemove;
	}

	public void setShowButtonRemove(Boolean val){
		// Unlike Group, there is no equality check here, so every call on a bound watcher raises
		// the event.
		if (getGroupId() == EmptyId) {
			return;
		}
        ShowButtonRemove = val;
        raisePropertyChanged("ShowButtonRemove");
    }

	
	// PARCLEABLE /////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order must match the Parcel constructor; the remove-button flag is not written,
		// and null names and photos come back as "".
		dest.writeLong(GroupId);
		dest.writeString(GroupName != null ? GroupName : "");
		dest.writeString(GroupPhoto != null ? GroupPhoto : "");
		dest.writeLong(LastPostDate);
		dest.writeLong(LastPostId);
		dest.writeInt(groupType.getValue());
		dest.writeTypedList(Topics);
	}

	public static final Parcelable.Creator<GroupWatcher> CREATOR = new Parcelable.Creator<GroupWatcher>() {
		@Override
		public GroupWatcher createFromParcel(Parcel source) {
			return new GroupWatcher(source);
		}

		@Override
		public GroupWatcher[] newArray(int size) {
			return new GroupWatcher[size];
		}
	};

	@Override
	public void raisePropertyChanged(String propertyName) {
		OnPropertyChanged.raiseEvent(this, propertyName);
	}

	@Override
	public String toString() {
		return getGroupName();
		
	}

	/**
	 * Keeps the id and the post markers; the topics list is assigned by reference, so both
	 * watchers then share the same ArrayList.
	 */
	public void updateFrom(GroupWatcher gw) {
		setGroupPhoto(gw.getGroupPhoto());
		setGroupName(gw.getGroupName());
		setGroupType(gw.getGroupType());
		setTopics(gw.getTopics());
	}
}
