/*
 * Lets a String-to-String HashMap travel inside a Parcel, for example in a Bundle. writeToParcel
 * writes the entry count and then each key followed by its value; CREATOR calls the private
 * constructor, which reads them back in that same order.
 */
package it.norvevia.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A string map that travels in a Bundle, e.g. a brand of an offer response ("Title", "RowCount").
 */
public class ParcelableHashMap extends HashMap<String, String> implements Parcelable {

	public ParcelableHashMap() {
		super();
	}

	private ParcelableHashMap(Parcel in) {
		// The count read first tells the loop how many pairs follow; each pair is two strings, key
		// then value, matching the write order below.
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			put(in.readString(), in.readString());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(size());
		for (Map.Entry<String, String> entry : entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}

	public static final Parcelable.Creator<ParcelableHashMap> CREATOR = new Parcelable.Creator<ParcelableHashMap>() {

		@Override
		public ParcelableHashMap createFromParcel(Parcel source) {
			return new ParcelableHashMap(source);
		}

		@Override
		public ParcelableHashMap[] newArray(int size) {
			return new ParcelableHashMap[size];
		}
	};
}
