/*
 * Per-package backup record of a name, three long values (accept, reject, prompt) and a read-apps
 * int, passed across processes as a Parcelable. The Parcel constructor and writeToParcel must keep
 * the same field order.
 */
package com.valberen.securitypermission.common.backup;

import android.os.Parcel;
import android.os.Parcelable;

public class PermissionBackupInfo implements Parcelable {

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<PermissionBackupInfo> CREATOR = new Creator<PermissionBackupInfo>() {

        @Override
        public PermissionBackupInfo createFromParcel(Parcel in) {
            return new PermissionBackupInfo(in);
        }

        @Override
        public PermissionBackupInfo[] newArray(int size) {
            return new PermissionBackupInfo[size];
        }
    };
    public String mPkgName;
    public long mAccept;
    public long mReject;
    public long mPrompt;
    /**
     * Written as an int after the three longs; toString labels it mReadAppsState.
     */
    public int mReadapps;

    public PermissionBackupInfo(String pkgName, long accept, long reject, long prompt, int readapps) {
        this.mPkgName = pkgName;
        this.mAccept = accept;
        this.mReject = reject;
        this.mPrompt = prompt;
        this.mReadapps = readapps;
    }

    /**
     * Leaves every field at its default: a null name and zeros.
     */
    public PermissionBackupInfo() {
    }

    protected PermissionBackupInfo(Parcel in) {
        // Reads in exactly writeToParcel's order (name, accept, reject, prompt, readapps); any
        // change of order on one side would mix up the values.
        this.mPkgName = in.readString16NoHelper();
        this.mAccept = in.readLong();
        this.mReject = in.readLong();
        this.mPrompt = in.readLong();
        this.mReadapps = in.readInt();
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        return "PermissionBackupInfo{" +
                "mPkgName='" + mPkgName + '\'' +
                ", mAccept=" + mAccept +
                ", mReject=" + mReject +
                ", mPrompt=" + mPrompt +
                ", mReadAppsState=" + mReadapps +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString16NoHelper(mPkgName);
        dest.writeLong(mAccept);
        dest.writeLong(mReject);
        dest.writeLong(mPrompt);
        dest.writeInt(mReadapps);
    }
}
