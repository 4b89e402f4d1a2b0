/*
 * Holds one media item attached to a post or comment, built from a JSON attachment object and
 * passed between Android components as a Parcelable. fromJson reads the "type" string through
 * GetType, then a per-type Fill helper copies fields from the nested object; types with no helper
 * are discarded. The Photo_ fields hold image URLs by size, and hasImages, getImageUrl and
 * getBiggestImageUrl choose among them. writeToParcel and the Parcel constructor must keep the
 * same field order, because the parcel carries no field names.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.clockbyte.vkgroupwatcher.common.StringExtensions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements Parcelable {
    /**
     * Set by fromJson from the JSON type string; writeToParcel reads its int code, so it must be
     * non-null before parceling.
     */
    public AttachementType Type;
    /**
     * Id and OwnerId are boxed so they can stay null for types whose helper never sets them, such
     * as DOC and LINK; writeValue and readValue carry that null across a parcel.
     */
    public Long Id;
    public Long OwnerId;
    public String Title;
    public String Description;
    public String Url;
    /**
     * Image URLs, one per size. FillPhotos sets every one of them with optString, so a size
     * missing from the JSON becomes an empty string. They stay null only when no helper filled
     * them.
     */
    public String Photo_75;
    public String Photo_128;
    public String Photo_130;
    public String Photo_256;
    public String Photo_320;
    public String Photo_604;
    public String Photo_807;
    public String Photo_1280;
    public String Photo_2560;

    public Attachment() {
    }

    /**
     * True when at least one size holds a non-empty URL; Url alone does not count.
     */
    public boolean hasImages() {
        return (!StringExtensions.isNullOrEmpty(this.Photo_75)
                || !StringExtensions.isNullOrEmpty(this.Photo_128)
                || !StringExtensions.isNullOrEmpty(this.Photo_130)
                || !StringExtensions.isNullOrEmpty(this.Photo_256)
                || !StringExtensions.isNullOrEmpty(this.Photo_320)
                || !StringExtensions.isNullOrEmpty(this.Photo_604)
                || !StringExtensions.isNullOrEmpty(this.Photo_807)
                || !StringExtensions.isNullOrEmpty(this.Photo_1280)
                || !StringExtensions.isNullOrEmpty(this.Photo_2560));
    }

    /**
     * The first pass returns the smallest size up to 807 that covers the larger requested side,
     * then 1280 if it is present. If that finds nothing, a second pass takes the largest size
     * present, working downward, and Url is the last resort. Example: 200x300 gives maxSize 300,
     * so Photo_320 if set, else 604 or 807. With only Photo_130 and Photo_2560 set, the first pass
     * fails and Photo_2560 is returned.
     */
    public String getImageUrl(int prefferedWidth, int prefferedHeight) {
        int maxSize = Math.max(prefferedWidth, prefferedHeight);

        if (maxSize <= 75 && !StringExtensions.isNullOrEmpty(this.Photo_75)) {
            return this.Photo_75;
        }
        if (maxSize <= 128 && !StringExtensions.isNullOrEmpty(this.Photo_128)) {
            return this.Photo_128;
        }
        if (maxSize <= 130 && !StringExtensions.isNullOrEmpty(this.Photo_130)) {
            return this.Photo_130;
        }
        if (maxSize <= 256 && !StringExtensions.isNullOrEmpty(this.Photo_256)) {
            return this.Photo_256;
        }
        if (maxSize <= 320 && !StringExtensions.isNullOrEmpty(this.Photo_320)) {
            return this.Photo_320;
        }
        if (maxSize <= 604 && !StringExtensions.isNullOrEmpty(this.Photo_604)) {
            return this.Photo_604;
        }
        if (maxSize <= 807 && !StringExtensions.isNullOrEmpty(this.Photo_807)) {
            return this.Photo_807;
        }
        // Reached once the requested size exceeds 807 or no smaller fitting size exists; 1280 is
        // taken whatever the requested size.
        if (!StringExtensions.isNullOrEmpty(this.Photo_1280)) {
            return this.Photo_1280;
        }

        //reverse check for alternate
        if (!StringExtensions.isNullOrEmpty(this.Photo_2560)) {
            return this.Photo_2560;
        }
        if (!StringExtensions.isNullOrEmpty(this.Photo_1280)) {
            return this.Photo_1280;
        }
        if (!StringExtensions.isNullOrEmpty(this.Photo_807)) {
            return this.Photo_807;
        }
        if (!StringExtensions.isNullOrEmpty(this.Photo_604)) {
            return this.Photo_604;
        }
        if (!StringExtensions.isNullOrEmpty(this.Photo_320)) {
            return this.Photo_320;
        }
        if (!StringExtensions.isNullOrEmpty(this.Photo_256)) {
            return this.Photo_256;
        }
        if (!StringExtensions.isNullOrEmpty(this.Photo_130)) {
            return this.Photo_130;
        }
        if (!StringExtensions.isNullOrEmpty(this.Photo_128)) {
            return this.Photo_128;
        }
        if (!StringExtensions.isNullOrEmpty(this.Photo_75)) {
            return this.Photo_75;
        }

        // Reached only when no size is present. For DOC, AUDIO and LINK this is the item's own
        // URL; for photo, sticker and video items no helper sets Url, so it is null.
        return this.Url;
    }

    public String getBiggestImageUrl() {
        // Passes the sizes from largest to smallest to StringExtensions.coalesce, so the biggest
        // URL it accepts wins.
        return StringExtensions.coalesce(Photo_2560, Photo_1280, Photo_807, Photo_604, Photo_320, Photo_256, Photo_130, Photo_128, Photo_75);
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null, not an empty list, when the array is null. Elements whose type has no helper
     * come back null and are left out, so the list can be shorter than the array. A non-object
     * element makes getJSONObject throw.
     */
    public static ArrayList<Attachment> fromJson(JSONArray attachmentsJson) throws Exception {
        if (attachmentsJson != null) {
            ArrayList<Attachment> resultList = new ArrayList<Attachment>();
            for (int i = 0; i < attachmentsJson.length(); i++) {
                Attachment attachment = fromJson(attachmentsJson.getJSONObject(i));
                if (attachment != null) resultList.add(attachment);
            }
            return resultList;
        } else
            return null;
    }

    /**
     * Returns null for every type without a Fill helper (GRAFFITI, NOTE, APP, POLL, PAGE, ALBUM,
     * OTHER), so direct callers must handle a null result. Missing required keys make the helpers
     * throw JSONException.
     */
    public static Attachment fromJson(JSONObject attachmentJson) throws Exception {
        Attachment attachment = new Attachment();

        attachment.Type = GetType(attachmentJson.getString("type"));

        switch (attachment.Type) {
            case PHOTO:
                FillPhoto(attachment, attachmentJson, "photo");
                break;
            case POSTED_PHOTO:
                FillPhoto(attachment, attachmentJson, "posted_photo");
                break;
            case STICKER:
                FillPhoto(attachment, attachmentJson, "sticker");
                break;
            case VIDEO:
                FillVideo(attachment, attachmentJson);
                break;
            case DOC:
                FillDoc(attachment, attachmentJson);
                break;
            case AUDIO:
                FillAudio(attachment, attachmentJson);
                break;
            case LINK:
                FillLink(attachment, attachmentJson);
                break;
            default:
                return null;
        }

        return attachment;
    }

    /**
     * Title and url are both required; getString throws when either key is absent.
     */
    private static void FillDoc(Attachment attachment, JSONObject attachmentJson) throws JSONException {
        JSONObject docJson = attachmentJson.getJSONObject("doc");

        attachment.Title = docJson.getString("title");
        attachment.Url = docJson.getString("url");
    }

    private static void FillLink(Attachment attachment, JSONObject attachmentJson) throws JSONException {
        JSONObject linkJson = attachmentJson.getJSONObject("link");
        attachment.Title = linkJson.getString("title");
        attachment.Url = linkJson.getString("url");
        // description is read with getString as well, so a link without it fails the whole
        // attachment, while the photo object is optional.
        attachment.Description = linkJson.getString("description");
        JSONObject photo = linkJson.optJSONObject("photo");
        if (photo != null) FillPhotos(attachment, photo);
    }

    private static void FillPhotos(Attachment attachment, JSONObject photoJson) {
        // optString yields an empty string, not null, for a size absent from the JSON.
        attachment.Photo_75 = photoJson.optString("photo_75");
        attachment.Photo_128 = photoJson.optString("photo_128");
        attachment.Photo_130 = photoJson.optString("photo_130");
        attachment.Photo_256 = photoJson.optString("photo_256");
        attachment.Photo_320 = photoJson.optString("photo_320");
        attachment.Photo_604 = photoJson.optString("photo_604");
        attachment.Photo_807 = photoJson.optString("photo_807");
        attachment.Photo_1280 = photoJson.optString("photo_1280");
        attachment.Photo_2560 = photoJson.optString("photo_2560");
    }

    /**
     * type names the nested JSON object, which matches the type string for photo, posted_photo and
     * sticker; owner_id falls back to -1 when absent.
     */
    private static void FillPhoto(Attachment attachment, JSONObject attachmentJson, String type) throws JSONException {
        JSONObject photoJson = attachmentJson.getJSONObject(type);
        attachment.Id = photoJson.getLong("id");
        attachment.OwnerId = photoJson.has("owner_id") ? photoJson.getLong("owner_id") : -1;
        FillPhotos(attachment, photoJson);
    }

    private static void FillVideo(Attachment attachment, JSONObject attachmentJson) throws JSONException {
        JSONObject videoJson = attachmentJson.getJSONObject("video");
        attachment.Id = videoJson.getLong("id");
        attachment.OwnerId = videoJson.getLong("owner_id");
        attachment.Title = videoJson.getString("title");

        // Preview sizes are read from the video object itself, and Url stays unset for videos.
        FillPhotos(attachment, videoJson);
    }

    private static void FillAudio(Attachment attachment, JSONObject attachmentJson) throws JSONException {
        JSONObject audioJson = attachmentJson.getJSONObject("audio");
        attachment.Id = audioJson.getLong("id");
        attachment.OwnerId = audioJson.getLong("owner_id");
        attachment.Title = audioJson.getString("title");
        attachment.Url = audioJson.getString("url");
    }

    /**
     * Maps the JSON type string to its constant; unrecognised strings become OTHER, which fromJson
     * then drops.
     */
    private static AttachementType GetType(String type) throws Exception {
        switch (type) {
            case "photo":
                return AttachementType.PHOTO;
            case "posted_photo":
                return AttachementType.POSTED_PHOTO;
            case "video":
                return AttachementType.VIDEO;
            case "audio":
                return AttachementType.AUDIO;
            case "doc":
                return AttachementType.DOC;
            case "graffiti":
                return AttachementType.GRAFFITI;
            case "link":
                return AttachementType.LINK;
            case "note":
                return AttachementType.NOTE;
            case "app":
                return AttachementType.APP;
            case "poll":
                return AttachementType.POLL;
            case "page":
                return AttachementType.PAGE;
            case "album":
                return AttachementType.ALBUM;
            case "sticker":
                return AttachementType.STICKER;
            default:
                return AttachementType.OTHER;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor exactly; Type travels as its int code and
        // comes back through AttachementType.get.
        dest.writeInt(Type.getValue());
        dest.writeValue(Id);
        dest.writeValue(OwnerId);
        dest.writeString(Title);
        dest.writeString(Description);
        dest.writeString(Url);
        dest.writeString(Photo_75);
        dest.writeString(Photo_128);
        dest.writeString(Photo_130);
        dest.writeString(Photo_256);
        dest.writeString(Photo_320);
        dest.writeString(Photo_604);
        dest.writeString(Photo_807);
        dest.writeString(Photo_1280);
        dest.writeString(Photo_2560);
    }

    protected Attachment(Parcel in) {
        // Reads in the same order writeToParcel wrote; changing one side alone shifts every later
        // field.
        Type = AttachementType.get(in.readInt());
        Id = (Long) in.readValue(Long.class.getClassLoader());
        OwnerId = (Long) in.readValue(Long.class.getClassLoader());
        Title = in.readString();
        Description = in.readString();
        Url = in.readString();
        Photo_75 = in.readString();
        Photo_128 = in.readString();
        Photo_130 = in.readString();
        Photo_256 = in.readString();
        Photo_320 = in.readString();
        Photo_604 = in.readString();
        Photo_807 = in.readString();
        Photo_1280 = in.readString();
        Photo_2560 = in.readString();
    }
}
