/*
 * Static helpers that other screens call directly, with no instances or shared state except the
 * one private preferences file that every pref method reads and writes through pref(). Toasts are
 * posted to the main looper, so any thread may call them. The JSON, file, image and date helpers
 * turn failures into null, a default or a listener callback instead of throwing, except
 * inputStreamToByteArray, unzip and the JSON-object overload of parseJsonData.
 */
package com.zendaza.argo.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers: toasts, the app's preferences, JSON, files, images, dates and token checks.
 */
public class Utils {
    /**
     * All put, get and delete helpers share this single preferences file, so keys from different
     * callers must not collide.
     */
    private static final String PREF_NAME = "ArgoPref";

    /**
     * Receives the result of resizeImageWithSize, which calls exactly one of the two methods
     * before it returns, on the caller's thread.
     */
    public interface ImageResizeListener {
        void onComplete(InputStream inputStream);

        void onFail();
    }

    public static void showSimpleToast(Context context, String msg) {
        showSimpleToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showSimpleToast(Context context, int resId) {
        // The string is resolved on the caller's thread; a null context shows nothing and resolves
        // nothing.
        if (context != null) showSimpleToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showSimpleToast(Context context, int resId, int duration) {
        if (context != null) showSimpleToast(context, context.getString(resId), duration);
    }

    public static void showSimpleToast(Context context, String msg, int duration) {
        if (context == null) return;
        // Posting to the main looper lets background threads show toasts; the toast appears later,
        // not before this method returns.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, duration).show());
    }

    private static SharedPreferences pref() {
        // Needs the context from GlobalApplication.getAppContext(), so these helpers only work
        // once that returns a context.
        return GlobalApplication.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void putSharedPrefString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after this sees the new value.
        pref().edit().putString(key, value).apply();
    }

    public static String getSharedPrefString(String key) {
        // A missing key gives null.
        return pref().getString(key, null);
    }

    public static void putSharedPrefBoolean(String key, boolean value) {
        pref().edit().putBoolean(key, value).apply();
    }

    public static boolean getSharedPrefBoolean(String key, boolean defaultValue) {
        return pref().getBoolean(key, defaultValue);
    }

    public static void putSharedPrefInt(String key, int value) {
        pref().edit().putInt(key, value).apply();
    }

    public static int getSharedPrefInt(String key) {
        // A missing key gives 0, which checkToken reads as an empty balance.
        return pref().getInt(key, 0);
    }

    public static void deletePrefData() {
        // Removes every key in the file, including the stored token balance.
        pref().edit().clear().apply();
    }

    public static <T> T parseJsonData(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    public static <T> T parseJsonData(JSONObject json, Class<T> type) {
        // The object is serialized back to text and parsed again by Gson; a null json throws here.
        return parseJsonData(json.toString(), type);
    }

    /** @return the object, or null when the text is not a JSON object */
    public static JSONObject parseStringToJSON(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public static long parseLong(String text, long defaultValue) {
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42; null, empty or non-numeric
            // text gives defaultValue.
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reads until end of stream in 8 KB chunks and closes the stream itself, so the caller's
     * stream is closed on return.
     */
    public static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        is.close();
        return out.toByteArray();
    }

    public static String readFileToText(String path) {
        try {
            return new String(inputStreamToByteArray(new FileInputStream(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void unzip(String zipFile, String targetDir) throws IOException {
        File dir = new File(targetDir);
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // An entry whose canonical path does not start with the target directory's path,
                // such as one named with "../", is skipped rather than written.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath())) continue;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created because entries may name files in folders that have
                // no directory entry of their own.
                file.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = zis.read(buffer)) != -1) fos.write(buffer, 0, n);
                }
            }
        }
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always JPEG at quality 90, so any transparency is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** @return {width, height} of the image file */
    public static int[] getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated and decodeFile returns no
        // bitmap; the size comes back in the options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Runs synchronously despite the listener; null or undecodable bytes go to onFail.
     */
    public static void resizeImageWithSize(byte[] image, int width, int height, ImageResizeListener listener) {
        Bitmap source = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        if (source == null) {
            listener.onFail();
            return;
        }
        // Scales to exactly width by height without keeping the aspect ratio, so 1000x500 to
        // 200x200 is stretched; the result is re-encoded by bitmapToByteArray.
        Bitmap resized = Bitmap.createScaledBitmap(source, width, height, true);
        listener.onComplete(new ByteArrayInputStream(bitmapToByteArray(resized)));
    }

    /** @return whole days from the date to now */
    public static long calcDiffDay(String pattern, String date) {
        try {
            Date from = new SimpleDateFormat(pattern, Locale.US).parse(date);
            // Integer division truncates, so 36 hours ago gives 1; a future date gives a negative
            // count, and an unparsable or null date gives 0.
            return (System.currentTimeMillis() - from.getTime()) / (24L * 60 * 60 * 1000);
        } catch (Exception e) {
            return 0;
        }
    }

    /** @return a number from low to high, both included */
    public static int getRandomNumber(int low, int high) {
        // nextInt(high - low + 1) gives 0 to high - low, so low 3 and high 5 yield 3, 4 or 5; high
        // must be at least low, or nextInt throws on a bound that is not positive.
        return low + new Random().nextInt(high - low + 1);
    }

    public static Resources getLocalizedResources(Context context, Locale locale) {
        // Copies the configuration so the context's own resources keep their locale; only the new
        // context made from the copy is localized.
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(locale);
        return context.createConfigurationContext(conf).getResources();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // False when there are no capabilities to read; true only for a Wi-Fi transport.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** @return whether the stored token balance pays the cost */
    public static boolean checkToken(Context context, int cost) {
        // The balance defaults to 0 when never stored; with 50 stored, a cost of 50 passes and 51
        // fails.
        return getSharedPrefInt(context.getString(R.string.pref_remain_token)) >= cost;
    }

    public static CustomConfirmDialog createPurchaseDialog(Context context, String msg) {
        CustomConfirmDialog dialog = new CustomConfirmDialog(context);
        dialog.setContentText(msg);
        dialog.setConfirmText(context.getString(R.string.LN_CONFIRM));
        // The dialog is already shown when it is returned.
        dialog.show();
        return dialog;
    }

    public static AlertDialog createPurchaseAlert(Context context, DialogInterface.OnClickListener onPositive,
                                                  DialogInterface.OnClickListener onNegative) {
        // Not cancelable, so back or an outside touch does not dismiss it and the user must pick
        // one of the two buttons.
        return new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.LN_CASH_NEED_OTHER, context.getString(R.string.LN_GEM)))
                .setPositiveButton(R.string.LN_CONFIRM, onPositive)
                .setNegativeButton(R.string.LN_CANCEL, onNegative)
                .setCancelable(false)
                .show();
    }
}
