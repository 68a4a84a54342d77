package com.fenvibex.yilu.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * App storage: settings in SharedPreferences, the refresh flags of the main tabs, files under the
 * app's files dir, assets and bitmap decoding.
 */
public class AppStorage {

    private static SharedPreferences GetPreferences(Context context) {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /**
     * An unset key reads as "".
     */
    public static String getSetting(String key, Context context) {
        return GetPreferences(context).getString(key, "");
    }

    public static void saveSetting(String key, String value, Context context) {
        GetPreferences(context).edit().putString(key, value).commit();
    }

    // 标签页是否需要刷新
    private static void setFlag(String key, boolean value, Context context) {
        GetPreferences(context).edit().putBoolean("refresh_" + key, value).commit();
    }

    private static boolean getFlag(String key, Context context) {
        return GetPreferences(context).getBoolean("refresh_" + key, false);
    }

    public static void setHome(boolean value, Context context) {
        setFlag("home", value, context);
    }

    public static boolean getHome(Context context) {
        return getFlag("home", context);
    }

    public static void setSort(boolean value, Context context) {
        setFlag("sort", value, context);
    }

    public static boolean getSort(Context context) {
        return getFlag("sort", context);
    }

    public static void setCar(boolean value, Context context) {
        setFlag("car", value, context);
    }

    public static boolean getCar(Context context) {
        return getFlag("car", context);
    }

    public static void setOrder(boolean value, Context context) {
        setFlag("order", value, context);
    }

    public static boolean getOrder(Context context) {
        return getFlag("order", context);
    }

    public static void setMy(boolean value, Context context) {
        setFlag("my", value, context);
    }

    public static boolean getMy(Context context) {
        return getFlag("my", context);
    }

    // 最后定位的纬度/经度
    public static void setPositionX(String value, Context context) {
        saveSetting("position_x", value, context);
    }

    public static String getPositionX(Context context) {
        return getSetting("position_x", context);
    }

    public static void setPositionY(String value, Context context) {
        saveSetting("position_y", value, context);
    }

    public static String getPositionY(Context context) {
        return getSetting("position_y", context);
    }

    /**
     * Full path of a name under the app's files dir, e.g. "cache/a.jpg".
     */
    public static String getFilesPath(String name, Context context) {
        return new File(context.getFilesDir(), name).getPath();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void createDirectory(String path) {
        new File(path).mkdirs();
    }

    public static void writeBytesToFile(byte[] data, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            out.write(data);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeFile(String text, String path) {
        writeBytesToFile(text.getBytes(StandardCharsets.UTF_8), path);
    }

    /**
     * Returns "" when the file cannot be read.
     */
    public static String readFileToString(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decodes an image from the assets at full size; null if it cannot be read.
     */
    public static Bitmap loadAssetBitmapFull(String name, Context context) {
        try {
            InputStream in = context.getAssets().open(name);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes a file scaled down by a power of two while both sides stay at least width x height.
     * A size of 0 or less decodes at full size.
     */
    public static Bitmap decodeSampledFile(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
                sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * JPEG, Base64 without line breaks.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * File path of a picked or taken picture: the path of a file uri, else the media store's data
     * column, else the uri's own path. A null uri gives "".
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null)
            return "";
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                    return cursor.getString(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return uri.getPath();
    }
}
