/*
 * Draws a ring that fills clockwise from twelve o'clock as a countdown runs, and asks the voice
 * controller service to close when it completes. start builds a linear animator from 0 to 1, and
 * each update passes through drawProgress, which turns the value into a sweep angle and
 * invalidates the view. onDraw paints a pie wedge into an off-screen bitmap, erases its centre
 * with a clearing paint, then copies the bitmap to the view's canvas. onSizeChanged creates that
 * bitmap and the bounds, and onDraw relies on both.
 */
package com.cyvitra.textdrive.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.services.VoiceControllerService;

import java.util.concurrent.TimeUnit;

public class TimerView extends View {
    /**
     * Ring width as a fraction of the view's width; a 500 px wide view gets a 30 px ring.
     */
    private static final float THICKNESS_SCALE = 0.06f; // 6%
    /**
     * Canvas angles run clockwise from three o'clock, so 270 degrees points straight up.
     */
    private static final int ARC_START_ANGLE = 270; // 12 o' clock

    /**
     * Paints with CLEAR mode, which turns the pixels it covers fully transparent and is used to
     * hollow out the wedge.
     */
    private final Paint mEraserPaint;
    private final Paint mCirclePaint;

    /**
     * Outer bounds cover the whole view; inner bounds are inset by the ring thickness. Both are
     * rebuilt by updateBounds.
     */
    private RectF mCircleOuterBounds;
    private RectF mCircleInnerBounds;
    /**
     * From 0 to 360; at 0, onDraw draws nothing but the cleared bitmap.
     */
    private float mCircleSweepAngle;

    /**
     * Drawing into a separate bitmap lets the CLEAR paint remove the ring's centre without
     * touching what the view's own canvas already holds.
     */
    private Bitmap mBitmap;
    private Canvas mCanvas;

    private ValueAnimator mTimerAnimator;

    public TimerView(Context context) {
        this(context, null);
    }

    public TimerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public TimerView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        int circleColor = Color.RED;
        if (attributeSet != null) {
            // Reads circleColor from the layout; views built in code pass no attributes and keep
            // red.
            TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.TimerView);
            if (attributes != null) {
                // Red is used when the attribute is unset or no attributes are given.
                circleColor = attributes.getColor(R.styleable.TimerView_circleColor, Color.RED);
                // A TypedArray must be recycled once its values are read.
                attributes.recycle();
            }
        }

        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(circleColor);

        mEraserPaint = new Paint();
        mEraserPaint.setAntiAlias(true);
        mEraserPaint.setColor(Color.TRANSPARENT);
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keep the view square, sized by its width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Initialize and/or resize our off-screen bitmap
        if ((w != oldw) || (h != oldh)) {
            // ARGB_8888 keeps an alpha channel, so cleared pixels stay transparent when copied to
            // the screen. The bitmap is only replaced when the size really differs.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mBitmap.eraseColor(Color.TRANSPARENT);
            mCanvas = new Canvas(mBitmap);
        }

        super.onSizeChanged(w, h, oldw, oldh);

        // Update our bounds
        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clean our bitmap
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // A stopped or reset timer has angle 0, so only the empty bitmap is copied.
        if (mCircleSweepAngle > 0) {
            // Draw the circle's arc segment
            mCanvas.drawArc(mCircleOuterBounds, ARC_START_ANGLE, mCircleSweepAngle, true, mCirclePaint);

            // Erase the center of the circle resulting in a ring instead of a circle
            mCanvas.drawOval(mCircleInnerBounds, mEraserPaint);
        }

        // Draw the bitmap on the View's canvas
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    /**
     * Any running timer is cancelled first. Duration is the given seconds in ms, so 10 s gives
     * 10000 ms; with the linear interpolator, 2.5 s in gives 0.25, which is 90 degrees.
     */
    public void start(int timeInSecs) {
        stop();
        mTimerAnimator = ValueAnimator.ofFloat(0, 1);
        mTimerAnimator.setDuration(TimeUnit.SECONDS.toMillis(timeInSecs));
        mTimerAnimator.setInterpolator(new LinearInterpolator());
        mTimerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated value arrives boxed as a Float.
                drawProgress((float) valueAnimator.getAnimatedValue());
            }
        });
        mTimerAnimator.start();
    }

    public void stop() {
        // cancel fires no update, so the ring stays at its last angle until start runs again.
        if (mTimerAnimator != null && mTimerAnimator.isRunning()) {
            mTimerAnimator.cancel();
            mTimerAnimator = null;
        }
    }

    private void drawProgress(float ratio) {
        // For example, a ratio of 0.5 gives 180 degrees.
        mCircleSweepAngle = 360 * ratio;
        invalidate();
        // Only the animator's final value of 1 gives exactly 360, so onFinish runs once per
        // completed timer. Since invalidate only schedules a draw, a reset in onFinish shows up in
        // that draw.
        if (mCircleSweepAngle == 360.0f) {
            onFinish();
        }
    }

    /**
     * With no service instance, nothing happens and the full ring stays drawn. Otherwise the ring
     * is cleared and 150 and false are passed to closeService.
     */
    public void onFinish() {
        if (VoiceControllerService.instance != null) {
            mCircleSweepAngle = 0f;
            VoiceControllerService.instance.closeService(150, false);
        }
    }

    /**
     * With a 500 px square view, the thickness is 30, the outer bounds are (0,0,500,500) and the
     * inner bounds are (30,30,470,470).
     */
    private void updateBounds() {
        // Ring thickness relative to the view's width
        float thickness = getWidth() * THICKNESS_SCALE;

        // Update our circle's bounds
        mCircleOuterBounds = new RectF(0, 0, getWidth(), getHeight());

        // Update the circle's inner bounds based on the current thickness
        mCircleInnerBounds = new RectF(
                mCircleOuterBounds.left + thickness,
                mCircleOuterBounds.top + thickness,
                mCircleOuterBounds.right - thickness,
                mCircleOuterBounds.bottom - thickness);

        // Update the view
        invalidate();
    }
}
