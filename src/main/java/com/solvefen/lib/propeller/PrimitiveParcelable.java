package com.solvefen.lib.propeller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one Boolean, Byte, Float, Double, Integer, Long or String so it can stand in a Bundle's
 * parcelable list.
 * <p/>
 */
public final class PrimitiveParcelable implements Parcelable {

    public static final Parcelable.Creator<PrimitiveParcelable> CREATOR = new Parcelable.Creator<PrimitiveParcelable>() {
        @Override
        public PrimitiveParcelable createFromParcel(Parcel source) {
            // Reads back what writeValue wrote, using this class's loader.
            return new PrimitiveParcelable(source.readValue(PrimitiveParcelable.class.getClassLoader()));
        }

        @Override
        public PrimitiveParcelable[] newArray(int size) {
            return new PrimitiveParcelable[size];
        }
    };

    private final Object mValue;

    /**
     * Package-private: only the SDK wraps values.
     */
    PrimitiveParcelable(Object value) {
        mValue = value;
    }

    public Object value() {
        return mValue;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The value must be a type Parcel.writeValue supports; the listed ones are.
        dest.writeValue(mValue);
    }
}
