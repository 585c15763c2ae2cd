/*
 * Shows a custom view that slides a bitmap leftwards by redrawing itself on a timer. onCreate
 * makes CrackerView the whole content. Each onDraw paints the icon at a position derived from
 * counter, then posts a delayed task that bumps counter and invalidates, so every frame schedules
 * the next until the stop position is passed. bitmapPlay builds a blue bitmap with a transparent
 * circle cut out and puts it in imageView.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;

import com.veldevex.androidapp.R;

public class GraphicsPlayActivity extends ActionBarActivity {
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new CrackerView(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void bitmapPlay() {
		Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.background);
		int w=src.getWidth();
		int h=src.getHeight();
		Paint blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		Paint bluePaint = new Paint();
		bluePaint.setColor(Color.BLUE);

		// create a bitmap for the result
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		// prepare a canvas for the result
		Canvas canvas = new Canvas(result);

		// fill the canvas with blue
		canvas.drawRect(0, 0, w,h, bluePaint);

		Paint paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
		// CLEAR sets every covered pixel to fully transparent whatever the paint colour, so the
		// circle erases the blue rather than painting over it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// punch a transparent circle out of the middle
		canvas.drawCircle(w/2, h/2, w/2, paint);
		// A clip only limits drawing done after it, so it leaves the circle and fill already in
		// result unchanged.
		canvas.clipRect(0, 0, w, h/2);

		imageView.setImageBitmap(result);
	}

	class CrackerView extends View {
		Handler mHandler = new Handler();
		int counter;
		Bitmap fireIcon;
		Paint vertexPaint;

		public CrackerView(Context context) {
			super(context);
			fireIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.veldevex_bomb);

			vertexPaint = new Paint();
			vertexPaint.setAntiAlias(true);

			vertexPaint.setColor(0xff66009a);
			vertexPaint.setStyle(Paint.Style.STROKE);
			vertexPaint.setStrokeJoin(Paint.Join.ROUND);
			vertexPaint.setStrokeCap(Paint.Cap.ROUND);
			vertexPaint.setStrokeWidth(2f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int start = 400;
			// Each frame moves 8 px: counter 0 gives 400, counter 37 gives 104 (still > 100, so
			// one more frame), counter 38 gives 96 and the chain stops, about 38 steps of 40 ms.
			int end = start - counter * 8;

			// The icon's left edge sits 6 px left of end, at a fixed y of 88, drawn without a
			// paint.
			canvas.drawBitmap(fireIcon, end - 6, 88f, null);
			// keep moving the icon left until it reaches x = 100
			if (end > 100) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						counter++;
						invalidate();
					}
				}, 40);
			}
		}

		/**
		 * Resetting counter to 0 puts end back at 400, so the next onDraw is above the threshold
		 * and starts posting frames again.
		 */
		public void lightCracker() {
			counter = 0;
			invalidate();
		}

		private class Line {
			int startX, startY;
			int endX, endY;
		};
	}
}
