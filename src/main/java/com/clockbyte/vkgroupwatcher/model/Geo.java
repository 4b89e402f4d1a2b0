/*
 * Holds a location parsed from JSON: a type string, latitude, longitude and an optional nested
 * Place. fromJson builds it. writeToParcel and the private Parcel constructor, reached through
 * CREATOR, move it between Android components, and both must keep the same field order.
 */
package com.clockbyte.vkgroupwatcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.clockbyte.vkgroupwatcher.common.StringExtensions;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Geo implements Parcelable, Serializable{
	private static final long serialVersionUID = 6264064420249466689L;
	private String type;
    private double latitude;
    private double longitude;
    private Place place;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public Geo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read these four values in this same order; the nested Place
        // goes through writeParcelable so readParcelable can rebuild it.
        dest.writeString(type);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeParcelable(place, flags);
    }

    private Geo(Parcel p) {
        type = p.readString();
        latitude = p.readDouble();
        longitude = p.readDouble();
        place = p.readParcelable(Place.class.getClassLoader());
    }

    /**
     * A null object gives null; a missing "type" becomes "" through optString.
     */
    public static Geo fromJson(JSONObject jo) throws JSONException {
        if (jo == null) return null;

        Geo res = new Geo();
		res.type = jo.optString("type");

		String crd = jo.optString("coordinates");
		if (!StringExtensions.isNullOrEmpty(crd)) {
			// Coordinates arrive as one space-separated string, e.g. "55.75 37.61" gives latitude
			// 55.75 and longitude 37.61; any other number of parts leaves both at 0.0, and a
			// non-numeric part throws NumberFormatException.
			String[] arr= crd.split(" ");
			if (arr.length == 2){
				res.latitude = Double.valueOf(arr[0]);
				res.longitude = Double.valueOf(arr[1]);
			}
		}

        // place
		JSONObject place = jo.optJSONObject("place");
        if (place != null)
            res.place = Place.FromJson(place);

        return res;
    }

    public static final Parcelable.Creator<Geo> CREATOR = new Parcelable.Creator<Geo>() {
        @Override
        public Geo createFromParcel(Parcel source) {
            return new Geo(source);
        }

        @Override
        public Geo[] newArray(int size) {
            return new Geo[size];
        }
    };
}
