/*
 * Lets the user straighten a photographed page. The full image is fitted to the screen, and OpenCV
 * edge and Hough line detection on a 240x320 copy proposes four border lines. Their intersections
 * become corner handles on a TouchImage overlay, and applying the crop maps those handles back to
 * full resolution and perspective-warps the quadrilateral into a rectangle. Detection runs in
 * DetectLinesTask, which fills the side lists, center and image size fields that the find*Line
 * methods, detectCorners and the bounds helpers then read, and leaves the four corner fields for
 * its onPostExecute. Rotate and Expand rerun detection, and the result is passed on through
 * ImageStore before the activity finishes.
 */
package com.prilaria.scanner.smsc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialCommunityIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.prilaria.scanner.smsc.ocr.TouchImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.utils.Converters;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class PerspectiveCrop extends BaseActivity {
    /**
     * Full-resolution page, decoded in onCreate or taken from ImageStore. Rotation replaces it,
     * and both detection and cropping read from it.
     */
    Bitmap sourceBitmap = null;
    /**
     * Output of CropTask's background step, written there and handed to ImageStore in its
     * onPostExecute.
     */
    Bitmap croppedBitmap = null;
    ImageView imageView = null;
    LinearLayout loadingLayout = null;
    TextView messageText = null;
    Button applyButton = null;
    /**
     * Overlay whose draggable points are set in display-bitmap coordinates after detection and
     * read back by CropTask.
     */
    private TouchImage polygonView;
    /**
     * Frame whose measured size bounds the display bitmap. It is zero before layout, which is why
     * image loading is posted.
     */
    private FrameLayout sourceFrame = null;
    /**
     * Candidate border lines per side, in 240x320 small-bitmap coordinates. Each DetectLinesTask
     * run rebuilds them, and detectCorners prunes them through removeLine.
     */
    ArrayList<LineSegment> topLines = null;
    ArrayList<LineSegment> bottomLines = null;
    ArrayList<LineSegment> leftLines = null;
    ArrayList<LineSegment> rightLines = null;
    /**
     * Center of the small bitmap, the reference point the find*Line methods measure distance from.
     */
    Point center = null;
    /**
     * Small-bitmap size, the box that isOutOfBounds tests and clampToBounds enforces.
     */
    int imageWidth = 0;
    int imageHeight = 0;
    /**
     * Set just after the first posted showSourceImage call; until then the Crop, RotateRight and
     * Expand menu actions do nothing.
     */
    boolean imageLoaded = false;
    /**
     * expanded records that the corners currently cover the whole frame. expandPending asks the
     * next DetectLinesTask run to produce that full frame. That run resets both, so Expand acts as
     * a toggle.
     */
    boolean expanded = false;
    boolean expandPending = false;
    boolean cancelled;
    /**
     * Corners computed by detectCorners in small-bitmap coordinates, scaled to display size in
     * DetectLinesTask.onPostExecute.
     */
    Point topLeft = null;
    Point topRight = null;
    Point bottomLeft = null;
    Point bottomRight = null;


    /**
     * Pulls each coordinate into the closed range 0..imageWidth or 0..imageHeight. It changes the
     * given Point in place, so the corner field it came from is updated; e.g. (-7, 330) on 240x320
     * becomes (0, 320).
     */
    private void clampToBounds(Point point) {
        if (point.x < 0) {
            point.x = 0;
        }
        if (point.x > this.imageWidth) {
            point.x = this.imageWidth;
        }
        if (point.y < 0) {
            point.y = 0;
        }
        if (point.y > this.imageHeight) {
            point.y = this.imageHeight;
        }
    }

    /**
     * Euclidean distance; e.g. (0,0) to (3,4) gives 5.
     */
    private double distance(final Point p1, final Point p2) {

        return Math.sqrt(((p2.x - p1.x) * (p2.x - p1.x)) + (1.0 * (p2.y - p1.y) * (p2.y - p1.y)));
    }

    /**
     * Runs grayscale, a median blur with a 9 pixel aperture, Canny edges with thresholds 20 and 80
     * and L2 gradient, and one dilation to thicken edges. Then probabilistic Hough runs with 1
     * pixel and 1 degree resolution, minimum length 80 and maximum gap 80. Returns a map under the
     * keys top, bottom, left and right, each holding at most three segments in the input bitmap's
     * coordinates.
     */
    private HashMap<String, ArrayList<LineSegment>> detectLines(Bitmap rgb) {
        Mat scaledMat = new Mat(rgb.getHeight(), rgb.getWidth(), CvType.CV_8U, new Scalar(4));
        final Mat grayMat = new Mat();
        Utils.bitmapToMat(rgb, grayMat);
        final Mat ret = new Mat();
        Imgproc.cvtColor(grayMat, grayMat, Imgproc.COLOR_BGR2GRAY);
        Imgproc.medianBlur(grayMat, grayMat, 9);
        Mat cannyEdges = new Mat();
        Imgproc.Canny(grayMat, grayMat, 20, 80, 3, true);
        // An empty kernel Mat makes OpenCV use its default 3x3 rectangle, anchored at the center
        // by (-1, -1).
        Imgproc.dilate(grayMat, grayMat, new Mat(), new Point(-1, -1), 1);
        Mat line = new Mat();

        ArrayList<LineSegment> topLines = new ArrayList<>();
        ArrayList<LineSegment> bottomLines = new ArrayList<>();
        ArrayList<LineSegment> leftLines = new ArrayList<>();
        ArrayList<LineSegment> rightLines = new ArrayList<>();
        // Passes run at vote thresholds 120, 100, 80 and 60. The side lists persist across passes
        // and each caps at three, so lines found at stricter thresholds come first and later
        // passes only fill sides that still have room.
        for (int threshold = 120; threshold > 59; threshold = threshold - 20) {
            Imgproc.HoughLinesP(grayMat, line, 1, Math.PI / 180, threshold, 80, 80);
            ArrayList<LineSegment> horizontal_Lines = new ArrayList<LineSegment>();
            ArrayList<LineSegment> vertical_Lines = new ArrayList<LineSegment>();

        	/* Separating horizontal and vertical lines */
            for (int i = 0; i < line.rows(); i++) {
                // Each row of HoughLinesP output is one segment stored as x1, y1, x2, y2.
                double[] s = line.get(i, 0);

                double x1 = s[0];
                double y1 = s[1];
                double x2 = s[2];
                double y2 = s[3];
                Point recta = new Point(x1, y1);
                Point rectb = new Point(x2, y2);
                LineSegment lineSegment = new LineSegment(recta, rectb);

                // A segment spanning more in x than in y is horizontal, and one spanning more in y
                // is vertical. An exact 45 degree segment goes in neither list.
                if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
                    horizontal_Lines.add(lineSegment);
                } else if (Math.abs(x2 - x1) < Math.abs(y2 - y1)) {
                    vertical_Lines.add(lineSegment);
                }
            }

            // Integer halves of the bitmap size, e.g. (120, 160) for 240x320.
            final Point center = new Point(rgb.getWidth() / 2, rgb.getHeight() / 2);
            Imgproc.circle(scaledMat, center, 6, new Scalar(255, 255, 255));
            for (int i = 0; i < horizontal_Lines.size(); i++) {
                // A horizontal segment counts as top only when both endpoints lie above the
                // center, and as bottom only when both lie below; one crossing the center row is
                // dropped. Vertical segments are split into left and right the same way, by x.
                if (horizontal_Lines.get(i).start.y < center.y && horizontal_Lines.get(i).end.y < center.y) {
                    LineSegment l = horizontal_Lines.get(i);
                    if (topLines.size() < 3) {
                        topLines.add(l);
                    }

                } else if (horizontal_Lines.get(i).start.y > center.y && horizontal_Lines.get(i).end.y > center.y) {
                    LineSegment l = horizontal_Lines.get(i);

                    if (bottomLines.size() < 3) {
                        bottomLines.add(l);
                    }
                }
            }

            for (int i = 0; i < vertical_Lines.size(); i++) {
                if (vertical_Lines.get(i).start.x < center.x && vertical_Lines.get(i).end.x < center.x) {
                    LineSegment l = vertical_Lines.get(i);
                    if (leftLines.size() < 3) {
                        leftLines.add(l);
                    }

                } else if (vertical_Lines.get(i).start.x > center.x && vertical_Lines.get(i).end.x > center.x) {
                    LineSegment l = vertical_Lines.get(i);
                    if (rightLines.size() < 3) {
                        rightLines.add(l);
                    }
                }
            }
        }

        final Bitmap bmp = Bitmap.createBitmap(rgb.getWidth(), rgb.getHeight(), Bitmap.Config.RGB_565);
        //Write to image
        Utils.matToBitmap(scaledMat, bmp);

        HashMap<String, ArrayList<LineSegment>> linesMap = new HashMap<String, ArrayList<LineSegment>>();
        linesMap.put("top", topLines);
        linesMap.put("bottom", bottomLines);
        linesMap.put("left", leftLines);
        linesMap.put("right", rightLines);


        return linesMap;
    }

    /**
     * Among the bottom candidates, picks the one that crosses the vertical center line farthest
     * from center, i.e. the outermost. It reads index 0, which DetectLinesTask keeps filled by
     * adding a frame edge when nothing is found. A single candidate is returned without any
     * intersection.
     */
    private LineSegment findBottomLine() {
        LineSegment line = bottomLines.get(0);
        if (bottomLines.size() > 1) {
            final Point mid = new Point(imageWidth / 2, 0);
            final Point mid2 = new Point(imageWidth / 2, imageHeight);
            LineSegment midLine = new LineSegment(mid, mid2);
            Point p = intersect(midLine.start, midLine.end, bottomLines.get(0).start, bottomLines.get(0).end);
            double distance = distance(this.center, p);
            // Worked example on 240x320 with center (120,160): bottom lines crossing x=120 at
            // y=300 and y=250 give distances 140 and 90, so the y=300 line wins. Only a strictly
            // larger distance replaces the current pick, so ties keep the earlier line.
            for (int i = 1; i < bottomLines.size(); i++) {
                p = intersect(midLine.start, mid2, bottomLines.get(i).start, bottomLines.get(i).end);
                double tempDistance = distance(this.center, p);
                if (tempDistance > distance) {
                    distance = tempDistance;
                    line = bottomLines.get(i);
                }
            }
        }
        return line;
    }

    /**
     * Same outermost choice for the left side, measured where each candidate crosses the
     * horizontal center line y = imageHeight / 2.
     */
    private LineSegment findLeftLine() {
        LineSegment line = leftLines.get(0);
        if (leftLines.size() > 1) {
            final Point mid = new Point(0, imageHeight / 2);
            final Point end = new Point(imageWidth, imageHeight / 2);
            LineSegment midLine = new LineSegment(mid, end);
            Point p = intersect(midLine.start, midLine.end, leftLines.get(0).start, leftLines.get(0).end);
            double distance = distance(this.center, p);
            for (int i = 1; i < leftLines.size(); i++) {
                p = intersect(midLine.start, midLine.end, leftLines.get(i).start, leftLines.get(i).end);
                double tempDistance = distance(this.center, p);
                if (tempDistance > distance) {
                    distance = tempDistance;
                    line = leftLines.get(i);
                }
            }
        }
        return line;
    }

    /**
     * Right-side counterpart of findLeftLine, using the same horizontal center line and the same
     * strictly-greater rule.
     */
    private LineSegment findRightLine() {
        LineSegment line = rightLines.get(0);
        if (rightLines.size() > 1) {
            final Point start = new Point(0, imageHeight / 2);
            final Point end = new Point(imageWidth, imageHeight / 2);
            LineSegment midLine = new LineSegment(start, end);

            Point p = intersect(midLine.start, midLine.end, rightLines.get(0).start, rightLines.get(0).end);
            double distance = distance(this.center, p);
            for (int i = 1; i < rightLines.size(); i++) {
                p = intersect(midLine.start, midLine.end, rightLines.get(i).start, rightLines.get(i).end);
                double tempDistance = distance(this.center, p);
                if (tempDistance > distance) {
                    distance = tempDistance;
                    line = rightLines.get(i);
                }
            }
        }
        return line;
    }

    /**
     * Converts overlay corner points, placed on the displayed bitmap, into source-bitmap pixels by
     * scaling each axis by source size over displayed size; e.g. x 100 on a 540 wide display of a
     * 2160 wide source becomes 400. Keys 0 to 3 are read as top-left, top-right, bottom-left and
     * bottom-right, the order warpQuad takes. The ratio uses the bitmap the ImageView currently
     * shows, which CropTask.onPreExecute sets to the frame-fitted copy.
     */
    private Bitmap cropToPolygon(Bitmap source, Map<Integer, PointF> pointFMap) {
        Bitmap currentBitmap = ((BitmapDrawable) this.imageView.getDrawable()).getBitmap();

        float tlx = pointFMap.get(0).x * source.getWidth() / currentBitmap.getWidth();
        float trx = pointFMap.get(1).x * source.getWidth() / currentBitmap.getWidth();
        float blx = pointFMap.get(2).x * source.getWidth() / currentBitmap.getWidth();
        float brx = pointFMap.get(3).x * source.getWidth() / currentBitmap.getWidth();

        float tly = pointFMap.get(0).y * source.getHeight() / currentBitmap.getHeight();
        float try_ = pointFMap.get(1).y * source.getHeight() / currentBitmap.getHeight();
        float bly = pointFMap.get(2).y * source.getHeight() / currentBitmap.getHeight();
        float bry = pointFMap.get(3).y * source.getHeight() / currentBitmap.getHeight();
        Log.d("", "POints(" + tlx + "," + tly + ")(" + trx + "," + try_ + ")(" + blx + "," + bly + ")(" + brx + "," + bry + ")");


        return warpQuad(source, tlx, tly, trx, try_, blx, bly, brx, bry);

    }

    /**
     * Top-side counterpart of findBottomLine: the candidate crossing the vertical center line
     * farthest from center is taken as the top border.
     */
    private LineSegment findTopLine() {
        LineSegment line = topLines.get(0);
        if (topLines.size() > 1) {
            final Point mid = new Point(imageWidth / 2, 0);
            final Point mid2 = new Point(imageWidth / 2, imageHeight);
            LineSegment midLine = new LineSegment(mid, mid2);

            Point p = intersect(midLine.start, midLine.end, topLines.get(0).start, topLines.get(0).end);
            double distance = distance(this.center, p);
            for (int i = 1; i < topLines.size(); i++) {
                p = intersect(midLine.start, midLine.end, topLines.get(i).start, topLines.get(i).end);
                double tempDistance = distance(this.center, p);
                if (tempDistance > distance) {
                    distance = tempDistance;
                    line = topLines.get(i);
                }
            }
        }
        return line;
    }

    /**
     * Intersection of the infinite lines through a-b and c-d, each written as A x + B y = C and
     * solved by Cramer's rule, so the segments need not overlap. E.g. (0,0)-(10,0) with
     * (5,-5)-(5,5): a1=0, b1=-10, c1=0, a2=10, b2=0, c2=50, det=100, giving (5,0).
     */
    private Point intersect(Point a, Point b, Point c, Point d) {

        double a1 = b.y - a.y;
        double b1 = a.x - b.x;
        double c1 = a1 * (a.x) + b1 * (a.y);

        double a2 = d.y - c.y;
        double b2 = c.x - d.x;
        double c2 = a2 * (c.x) + b2 * (c.y);

        double det = a1 * b2 - a2 * b1;
        // Parallel or coincident lines have a zero determinant and yield (0,0), a point that
        // isOutOfBounds treats as inside.
        if (det == 0) {
            return new Point(0, 0);
        } else {
            double x = (b2 * c1 - b1 * c2) / det;
            double y = (a1 * c2 - a2 * c1) / det;
            return new Point(x, y);
        }
    }

    /**
     * Ordering of the four points is left to the polygon view; the source argument is not read.
     */
    private Map<Integer, PointF> mapPointsToCorners(Bitmap source, List<PointF> points) {
        return polygonView.getOrderedPoints(points);
    }

    /**
     * Removes the first entry whose start and end exactly equal the given segment's, in that
     * order. detectCorners passes a segment taken from the same list; with no match the list is
     * unchanged.
     */
    private void removeLine(LineSegment line, ArrayList<LineSegment> lines) {

        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).start.x == line.start.x && lines.get(i).start.y == line.start.y) {
                if (lines.get(i).end.x == line.end.x && lines.get(i).end.y == line.end.y) {
                    lines.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Scales to the largest size that fits the box while keeping aspect ratio, e.g. 1000x2000 into
     * 500x800 uses the smaller factor 0.4 and gives 400x800. createBitmap sizes the result to the
     * scaled image, and the filter flag smooths it.
     */
    private Bitmap scaleBitmap(Bitmap source, int boxWidth, int boxHeight) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, source.getWidth(), source.getHeight()), new RectF(0, 0, boxWidth, boxHeight), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

    }

    /**
     * Output width is the shorter of the top and bottom edges, and height the shorter of the left
     * and right edges, rounded. E.g. TL(0,0), TR(400,20), BL(10,600), BR(390,610): top 400.5 and
     * bottom 380.1 give width 380; left 600.1 and right 590.1 give height 590.
     */
    private Bitmap warpQuad(Bitmap mImage, float tlX, float tlY, float trX, float trY, float blX, float blY, float brX, float brY) {

        double targetWidthB = Math.sqrt(Math.pow((brX - blX), 2) + Math.pow((brY - blY), 2));
        double targetWidthT = Math.sqrt(Math.pow((trX - tlX), 2) + Math.pow((trY - tlY), 2));

        int targetWidth = (int) Math.round((targetWidthB < targetWidthT) ? targetWidthB : targetWidthT);

        double targetHeightR = Math.sqrt(Math.pow((trX - brX), 2) + Math.pow((trY - brY), 2));
        double targetHeightL = Math.sqrt(Math.pow((tlX - blX), 2) + Math.pow((tlY - blY), 2));

        int targetHeight = (int) Math.round((targetHeightR < targetHeightL) ? targetHeightR : targetHeightL);

        Mat matImg = new Mat(mImage.getHeight(), mImage.getHeight(), CvType.CV_8UC4);

        Utils.bitmapToMat(mImage, matImg);

        Mat matDest = new Mat(targetWidth, targetHeight, CvType.CV_8UC4);

        // Source corners are listed top-left, top-right, bottom-left, bottom-right and paired by
        // position with the destination corners (0,0), (w,0), (0,h), (w,h).
        // getPerspectiveTransform needs exactly four pairs in matching order.
        org.opencv.core.Point a = new org.opencv.core.Point(tlX, tlY);
        org.opencv.core.Point b = new org.opencv.core.Point(trX, trY);
        org.opencv.core.Point c = new org.opencv.core.Point(blX, blY);
        org.opencv.core.Point d = new org.opencv.core.Point(brX, brY);

        List<org.opencv.core.Point> source = new ArrayList<org.opencv.core.Point>();
        source.add(a);
        source.add(b);
        source.add(c);
        source.add(d);
        Mat startM = Converters.vector_Point2f_to_Mat(source);

        org.opencv.core.Point ocvPOut1 = new org.opencv.core.Point(0, 0);
        org.opencv.core.Point ocvPOut2 = new org.opencv.core.Point(targetWidth, 0);
        org.opencv.core.Point ocvPOut3 = new org.opencv.core.Point(0, targetHeight);
        org.opencv.core.Point ocvPOut4 = new org.opencv.core.Point(targetWidth, targetHeight);
        List<org.opencv.core.Point> dest = new ArrayList<org.opencv.core.Point>();
        dest.add(ocvPOut1);
        dest.add(ocvPOut2);
        dest.add(ocvPOut3);
        dest.add(ocvPOut4);
        Mat endM = Converters.vector_Point2f_to_Mat(dest);

        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(startM, endM);

        // warpPerspective writes an image of the given Size, width first, into matDest.
        Imgproc.warpPerspective(matImg, matDest, perspectiveTransform, new Size(targetWidth, targetHeight));

        // Falls back to the source bitmap when the conversion fails
        Bitmap result = mImage;

        try {
            // The output bitmap is RGB_565, so the alpha channel of the four-channel Mat is not
            // kept.
            Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
            Utils.matToBitmap(matDest, output);
            result = output;
        } catch (Exception e) {
            // Exceptions here are reported to Crashlytics instead of thrown, so the caller gets
            // the source bitmap back.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    /**
     * Intersects the chosen top, bottom, left and right lines into the four corner fields. If a
     * corner falls outside the small image, the responsible side line is dropped when its side has
     * another candidate and that line's extension leaves the frame; the whole computation then
     * reruns, and otherwise the corner is clamped. Each rerun removes one line from a list holding
     * more than one, so no list empties and the recursion ends.
     */
    private void detectCorners() {
        final LineSegment top = findTopLine();
        final LineSegment bottom = findBottomLine();
        final LineSegment left = findLeftLine();
        final LineSegment right = findRightLine();

        this.topLeft = intersect(top.start, top.end, left.start, left.end);
        this.topRight = intersect(top.start, top.end, right.start, right.end);
        this.bottomLeft = intersect(bottom.start, bottom.end, left.start, left.end);
        this.bottomRight = intersect(bottom.start, bottom.end, right.start, right.end);
        // Corners are checked in the order top-left, top-right, bottom-left, bottom-right, and
        // each call acts only on the first one found out of bounds. The top or bottom line is
        // tried before the side line.
        if (isOutOfBounds(topLeft)) {
            if (topLines.size() > 1 && extendsBeyondSidesCheck(top)) {
                removeLine(top, topLines);
                detectCorners();
            } else if (leftLines.size() > 1 && extendsBeyondTopBottom(left)) {
                removeLine(left, leftLines);
                detectCorners();
            } else {
                // Clamping happens when no alternative can be dropped, e.g. a single top candidate
                // whose extension meets the left line above the image.
                clampToBounds(topLeft);
            }
        } else if (isOutOfBounds(topRight)) {
            if (topLines.size() > 1 && extendsBeyondSidesCheck(top)) {
                removeLine(top, topLines);
                detectCorners();
            } else if (rightLines.size() > 1 && extendsBeyondTopBottomRight(right)) {
                removeLine(right, rightLines);
                detectCorners();
            } else {
                clampToBounds(topRight);
            }
        } else if (isOutOfBounds(bottomLeft)) {
            if (bottomLines.size() > 1 && extendsBeyondSides(bottom)) {
                removeLine(bottom, bottomLines);
                detectCorners();
            } else if (leftLines.size() > 1 && extendsBeyondTopBottom(left)) {
                removeLine(left, leftLines);
                detectCorners();
            } else {
                clampToBounds(bottomLeft);
            }
        } else if (isOutOfBounds(bottomRight)) {
            if (bottomLines.size() > 1 && extendsBeyondSides(bottom)) {
                removeLine(bottom, bottomLines);
                detectCorners();
            } else if (rightLines.size() > 1 && extendsBeyondTopBottomRight(right)) {
                removeLine(right, rightLines);
                detectCorners();
            } else {
                clampToBounds(bottomRight);
            }
        }
    }

    /**
     * Returns a new bitmap rotated by angle degrees. createBitmap sizes the result to the rotated
     * bounds, so a 90 degree turn swaps width and height.
     */
    public Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Shows the full bitmap, then starts detection. execute runs DetectLinesTask.onPreExecute at
     * once on the calling thread, which replaces the full bitmap with the frame-fitted copy.
     */
    public void showSourceImage() {
        this.imageView.setImageBitmap(this.sourceBitmap);
        new DetectLinesTask().execute();
    }

    /**
     * Detects the document edges in the background and shows the crop polygon
     */
    public class DetectLinesTask extends AsyncTask<Void, Void, Void> {

        /**
         * displayBitmap is the frame-fitted image the overlay is laid over. smallBitmap (240x320)
         * and mediumBitmap (360x480) are unfiltered stretched copies used for detection, so their
         * aspect ratio need not match the source.
         */
        Bitmap displayBitmap = null;
        Bitmap smallBitmap = null;
        Bitmap mediumBitmap = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Fresh lists each run, so detectCorners never sees lines left from an earlier image
            // or rotation.
            PerspectiveCrop.this.topLines = new ArrayList<LineSegment>();
            PerspectiveCrop.this.bottomLines = new ArrayList<LineSegment>();
            PerspectiveCrop.this.leftLines = new ArrayList<LineSegment>();
            PerspectiveCrop.this.rightLines = new ArrayList<LineSegment>();
            // When Expand was requested and the frame is not already expanded, the four image
            // edges become the only lines, so the corners land on the small bitmap's corners.
            // imageWidth, imageHeight and center are not updated in this branch.
            if (PerspectiveCrop.this.expandPending && !PerspectiveCrop.this.expanded) {
                Point topStart = new Point(0, 0);
                Point topEnd = new Point(this.smallBitmap.getWidth(), 0);
                topLines.add(new LineSegment(topStart, topEnd));
                Point leftStart = new Point(0, 0);
                Point leftEnd = new Point(0, this.smallBitmap.getHeight());
                leftLines.add(new LineSegment(leftStart, leftEnd));
                Point bottomStart = new Point(0, this.smallBitmap.getHeight());
                Point bottomEnd = new Point(this.smallBitmap.getWidth(), this.smallBitmap.getHeight());
                bottomLines.add(new LineSegment(bottomStart, bottomEnd));
                Point rightStart = new Point(this.smallBitmap.getWidth(), this.smallBitmap.getHeight());
                Point rightEnd = new Point(this.smallBitmap.getWidth(), 0);
                rightLines.add(new LineSegment(rightStart, rightEnd));
                PerspectiveCrop.this.expanded = true;
                PerspectiveCrop.this.expandPending = false;
            } else {
                // Any other run, including a second Expand press, performs detection and clears
                // both flags, so the overlay returns to detected corners.
                PerspectiveCrop.this.expanded = false;
                PerspectiveCrop.this.expandPending = false;
                PerspectiveCrop.this.imageWidth = this.smallBitmap.getWidth();
                PerspectiveCrop.this.imageHeight = this.smallBitmap.getHeight();

                final Point center = new Point(PerspectiveCrop.this.imageWidth / 2, PerspectiveCrop.this.imageHeight / 2);
                PerspectiveCrop.this.center = center;

                // The small bitmap is tried first. The medium one is only examined when some side
                // came back empty; each empty side is then filled from it, while sides found at
                // small size keep their own lines.
                HashMap<String, ArrayList<LineSegment>> smallLines = detectLines(this.smallBitmap);
                if (smallLines.get("top").size() == 0 || smallLines.get("bottom").size() == 0 || smallLines.get("left").size() == 0 || smallLines.get("right").size() == 0) {
                    HashMap<String, ArrayList<LineSegment>> mediumLines = detectLines(this.mediumBitmap);
                    if (smallLines.get("top").size() == 0) {
                        ArrayList<LineSegment> topLines = mediumLines.get("top");
                        for (int i = 0; i < topLines.size(); i++) {
                            // Maps 360x480 medium coordinates onto the 240x320 small grid by two
                            // thirds per axis, e.g. (180, 300) becomes (120, 200).
                            double x1 = topLines.get(i).start.x * 240 / 360;
                            double y1 = topLines.get(i).start.y * 320 / 480;
                            double x2 = topLines.get(i).end.x * 240 / 360;
                            double y2 = topLines.get(i).end.y * 320 / 480;
                            PerspectiveCrop.this.topLines.add(new LineSegment(new Point(x1, y1), new Point(x2, y2)));
                        }
                    } else {
                        PerspectiveCrop.this.topLines.addAll(smallLines.get("top"));
                    }
                    if (smallLines.get("bottom").size() == 0) {
                        ArrayList<LineSegment> bottomLines = mediumLines.get("bottom");
                        for (int i = 0; i < bottomLines.size(); i++) {
                            double x1 = bottomLines.get(i).start.x * 240 / 360;
                            double y1 = bottomLines.get(i).start.y * 320 / 480;
                            double x2 = bottomLines.get(i).end.x * 240 / 360;
                            double y2 = bottomLines.get(i).end.y * 320 / 480;
                            PerspectiveCrop.this.bottomLines.add(new LineSegment(new Point(x1, y1), new Point(x2, y2)));
                        }
                    } else {
                        PerspectiveCrop.this.bottomLines.addAll(smallLines.get("bottom"));
                    }
                    if (smallLines.get("left").size() == 0) {
                        ArrayList<LineSegment> leftLines = mediumLines.get("left");
                        for (int i = 0; i < leftLines.size(); i++) {
                            double x1 = leftLines.get(i).start.x * 240 / 360;
                            double y1 = leftLines.get(i).start.y * 320 / 480;
                            double x2 = leftLines.get(i).end.x * 240 / 360;
                            double y2 = leftLines.get(i).end.y * 320 / 480;
                            PerspectiveCrop.this.leftLines.add(new LineSegment(new Point(x1, y1), new Point(x2, y2)));
                        }
                    } else {
                        PerspectiveCrop.this.leftLines.addAll(smallLines.get("left"));
                    }
                    if (smallLines.get("right").size() == 0) {
                        ArrayList<LineSegment> rightLines = mediumLines.get("right");
                        for (int i = 0; i < rightLines.size(); i++) {
                            double x1 = rightLines.get(i).start.x * 240 / 360;
                            double y1 = rightLines.get(i).start.y * 320 / 480;
                            double x2 = rightLines.get(i).end.x * 240 / 360;
                            double y2 = rightLines.get(i).end.y * 320 / 480;
                            PerspectiveCrop.this.rightLines.add(new LineSegment(new Point(x1, y1), new Point(x2, y2)));
                        }
                    } else {
                        PerspectiveCrop.this.rightLines.addAll(smallLines.get("right"));
                    }

                } else {
                    PerspectiveCrop.this.topLines.addAll(smallLines.get("top"));
                    PerspectiveCrop.this.bottomLines.addAll(smallLines.get("bottom"));
                    PerspectiveCrop.this.leftLines.addAll(smallLines.get("left"));
                    PerspectiveCrop.this.rightLines.addAll(smallLines.get("right"));
                }
                // A side still empty after both sizes falls back to the matching image edge. Every
                // list thus has at least one line before detectCorners and the find*Line methods
                // read index 0.
                if (PerspectiveCrop.this.topLines.size() == 0) {
                    Point topStart = new Point(0, 0);
                    Point topEnd = new Point(this.smallBitmap.getWidth(), 0);
                    topLines.add(new LineSegment(topStart, topEnd));
                }
                if (PerspectiveCrop.this.leftLines.size() == 0) {
                    Point leftStart = new Point(0, 0);
                    Point leftEnd = new Point(0, this.smallBitmap.getHeight());
                    leftLines.add(new LineSegment(leftStart, leftEnd));
                }
                if (PerspectiveCrop.this.bottomLines.size() == 0) {
                    Point bottomStart = new Point(0, this.smallBitmap.getHeight());
                    Point bottomEnd = new Point(this.smallBitmap.getWidth(), this.smallBitmap.getHeight());
                    bottomLines.add(new LineSegment(bottomStart, bottomEnd));
                }
                if (PerspectiveCrop.this.rightLines.size() == 0) {
                    // This edge runs from bottom to top; intersect uses only the line through the
                    // points, not its direction.
                    Point rightStart = new Point(this.smallBitmap.getWidth(), this.smallBitmap.getHeight());
                    Point rightEnd = new Point(this.smallBitmap.getWidth(), 0);
                    rightLines.add(new LineSegment(rightStart, rightEnd));
                }

            }
            // Runs after either branch. The corner fields set here are read by onPostExecute on
            // the UI thread.
            detectCorners();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            List<PointF> pointsList = new ArrayList<>();
            // Scales each small-bitmap corner per axis to the display bitmap and rounds, e.g. x
            // 120 of 240 on a 400 wide display gives 200. The list order top-left, top-right,
            // bottom-left, bottom-right follows detectCorners.
            final float x1 = Math.round(topLeft.x * displayBitmap.getWidth() / smallBitmap.getWidth());
            final float y1 = Math.round(topLeft.y * displayBitmap.getHeight() / smallBitmap.getHeight());
            pointsList.add(new PointF(x1, y1));
            final float x2 = Math.round(topRight.x * displayBitmap.getWidth() / smallBitmap.getWidth());
            final float y2 = Math.round(topRight.y * displayBitmap.getHeight() / smallBitmap.getHeight());
            pointsList.add(new PointF(x2, y2));
            final float x3 = Math.round(bottomLeft.x * displayBitmap.getWidth() / smallBitmap.getWidth());
            final float y3 = Math.round(bottomLeft.y * displayBitmap.getHeight() / smallBitmap.getHeight());
            pointsList.add(new PointF(x3, y3));
            final float x4 = Math.round(bottomRight.x * displayBitmap.getWidth() / smallBitmap.getWidth());
            final float y4 = Math.round(bottomRight.y * displayBitmap.getHeight() / smallBitmap.getHeight());
            pointsList.add(new PointF(x4, y4));

            Map<Integer, PointF> pointFMap = mapPointsToCorners(null, pointsList);

            polygonView.setPoints(pointFMap);
            polygonView.setVisibility(View.VISIBLE);
            // The overlay is sized to the display bitmap plus the scanPadding dimension on each
            // side, and centered like the image in the frame.
            int padding = (int) getResources().getDimension(R.dimen.scanPadding);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(displayBitmap.getWidth() + 2 * padding, displayBitmap.getHeight() + 2 * padding);
            layoutParams.gravity = Gravity.CENTER;
            polygonView.setLayoutParams(layoutParams);
            applyButton.setEnabled(true);
            loadingLayout.setVisibility(View.GONE);
            // Rebuilds the menu so the Expand item shows the collapse icon when expanded is true
            // and the expand icon otherwise.
            invalidateOptionsMenu();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The display copy is made here on the UI thread because it needs the measured frame
            // size. The small and medium sizes are the ones the fixed 240, 320, 360 and 480
            // factors in doInBackground assume.
            Bitmap resizedBitmap = scaleBitmap(PerspectiveCrop.this.sourceBitmap, PerspectiveCrop.this.sourceFrame.getWidth(), PerspectiveCrop.this.sourceFrame.getHeight());
            PerspectiveCrop.this.imageView.setImageBitmap(resizedBitmap);
            this.displayBitmap = ((BitmapDrawable) PerspectiveCrop.this.imageView.getDrawable()).getBitmap();
            this.smallBitmap = Bitmap.createScaledBitmap(PerspectiveCrop.this.sourceBitmap, 240, 320, false);
            this.mediumBitmap = Bitmap.createScaledBitmap(PerspectiveCrop.this.sourceBitmap, 360, 480, false);
            loadingLayout.setVisibility(View.VISIBLE);
            applyButton.setEnabled(false);
            super.onPreExecute();
        }
    }

    /**
     * Class to define the line segment with the two end points
     */
    private class LineSegment {
        /**
         * Endpoints are held by reference. intersect ignores their order, but removeLine matches
         * start with start and end with end.
         */
        Point start = null;
        Point end = null;

        LineSegment(Point s, Point e) {
            this.start = s;
            this.end = e;
        }

    }

    /**
     * Bounds are inclusive: a point exactly on x = imageWidth or y = imageHeight counts as inside,
     * matching clampToBounds.
     */
    boolean isOutOfBounds(Point pt) {

        if (pt.x < 0 || pt.x > imageWidth) {
            return true;
        } else if (pt.y < 0 || pt.y > imageHeight) {

            return true;
        }
        return false;
    }

    /**
     * Tells whether a roughly horizontal line, extended, meets the left edge x=0 or the right edge
     * x=imageWidth above or below the image. detectCorners uses it to decide whether the top line
     * may be dropped.
     */
    boolean extendsBeyondSidesCheck(LineSegment line) {
        final Point left = new Point(0, 0);
        final Point leftBottom = new Point(0, imageHeight);
        LineSegment leftLine = new LineSegment(left, leftBottom);
        Point p = intersect(leftLine.start, leftLine.end, line.start, line.end);
        final Point right = new Point(imageWidth, 0);
        final Point rightBottom = new Point(imageWidth, imageHeight);
        LineSegment rightLine = new LineSegment(right, rightBottom);
        Point q = intersect(rightLine.start, rightLine.end, line.start, line.end);
        return (isOutOfBounds(p) || isOutOfBounds(q));
    }

    /**
     * For a roughly vertical line, tells whether its extension meets the top edge y=0 or the
     * bottom edge y=imageHeight left or right of the image; used for the left line.
     */
    boolean extendsBeyondTopBottom(LineSegment line) {
        final Point top = new Point(0, 0);
        final Point topRight = new Point(imageWidth, 0);
        LineSegment topLine = new LineSegment(top, topRight);
        Point p = intersect(topLine.start, topLine.end, line.start, line.end);
        final Point bottom = new Point(0, imageHeight);
        final Point bottomRight = new Point(imageWidth, imageHeight);
        LineSegment bottomLine = new LineSegment(bottom, bottomRight);
        Point q = intersect(bottomLine.start, bottomLine.end, line.start, line.end);
        return (isOutOfBounds(p) || isOutOfBounds(q));
    }

    /**
     * Same test as extendsBeyondSidesCheck, applied by detectCorners to the bottom line.
     */
    boolean extendsBeyondSides(LineSegment line) {
        final Point left = new Point(0, 0);
        final Point leftBottom = new Point(0, imageHeight);
        LineSegment leftLine = new LineSegment(left, leftBottom);
        Point p = intersect(leftLine.start, leftLine.end, line.start, line.end);
        final Point right = new Point(imageWidth, 0);
        final Point rightBottom = new Point(imageWidth, imageHeight);
        LineSegment rightLine = new LineSegment(right, rightBottom);
        Point q = intersect(rightLine.start, rightLine.end, line.start, line.end);
        return (isOutOfBounds(p) || isOutOfBounds(q));
    }

    /**
     * Same test as extendsBeyondTopBottom, applied by detectCorners to the right line.
     */
    boolean extendsBeyondTopBottomRight(LineSegment line) {
        final Point top = new Point(0, 0);
        final Point topRight = new Point(imageWidth, 0);
        LineSegment topLine = new LineSegment(top, topRight);
        Point p = intersect(topLine.start, topLine.end, line.start, line.end);
        Point bottom = new Point(0, imageHeight);
        Point bottomRight = new Point(imageWidth, imageHeight);
        LineSegment bottomLine = new LineSegment(bottom, bottomRight);
        Point q = intersect(bottomLine.start, bottomLine.end, line.start, line.end);
        return (isOutOfBounds(p) || isOutOfBounds(q));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_perspective);
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        IconDrawable iconDrawable = new IconDrawable(this, MaterialIcons.md_clear)
                .colorRes(R.color.white)
                .actionBarSize();
        ab.setHomeAsUpIndicator(iconDrawable);
        setTitle("");

        this.loadingLayout = (LinearLayout) findViewById(R.id.effectsdialog);
        this.loadingLayout.setVisibility(View.GONE);
        this.messageText = (TextView) findViewById(R.id.effecttext);
        this.applyButton = (Button) findViewById(R.id.apply_crop);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        this.imageView = (ImageView) findViewById(R.id.actualimage);
        Bundle extras = getIntent().getExtras();

        // The bitmap comes from the file named by the image-path extra, which is also stored into
        // ImageStore, or otherwise from the bitmap ImageStore already holds.
        if (extras != null && extras.containsKey("image-path")) {
            setTitle(extras.getString("pagetitle"));
            String newFileName = extras.getString("image-path");
            this.sourceBitmap = BitmapFactory.decodeFile(newFileName);
            ImageStore.instance.setBitmap(this.sourceBitmap);
            if (newFileName != null) {
                FirebaseCrashlytics.getInstance().log("imgpath:" + newFileName);
            } else {
                FirebaseCrashlytics.getInstance().log("path is null");
            }
        } else {
            this.sourceBitmap = ImageStore.instance.getBitmap();
            FirebaseCrashlytics.getInstance().log("currbitmap get from global object");
        }
        this.sourceFrame = findViewById(R.id.sourceFrame);
        this.polygonView = findViewById(R.id.polygonView);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlay);
        // Posting defers the first display until the layout is measured, since scaleBitmap needs
        // the frame's non-zero size.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                showSourceImage();
                imageLoaded = true;
            }
        });
        findViewById(R.id.crop_apply).setVisibility(View.GONE);
        // The apply button starts CropTask like the Crop menu item, but without the imageLoaded
        // check.
        findViewById(R.id.apply_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CropTask().execute();
            }
        });
        findViewById(R.id.cancel_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageStore instance = ImageStore.instance;
                // When ImageStore's savesEditedPage is set, the page is saved before finishing,
                // and it is cleared first so it is not saved twice.
                if (!instance.savesEditedPage) {
                    PerspectiveCrop.this.cancelled = true;
                    PerspectiveCrop.this.setResult(RESULT_OK);
                    PerspectiveCrop.this.finish();
                    return;
                }
                instance.savesEditedPage = false;
                new SaveEditedTask().execute();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both states add an item titled Expand and only its icon differs; onOptionsItemSelected
        // dispatches on titles, not item ids.
        if (!expanded) {
            MenuItem expandItem = menu.add("Expand");
            IconDrawable iconDrawable1 = new IconDrawable(this, MaterialCommunityIcons.mdi_arrow_expand)
                    .colorRes(R.color.white)
                    .actionBarSize();
            expandItem.setIcon(iconDrawable1);
            expandItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            MenuItem expandItem2 = menu.add("Expand");
            IconDrawable iconDrawable1 = new IconDrawable(this, MaterialCommunityIcons.mdi_arrow_collapse)
                    .colorRes(R.color.white)
                    .actionBarSize();
            expandItem2.setIcon(iconDrawable1);
            expandItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        MenuItem rotateRight = menu.add("RotateRight");
        IconDrawable iconDrawable2 = new IconDrawable(this, MaterialIcons.md_rotate_right)
                .colorRes(R.color.white)
                .actionBarSize();
        rotateRight.setIcon(iconDrawable2);
        rotateRight.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem crop = menu.add("Crop");
        IconDrawable iconDrawable3 = new IconDrawable(this, MaterialIcons.md_done)
                .colorRes(R.color.white)
                .actionBarSize();
        crop.setIcon(iconDrawable3);
        crop.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Home/up, drawn as a clear icon, leaves with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            PerspectiveCrop.this.setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        String title = item.getTitle().toString();
        if (title.equals("Crop")) {
            if (imageLoaded) {
                new CropTask().execute();
            }
        } else if (title.equals("RotateRight")) {
            if (imageLoaded) {
                // Rotates the full bitmap clockwise by 90 degrees and reruns detection on it, so
                // the earlier corners are discarded.
                this.sourceBitmap = rotateBitmap(this.sourceBitmap, 90);
                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlay);
                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        showSourceImage();
                        imageLoaded = true;
                    }
                });
            }
        } else if (title.equals("Expand")) {
            if (imageLoaded) {
                RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainlay);
                // Set before posting so the DetectLinesTask started by showSourceImage sees it.
                expandPending = true;
                mainLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        showSourceImage();
                        imageLoaded = true;
                    }
                });
            }
        }
        if (title.equals("Next")) {
            ImageStore instance = ImageStore.instance;
            if (!instance.savesEditedPage) {
                PerspectiveCrop.this.setResult(Activity.RESULT_OK);
                PerspectiveCrop.this.finish();
            } else {
                instance.savesEditedPage = false;
                new SaveEditedTask().execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pre-execute restores the frame-fitted display, the background step warps the overlay
     * quadrilateral at full resolution, and post-execute publishes the result.
     */
    public class CropTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            PerspectiveCrop.this.loadingLayout.setVisibility(View.GONE);
            // The cropped bitmap replaces the one in ImageStore. When savesEditedPage is set, the
            // page is saved before finishing; otherwise the activity finishes with RESULT_OK.
            ImageStore.instance.setBitmap(croppedBitmap);
            ImageStore instance = ImageStore.instance;
            if (!instance.savesEditedPage) {
                PerspectiveCrop.this.setResult(RESULT_OK);
                PerspectiveCrop.this.finish();
            } else {
                instance.savesEditedPage = false;
                new SaveEditedTask().execute();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            PerspectiveCrop.this.loadingLayout.setVisibility(View.VISIBLE);
            PerspectiveCrop.this.messageText.setText("Please wait..");
            PerspectiveCrop.this.applyButton.setEnabled(false);
            // Resets the view to the frame-fitted bitmap, so cropToPolygon's display-to-source
            // ratio uses the size the overlay points were placed against.
            Bitmap resizedBitmap = scaleBitmap(PerspectiveCrop.this.sourceBitmap, PerspectiveCrop.this.sourceFrame.getWidth(), PerspectiveCrop.this.sourceFrame.getHeight());
            PerspectiveCrop.this.imageView.setImageBitmap(resizedBitmap);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            croppedBitmap = cropToPolygon(sourceBitmap, polygonView.getPoints());
            return null;
        }
    }

    /**
     * Calls ImageStore.savePage with Edited off the UI thread while the wait message shows, then
     * finishes with RESULT_OK.
     */
    public class SaveEditedTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voidArr) {
            ImageStore.instance.savePage("Edited");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            PerspectiveCrop.this.loadingLayout.setVisibility(View.GONE);
            PerspectiveCrop.this.setResult(RESULT_OK);
            PerspectiveCrop.this.finish();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            PerspectiveCrop.this.loadingLayout.setVisibility(View.VISIBLE);
            PerspectiveCrop.this.messageText.setText("Please wait..");
            super.onPreExecute();
        }
    }

}
