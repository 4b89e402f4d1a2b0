/*
 * Turns a wall post or a topic comment into one displayable result for a watcher, with its text
 * rewritten as HTML with links. Each building constructor copies group data from the GroupWatcher,
 * builds text through ExtractText and processLinks, gathers attachments and sets Source to WALL or
 * TOPICS. Every attachment query goes through the private HasAttachments guard, so a null or empty
 * list yields null, false or an empty list. The object is parceled field by field in one fixed
 * order.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.clockbyte.vkgroupwatcher.common.StringExtensions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FoundMessage implements Parcelable, Serializable {
    private static final long serialVersionUID = 1558981430564633859L;

    private static final Pattern IdFinder = Pattern.compile("(\\[((id|club)\\d+)(:bp-.+)?\\s*\\|\\s*([^\\]\\[]+)\\])", Pattern.CASE_INSENSITIVE);
    private static final Pattern linkFinder = Pattern.compile(
            "(([\\w-]+:\\/\\/www[.]|[\\w-]+:\\/\\/(?<!www)|www[.])([^\\s()<>]+(?:\\([\\w\\d]+\\)|([^[:punct:]\\s]|\\/))))",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern mailFinder = Pattern.compile("([A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,})", Pattern.CASE_INSENSITIVE);
    /**
     * Matches 10 or 11 digits with an optional country code of 1 to 3 digits, e.g. +7 9001234567,
     * unless they stand inside an anchor made before (its href or its text).
     */
    private static final Pattern phoneFinder = Pattern.compile("((?:\\+\\d{1,3}[- ]?)?\\d{10,11})(?![^<]*</a>)", Pattern.CASE_INSENSITIVE);

    /**
     * Both building constructors set it to -1; setId replaces it.
     */
    private long Id;
    private long MessageId;
    private long WatcherId;
    private long GroupId;
    private long Date;
    private String Text;
    private String Url;
    private String Photo;
    private String GroupName;
    private String GroupPhoto;
    private FilterType Source;
    /**
     * Starts as an empty list, which the WallMessage constructor and the Parcel constructor fill
     * in place. The Comment constructor replaces it with the comment's own list, which may be
     * null.
     */
    private ArrayList<Attachment> Attachments = new ArrayList<>();
    private Geo Geo;
    private boolean bReaded;
    private boolean bFromTopic;

    public FoundMessage() {
    }

    public FoundMessage(Comment c, long watcherId, long topicId, String topicName, GroupWatcher watcher) {
        this.Id = -1;
        this.WatcherId = watcherId;
        this.GroupId = watcher.getGroupId();
        this.GroupName = topicName;
        this.GroupPhoto = watcher.getGroupPhoto();

        this.MessageId = c.Id;
        this.Date = c.Date;
        this.Text = ExtractText(c);
        // Shares the comment's list object, so later changes through either reference are seen by
        // both.
        this.Attachments = c.Attachments;
        this.Url = "https://vk.com/topic-" + this.GroupId + "_" + topicId + "?post=" + c.getId();
        this.Source = FilterType.TOPICS;
    }

    /**
     * Builds a WALL result. Text and attachments merge the post with every reposted message in
     * copy_history, and Photo is the biggest image of the first PHOTO attachment, if there is one.
     */
    public FoundMessage(WallMessage wm, long watcherId, GroupWatcher watcher) {
        this.Id = -1;
        this.WatcherId = watcherId;
        this.GroupId = watcher.getGroupId();
        this.GroupName = watcher.getGroupName();
        this.GroupPhoto = watcher.getGroupPhoto();

        this.MessageId = wm.id;
        this.Date = wm.date;
        this.Text = ExtractText(wm);
        ExtractAttachments(wm, this.Attachments);
        if (hasAttachment(AttachementType.PHOTO)) this.Photo = firstAttachment(AttachementType.PHOTO).getBiggestImageUrl();
        this.Url = wm.getUrl(watcher.getGroupType());
        this.Source = FilterType.WALL;
        this.Geo = wm.geo;
    }

    private static String ExtractText(Comment comment) {
        String result = processLinks(comment.getText());
        if (!StringExtensions.isNullOrEmpty(comment.getFromFirstName())) {
            String url = "https://vk.com/" + (comment.getFromId() > 0 ? "id" : "club") + Math.abs(comment.getFromId());
            // The name anchor is added after processLinks has run, so the link patterns never see
            // it.
            result = "<a href=\"" + url + "\">" + TextUtils.htmlEncode(comment.getFromFirstName()) + "</a>: " + result;
        }
        return result;
    }

    /**
     * HTML-encodes first, then links URLs, mentions, e-mails and phones in that order. Each later
     * pattern also runs over the anchors produced before it, except phones, and the patterns match
     * the encoded text. Null or empty input returns "".
     */
    public static String processLinks(String text) {
        text = (!StringExtensions.isNullOrEmpty(text)) ? TextUtils.htmlEncode(text) : "";
        text = (!StringExtensions.isNullOrEmpty(text)) ? linkFinder.matcher(text).replaceAll("<a href=\"http://$3\">$1</a>") : "";
        text = (!StringExtensions.isNullOrEmpty(text)) ? IdFinder.matcher(text).replaceAll("<a href=\"https://vk.com/$2\">$5</a>") : "";
        text = (!StringExtensions.isNullOrEmpty(text)) ? mailFinder.matcher(text).replaceAll("<a href=\"mailto:$1\">$1</a>") : "";
        text = (!StringExtensions.isNullOrEmpty(text)) ? phoneFinder.matcher(text).replaceAll("<a href=\"tel:$1\">$1</a>") : "";

        return text;
    }

    /**
     * Joins the post text with each repost's text. Before each repost text it adds one tab per
     * non-empty text so far, and no other separator. Example: "A" with reposts "B" and "C" gives
     * "A\tB\t\tC". The joined text then goes through processLinks.
     */
    private static String ExtractText(WallMessage wm) {
        int lineNum = 0;
        StringBuilder sb = new StringBuilder(wm.text != null ? wm.text : "");
        if (wm.text != null && wm.text.length() > 0) //в каждом переносе предыдущая строка при этом учитывалась
            lineNum++;

        if (wm.copy_history != null && wm.copy_history.size() > 0) {
            for (int i = 0; i < wm.copy_history.size(); i++) {
                for (int j = 0; j < lineNum; j++) sb.append("\t");
                sb.append(wm.copy_history.get(i).text != null ? wm.copy_history.get(i).text : "");
                lineNum += wm.copy_history.get(i).text != null && wm.copy_history.get(i).text.length() > 0 ? 1 : 0;
            }
        }
        return processLinks(sb.toString());
    }

    /**
     * Depth-first: the message's own attachments come first, then each repost's, recursing into
     * reposts of reposts, all appended to the given list.
     */
    private void ExtractAttachments(WallMessage wm, ArrayList<Attachment> attachments) {
        if (wm.attachments != null) {
            for (int i = 0; i < wm.attachments.size(); i++)
                attachments.add(wm.attachments.get(i));
        }
        if (wm.copy_history != null) {
            for (int i = 0; i < wm.copy_history.size(); i++) {
                ExtractAttachments(wm.copy_history.get(i), attachments);
            }
        }
    }

    public boolean getIsReaded() {
        return bReaded;
    }

    public void setIsReaded(boolean isReaded) {
        this.bReaded = isReaded;
    }

    public boolean getIsFromTopic() {
        return bFromTopic;
    }

    public void setIsFromTopic(boolean isFromTopic) {
        this.bFromTopic = isFromTopic;
    }

    public com.clockbyte.vkgroupwatcher.model.Geo getGeo() {
        return Geo;
    }

    public String getGroupPhoto() {
        return GroupPhoto;
    }

    public void setGroupPhoto(String groupPhoto) {
        this.GroupPhoto = groupPhoto;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        this.GroupName = groupName;
    }

    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        this.Photo = photo;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        this.Id = id;
    }

    public long getMessageId() {
        return MessageId;
    }

    public void setMessageId(long messageId) {
        this.MessageId = messageId;
    }

    public long getWatcherId() {
        return WatcherId;
    }

    public void setWatcherId(long watcherId) {
        this.WatcherId = watcherId;
    }

    public long getGroupId() {
        return GroupId;
    }

    public void setGroupId(long groupId) {
        this.GroupId = groupId;
    }

    public long getDate() {
        return Date;
    }

    public void setDate(long date) {
        this.Date = date;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        this.Text = text;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        this.Url = url;
    }

    public FilterType getSource() {
        return Source;
    }

    public void setSource(FilterType source) {
        this.Source = source;
    }

    public boolean hasAttachment(AttachementType type) {
        return firstAttachment(type) != null;
    }

    /**
     * Returns the first attachment of the type in list order, or null when none matches or the
     * list is null or empty.
     */
    public Attachment firstAttachment(AttachementType type) {
        if (HasAttachments()) {
            for (Attachment attachment : this.Attachments) {
                if (attachment.Type.equals(type))
                    return attachment;
            }
        }
        return null;
    }

    public void setGeo(com.clockbyte.vkgroupwatcher.model.Geo geo) {
        this.Geo = geo;
    }

    public void setAttachments(ArrayList<Attachment> attachment) {
        this.Attachments = attachment;
    }

    public ArrayList<Attachment> getAttachments() {
        return this.Attachments;
    }

    /**
     * Returns a new list every time, empty when nothing matches, so callers need no null check.
     */
    public ArrayList<Attachment> getAttachmentsWithPhoto() {
        ArrayList<Attachment> result = new ArrayList<>();
        if (HasAttachments()) {
            for (Attachment attachment : this.Attachments) {
                if (attachment.hasImages())
                    result.add(attachment);
            }
        }
        return result;
    }

    private boolean HasAttachments() {
        return this.Attachments != null && this.Attachments.size() > 0;
    }

    public boolean hasAttachmentsWithPhoto() {
        if (HasAttachments()) {
            for (Attachment attachment : this.Attachments) {
                if (attachment.hasImages())
                    return true;
            }
        }
        return false;
    }

    /**
     * Filters by exact type into a new list; the result is never null.
     */
    public ArrayList<Attachment> getAttachments(AttachementType type) {
        ArrayList<Attachment> result = new ArrayList<>();
        if (HasAttachments()) {
            for (Attachment attachment : this.Attachments) {
                if (attachment.Type.equals(type))
                    result.add(attachment);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return this.getText();
    }

    //start parcelable
    public static final Creator<FoundMessage> CREATOR = new Parcelable.Creator<FoundMessage>() {
        public FoundMessage createFromParcel(Parcel in) {
            return new FoundMessage(in);
        }

        public FoundMessage[] newArray(int size) {
            return new FoundMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the order writeToParcel writes them. Attachments already holds the empty
     * list from its initializer, which readTypedList fills, and Source comes back through
     * FilterType.get.
     */
    protected FoundMessage(Parcel in) {
        this.Id = in.readLong();
        this.MessageId = in.readLong();
        this.WatcherId = in.readLong();
        this.GroupId = in.readLong();
        this.Date = in.readLong();
        this.Text = in.readString();
        this.Url = in.readString();
        this.Photo = in.readString();
        this.GroupName = in.readString();
        this.GroupPhoto = in.readString();
        this.Source = FilterType.get(in.readInt());
        in.readTypedList(this.Attachments, Attachment.CREATOR);
        this.Geo = in.readParcelable(Geo.class.getClassLoader());
        // bReaded travels as one byte, 1 for true.
        this.bReaded = in.readByte() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must stay in step with the Parcel constructor. Source must be non-null here, since
        // its int code is written.
        dest.writeLong(this.Id);
        dest.writeLong(this.MessageId);
        dest.writeLong(this.WatcherId);
        dest.writeLong(this.GroupId);
        dest.writeLong(this.Date);
        dest.writeString(this.Text);
        dest.writeString(this.Url);
        dest.writeString(this.Photo);
        dest.writeString(this.GroupName);
        dest.writeString(this.GroupPhoto);
        dest.writeInt(this.Source.getValue());
        dest.writeTypedList(this.Attachments);
        // Geo may be null; writeParcelable and readParcelable carry a null through.
        dest.writeParcelable(this.Geo, flags);
        dest.writeByte((byte) (this.bReaded ? 1 : 0));
    }
    //end parcelable

}
