/*
 * Draws a four-sided crop outline over the image and lets the user drag it by eight handles: four
 * corners and four edge midpoints. onTouchEvent records the touch on down. On the first real move
 * it picks the nearest handle by sorting HandleDistance objects, then adds half of each move's
 * delta to the corners tied to that handle, undoing any step that leaves the view. It then
 * rebuilds the midpoints and invalidates so onDraw repaints. getPoints and setPoints convert
 * corners between view coordinates and image pixels by the scanPadding dimension, and
 * getOrderedPoints keys loose points by corner.
 */
package com.prilaria.scanner.smsc.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TouchImage extends ImageView {
    /**
     * Per-move step for the selected handle's corners: half of the integer delta from
     * onTouchEvent, truncated toward zero, so a delta of 1 or -1 pixel gives 0.
     */
    int dx;
    int dy;
    Paint paint;
    /**
     * setPoints and onTouchEvent change the corners in place. The midpoints are replaced by new
     * objects whenever corners change, so a reference kept to an earlier midpoint stops following
     * the outline.
     */
    public ControlPoint topLeft;
    public ControlPoint topRight;
    public ControlPoint bottomRight;
    public ControlPoint bottomLeft;
    public ControlPoint midLeft;
    public ControlPoint midBottom;
    public ControlPoint midRight;
    public ControlPoint midTop;
    /**
     * Rebuilt from the current view size on every handle move; null until the first move.
     */
    Rect bounds;

    /**
     * Holds the down position at first, then trails one event behind: each move copies lastX and
     * lastY into it, so the next delta spans the last two events.
     */
    float downX;
    float downY;

    float lastX;
    float lastY;

    /**
     * Chosen by the first move after a down and kept for the rest of the gesture, even if the
     * finger passes closer to another handle; cleared on each down.
     */
    TouchImage.HandleDistance selected;

    public TouchImage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.paint = new Paint();
        // The default outline is a square from 10 dp to 240 dp on both axes. At xdpi 320 that puts
        // the corners at 20 and 480 px and the midpoints at 250 px.
        this.topLeft = new ControlPoint(this.dpToPx(10), this.dpToPx(10));
        this.topRight = new ControlPoint(this.dpToPx(240), this.dpToPx(10));
        this.bottomRight = new ControlPoint(this.dpToPx(240), this.dpToPx(240));
        this.bottomLeft = new ControlPoint(this.dpToPx(10), this.dpToPx(240));
        // Each midpoint is the average of its two corners, truncated to a whole pixel. setPoints
        // and onTouchEvent reapply the same formula after corners move.
        this.midLeft = new ControlPoint((int)((this.topLeft.x + this.bottomLeft.x) / 2.0F), (int)((this.topLeft.y + this.bottomLeft.y) / 2.0F));
        this.midBottom = new ControlPoint((int)((this.bottomLeft.x + this.bottomRight.x) / 2.0F), (int)((this.bottomLeft.y + this.bottomRight.y) / 2.0F));
        this.midRight = new ControlPoint((int)((this.bottomRight.x + this.topRight.x) / 2.0F), (int)((this.bottomRight.y + this.topRight.y) / 2.0F));
        this.midTop = new ControlPoint((int)((this.topRight.x + this.topLeft.x) / 2.0F), (int)((this.topRight.y + this.topLeft.y) / 2.0F));
        this.bounds = null;
        this.downX = 0.0F;
        this.downY = 0.0F;
        this.lastX = 0.0F;
        this.lastY = 0.0F;
        this.selected = null;
        // onDraw uses this one Paint for all its drawing, switching style, alpha and color between
        // passes, while these stroke settings stay fixed.
        this.paint.setDither(true);
        this.paint.setStrokeJoin(Join.ROUND);
        this.paint.setStrokeCap(Cap.ROUND);
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.CYAN);
        this.paint.setStyle(Style.STROKE);
        this.paint.setStrokeWidth((float) this.dpToPx(2));
    }

    /**
     * Scales by the horizontal physical dpi (xdpi / 160) rather than the density factor, then
     * rounds to the nearest pixel: 12 dp gives 24 px at xdpi 320 and 18 px at xdpi 240.
     */
    public int dpToPx(int dp) {
        return Math.round((float) dp * (this.getContext().getResources().getDisplayMetrics().xdpi / 160.0F));
    }

    /**
     * The crop screen sizes this view to its image plus scanPadding on each side, so the corners
     * sit that far in from the image's own coordinates.
     */
    private float imagePadding() {
        return this.getResources().getDimension(com.prilaria.scanner.smsc.R.dimen.scanPadding);
    }

    /**
     * The four corners in image pixels: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    public Map<Integer, PointF> getPoints() {
        // Subtracting the padding turns view coordinates into image pixels: with 16 px padding,
        // topLeft at (20, 20) comes back as (4, 4). These keys differ from the handle numbers in
        // onTouchEvent, where 1 is top-left and 4 is top-right.
        float pad = this.imagePadding();
        Map<Integer, PointF> points = new HashMap<>();
        points.put(0, new PointF(this.topLeft.x - pad, this.topLeft.y - pad));
        points.put(1, new PointF(this.topRight.x - pad, this.topRight.y - pad));
        points.put(2, new PointF(this.bottomLeft.x - pad, this.bottomLeft.y - pad));
        points.put(3, new PointF(this.bottomRight.x - pad, this.bottomRight.y - pad));
        return points;
    }

    /**
     * Places the four corners (keys as in getPoints, image pixels) and their edge midpoints.
     */
    public void setPoints(Map<Integer, PointF> points) {
        // Keys 0 to 3 must all be present; a missing key returns null from get and the .x access
        // throws NullPointerException. Adding the padding back inverts getPoints.
        float pad = this.imagePadding();
        this.topLeft.x = points.get(0).x + pad;
        this.topLeft.y = points.get(0).y + pad;
        this.topRight.x = points.get(1).x + pad;
        this.topRight.y = points.get(1).y + pad;
        this.bottomLeft.x = points.get(2).x + pad;
        this.bottomLeft.y = points.get(2).y + pad;
        this.bottomRight.x = points.get(3).x + pad;
        this.bottomRight.y = points.get(3).y + pad;
        // Midpoints are rebuilt from the new corners so the drawn and hit-tested handles match
        // them; invalidate then schedules onDraw.
        this.midLeft = new ControlPoint((int)((this.topLeft.x + this.bottomLeft.x) / 2.0F), (int)((this.topLeft.y + this.bottomLeft.y) / 2.0F));
        this.midBottom = new ControlPoint((int)((this.bottomLeft.x + this.bottomRight.x) / 2.0F), (int)((this.bottomLeft.y + this.bottomRight.y) / 2.0F));
        this.midRight = new ControlPoint((int)((this.bottomRight.x + this.topRight.x) / 2.0F), (int)((this.bottomRight.y + this.topRight.y) / 2.0F));
        this.midTop = new ControlPoint((int)((this.topRight.x + this.topLeft.x) / 2.0F), (int)((this.topRight.y + this.topLeft.y) / 2.0F));
        this.invalidate();
    }

    /**
     * Keys four points by corner: the two highest are the top pair, the two lowest the bottom
     * pair, each split into left and right by x.
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> points) {
        // Sorting a copy leaves the caller's list in its own order, and the map holds the caller's
        // own PointF objects. Fewer than four points throw IndexOutOfBoundsException. With more
        // than four, only the four with the smallest y are used.
        List<PointF> sorted = new ArrayList<>(points);
        Collections.sort(sorted, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                // Ascending y puts the top of the view first, because view y grows downward.
                return Float.compare(a.y, b.y);
            }
        });
        Map<Integer, PointF> ordered = new HashMap<>();
        // Example: (50,10), (5,12), (8,90), (60,95) keep that order after the sort. The top pair
        // swaps, so 0 is (5,12) and 1 is (50,10). The bottom pair stays, so 2 is (8,90) and 3 is
        // (60,95). When x values are equal, the sort order is kept.
        boolean topSwapped = sorted.get(0).x > sorted.get(1).x;
        ordered.put(0, topSwapped ? sorted.get(1) : sorted.get(0));
        ordered.put(1, topSwapped ? sorted.get(0) : sorted.get(1));
        boolean bottomSwapped = sorted.get(2).x > sorted.get(3).x;
        ordered.put(2, bottomSwapped ? sorted.get(3) : sorted.get(2));
        ordered.put(3, bottomSwapped ? sorted.get(2) : sorted.get(3));
        return ordered;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The fill pass comes first: the interior in the current color at alpha 80, traced
        // top-left, bottom-left, bottom-right, top-right.
        this.paint.setStyle(Style.FILL);
        this.paint.setAlpha(80);
        Path path = new Path();
        path.reset();
        path.moveTo(this.topLeft.x, this.topLeft.y);
        path.lineTo(this.bottomLeft.x, this.bottomLeft.y);
        path.lineTo(this.bottomRight.x, this.bottomRight.y);
        path.lineTo(this.topRight.x, this.topRight.y);
        path.close();
        canvas.drawPath(path, this.paint);
        // Edges and handle rings are stroked opaque at the 2 dp width set in the constructor, and
        // every handle uses a 12 dp radius.
        this.paint.setStyle(Style.STROKE);
        this.paint.setAlpha(255);
        canvas.drawLine(this.topLeft.x, this.topLeft.y, this.bottomLeft.x, this.bottomLeft.y, this.paint);
        canvas.drawLine(this.bottomLeft.x, this.bottomLeft.y, this.bottomRight.x, this.bottomRight.y, this.paint);
        canvas.drawLine(this.bottomRight.x, this.bottomRight.y, this.topRight.x, this.topRight.y, this.paint);
        canvas.drawLine(this.topRight.x, this.topRight.y, this.topLeft.x, this.topLeft.y, this.paint);
        canvas.drawCircle(this.topLeft.x, this.topLeft.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.bottomLeft.x, this.bottomLeft.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.bottomRight.x, this.bottomRight.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.topRight.x, this.topRight.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.midLeft.x, this.midLeft.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.midBottom.x, this.midBottom.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.midRight.x, this.midRight.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.midTop.x, this.midTop.y, (float) this.dpToPx(12), this.paint);
        // Each handle is then filled white at alpha 125 over its ring.
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Style.FILL);
        this.paint.setAlpha(125);
        canvas.drawCircle(this.topLeft.x, this.topLeft.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.bottomLeft.x, this.bottomLeft.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.bottomRight.x, this.bottomRight.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.topRight.x, this.topRight.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.midLeft.x, this.midLeft.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.midBottom.x, this.midBottom.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.midRight.x, this.midRight.y, (float) this.dpToPx(12), this.paint);
        canvas.drawCircle(this.midTop.x, this.midTop.y, (float) this.dpToPx(12), this.paint);
        // Color.CYAN carries full alpha, so this restores both color and opacity. The next onDraw
        // only lowers alpha before its fill, so without this it would fill in white.
        this.paint.setColor(Color.CYAN);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // getAction is not masked, so secondary-pointer and cancel events go to default. Every
        // action returns true, so the view keeps receiving the gesture after its down.
        switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            this.lastX = motionEvent.getX();
            this.lastY = motionEvent.getY();
            // No break here: down falls into the move case, where the delta is zero, so a tap
            // alone selects and moves nothing.
            this.selected = null;
        case MotionEvent.ACTION_MOVE:
            // The casts truncate toward zero. Touches at x 100, 104 and 108 give deltaX 4 and then
            // 8, because downX trails one event; halving gives dx 2 and then 4.
            int deltaX = (int) (motionEvent.getX() - this.downX);
            int deltaY = (int) (motionEvent.getY() - this.downY);
            // When a move is under one pixel on both axes, downX and lastX are left unchanged, so
            // small motion builds up into a later delta.
            if (deltaX != 0 || deltaY != 0) {
                this.downX = this.lastX;
                this.downY = this.lastY;
                this.lastX = motionEvent.getX();
                this.lastY = motionEvent.getY();
                this.dx = deltaX / 2;
                this.dy = deltaY / 2;
                // There is no distance limit, so a touch anywhere in the view grabs the nearest
                // handle.
                if (this.selected == null) {
                    // Pick the handle nearest to the touch: 1-4 are corners, 12/23/34/41 the edge midpoints between them
                    ArrayList list = new ArrayList();
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    list.add(new TouchImage.HandleDistance(Math.sqrt((double) ((this.topLeft.x - x) * (this.topLeft.x - x) + (this.topLeft.y - y) * (this.topLeft.y - y))), 1, this.topLeft));
                    list.add(new TouchImage.HandleDistance(Math.sqrt((double) ((this.bottomLeft.x - x) * (this.bottomLeft.x - x) + (this.bottomLeft.y - y) * (this.bottomLeft.y - y))), 2, this.bottomLeft));
                    list.add(new TouchImage.HandleDistance(Math.sqrt((double) ((this.bottomRight.x - x) * (this.bottomRight.x - x) + (this.bottomRight.y - y) * (this.bottomRight.y - y))), 3, this.bottomRight));
                    list.add(new TouchImage.HandleDistance(Math.sqrt((double) ((this.topRight.x - x) * (this.topRight.x - x) + (this.topRight.y - y) * (this.topRight.y - y))), 4, this.topRight));
                    list.add(new TouchImage.HandleDistance(Math.sqrt((double) ((this.midLeft.x - x) * (this.midLeft.x - x) + (this.midLeft.y - y) * (this.midLeft.y - y))), 12, this.midLeft));
                    list.add(new TouchImage.HandleDistance(Math.sqrt((double) ((this.midBottom.x - x) * (this.midBottom.x - x) + (this.midBottom.y - y) * (this.midBottom.y - y))), 23, this.midBottom));
                    list.add(new TouchImage.HandleDistance(Math.sqrt((double) ((this.midRight.x - x) * (this.midRight.x - x) + (this.midRight.y - y) * (this.midRight.y - y))), 34, this.midRight));
                    list.add(new TouchImage.HandleDistance(Math.sqrt((double) ((this.midTop.x - x) * (this.midTop.x - x) + (this.midTop.y - y) * (this.midTop.y - y))), 41, this.midTop));
                    // Collections.sort is stable, so on equal distances the handle added first
                    // wins: corners before midpoints, in the order listed.
                    Collections.sort(list);
                    this.selected = (TouchImage.HandleDistance) list.get(0);
                }

                // Edge handles move both adjacent corners along one axis only; moves leaving the view are undone
                this.bounds = new Rect(0, 0, this.getWidth() + 1, this.getHeight() + 1);
                // topLeft moves with handles 1, 12 and 41; 41 undoes its x step and 12 its y step.
                // x is tested before y is applied, so a corner blocked on one axis can still slide
                // along the other.
                if (this.selected.handleIndex == 1 || this.selected.handleIndex == 12 || this.selected.handleIndex == 41) {
                    this.topLeft.x += (float) this.dx;
                    if (!this.bounds.contains((int) this.topLeft.x, (int) this.topLeft.y) || this.selected.handleIndex == 41) {
                        this.topLeft.x -= (float) this.dx;
                    }

                    this.topLeft.y += (float) this.dy;
                    if (!this.bounds.contains((int) this.topLeft.x, (int) this.topLeft.y) || this.selected.handleIndex == 12) {
                        this.topLeft.y -= (float) this.dy;
                    }
                }

                // bottomLeft moves with handles 2, 12 and 23; 23 undoes its x step and 12 its y
                // step.
                if (this.selected.handleIndex == 2 || this.selected.handleIndex == 23 || this.selected.handleIndex == 12) {
                    this.bottomLeft.x += (float) this.dx;
                    if (!this.bounds.contains((int) this.bottomLeft.x, (int) this.bottomLeft.y) || this.selected.handleIndex == 23) {
                        this.bottomLeft.x -= (float) this.dx;
                    }

                    this.bottomLeft.y += (float) this.dy;
                    if (!this.bounds.contains((int) this.bottomLeft.x, (int) this.bottomLeft.y) || this.selected.handleIndex == 12) {
                        this.bottomLeft.y -= (float) this.dy;
                    }
                }

                // bottomRight moves with handles 3, 23 and 34; 23 undoes its x step and 34 its y
                // step.
                if (this.selected.handleIndex == 3 || this.selected.handleIndex == 23 || this.selected.handleIndex == 34) {
                    this.bottomRight.x += (float) this.dx;
                    if (!this.bounds.contains((int) this.bottomRight.x, (int) this.bottomRight.y) || this.selected.handleIndex == 23) {
                        this.bottomRight.x -= (float) this.dx;
                    }

                    this.bottomRight.y += (float) this.dy;
                    if (!this.bounds.contains((int) this.bottomRight.x, (int) this.bottomRight.y) || this.selected.handleIndex == 34) {
                        this.bottomRight.y -= (float) this.dy;
                    }
                }

                // topRight moves with handles 4, 34 and 41; 41 undoes its x step and 34 its y
                // step.
                if (this.selected.handleIndex == 4 || this.selected.handleIndex == 41 || this.selected.handleIndex == 34) {
                    this.topRight.x += (float) this.dx;
                    if (!this.bounds.contains((int) this.topRight.x, (int) this.topRight.y) || this.selected.handleIndex == 41) {
                        this.topRight.x -= (float) this.dx;
                    }

                    this.topRight.y += (float) this.dy;
                    if (!this.bounds.contains((int) this.topRight.x, (int) this.topRight.y) || this.selected.handleIndex == 34) {
                        this.topRight.y -= (float) this.dy;
                    }
                }

                // Midpoints are never dragged directly; they are recomputed here from the moved
                // corners before the redraw.
                this.midLeft = new ControlPoint((int)((this.topLeft.x + this.bottomLeft.x) / 2.0F), (int)((this.topLeft.y + this.bottomLeft.y) / 2.0F));
                this.midBottom = new ControlPoint((int)((this.bottomLeft.x + this.bottomRight.x) / 2.0F), (int)((this.bottomLeft.y + this.bottomRight.y) / 2.0F));
                this.midRight = new ControlPoint((int)((this.bottomRight.x + this.topRight.x) / 2.0F), (int)((this.bottomRight.y + this.topRight.y) / 2.0F));
                this.midTop = new ControlPoint((int)((this.topRight.x + this.topLeft.x) / 2.0F), (int)((this.topRight.y + this.topLeft.y) / 2.0F));
                this.invalidate();
            }
        // Move also falls through to here. Up clears nothing, so the selection lasts until the
        // next down.
        case MotionEvent.ACTION_UP:
        default:
            return true;
        }
    }

    /**
     * Pairs a handle's distance from the touch with its number: 1 to 4 for corners, 12, 23, 34 and
     * 41 for midpoints.
     */
    class HandleDistance implements Comparable<TouchImage.HandleDistance> {
        private final Double distance;
        private final int handleIndex;

        public HandleDistance(Double d, int index, TouchImage.ControlPoint point) {
            this.distance = d;
            this.handleIndex = index;
        }

        @Override
        public int compareTo(TouchImage.HandleDistance handleDistance) {
            // Orders by ascending distance, so the first element after sorting is the nearest
            // handle.
            return this.distance.doubleValue() < handleDistance.distance.doubleValue() ? -1 : (this.distance.doubleValue() > handleDistance.distance.doubleValue() ? 1 : 0);
        }
    }

    /**
     * A non-static inner class, so each instance belongs to a TouchImage. The constructor takes
     * ints, so callers truncate coordinates, but x and y stay floats and take fractional values
     * from setPoints.
     */
    public class ControlPoint {
        public float x;
        public float y;

        ControlPoint(int x, int y){
            this.x = ((float) x);
            this.y = ((float) y);
        }
    }
}
