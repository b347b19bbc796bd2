/*
 * Carries a pair of resource ids, so a list of terms can travel inside an Intent or Bundle. The
 * parcel holds just the two ints, title first.
 */
package com.brareno.ui.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One term shown by PPEula: its title and its URL string resource (one format argument, the API
 * host).
 */
public class EulaLinkItem implements Parcelable {

	private final int titleRes;
	private final int urlRes;

	public EulaLinkItem(int titleRes, int urlRes) {
		this.titleRes = titleRes;
		this.urlRes = urlRes;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public int getUrlRes() {
		return urlRes;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(titleRes);
		dest.writeInt(urlRes);
	}

	public static final Creator<EulaLinkItem> CREATOR = new Creator<EulaLinkItem>() {
		@Override
		public EulaLinkItem createFromParcel(Parcel in) {
			// Reads back in the order writeToParcel wrote, title then url; Java evaluates these
			// arguments left to right, so reordering either side swaps the two ids.
			return new EulaLinkItem(in.readInt(), in.readInt());
		}

		@Override
		public EulaLinkItem[] newArray(int size) {
			return new EulaLinkItem[size];
		}
	};
}
