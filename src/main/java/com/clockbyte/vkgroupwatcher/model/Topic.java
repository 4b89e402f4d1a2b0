/*
 * Holds one discussion topic read from a JSON object and carried between Android components as a
 * Parcel, with Serializable also declared. fromJson fills every field except LastCommentId, which
 * keeps -1 until setLastCommentId is called. writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public final class Topic implements Parcelable, Serializable {
    @SuppressWarnings("unused")
    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
    private long Id;
    private String Title;
    private long Comments;
    private boolean IsClosed;
    private long Updated;
    private long LastCommentId = -1;

    public Topic() {

    }

    protected Topic(Parcel in) {
        Id = in.readLong();
        Title = in.readString();
        Comments = in.readLong();
        // writeToParcel writes this as byte 1 or 0, so any positive byte reads back as true.
        IsClosed = in.readByte() > 0;
        Updated = in.readLong();
        LastCommentId = in.readLong();
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public long getComments() {
        return Comments;
    }

    public boolean isClosed() {
        return IsClosed;
    }

    public long getUpdated() {
        return Updated;
    }

    public void setUpdated(long updated) {
        Updated = updated;
    }

    public long getLastCommentId() {
        return LastCommentId;
    }

    public void setLastCommentId(long lastCommentId) {
        LastCommentId = lastCommentId;
    }

    public static Topic fromJson(JSONObject jo) throws JSONException, IOException {
        Topic t = new Topic();
        t.Id = jo.getLong("id");
        t.Title = jo.getString("title");
        t.Comments = jo.getLong("comments");
        // Any positive "is_closed" counts as closed, and 0 or a negative value gives false.
        t.IsClosed = jo.getInt("is_closed") > 0;
        // optLong yields 0 when "updated" is missing, so Updated is then 0; otherwise the value is
        // scaled by 1000, so 1500 becomes 1500000.
        t.Updated = jo.optLong("updated") * 1000;

        return t;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order Id, Title, Comments, IsClosed, Updated, LastCommentId must match the
        // reads in the Parcel constructor, or fields come back shifted.
        parcel.writeLong(Id);
        parcel.writeString(Title);
        parcel.writeLong(Comments);
        parcel.writeByte((byte) (IsClosed ? 1 : 0));
        parcel.writeLong(Updated);
        parcel.writeLong(LastCommentId);
    }
}
