/*
 * Adds a name to Data and makes the object Parcelable. writeToParcel writes only name and the
 * Parcel constructor reads only name, so nothing else travels through a Parcel.
 */
package com.lorvozo.mmc.net.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NamedData extends Data implements Serializable, Parcelable {

	protected String name; 

	/**
	 * Always builds a plain NamedData from the single string stored in the Parcel.
	 */
	public static final Parcelable.Creator<NamedData> CREATOR
	= new Parcelable.Creator<NamedData>() {
		@Override
		public NamedData createFromParcel(Parcel in) {
			return new NamedData(in);
		}

		@Override
		public NamedData[] newArray(int size) {
			return new NamedData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
	}

	private NamedData(Parcel in) {
		name = in.readString();
	}
	
	public NamedData() {
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
