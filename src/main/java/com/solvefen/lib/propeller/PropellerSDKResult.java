/*
 * Carries the state, optional message and optional Bundle of an SDK operation as a Parcelable. Any
 * of the three may be null, and the Parcel constructor must read the fields in the order
 * writeToParcel writes them: int state, string, Bundle.
 */
package com.solvefen.lib.propeller;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class which represents the result of an SDK operation.
 * <p/>
 */
final class PropellerSDKResult implements Parcelable {

    public enum State {SUCCESS, FAILED}

    public static final Parcelable.Creator<PropellerSDKResult> CREATOR = new Parcelable.Creator<PropellerSDKResult>() {

        @Override
        public PropellerSDKResult createFromParcel(Parcel source) {
            return new PropellerSDKResult(source);
        }

        @Override
        public PropellerSDKResult[] newArray(int size) {
            return new PropellerSDKResult[size];
        }
    };

    private State mState;
    private String mMessage;
    private Bundle mData;

    /**
     * Leaves state, message and data all null.
     */
    public PropellerSDKResult() {
        this((State) null);
    }

    public PropellerSDKResult(Parcel source) {
        int state = source.readInt();

        // -1 restores a null state; any other value is taken as an index into State.values(), so
        // the reader depends on the constants keeping their declared order.
        mState = (state < 0 ? null : State.values()[state]);
        mMessage = source.readString();
        mData = source.readBundle();
    }

    public PropellerSDKResult(State state) {
        this(state, null, null);
    }

    public PropellerSDKResult(State state, Bundle data) {
        this(state, null, data);
    }

    public PropellerSDKResult(State state, String message) {
        this(state, message, null);
    }

    public PropellerSDKResult(State state, String message, Bundle data) {
        mState = state;
        mMessage = message;
        mData = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Bundle getData() {
        return mData;
    }

    public String getMessage() {
        return mMessage;
    }

    public State getState() {
        return mState;
    }

    public void setData(Bundle data) {
        mData = data;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setState(State state) {
        mState = state;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null state is written as -1 because an ordinal is never negative, e.g. FAILED is written
        // as 1.
        dest.writeInt(mState == null ? -1 : mState.ordinal());
        dest.writeString(mMessage);
        dest.writeBundle(mData);
    }
}
