/*
 * Shows a full-screen signature pad with a Clear button and tells the current detail.Signature
 * whether anything has been drawn. Strokes are built in a Path while the finger moves and are
 * painted into a white backing bitmap when the finger lifts. onDraw shows the bitmap plus the
 * stroke in progress. Each change drops the view's drawing cache, so a later save picks up the
 * latest strokes.
 */
package com.selriria.library.activity.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Finger signature pad. The detail (detail.Signature) saves the pad's drawing cache when the core
 * writes the values, provided something was drawn.
 */
public class Signature extends DetailActivity {

	private MyView myView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No layout resource is passed; the pad and the button are built in code and set below.
		onCreate(savedInstanceState, -1);
		if (!hasDetail()) {
			return;
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		myView = new MyView(this);
		// Zero height with weight 1 gives the pad all the height left above the button.
		layout.addView(myView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button clear = new Button(this);
		clear.setText("Clear");
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myView.clear();
			}
		});
		layout.addView(clear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	public MyView getMyView() {
		return myView;
	}

	private void setDrew(boolean drew) {
		((com.selriria.library.detail.Signature) core.getDetail()).setDrew(drew);
	}

	/**
	 * Drawing surface: strokes are kept in a bitmap on an opaque white background, so the saved
	 * JPEG has no transparent areas.
	 */
	public class MyView extends View {
		private Bitmap bitmap;
		private Canvas canvas;
		private final Path path = new Path();
		private final Paint paint = new Paint();
		private final Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);
		private float x, y;

		public MyView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(6);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A zero size keeps the current bitmap.
			if (w <= 0 || h <= 0) {
				return;
			}
			Bitmap old = bitmap;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			// Existing strokes are copied to the top left of the new bitmap, so a resize keeps
			// them, cropped if the view has shrunk.
			if (old != null) {
				canvas.drawBitmap(old, 0, 0, bitmapPaint);
			}
		}

		@Override
		protected void onDraw(Canvas c) {
			c.drawColor(Color.WHITE);
			if (bitmap != null) {
				c.drawBitmap(bitmap, 0, 0, bitmapPaint);
			}
			c.drawPath(path, paint);
		}

		public void clear() {
			path.reset();
			if (canvas != null) {
				canvas.drawColor(Color.WHITE);
			}
			destroyDrawingCache();
			// Clearing marks the detail as not drawn until the next touch.
			setDrew(false);
			invalidate();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float ex = event.getX();
			float ey = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					path.reset();
					path.moveTo(ex, ey);
					x = ex;
					y = ey;
					setDrew(true);
					break;
				case MotionEvent.ACTION_MOVE:
					// The curve uses the last point as its control point and ends halfway to the
					// new point, which smooths the line: moving from (10,10) to (20,30) ends the
					// segment at (15,20).
					path.quadTo(x, y, (ex + x) / 2, (ey + y) / 2);
					x = ex;
					y = ey;
					break;
				case MotionEvent.ACTION_UP:
					path.lineTo(ex, ey);
					// On lift, the stroke becomes part of the bitmap and the live path is cleared.
					if (canvas != null) {
						canvas.drawPath(path, paint);
					}
					path.reset();
					break;
				default:
					// Other actions, such as a cancel, are not consumed and leave the drawing
					// unchanged.
					return false;
			}
			destroyDrawingCache();
			invalidate();
			return true;
		}
	}
}
