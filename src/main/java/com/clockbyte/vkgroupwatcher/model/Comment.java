/*
 * Holds one comment read from JSON and carries it, with its attachments, as a Parcelable. fromJson
 * fills every field except FromFirstName, which is left for the setter; the parcel methods write
 * and read the same fields in the same order.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public final class Comment implements Parcelable, Serializable {
    long Id;
    long FromId;
    String FromFirstName;
    long Date;
    String Text;
    /**
     * Null when the JSON had no attachments array; after a parcel round trip it becomes an empty
     * list instead.
     */
    ArrayList<Attachment> Attachments;

    public Comment() {

    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public long getFromId() {
        return FromId;
    }

    public void setFromId(long fromId) {
        FromId = fromId;
    }

    public String getFromFirstName() {
        return FromFirstName;
    }

    public void setFromFirstName(String fromFirstName) {
        FromFirstName = fromFirstName;
    }

    public long getDate() {
        return Date;
    }

    public void setDate(long date) {
        Date = date;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public ArrayList<Attachment> getAttachments() {
        return Attachments;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        Attachments = attachments;
    }

    public static final Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public static Comment fromJson(JSONObject commentJson) throws Exception {
        Comment comment = new Comment();
        comment.Id = commentJson.getLong("id");
        comment.FromId = commentJson.getLong("from_id");
        // Multiplied by 1000, so a feed value of 1500000000 is stored as 1500000000000;
        // FoundMessage copies it unchanged.
        comment.Date = commentJson.getLong("date") * 1000;
        comment.Text = commentJson.getString("text");
        // optJSONArray gives null for a missing key, and Attachment.fromJson returns that null as
        // it is.
        comment.Attachments = Attachment.fromJson(commentJson.optJSONArray("attachments"));

        return comment;
    }

    protected Comment(Parcel in) {
        this.Id = in.readLong();
        this.FromId = in.readLong();
        this.FromFirstName = in.readString();
        this.Date = in.readLong();
        this.Text = in.readString();

        // A fresh list is needed because readTypedList fills an existing list rather than
        // returning one.
        this.Attachments = new ArrayList<>();
        in.readTypedList(this.Attachments, Attachment.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor.
        dest.writeLong(this.Id);
        dest.writeLong(this.FromId);
        dest.writeString(this.FromFirstName);
        dest.writeLong(this.Date);
        dest.writeString(this.Text);
        dest.writeTypedList(this.Attachments);
    }
}
