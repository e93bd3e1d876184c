/*
 * Parcelable pair of a member type and a JSON string, so a selected person or group can be passed
 * between screens in intents or bundles. writeToParcel and createFromParcel have to keep the same
 * order: the int first, then the string.
 */
package com.ralrano.modules;

import android.os.Parcel;
import android.os.Parcelable;

/** 发布任务时选中的人员或群组 */
public class SuperMemberEntity implements Parcelable {
    private int mMemberType; // 0 人员, 1 群组
    /**
     * Kept as raw JSON text; parsing is left to whoever reads it.
     */
    private String mMemberJson;

    public SuperMemberEntity(int memberType, String memberJson) {
        mMemberType = memberType;
        mMemberJson = memberJson;
    }

    public int getMemberType() {
        return mMemberType;
    }

    public String getMemberJson() {
        return mMemberJson;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMemberType);
        dest.writeString(mMemberJson);
    }

    public static final Parcelable.Creator<SuperMemberEntity> CREATOR = new Parcelable.Creator<SuperMemberEntity>() {
        @Override
        public SuperMemberEntity createFromParcel(Parcel in) {
            // The values are read in the order writeToParcel wrote them, which matches the
            // constructor's parameter order.
            return new SuperMemberEntity(in.readInt(), in.readString());
        }

        @Override
        public SuperMemberEntity[] newArray(int size) {
            return new SuperMemberEntity[size];
        }
    };
}
