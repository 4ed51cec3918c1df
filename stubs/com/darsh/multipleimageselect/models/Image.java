/*
 * Stand-in for com.darsh.multipleimageselect.models.Image (picker library not served):
 * a picked image; path is a readable file path (AlbumSelectActivity copies picked content here).
 */
package com.darsh.multipleimageselect.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {

    public String path;

    public Image(String path) {
        this.path = path;
    }

    protected Image(Parcel in) {
        path = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel source) {
            return new Image(source);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
