/*
 * Static helpers used across screens: string emptiness checks, toasts, network state, a default
 * text avatar, the app version, push setup, an update check, a system crop request and JPEG
 * saving. The helpers do not depend on each other. checkAPKVersion requests version/android/ and
 * compares the server's version_code with the installed one. When the server version is newer it
 * offers the returned url in a two-button dialog.
 */
package com.ralrano.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gikoomlp.phone.homeinns.R;
import com.ralrano.app.MPSApplication;
import com.ralrano.oem.controller.AppConfig;

import ralrano.core.component.MPSAlert2BDialog;
import ralrano.core.component.MPSAlertInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class GeneralTools {

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Returns true as soon as one string is null or empty; with no arguments it returns false.
     */
    public static boolean isAnyEmpty(String... strs) {
        for (String str : strs) {
            if (isEmpty(str)) {
                return true;
            }
        }
        return false;
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) MPSApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // When there is no active network the info is null, which is reported as not connected.
        return info != null && info.isConnected();
    }

    // 调试日志
    public static void dazhi(String msg) {
        Log.d("dazhi", msg);
    }

    public static String intTo2String(int value) {
        // Pads to two digits, e.g. 5 becomes "05"; 100 or more stays whole, and -5 gives "-5".
        return String.format("%02d", value);
    }

    /**
     * 没有头像时用名字的最后两个字做文字头像
     */
    public static void showDefaultHeader(TextView view, String name, boolean isRound) {
        String text = name == null ? "" : name.trim();
        // Keeps the last two characters of the trimmed name; names of up to two characters show as
        // they are, and null shows empty text.
        view.setText(text.length() > 2 ? text.substring(text.length() - 2) : text);
        view.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(isRound ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        bg.setColor(Color.parseColor("#4A90D9"));
        view.setBackgroundDrawable(bg);
    }

    public static String getVersion(Context context) {
        try {
            // Any failure gives an empty string instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 按设置开启或停止推送
     */
    public static void initPush(Context context) {
        JPushInterface.init(context);
        // JPush is always initialised first; it is then stopped only if the can_push preference,
        // which defaults to on, has been turned off.
        if (!Preferences.getBoolean("can_push", true)) {
            JPushInterface.stopPush(context);
        }
    }

    /**
     * 检查服务器上的最新版本，有更新时提示下载
     */
    public static void checkAPKVersion(final Activity activity) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stays 0 if the package info can't be read, so any positive server version_code
                // then prompts an update.
                int current = 0;
                try {
                    PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    current = pi.versionCode;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returns without a dialog when the reply is missing, the server version is not
                // newer (a missing version_code reads as 0), or the activity is closing; e.g.
                // installed 12 and server 13 prompts, server 12 does not.
                if (response == null || response.optInt("version_code") <= current || activity.isFinishing()) {
                    return;
                }
                // Captured by the confirm listener, which opens it with ACTION_VIEW.
                final String url = response.optString("url");
                MPSAlert2BDialog.Builder builder = new MPSAlert2BDialog.Builder(activity);
                builder.setTitle(R.string.dialog_general_title);
                builder.setMessage(activity.getString(R.string.version_update_msg) + response.optString("version_name"));
                builder.setOnPositiveClickListener(R.string.dialog_btn_confirm, new MPSAlertInterface.PositiveClickListener() {
                    @Override
                    public void onPositiveClick(Dialog dialog) {
                        dialog.dismiss();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
                builder.setOnNegativeClickListener(R.string.dialog_btn_cancel, null);
                builder.create().show();
            }
        };
        // Errors are ignored, so a failed check shows nothing.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // The helper is not kept, so the request cannot be cancelled from here; the isFinishing
        // check above covers an activity that has closed in the meantime.
        AppConfig.getRequestHelper("checkAPKVersion").getJSONObject4Get(AppConfig.getHost() + "version/android/",
                180000, true, listener, errorListener);
    }

    /**
     * 调用系统裁剪
     */
    public static void cropSystem(Uri uri, int requestCode, Activity activity) {
        // Depends on an installed app handling this action; if none does, startActivityForResult
        // throws ActivityNotFoundException.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // A square 200 by 200 output, matching the 1:1 aspect set above.
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        // Asks for the cropped bitmap in the result intent's extras; the caller picks it up in
        // onActivityResult under requestCode.
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 保存为 JPEG，返回文件路径，失败返回 null
     */
    public static String saveBitmap2JPEG(Bitmap bitmap, String dir, String name) {
        if (bitmap == null) {
            return null;
        }
        // The folder sits under the external storage root, e.g. dir "a/b" gives <root>/a/b, and
        // name should include the extension.
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        // The result is ignored; if the folder can't be made, opening the stream fails and null is
        // returned.
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            // FileOutputStream truncates an existing file, so a file with the same name is
            // overwritten.
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
