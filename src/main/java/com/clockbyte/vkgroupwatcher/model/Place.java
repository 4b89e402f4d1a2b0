/*
 * Describes a named place with an id, title, country and city, nested inside Geo. FromJson parses
 * it. writeToParcel and the private Parcel constructor write and read the four fields in one fixed
 * order that both must share.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Parcelable, Serializable  {
	private static final long serialVersionUID = -5454296017015160379L;
	private long Id;
    private String Title;
    private String Country;
    private String City;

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

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }


    public Place() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(Id);
        // Strings are written as they are, nulls included.
        dest.writeString(Title);
        dest.writeString(Country);
        dest.writeString(City);
    }

    private Place(Parcel p) {
        Id = p.readLong();
        Title = p.readString();
        Country = p.readString();
        City = p.readString();
    }

    /**
     * "id" is required, and getLong throws JSONException without it; a missing title, city or
     * country becomes "" through optString.
     */
    public static Place FromJson(JSONObject jo) throws JSONException {
        Place res = new Place();
        res.Id = jo.getLong("id");
        res.Title = jo.optString("title");
        res.City = jo.optString("city");
        res.Country = jo.optString("country");
        return res;
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel source) {
            return new Place(source);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
