/*
 * Describes one signed-in identity on a network, with user name, network name, server key, display
 * name and a root flag, and can be sent as JSON or through a Parcel.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class LoginIdentity implements Parcelable {

    /**
     * serverKey stays null and rootIdentity stays false until they are set directly.
     */
    public LoginIdentity(String userName, String networkName, String displayName) {
        this.userName = userName;
        this.networkName = networkName;
        this.displayName = displayName;
    }

    public String userName;
    public String networkName;
    public String serverKey;
    public String displayName;
    public boolean rootIdentity;

    /**
     * The match is exact and case-sensitive, and a null networkName gives false.
     */
    public boolean isAnonymous() {
        return "AndroidDevice".equals(networkName);
    }

    /**
     * Only networkName, userName and serverKey go into the JSON; displayName and rootIdentity are
     * left out.
     */
    public JsonObject toJsonObject() {
        JsonObject obj = new JsonObject();
        obj.addProperty("networkName", this.networkName);
        obj.addProperty("userName", this.userName);
        obj.addProperty("serverKey", this.serverKey);
        return obj;
    }

    @Override
    public String toString() {
        return "LoginIdentity{" +
                "userName='" + userName + '\'' +
                ", networkName='" + networkName + '\'' +
                ", serverKey='" + serverKey + '\'' +
                ", displayName='" + displayName + '\'' +
                ", rootIdentity=" + rootIdentity +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // LoginIdentity(Parcel) reads these back in the same order, and rootIdentity travels as a
        // byte, 1 for true.
        dest.writeString(this.userName);
        dest.writeString(this.networkName);
        dest.writeString(this.serverKey);
        dest.writeString(this.displayName);
        dest.writeByte(this.rootIdentity ? (byte) 1 : (byte) 0);
    }

    public LoginIdentity() {
    }

    protected LoginIdentity(Parcel in) {
        this.userName = in.readString();
        this.networkName = in.readString();
        this.serverKey = in.readString();
        this.displayName = in.readString();
        this.rootIdentity = in.readByte() != 0;
    }

    public static final Creator<LoginIdentity> CREATOR = new Creator<LoginIdentity>() {
        @Override
        public LoginIdentity createFromParcel(Parcel source) {
            return new LoginIdentity(source);
        }

        @Override
        public LoginIdentity[] newArray(int size) {
            return new LoginIdentity[size];
        }
    };
}
