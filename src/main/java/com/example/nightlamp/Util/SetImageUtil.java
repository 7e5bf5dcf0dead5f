/*
 * Fits image resources to the screen width and crops them to a view's height to set as its
 * background, and rescales bitmaps to given sizes. scaleImage decodes and scales right away but
 * defers cropping to a pre-draw listener, because the view's measured height is known only after
 * layout.
 */
package com.example.nightlamp.Util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

public class SetImageUtil {
    /**
     * 根据屏幕大小置为背景
     * @param activity
     * @param view：当前容器
     * @param resourceId：要显示的图片
     */
    public static void scaleImage(final Activity activity, final View view, int resourceId) {
        final Point point = new Point();
        activity.getWindow().getWindowManager().getDefaultDisplay().getSize(point);

        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resourceId);
        // A resource that fails to decode leaves the view untouched.
        if (bitmap == null) {
            return;
        }

        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        // The width becomes the screen width and the height keeps the aspect ratio: a 540x960
        // image on a 1080-wide screen becomes 1080x1920.
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, point.x, Math.round(bmpHeight * point.x * 1.0f / bmpWidth), false);

        // The listener is never removed, so it runs before every draw. The isRecycled check makes
        // later passes return early once the scaled bitmap has been cropped and recycled.
        view.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (scaledBitmap.isRecycled()) {
                            return true;
                        }
                        // 按view高度和屏幕高度比例截取图片
                        int mPadding = (scaledBitmap.getHeight() - view.getMeasuredHeight()) / 2;
                        // A view taller than the bitmap gets the whole scaled bitmap, uncropped.
                        if (mPadding < 0) {
                            view.setBackground(new BitmapDrawable(activity.getResources(), scaledBitmap));
                            return true;
                        }
                        // Equal rows are cut from the top and bottom: a 1920-high bitmap in a
                        // 1500-high view gives a padding of 210 and keeps rows 210 to 1709.
                        Bitmap bitmap1 = Bitmap.createBitmap(scaledBitmap, 0, mPadding, scaledBitmap.getWidth(), scaledBitmap.getHeight() - mPadding * 2);
                        // createBitmap can return the source itself, so the source is recycled
                        // only when a distinct copy was made.
                        if (!bitmap1.equals(scaledBitmap)) {
                            scaledBitmap.recycle();
                            System.gc();
                        }
                        view.setBackground(new BitmapDrawable(activity.getResources(), bitmap1));
                        return true;
                    }
                }
        );

    }

    /**
     * 图片缩放
     * @param bitmap：原始图片
     * @param width：缩放后的图片的宽
     * @param height：缩放后的图片的高
     * @return：缩放后的图片
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        //创建一个新的空白bitmap
        Bitmap newBitmap = null;
        //先获取原来的bitmap的宽和高
        int oldWidth = 0;
        int oldHeight = 0;
        // A null input returns null.
        if (bitmap!=null){
            oldWidth = bitmap.getWidth();
            oldHeight = bitmap.getHeight();
            //创建矩阵
            Matrix matrix = new Matrix();
            //计算宽和高的缩放率
            float scaleWidth = (float) width / oldWidth;
            float scaleHeight = (float) height / oldHeight;
            //缩放图片
            matrix.postScale(scaleWidth, scaleHeight);
            // The scale factors go through the matrix with filtering on: 200x100 to 100x100 uses
            // 0.5 and 1.0.
            newBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
        }
        return newBitmap;
    }
}
