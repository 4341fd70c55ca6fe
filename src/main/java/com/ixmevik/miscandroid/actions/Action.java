/*
 * Carries an action value of a generic type together with a Bundle of data, and makes the pair
 * Parcelable so it can be written to a Parcel and rebuilt from one.
 */
package com.ixmevik.miscandroid.actions;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class Action <ACTIONTYPE> implements Parcelable {
    private ACTIONTYPE action; //The ACTION will probably always be specified as a enum
    private Bundle data; //some basic data from primitives. Primarily Strings, Ints, Longs, Bundles, etc


    public ACTIONTYPE getAction()
    {
        return action;
    }
    public Bundle getData()
    {
        return data;
    }

    public Action( ACTIONTYPE newAction, Bundle newData )
    {
        action = newAction;
        data = newData;
    }



    public void setAction( ACTIONTYPE newAction )
    {
        action = newAction;
    }
    public void setData( Bundle newData )
    {
        data = newData;
    }






    // OVERRIDE PARCELABLE //
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Bundle goes first and the action second; the Parcel constructor reads them back in
        // this same order, so both must change together.
        dest.writeBundle(data);
        // writeValue accepts only types Parcel supports, such as Strings, boxed primitives and
        // Serializable enums.
        dest.writeValue(action);
    }

    public static final Creator<? extends Action<?>> CREATOR = new Creator() {
        @Override
        public Action<?> createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action<?>[] newArray(int size) {
            return new Action[ size ];
        }
    };

    private Action(Parcel in )
    {
        data = in.readBundle();
        // The cast is unchecked, so a mismatched type fails only where getAction's result is used.
        action = (ACTIONTYPE)in.readValue(null);
    }

}
