/*
 * Holds a user profile parsed from JSON, passed between Android components as a Parcel, and merged
 * with a newer copy by fromUser. Name fields default to empty strings, so a missing JSON key
 * leaves "" rather than null. PhotoUrl stays null unless photo_100 is present. equals and hashCode
 * cover all five fields, and fromUser uses equals to skip merging identical copies.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.clockbyte.vkgroupwatcher.WebExtensions;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    @SuppressWarnings("unused")
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    private long Id;
    private String FirstName = "";
    private String LastName = "";
    private String NickName = "";
    private String PhotoUrl;

    public long getUId() {
        return Id;
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getNickName() {
        return NickName;
    }

    public String getPhotoUrl() {
        return PhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        PhotoUrl = photoUrl;
    }

    public User() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them: Id, FirstName, LastName, NickName,
     * PhotoUrl.
     */
    private User(Parcel in) {
        Id = in.readLong();
        FirstName = in.readString();
        LastName = in.readString();
        NickName = in.readString();
        PhotoUrl = in.readString();
    }

    public static User fromUser(User o, User n) //Объединить данные с заменой на более свежие
    {
        // A null old user becomes a fresh one with Id 0, so merging with a new user of another id
        // returns that new user.
        if (o == null)
            o = new User();
        if (n == null)
            return o;
        // Different ids mean a different person, so the new object is returned whole and o is left
        // untouched.
        if (o.Id != n.Id) {
            return n;
        }
        if (o.equals(n))
            return o;

        // From here o is changed in place: its four fields take n's values, and that same o
        // instance is returned to the caller.
        if (o.FirstName != n.FirstName)
            o.FirstName = n.FirstName;
        if (o.LastName != n.LastName)
            o.LastName = n.LastName;
        if (o.NickName != n.NickName)
            o.NickName = n.NickName;
        if (o.PhotoUrl != n.PhotoUrl)
            o.PhotoUrl = n.PhotoUrl;

        return o;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((FirstName == null) ? 0 : FirstName.hashCode());
        // Folds the 64-bit Id into an int by XORing its high and low halves.
        result = prime * result + (int) (Id ^ (Id >>> 32));
        result = prime * result + ((LastName == null) ? 0 : LastName.hashCode());
        result = prime * result + ((NickName == null) ? 0 : NickName.hashCode());
        result = prime * result + ((PhotoUrl == null) ? 0 : PhotoUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        User other = (User) obj;
        if (FirstName == null) {
            if (other.FirstName != null)
                return false;
        } else if (!FirstName.equals(other.FirstName))
            return false;
        if (Id != other.Id)
            return false;
        if (LastName == null) {
            if (other.LastName != null)
                return false;
        } else if (!LastName.equals(other.LastName))
            return false;
        if (NickName == null) {
            if (other.NickName != null)
                return false;
        } else if (!NickName.equals(other.NickName))
            return false;
        if (PhotoUrl == null) {
            if (other.PhotoUrl != null)
                return false;
        } else if (!PhotoUrl.equals(other.PhotoUrl))
            return false;
        return true;
    }

    public static User fromJson(JSONObject o) throws NumberFormatException, JSONException, IOException {
        User u = new User();
        // The id is read as a string and parsed, so a non-numeric id throws NumberFormatException
        // and a missing key throws JSONException.
        u.Id = Long.parseLong(o.getString("id")); //Id берем всегда
        // isNull is also true for an absent key, so missing or null names keep their empty-string
        // defaults; present ones pass through WebExtensions.unescape.
        if (!o.isNull("first_name")) u.FirstName = WebExtensions.unescape(o.getString("first_name"));
        if (!o.isNull("last_name")) u.LastName = WebExtensions.unescape(o.getString("last_name"));
        if (!o.isNull("nickname")) u.NickName = WebExtensions.unescape(o.optString("nickname"));
        if (!o.isNull("photo_100")) u.setPhotoUrl(o.optString("photo_100"));
        return u;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(Id);
        parcel.writeString(FirstName);
        parcel.writeString(LastName);
        parcel.writeString(NickName);
        parcel.writeString(PhotoUrl);
    }
}
