/*
 * Carries a point of interest between Android components as a Parcelable. writeToParcel writes the
 * fields in a fixed order, and CREATOR reads them back in the same order, so the two must always
 * change together. orientation has no setter and no constructor argument; it gets a value only
 * through a parcel.
 */
package it.audi.connectionbox.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point of interest of an itinerary; binary is the URI of its photo or video, type its media type.
 */
public class POI implements Parcelable {

	private int id;
	private String title;
	private String description;
	private String binary;
	private int type;
	private double lat;
	private double lng;
	/**
	 * Stays 0 for a POI built through the constructor.
	 */
	private float orientation;

	public POI(int id, String title, String description, String binary, int type, double lat, double lng) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.binary = binary;
		this.type = type;
		this.lat = lat;
		this.lng = lng;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getBinary() {
		return binary;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public float getOrientation() {
		return orientation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: id, title, description, binary, type, lat, lng, orientation; createFromParcel
		// reads exactly this sequence.
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(binary);
		dest.writeInt(type);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeFloat(orientation);
	}

	public static final Parcelable.Creator<POI> CREATOR = new Parcelable.Creator<POI>() {
		public POI createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow the written order;
			// orientation comes last and is set after construction.
			POI poi = new POI(in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readDouble(), in.readDouble());
			poi.orientation = in.readFloat();
			return poi;
		}

		public POI[] newArray(int size) {
			return new POI[size];
		}
	};
}
