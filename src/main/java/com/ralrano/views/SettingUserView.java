/*
 * Holds the captured avatar photo Uri statically, shared by every caller.
 */
package com.ralrano.views;

import android.net.Uri;

/**
 * 用户设置：拍照头像的 Uri（未拍照时为 null）
 */
public class SettingUserView {
    private static Uri sPhotoUri;

    public static Uri getPhotoUri() {
        return sPhotoUri;
    }
}
