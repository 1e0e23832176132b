/*
 * Lets a pinch gesture zoom everything drawn inside this layout. Every touch goes to a
 * ScaleGestureDetector, whose OnPinchListener turns the finger span into a zoom value and passes
 * it to scale(). scale() stores the factor and pivot and calls invalidate(), and dispatchDraw
 * applies them to the children's drawing. The listener keeps the zoom reached by earlier pinches
 * in incScaleFactor, so each new pinch continues from where the last one ended.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.ralmelor.bc.utils.BCUtils;

import java.util.logging.Level;

public class ZoomView extends FrameLayout {
	/**
	 * Fed every touch event by the listener set in init.
	 */
	ScaleGestureDetector scaleGestureDetector;
	/**
	 * The factor actually drawn; 1 means unzoomed.
	 */
	float mScaleFactor = 1f;
	/**
	 * The point the zoom scales around; set to the focus where the current pinch began.
	 */
	float mPivotX, mPivotY;

	public ZoomView(Context context) {
		super(context);
		init(context);
	}

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZoomView(Context context, AttributeSet attrs, int flags) {
		super(context, attrs, flags);
		init(context);
	}

	void init(Context context) {
		scaleGestureDetector = new ScaleGestureDetector(context, new OnPinchListener(this));
		setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The listener returns true, so this view consumes every touch and only the scale
				// detector sees the events.
				scaleGestureDetector.onTouchEvent(event);
				return true;
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The canvas is saved and later restored so the zoom applies only to the children drawn
		// here, not to anything drawn on the canvas afterwards.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(mScaleFactor, mScaleFactor, mPivotX, mPivotY);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	public void scale(float scaleFactor, float pivotX, float pivotY) {
		// Doubles the distance from 1: an input of 1.5 gives 2, and 0.8 gives 0.6.
		mScaleFactor = 1+(scaleFactor-1)*2;
		mPivotX = pivotX;
		mPivotY = pivotY;
		BCUtils.log(Level.INFO, "scale "+scaleFactor+" "+pivotX+" "+pivotY);
		invalidate();
	}

	/**
	 * Resets only the drawn factor. The listener's incScaleFactor is untouched, so the next pinch
	 * resumes from the accumulated value.
	 */
	public void restore() {
		mScaleFactor = 1f;
		invalidate();
	}

	private class OnPinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		float startingSpan;
		float endSpan;
		float startFocusX;
		float startFocusY;
		ZoomView mZoomableLayout;
		/**
		 * The total of (lastScale - 1) over all finished pinches; starts at 0.
		 */
		float incScaleFactor = 0;
		float lastScale = 0;

		public OnPinchListener(ZoomView zoomableLayout) {
			mZoomableLayout = zoomableLayout;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			startingSpan = detector.getCurrentSpan();
			startFocusX = detector.getFocusX();
			startFocusY = detector.getFocusY();
			BCUtils.log(Level.INFO,"onScaleBegin");
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The ratio to the span at the start of this pinch: spreading the fingers from 200px
			// to 300px gives 1.5.
			lastScale = detector.getCurrentSpan() / startingSpan;
			// On the first pinch this passes 0 + 1.5. If that pinch ended at 1.5, incScaleFactor
			// is 0.5, and a second pinch reaching 1.2 passes 1.7, which scale() maps to 2.4.
			mZoomableLayout.scale(incScaleFactor+lastScale, startFocusX, startFocusY);
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Adds this pinch's final gain to incScaleFactor so the next pinch starts from the
			// zoom reached here.
			incScaleFactor+=(lastScale-1);
			BCUtils.log(Level.INFO,"onScaleEnd "+incScaleFactor);
		}
	}

}
