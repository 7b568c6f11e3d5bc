/*
 * Surface view that keeps the signature in an offscreen bitmap: touch events draw lines onto that
 * bitmap's canvas on the UI thread, while a DrawThread started with the surface copies it to the
 * screen until the surface is destroyed. The bitmap is 30 px wider than the requested width and
 * starts white with the spaced-out title as a grey watermark; clear rebuilds it. getSignatureImage
 * drops the leftmost 30 columns and scales the rest for upload.
 */
package com.fenvetix.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenvetix.mpos.sdk.util.ResourceLookup;

/**
 * 手签画布界面
 */

public class SignatureView extends SurfaceView implements SurfaceHolder.Callback {

	SurfaceHolder				 		 holder;
	private Bitmap 				 		 bitmap;
	Canvas 						 		 canvas;
	private int 						 lastX;						//上一横坐标
	private int 						 lastY;						//上一纵坐标
	private Paint 						 strokePaint;				//画笔
	private String						 displayText;				//背景文字
	private Paint 						 textPaint;

	public static String cachePath = Environment.getDataDirectory().getPath()
			+ "/data/com.dralero.ctmpos/DrawCanvas.bmp";

	private int 						 width;
	private int 						 height;
	/**
	 * Integer division by 200, at least 1, so heights below 400 give 1.
	 */
	int scale = 1;
	boolean drawing = false;

	/**
	 * Set by any touch event, even a tap without movement, and reset only by clear.
	 */
	private boolean hasSignature = false;

	public SignatureView(Context context, String transactionTitle, int width, int height) {
		super(context);
		this.holder = getHolder();
		holder.addCallback(this);
		String title = "";
		// 每两个字符之间插入空格
		for(int i = 0; i < transactionTitle.length(); i+=2) {
			// Pairs start at even indexes, so the title length must be even; an odd length makes
			// substring(i, i+2) run past the end and throw. E.g. "ABCD" becomes three spaces, AB,
			// three spaces, CD.
			String addStr = transactionTitle.substring(i,i+2);
			title += ("   " + addStr);
		}
		this.displayText = title;
		this.width = width;
		this.height = height;
		scale = Math.max(1, height/200);
		strokePaint = new Paint();
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		// Stroke width and text size grow with scale, e.g. height 296 gives scale 1 (5 px strokes,
		// 35 px text) and height 600 gives scale 3.
		strokePaint.setStrokeWidth(5*scale);
		strokePaint.setLinearText(true);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setDither(true);
        strokePaint.setAntiAlias(true);

		textPaint = new Paint();
		Typeface typeFace = Typeface.create("Times New Roman", Typeface.NORMAL);
		textPaint.setTypeface(typeFace);
		textPaint.setTextSize(35*scale);
		textPaint.setAntiAlias(true);
		int grayId = ResourceLookup.getResourceId(context, "color","signature_gray");
		textPaint.setColor(context.getResources().getColor(grayId));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(5);

		bitmap = Bitmap.createBitmap(width+30, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		canvas = new Canvas();
		canvas.setBitmap(bitmap);
		// The title starts 150*scale left of the horizontal centre on the vertical middle, e.g.
		// (294, 148) for width 888, height 296, scale 1.
		canvas.drawText(displayText, ((width/2)-(300*scale/2)), height/2, textPaint);
		canvas.setBitmap(bitmap);
	}

	/**
	* 监听屏幕变换
	*/
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}
	/**
	* 监听屏幕绘制
	*/
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		new DrawThread(this).start();
		drawing = true;
	}
	/**
	* 监听屏幕关闭
	*/
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		drawing = false;
	}
	/**
	 * 清空画布
	 */
	public void clear() {
		hasSignature = false;
		bitmap = Bitmap.createBitmap(width+30, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		canvas.setBitmap(bitmap);
		canvas.drawText(displayText, ((width/2)-(300*scale/2)), height/2, textPaint);
		canvas.setBitmap(bitmap);
	}

	public Bitmap getSignatureImage() {

		return scaleBitmap(bitmap);
	}

	public boolean hasSignature() {
		return this.hasSignature;
	}

	/**
	 * Crops x 30 to w and scales by 680/w and 226/h of the full bitmap, so the result is 226 high
	 * but narrower than 680, e.g. a 918 x 296 bitmap (width 888) yields about 888*680/918 = 658 px
	 * wide.
	 */
	private Bitmap scaleBitmap(Bitmap source) {
		int w = source.getWidth(), h = source.getHeight();

		int newWidth = 680, newHeight = 226;

		// 计算缩放比例缩放图片
		float scaleWidth = ((float) newWidth) / w;
		float scaleHeight = ((float) newHeight) / h;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(source, 30, 0, w-30, h, matrix, true);
	}

	protected void renderTo(Canvas canvas) {
		// The canvas parameter is not used; lockCanvas returns null while the surface is not
		// ready, and that frame is skipped.
		Canvas cv = this.holder.lockCanvas();
		if(cv == null){
			return;
		}

		cv.drawBitmap(bitmap, 0, 0, strokePaint);

		this.holder.unlockCanvasAndPost(cv);
	}
	/**
	* 屏幕触摸
	* 画布每获取一个触摸点，则更新当前绘画坐标lastX,LastY
	*/
	public boolean onTouchEvent(MotionEvent event) {
		hasSignature = true;
		int action = event.getAction();
		// Only MOVE draws, from the previous point; DOWN just records the start, so separate
		// strokes are not joined.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			canvas.drawLine(lastX, lastY, event.getX(), event.getY(), strokePaint);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			lastX = (int) event.getX();
			lastY = (int) event.getY();
		}
		lastX = (int) event.getX();
		lastY = (int) event.getY();
		return true;

	}

}
