/*
 * Decodes image files into bitmaps and turns them upright using the EXIF orientation tag of the
 * same file. The decode methods read the tag through getExifOrientation, and rotateBitmap maps it
 * to a degree count. If reading the tag or rotating throws, they keep the unrotated bitmap.
 */
package com.jallaria.quan.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

public class ImageRotation {
    /**
     * A file without an orientation tag reports ORIENTATION_NORMAL, which rotateBitmap treats as
     * no rotation.
     */
    public static int getExifOrientation(File imageFile) throws IOException {
        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Rotates the given bitmap according to the EXIF orientation. Orientations
     * other than 90, 180 and 270 degree rotations return the bitmap unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        int degree = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }

        if (degree == 0) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The matrix turns the full-size copy, so for 90 or 270 degrees width and height swap:
        // 4000x3000 becomes 3000x4000. Filtering smooths the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public static Bitmap decodeRotatedFileWithOptions(String filePath, BitmapFactory.Options options) {
        // Options such as inSampleSize apply while decoding, so the rotation works on the already
        // reduced bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        try {
            File imageFile = new File(filePath);
            int orientation = getExifOrientation(imageFile);
            bitmap = rotateBitmap(bitmap, orientation);
        } catch (Exception e) {
            // keep the decoded bitmap as it is
        }
        return bitmap;
    }

    public static Bitmap decodeRotatedFile(String filePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // Only a decoded bitmap goes on to the EXIF lookup; a file that cannot be decoded yields
        // null.
        if (bitmap != null) {
            try {
                File imageFile = new File(filePath);
                int orientation = getExifOrientation(imageFile);
                bitmap = rotateBitmap(bitmap, orientation);
            } catch (Exception e) {
                // keep the decoded bitmap as it is
            }
        }
        return bitmap;
    }
}
