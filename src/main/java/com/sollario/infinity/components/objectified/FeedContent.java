/*
 * Holds a feed item's fields as a string map and reads them with a lookup that never returns null.
 * The map is written to a Parcel and rebuilt from one, with a leading count where -1 marks a null
 * map.
 */
package com.sollario.infinity.components.objectified;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One item of a feed: its fields flattened to strings. Parcelable, so it can travel in a Bundle.
 */
public class FeedContent implements Parcelable {

    public HashMap<String, String> strings;

    public FeedContent() {
    }

    protected FeedContent(Parcel in) {
        int count = in.readInt();
        // A count of -1 leaves strings null, and get still answers "" for it. A count of 0 gives
        // an empty map instead.
        if (count >= 0) {
            strings = new HashMap<String, String>();
            for (int i = 0; i < count; i++) {
                // Key and value are read in the order writeToParcel wrote them, key first. If the
                // reads and writes stop matching pairwise, every later field shifts.
                strings.put(in.readString(), in.readString());
            }
        }
    }

    /**
     * Returns the value of a field, or "" when the field is absent.
     */
    public String get(String key) {
        if (strings == null)
            return "";
        String value = strings.get(key);
        // A field stored with a null value also reads as "", so callers cannot tell a null value
        // from a missing field.
        return value == null ? "" : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (strings == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(strings.size());
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<FeedContent> CREATOR = new Parcelable.Creator<FeedContent>() {
        @Override
        public FeedContent createFromParcel(Parcel in) {
            return new FeedContent(in);
        }

        @Override
        public FeedContent[] newArray(int size) {
            return new FeedContent[size];
        }
    };
}
