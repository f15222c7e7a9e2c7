/*
 * Makes empty JPEG temp files in the app's external cache, decodes a photo at a reduced size that
 * fits the screen, saves a bitmap to that cache as a JPEG and deletes a file by its path.
 * saveImage and deleteImageFile report failure as null or false, while createTempImageFile throws
 * instead.
 */
package nl.cyrotia.kentekenchallenge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// de foto's van de camera: in de externe cache, waar de FileProvider bij kan (res/xml/file_paths.xml)
class BitmapUtils {

    static File createTempImageFile(Context context) throws IOException {
        return File.createTempFile("JPEG_", ".jpg", context.getExternalCacheDir());
    }

    // de foto verkleind tot het scherm
    static Bitmap resamplePic(Context context, String imagePath) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image's size into outWidth and outHeight and decodes no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // This is the integer ratio of photo to screen on the side that fits more closely, and it
        // is at least 1. A 1280x960 photo on a 320x480 screen gives min(4, 2) = 2, and
        // BitmapFactory rounds the value down to a power of two.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / metrics.widthPixels, options.outHeight / metrics.heightPixels));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    static String saveImage(Context context, Bitmap image) {
        try {
            File file = File.createTempFile("foto_", ".jpg", context.getExternalCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    static boolean deleteImageFile(Context context, String imagePath) {
        return imagePath != null && new File(imagePath).delete();
    }
}
