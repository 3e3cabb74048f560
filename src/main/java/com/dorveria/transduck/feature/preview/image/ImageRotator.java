/*
 * Puts bitmaps upright using the EXIF orientation tag. readExifOrientation reads the tag from a
 * file, and rotateBitmap turns the three clockwise-rotation codes into a rotated copy.
 * correctBitmapOrientation combines the two and recycles the input whenever it is not the bitmap
 * returned.
 */
package com.dorveria.transduck.feature.preview.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.dorveria.transduck.common.Logger;

import java.io.File;
import java.io.IOException;

/**
 * 图片旋转工具
 *
 */
public class ImageRotator {
    private static final String TAG = "ImageRotator";

    /**
     * 读取图片的 EXIF 方向
     *
     * @param imageFile 图片文件
     * @return EXIF 方向值
     */
    public static int readExifOrientation(File imageFile) throws IOException {
        ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());
        // Files without the tag report ORIENTATION_NORMAL, so rotateBitmap hands them back
        // unchanged.
        return exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }


    /**
     * 旋转图片，使图片保持正确的方向
     *
     * @param bitmap 原始图片
     * @param orientation 图片的 EXIF 方向值
     * @return 旋转后的图片，无需旋转时返回原始图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        int rotate = 0;
        // Only the three pure rotation codes rotate; mirrored, transposed and unknown codes take
        // the default branch and the same bitmap object is returned.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 创建操作图片用的矩阵对象
        Matrix matrix = new Matrix();
        // 执行图片的旋转动作
        matrix.postRotate(rotate);
        // Rotation by 90 or 270 swaps the sides, e.g. 544x960 becomes 960x544; filter true smooths
        // the resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * 矫正图片旋转的角度，使图片方向正确。不再使用的原始图片会被回收。
     *
     * @param path 图片路径
     * @param bitmap 原始图片
     * @return 旋转后的图片，失败时返回 null
     */
    public static Bitmap correctBitmapOrientation(String path, Bitmap bitmap) {
        Bitmap result = null;
        if (bitmap != null) {
            try {
                result = rotateBitmap(bitmap, readExifOrientation(new File(path)));
            } catch (Exception e) {
                Logger.log(TAG, e.getMessage());
            } finally {
                // 返回的不是原始图片时回收原始图片
                if (result != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        return result;
    }
}
