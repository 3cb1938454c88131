/*
 * Holds one search result, a full image's url and its thumbnail Bitmap, and can be written to and
 * read back from a Parcel so results survive being passed between screens or saved state.
 */
package com.velverel.idolselfie.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image search result: the full image's url and its resized thumbnail.
 */
public class GoogleImage implements Parcelable {

	private String url;

	private Bitmap tbImage;

	public GoogleImage() {
	}

	private GoogleImage(Parcel in) {
		url = in.readString();
		// Fields must be read in the same order writeToParcel writes them: url first, then the
		// thumbnail.
		tbImage = in.readParcelable(Bitmap.class.getClassLoader());
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Bitmap getTbImage() {
		return tbImage;
	}

	public void setTbImage(Bitmap tbImage) {
		this.tbImage = tbImage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		// The flags are passed on to the Bitmap's own writeToParcel.
		dest.writeParcelable(tbImage, flags);
	}

	public static final Parcelable.Creator<GoogleImage> CREATOR = new Parcelable.Creator<GoogleImage>() {
		@Override
		public GoogleImage createFromParcel(Parcel in) {
			return new GoogleImage(in);
		}

		@Override
		public GoogleImage[] newArray(int size) {
			return new GoogleImage[size];
		}
	};
}
