package com.altalin.altspacevr.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Placeholder drawable for images still loading or missing, and saving photos to the public
 * pictures folder.
 */
public class ImageUtil {

    private static final SELogUtil log = new SELogUtil(ImageUtil.class);

    private static final int JPEG_QUALITY = 100;

    /**
     * A plain grey drawable. A new one is made on each call, because a drawable shown by two
     * views at once would be shared between them.
     */
    public static Drawable getPlaceholderImage(Context context) {
        return new ColorDrawable(ContextCompat.getColor(context, android.R.color.darker_gray));
    }

    /**
     * Writes the bitmap to the file, as PNG when the file name ends in ".png" and as JPEG
     * otherwise, creating the parent folder if needed. Returns false when it could not be written.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, File file) {
        if (bitmap == null || file == null) {
            log.d("saveBitmapToFile", "nothing to save");
            return false;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            log.d("saveBitmapToFile", "could not create " + parent.getAbsolutePath());
        }

        Bitmap.CompressFormat format = file.getName().toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean saved = bitmap.compress(format, JPEG_QUALITY, out);
            out.flush();
            return saved;
        } catch (IOException e) {
            log.e(e, "saveBitmapToFile");
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The folder albumName inside the public Pictures directory, created if it does not exist.
     */
    public static File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.exists() && !file.mkdirs()) {
            log.d("getAlbumStorageDir", "directory not created: " + file.getAbsolutePath());
        }
        return file;
    }
}
