// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper,
// not served): a view that shows a bitmap fitted to its size with a crop rectangle the user drags by
// its corners or its middle; the crop rectangle is in image pixels and rotateImage turns the image.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike the library's view, a FrameLayout holding an image view and a crop overlay, this stub is
 * one View that draws the image, the shade and the corner handles itself.
 */
public class CropImageView extends View {

    private static final int DRAG_NONE = -1, DRAG_MOVE = 4;

    private Bitmap bitmap;
    private Rect cropRect;
    private int rotatedDegrees;
    // Maps image pixels to view pixels (the image fitted and centred).
    private final Matrix imageMatrix = new Matrix();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final float handleRadius;
    private int dragMode = DRAG_NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 24 * density;
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        shadePaint.setColor(0x99000000);
    }

    /** Loads the image of a file or content Uri; it is decoded at once. */
    public void setImageUriAsync(Uri uri) {
        // Unlike the library, which decodes on a background thread and then calls its set-image
        // listener, this stub decodes on the caller's thread and calls no listener; a failed load
        // leaves no image.
        Bitmap loaded = null;
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            loaded = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("CropImageView", "cannot load " + uri, e);
        }
        setImageBitmap(loaded);
    }

    /** Shows the bitmap unrotated with the crop rectangle over all of it. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        rotatedDegrees = 0;
        cropRect = bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    /** Sets the crop rectangle in image pixels, kept inside the image. */
    public void setCropRect(Rect rect) {
        if (bitmap == null)
            return;
        cropRect = new Rect(Math.max(0, rect.left), Math.max(0, rect.top),
                Math.min(bitmap.getWidth(), rect.right), Math.min(bitmap.getHeight(), rect.bottom));
        invalidate();
    }

    /** The crop rectangle in image pixels, or null when there is no image. */
    public Rect getCropRect() {
        // The rectangle is in pixels of the bitmap as it is now turned, unlike the library, which
        // gives it relative to the source bitmap in its original rotation.
        return cropRect == null ? null : new Rect(cropRect);
    }

    /** The (turned) image cut to the crop rectangle, or null when there is no image. */
    public Bitmap getCroppedImage() {
        if (bitmap == null || cropRect.isEmpty())
            return null;
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    /** Turns the image (and its crop rectangle) clockwise by the given degrees. */
    public void rotateImage(int degrees) {
        if (bitmap == null)
            return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(bounds);
        RectF crop = new RectF(cropRect);
        matrix.mapRect(crop);
        crop.offset(-bounds.left, -bounds.top);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        cropRect = new Rect();
        crop.round(cropRect);
        cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        rotatedDegrees = ((rotatedDegrees + degrees) % 360 + 360) % 360;
        invalidate();
    }

    /** Turns the image to the given total rotation since it was set. */
    public void setRotatedDegrees(int degrees) {
        if (degrees != rotatedDegrees)
            rotateImage(degrees - rotatedDegrees);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null)
            return;
        float scale = Math.min((getWidth() - 2 * handleRadius) / bitmap.getWidth(),
                (getHeight() - 2 * handleRadius) / bitmap.getHeight());
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2,
                (getHeight() - bitmap.getHeight() * scale) / 2);
        canvas.drawBitmap(bitmap, imageMatrix, null);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(image);
        RectF crop = new RectF(cropRect);
        imageMatrix.mapRect(crop);
        canvas.drawRect(image.left, image.top, image.right, crop.top, shadePaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, shadePaint);
        canvas.drawRect(crop, borderPaint);
        float r = handleRadius / 3;
        for (float[] corner : corners(crop))
            canvas.drawCircle(corner[0], corner[1], r, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null)
            return false;
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        float radius = inverse.mapRadius(handleRadius);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = DRAG_NONE;
                float[][] corners = corners(new RectF(cropRect));
                for (int i = 0; i < corners.length; i++) {
                    if (Math.hypot(p[0] - corners[i][0], p[1] - corners[i][1]) <= radius) {
                        dragMode = i;
                        break;
                    }
                }
                if (dragMode == DRAG_NONE && cropRect.contains((int) p[0], (int) p[1]))
                    dragMode = DRAG_MOVE;
                lastX = p[0];
                lastY = p[1];
                if (dragMode != DRAG_NONE && getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return dragMode != DRAG_NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == DRAG_MOVE)
                    moveCrop(Math.round(p[0] - lastX), Math.round(p[1] - lastY));
                else if (dragMode != DRAG_NONE)
                    moveCorner(dragMode, p[0], p[1], Math.max(1, Math.round(radius)));
                lastX = p[0];
                lastY = p[1];
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = DRAG_NONE;
                return true;
        }
        return true;
    }

    // Corners in the order top-left, top-right, bottom-left, bottom-right.
    private static float[][] corners(RectF r) {
        return new float[][]{{r.left, r.top}, {r.right, r.top}, {r.left, r.bottom}, {r.right, r.bottom}};
    }

    private void moveCrop(int dx, int dy) {
        dx = Math.max(-cropRect.left, Math.min(bitmap.getWidth() - cropRect.right, dx));
        dy = Math.max(-cropRect.top, Math.min(bitmap.getHeight() - cropRect.bottom, dy));
        cropRect.offset(dx, dy);
    }

    private void moveCorner(int corner, float x, float y, int minSize) {
        int px = Math.round(Math.max(0, Math.min(bitmap.getWidth(), x)));
        int py = Math.round(Math.max(0, Math.min(bitmap.getHeight(), y)));
        if (corner == 0 || corner == 2)
            cropRect.left = Math.min(px, cropRect.right - minSize);
        else
            cropRect.right = Math.max(px, cropRect.left + minSize);
        if (corner == 0 || corner == 1)
            cropRect.top = Math.min(py, cropRect.bottom - minSize);
        else
            cropRect.bottom = Math.max(py, cropRect.top + minSize);
    }
}
