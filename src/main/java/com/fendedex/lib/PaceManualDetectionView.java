/*
 * An ImageView that shows a decoded photo scaled to fit and centred, draws a numbered four-corner
 * outline over it, lets the user drag the corners with one or two fingers, and passes the corners
 * to a native warp. loadImage decodes the file and keeps its raw bytes. fitImage runs from
 * loadImage and from onMeasure once both a bitmap and a size exist; it resizes the bitmap, centres
 * it and places the default corners. The corners and cornerBounds lists share indexes and are kept
 * in resized-image coordinates: touch and drawing add the centring offset, and doWarpTransform
 * divides by scale.
 */
package com.fendedex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class PaceManualDetectionView extends ImageView {

    /*
     * Globals
     */
    private ArrayList<PointF> corners = null;

    /**
     * One hit box per corner, at the same index as its point in corners, 140 pixels square around
     * it. It moves with the corner on every drag step.
     */
    private ArrayList<RectF> cornerBounds = null;

    private Bitmap bitmap = null;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * The product of all fit factors applied since the last load. It is 0 until the first
     * successful loadImage sets it to 1.
     */
    private float scale = 0.0f;
    /**
     * The left margin that centres the resized bitmap. It is added when drawing and when
     * hit-testing touches.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * The last position of the first drag, used to turn each move into a delta.
     */
    private float lastTouchX = 0.0f;
    private float lastTouchY = 0.0f;
    private float lastTouchX2 = 0.0f;
    private float lastTouchY2 = 0.0f;
    /**
     * The corner dragged by the first pointer, or -1 when none is held.
     */
    private int activeIndex = -1;
    private int activeIndex2 = -1;

    private Rect imageRect = null;
    private Path outlinePath = null;
    private Paint fillPaint = null;
    private Paint ovalPaint = null;
    private Paint textPaint = null;

    private GestureDetector gestureDetector = null;

    /**
     * The encoded file contents passed unchanged to the native warp.
     */
    private byte[] imageBytes = null;

    /*
     * Constructor 1
     */
    public PaceManualDetectionView(Context con) {
        super(con);
        initialize(con);
    }

    /*
     * Constructor 2
     */
    public PaceManualDetectionView(Context con, AttributeSet attrs) {
        super(con, attrs);
        initialize(con);
    }

    /*
     * Constructor 3
     */
    public PaceManualDetectionView(Context con, AttributeSet attrs,
            int defStyle) {
        super(con, attrs, defStyle);
        initialize(con);
    }

    public boolean doWarpTransform(String outPath) {
        // Nothing is warped until loadImage has read the file bytes and the view has been measured,
        // which places the corners. The raw encoded file, not the bitmap, is handed to the native call.
        if (imageBytes != null && imageBytes.length > 0 && corners.size() == 4) {

            int cornerCount = 4;
            int[] tx = new int[cornerCount];
            int[] ty = new int[cornerCount];

            // map corners back to the original image coordinates
            for (int i = 0; i < cornerCount; i++) {
                // The integer cast truncates. For example, a corner at x=540 with scale 0.36 maps
                // to 1500 in the decoded image.
                tx[i] = (int) (corners.get(i).x / scale);
                ty[i] = (int) (corners.get(i).y / scale);
            }

            int resWidth = 1020;
            int resHeight = 632;
            int finalSaturation = 100;

            // Only a return code of 1 counts as success.
            int code = PaceDetectPaper.WarpManual(imageBytes.length, 0, 0,
                    imageBytes, 7,
                    tx[0], ty[0], tx[1], ty[1], tx[2], ty[2], tx[3], ty[3],
                    resWidth, resHeight, finalSaturation, outPath);
            if (code == 1) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    public boolean loadImage(String filePath) {
        // The previous bitmap is recycled and its bytes dropped before decoding the new file, so a
        // failed load leaves no image drawn and nothing to warp.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        imageBytes = null;

        File src = new File(filePath);
        if (src.exists()) {
            bitmap = BitmapFactory.decodeFile(filePath);
            if(bitmap != null){
                FileInputStream fis;
                try {
                    fis = new FileInputStream(src);
                    imageBytes = new byte[fis.available()];
                    fis.read(imageBytes);
                    fis.close();
                } catch (FileNotFoundException e) {
                    return false;
                } catch (IOException e) {
                    return false;
                }
            } else {
                // Decoding failed and the old bitmap was already released, so a redraw clears the
                // view.
                postInvalidate();
                return false;
            }
            
            // Scale is taken against the decoded image; fitImage multiplies it by each fit.
            scale = 1.0f;
            fitImage();
            postInvalidate();
            return true;
        }

        postInvalidate();
        return false;
    }

    /**
     * This is called when the view is measured. If some measurement has
     * changed, then the image has to be scaled in order to paint
     * content to the new dimensions.
     * 
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken from the specs regardless of their mode. The refit happens only on an
        // actual size change, because fitImage resets the corners and would otherwise discard the
        // user's edits on every layout pass.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        if (width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;
            fitImage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        int count = rawEvent.getPointerCount();
        // Returning true consumes events with three or more pointers, so the corners stay where
        // they are.
        if (count > 2) {
            // no support for 3 or more touch points
            return true;
        }

        // The double-tap detector gets the first look, and a double tap it handles is not treated
        // as a drag.
        if (gestureDetector.onTouchEvent(rawEvent)) {
            return true;
        }

        int actionIndex = rawEvent.getActionIndex();
        int pointerId = rawEvent.getPointerId(actionIndex);

        // The first drag always follows pointer index 0. When only one pointer is left and its id
        // is 1, the second drag follows that same pointer, so a second finger lifted last keeps
        // its corner.
        float x = rawEvent.getX(0);
        float y = rawEvent.getY(0);
        // A value of -1 marks that there is no second point, and the x2 >= 0 checks below rely on
        // it.
        float x2 = -1.0f;
        float y2 = -1.0f;
        if (count == 2) {
            x2 = rawEvent.getX(1);
            y2 = rawEvent.getY(1);
        } else if (count == 1 && pointerId == 1) {
            x2 = rawEvent.getX(0);
            y2 = rawEvent.getY(0);
        }

        switch (rawEvent.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // Each down re-runs the hit test for both drags. When boxes overlap, the first box in
            // list order wins.
            activeIndex = -1;
            activeIndex2 = -1;
            for (int i = 0; i < cornerBounds.size(); i++) {
                // The test runs on a copy, because stored boxes are in image coordinates and must
                // not pick up the view offset.
                RectF r = new RectF(cornerBounds.get(i));
                r.offset(offsetX, offsetY);
                if (r.contains(x, y)) {
                    if (activeIndex == -1) {
                        lastTouchX = x;
                        lastTouchY = y;
                        activeIndex = i;
                    }
                }
                if (x2 >= 0 && y2 >= 0 && r.contains(x2, y2)) {
                    if (activeIndex2 == -1) {
                        lastTouchX2 = x2;
                        lastTouchY2 = y2;
                        activeIndex2 = i;
                    }
                }
            }

            return true;

        case MotionEvent.ACTION_MOVE:
            // The same delta moves the corner and its box, so they stay aligned. For example, a
            // finger going from x=300 to x=310 moves both by 10.
            float dx = (x - lastTouchX);
            float dy = (y - lastTouchY);
            if (activeIndex >= 0) {
                RectF rx = cornerBounds.get(activeIndex);
                rx.offset(dx, dy);
                PointF px = corners.get(activeIndex);
                px.offset(dx, dy);
                lastTouchX = x;
                lastTouchY = y;
            }
            if (x2 >= 0 && y2 >= 0) {
                dx = (x2 - lastTouchX2);
                dy = (y2 - lastTouchY2);
                if (activeIndex2 >= 0) {
                    RectF rx = cornerBounds.get(activeIndex2);
                    rx.offset(dx, dy);
                    PointF px = corners.get(activeIndex2);
                    px.offset(dx, dy);
                    lastTouchX2 = x2;
                    lastTouchY2 = y2;
                }
            }
            invalidate();
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            Log.i("PACE_LOG_AFFINE", "touch index = " + actionIndex
                    + "  touch id = " + pointerId);
            // A release ends the drag by pointer id: id 0 clears the first drag and id 1 the
            // second.
            if (pointerId == 0)
                activeIndex = -1;
            if (pointerId == 1)
                activeIndex2 = -1;
            return true;
        }

        // Actions not handled above, such as cancel, go to the ImageView default.
        return super.onTouchEvent(rawEvent);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Releases the bitmap and clears the corner state.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        corners.clear();
        cornerBounds.clear();
        // The paints keep their colours, so a view attached again draws as before.
        outlinePath.reset();
        invalidate();
        super.onDetachedFromWindow();
    }

    /**
     * Called when the view needs to be redrawn.
     * 
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        // The destination rectangle is rebuilt from the current offsets and the resized size
        // before each draw.
        imageRect.left = offsetX;
        imageRect.top = offsetY;
        imageRect.right = offsetX + imageWidth;
        imageRect.bottom = offsetY + imageHeight;
        canvas.drawBitmap(bitmap, null, imageRect, null);

        int count = corners.size();

        outlinePath.reset();
        // The outline joins the corners in list order and closes back to corner 0, starting with
        // the top-left, top-right, bottom-right, bottom-left order set by resetCorners.
        outlinePath.moveTo(corners.get(0).x, corners.get(0).y);
        for (int i = 1; i < count; i++) {
            outlinePath.lineTo(corners.get(i).x, corners.get(i).y);
        }
        outlinePath.lineTo(corners.get(0).x, corners.get(0).y);
        outlinePath.offset(offsetX, offsetY);
        canvas.drawPath(outlinePath, fillPaint);

        RectF rf = new RectF();
        for (int i = 0; i < count; i++) {
            RectF r = cornerBounds.get(i);
            rf.left = r.left;
            rf.top = r.top;
            rf.right = r.right;
            rf.bottom = r.bottom;
            rf.offset(offsetX, offsetY);
            canvas.drawOval(rf, ovalPaint);

            // Align.CENTER centres the label horizontally. The baseline is shifted by half of
            // descent plus ascent (ascent is negative), which centres the digit vertically in the
            // oval.
            int xCenter = (int) rf.left + (int) (rf.width() / 2);
            int yCenter = (int) (rf.bottom
                    - rf.height() / 2 - ((textPaint.descent() + textPaint
                            .ascent()) / 2));
            // The labels 1 to 4 follow list order, which is also the order the points are passed
            // to the warp.
            canvas.drawText(Integer.toString(i + 1), xCenter, yCenter,
                    textPaint);
        }
    }

    private void initialize(Context con) {
        // All objects are created here, before any measure, touch or draw callback can use them.
        corners = new ArrayList<PointF>();

        cornerBounds = new ArrayList<RectF>();

        imageRect = new Rect();

        outlinePath = new Path();

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(70, 0, 204, 255));

        ovalPaint = new Paint();
        ovalPaint.setStyle(Paint.Style.FILL);
        ovalPaint.setColor(Color.argb(130, 0, 0, 255));

        textPaint = new Paint();
        textPaint.setColor(Color.YELLOW);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40.0f);

        gestureDetector = new GestureDetector(con, new DoubleTapListener());
    }

    /**
     * Resize input bitmap to fit the view and reset the corners inside it.
     */
    private void fitImage() {
        Log.i("info", "resetData start " + "\n");
        // This returns until both a size and a bitmap exist, so whichever of loadImage and
        // onMeasure comes last does the fit.
        if (viewWidth <= 0 || viewHeight <= 0 || bitmap == null) {
            return;
        }

        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // The smaller ratio is used so the image fits both dimensions. For example, a 3000x4000
        // image in a 1080x1920 view gives ratios 0.36 and 0.48. The fit is 0.36, giving
        // 1080x1440 with offsetY (1920-1440)/2 = 240.
        float wr = (float) viewWidth / imageWidth;
        float hr = (float) viewHeight / imageHeight;

        float fit = (wr > hr) ? hr : wr;
        // The bitmap is replaced by its resized copy, and all drawing and corner coordinates use
        // this size. A re-measure fits that copy again, so scale keeps the product of the fits and
        // still maps corners back to the decoded image.
        scale *= fit;
        bitmap = ResizeImage.getResizedBitmap(bitmap, fit);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();

        offsetX = (viewWidth - imageWidth) / 2;
        offsetY = (viewHeight - imageHeight) / 2;
        Log.i("info", "corner count = " + Integer.toString(corners.size())
                + "\n");
        // Every fit discards the user's corner positions and restores the default rectangle.
        resetCorners(false);
        Log.i("info", "resetData finish " + "\n");
    }

    private void resetCorners(boolean andEdges) {
        corners.clear();

        // Corners are inset 80 pixels from each edge. For example, with a 1080x1440 image newWidth
        // is 920, giving corners (80,80), (1000,80), (1000,1360) and (80,1360).
        float imgWidthOffset = 80.0f, imgHeightOffset = 80.0f;
        int newWidth = imageWidth - 140 - 20;
        int newHeight = imageHeight - 140 - 20;

        PointF p = new PointF();
        p.x = imgWidthOffset;
        p.y = imgHeightOffset;
        corners.add(p);
        PointF p1 = new PointF();
        p1.x = p.x + newWidth;
        p1.y = p.y;
        corners.add(p1);
        PointF p2 = new PointF();
        p2.x = p1.x;
        p2.y = p1.y + newHeight;
        corners.add(p2);
        PointF p3 = new PointF();
        p3.x = p.x;
        p3.y = p2.y;
        corners.add(p3);

        cornerBounds.clear();
        for (int i = 0; i < corners.size(); i++) {
            RectF b = new RectF();
            // With the 80 pixel inset, each box reaches 10 pixels from the image edge.
            float d = 70.0f;
            float x = corners.get(i).x;
            float y = corners.get(i).y;
            b.left = x - d;
            b.top = y - d;
            b.right = x + d;
            b.bottom = y + d;
            cornerBounds.add(b);
        }

        // The double-tap path asks for a redraw here. loadImage posts its own redraw after
        // fitting.
        if (andEdges) {
            postInvalidate();
        }
    }

    private final class DoubleTapListener extends
            GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            // Only the corners return to their defaults. The bitmap, scale and offsets stay
            // unchanged.
            resetCorners(true);
            return true;
        }
    }
}
