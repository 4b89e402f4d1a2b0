/*
 * An ImageView that draws through a matrix made of two parts. fitMatrix places the image as the
 * chosen scale type would, and zoomMatrix holds the user's zoom and pan on top of it. Touch events
 * feed a pinch detector and a gesture detector that call zoomBy, while single-finger moves call
 * panBy. Both change zoomMatrix, after which applyMatrix rebuilds drawMatrix, pulls the image back
 * over the view and sets it. A new image, a new size or a new scale type resets the zoom to 1.
 */
package com.clockbyte.vkgroupwatcher.customcontrols;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom with a pinch or a double tap and pan while zoomed. The scale type
 * set on it decides how the image fits at zoom 1; the zoom is applied on top of that fit.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper bound of currentScale; the lower bound is 1, the plain fit, so the image is never
     * shown smaller than its fit.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * Factor a double tap applies from the fitted state, so zoom 1 becomes 2.5.
     */
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * Set from ImageView's constructor before the field initializers run, so it has no
     * initializer of its own.
     */
    private ScaleType userScaleType;
    /**
     * Rebuilt from the drawable's and the view's sizes on every applyMatrix call.
     */
    private Matrix fitMatrix;
    /**
     * Zoom and pan in view coordinates, applied after the fit; its scale factor always equals
     * currentScale.
     */
    private Matrix zoomMatrix;
    /**
     * fitMatrix followed by zoomMatrix; this is the matrix drawn and the one used to map the image
     * bounds.
     */
    private Matrix drawMatrix;
    private float currentScale = 1f;
    /**
     * Position of the previous touch event, so each move pans by the distance travelled since
     * then.
     */
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        fitMatrix = new Matrix();
        zoomMatrix = new Matrix();
        drawMatrix = new Matrix();
        // FIT_CENTER matches ImageView's own default when no type was set during construction.
        if (userScaleType == null) userScaleType = ScaleType.FIT_CENTER;
        // Calls super directly so the overriding setScaleType does not overwrite userScaleType
        // with MATRIX.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the rest of the gesture, including
                // a second tap.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image goes back to its fit; a fitted one zooms in around the tap.
                if (currentScale > 1f) resetZoom();
                else zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The view always draws through its matrix; the requested type only shapes the fit.
        userScaleType = scaleType;
        super.setScaleType(ScaleType.MATRIX);
        // The fit depends on the type, so an existing zoom would no longer line up with it.
        resetZoom();
    }

    @Override
    public ScaleType getScaleType() {
        return userScaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new image starts at zoom 1, and this also recomputes the fit for the new image's
        // size.
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // applyMatrix does nothing while the view has no size, so the first layout is where the
        // image is first placed.
        resetZoom();
    }

    public float getCurrentZoom() {
        return currentScale;
    }

    public void resetZoom() {
        // Called from ImageView's constructor too, before the matrices exist.
        if (zoomMatrix == null) return;
        zoomMatrix.reset();
        currentScale = 1f;
        applyMatrix();
    }

    void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the new zoom to the range 1 to MAX_SCALE and rescales factor so the matrix
        // changes by only the allowed amount. For example, at zoom 3 a factor of 2 asks for 6,
        // which is clamped to 4, so the matrix is scaled by 4/3.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, currentScale * factor));
        factor = newScale / currentScale;
        currentScale = newScale;
        // Scaling about the focus point keeps the point under the fingers or the tap fixed on
        // screen.
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    void panBy(float dx, float dy) {
        // A move may push the image past an edge here; applyMatrix pulls it back.
        zoomMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /**
     * Whether the zoomed image can still move so that more of it shows on the given side
     * (negative: left, positive: right).
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getImageRect();
        // At zoom 1 the image cannot be panned, so the pager is always free to turn the page.
        if (rect == null || currentScale <= 1f) return false;
        // The half-pixel margin absorbs float rounding, so an edge sitting at 0 or at the view
        // width counts as reached.
        if (direction < 0) return rect.left < -0.5f;
        return rect.right > getWidth() + 0.5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and their callbacks may already have changed the zoom
        // before the switch below runs.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The last point is reset on a down event and when a finger lifts, so the next
                // move is measured from a fresh position.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && currentScale > 1f)
                    panBy(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        // Always consumes the event, so the view keeps receiving the whole gesture.
        return true;
    }

    private RectF getImageRect() {
        Drawable drawable = getDrawable();
        // A drawable without an intrinsic size, such as a ColorDrawable that reports -1, has no
        // bounds to map.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return null;
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }

    private void applyMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before layout or without an image there is nothing to place; a later size change or a
        // new image runs this again.
        if (drawable == null || viewWidth == 0 || viewHeight == 0) return;
        computeFitMatrix(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), viewWidth, viewHeight);
        drawMatrix.set(fitMatrix);
        drawMatrix.postConcat(zoomMatrix);

        // Keeps the zoomed image over the view: a side larger than the view may not leave a gap,
        // a smaller side is centred.
        RectF rect = getImageRect();
        if (rect != null && currentScale > 1f) {
            // For example, a view 1000 wide showing an image 2000 wide with left at 100 has a gap
            // on the left, which gives dx = -100.
            float dx = fixTranslation(rect.left, rect.right, viewWidth);
            float dy = fixTranslation(rect.top, rect.bottom, viewHeight);
            // The correction also goes into zoomMatrix, so the clamp carries over to later zooms
            // and pans.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    private static float fixTranslation(float start, float end, int viewSize) {
        // A side no larger than the view is centred: start 100 and end 500 in a 1000-wide view
        // give (1000 - 100 - 500) / 2 = 200, moving the image to 300..700.
        if (end - start <= viewSize) return (viewSize - start - end) / 2f;
        // A larger side is pulled back only when one of its edges leaves a gap; otherwise it stays
        // where it is.
        if (start > 0) return -start;
        if (end < viewSize) return viewSize - end;
        return 0;
    }

    private void computeFitMatrix(int drawableWidth, int drawableHeight, int viewWidth, int viewHeight) {
        fitMatrix.reset();
        // An image without an intrinsic size keeps the identity fit.
        if (drawableWidth <= 0 || drawableHeight <= 0) return;
        RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
        RectF dst = new RectF(0, 0, viewWidth, viewHeight);
        float scale;
        switch (userScaleType) {
            // MATRIX keeps the identity fit, so the zoom applies to the image at its own pixel
            // size.
            case MATRIX:
                break;
            case FIT_XY:
                fitMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                break;
            case FIT_START:
                fitMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                fitMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
                break;
            case CENTER:
                // CENTER does not scale, only centres; rounding keeps the image on whole pixels.
                fitMatrix.setTranslate(Math.round((viewWidth - drawableWidth) / 2f), Math.round((viewHeight - drawableHeight) / 2f));
                break;
            case CENTER_CROP:
                // Scales by the larger ratio so both sides cover the view. For example, a 200x100
                // image in a 400x400 view uses max(2, 4) = 4, giving 800x400 shifted by -200
                // horizontally.
                scale = Math.max((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
                fitMatrix.setScale(scale, scale);
                fitMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
                break;
            case CENTER_INSIDE:
                // Uses the smaller ratio but never scales up. For example, a 200x100 image in a
                // 400x400 view stays at scale 1 and is placed at (100, 150).
                scale = Math.min(1f, Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight));
                fitMatrix.setScale(scale, scale);
                fitMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f, (viewHeight - drawableHeight * scale) / 2f);
                break;
            default:
                // FIT_CENTER and any other type fall back to an aspect-preserving fit centred in
                // the view.
                fitMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                break;
        }
    }
}
