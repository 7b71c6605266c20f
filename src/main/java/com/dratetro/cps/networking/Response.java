/*
 * Parcelable with no fields of its own; writeToParcel adds nothing and describeContents reports no
 * special contents.
 */
package com.dratetro.cps.networking;

import android.os.Parcel;
import android.os.Parcelable;

public class Response implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

    }
}
