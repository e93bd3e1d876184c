/*
 * Stores JSON text as one file per key under an "ACache" folder in the app's cache directory. The
 * public put overloads turn a JSONObject or JSONArray into text, and the private put writes it as
 * UTF-8, replacing any earlier content. The getters read the file back and parse it, returning
 * null when the file is missing, unreadable or not valid JSON.
 */
package com.ralrano.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 缓存目录下的简单文件缓存，一个 key 一个文件
 */
public class ACache {
    private File mDir;

    private ACache(File dir) {
        mDir = dir;
    }

    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        // Creating the folder on every get is harmless when it already exists.
        dir.mkdirs();
        return new ACache(dir);
    }

    public void put(String key, JSONObject value) {
        put(key, value.toString());
    }

    public void put(String key, JSONArray value) {
        put(key, value.toString());
    }

    public JSONObject getAsJSONObject(String key) {
        try {
            String text = read(key);
            return text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        try {
            String text = read(key);
            return text == null ? null : new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    private void put(String key, String text) {
        try {
            // The key is used directly as the file name, so it must be a valid single file name.
            FileOutputStream out = new FileOutputStream(new File(mDir, key));
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String read(String key) throws IOException {
        File file = new File(mDir, key);
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = new FileInputStream(file);
        // The buffer is sized to the whole file, which is then read with a single read call.
        byte[] data = new byte[(int) file.length()];
        int n = in.read(data);
        in.close();
        // For an empty file, read returns -1, which Math.max turns into a zero-length string;
        // parsing that fails, so the getter returns null.
        return new String(data, 0, Math.max(n, 0), StandardCharsets.UTF_8);
    }
}
