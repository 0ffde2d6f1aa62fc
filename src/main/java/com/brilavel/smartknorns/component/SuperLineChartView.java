/*
 * Parses a '%'-segmented string of '#'-separated records into hour/value pairs and draws them as a
 * line chart on a transparent surface. mDraw locks the canvas, clears it and puts the current
 * reading in front of the records. It then hands all points to drawLine, which scales values
 * between their own min and max and places them right to left. The surface callbacks are empty, so
 * nothing redraws unless a caller invokes mDraw again.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tianmeng.smartplugcronus.R;

/**
 * 折线图，画在自己的透明surface上（与SuperBarChatView同样的数据格式）：
 * 数据按'%'分段，第4段是'#'分隔的记录，每条记录'&'分隔，字段0是'-'分隔的日期（第4部分为小时），字段1是读数
 * （温湿度插件的记录为 日期&温度&湿度&光照：flag为"hum"取字段2，"lum"取字段3）。
 * 记录0在最右（最新），往后依次往左；当前读数画在记录0的右边，标"现在"。
 */
public class SuperLineChartView extends SurfaceView implements SurfaceHolder.Callback {

	private final SurfaceHolder mHolder;
	private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint xTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SuperLineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With the surface above its window and a transparent pixel format, the chart shows over
		// the layout without an opaque background.
		setZOrderOnTop(true);
		mHolder = getHolder();
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		// Registered callbacks are no-ops, so surface creation or resize triggers no drawing by
		// itself.
		mHolder.addCallback(this);

		pointPaint.setColor(getResources().getColor(R.color.blue));
		pointPaint.setStrokeWidth(getPx(R.dimen.linechartpointpaintstrokewidth));
		textPaint.setColor(getResources().getColor(R.color.blue));
		textPaint.setTextSize(getPx(R.dimen.linecharttextpaintsize));
		textPaint.setTextAlign(Paint.Align.CENTER);
		xTextPaint.setColor(Color.GRAY);
		xTextPaint.setTextSize(getPx(R.dimen.linecharttextpaintsize));
		xTextPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(getPx(R.dimen.linechartlinepaintstrokewidth));
		linePaint.setColor(Color.GRAY);
	}

	/**
	 * Resolves a dimension resource to whole pixels.
	 */
	private int getPx(int dimenId) {
		return getResources().getDimensionPixelSize(dimenId);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * 取出各条记录的{小时, 第field个字段的读数}，按记录顺序
	 */
	static String[][] parse(String data, int field) {
		// Needs at least four '%' segments; with fewer, indexing [3] throws
		// ArrayIndexOutOfBoundsException.
		String[] records = data.split("%")[3].split("#");
		String[][] points = new String[records.length][];
		for (int i = 0; i < records.length; i++) {
			String[] fields = records[i].split("&");
			// The hour is parsed as an int and turned back into text, dropping leading zeros: a
			// fourth '-' part of "08" gives the label "8". A non-numeric part throws
			// NumberFormatException.
			points[i] = new String[]{"" + Integer.parseInt(fields[0].split("-")[3]), fields[field]};
		}
		return points;
	}

	/**
	 * surface还不能画时返回false（调用者会稍后重试）；data为空只清空。读数单位：flag为"power"时是W，"hum"是%，"lum"是级，否则是°C
	 */
	public boolean mDraw(String data, String flag, String now) {
		Canvas canvas = mHolder.lockCanvas();
		// Null while the surface isn't ready. Returning here skips unlockCanvasAndPost, which must
		// only follow a successful lock.
		if (canvas == null) return false;
		// CLEAR mode wipes the previous frame to transparent, which a plain transparent fill with
		// normal blending would not do.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (data != null && !"".equals(data)) {
			// Field index 2 for "hum", 3 for "lum", and 1 for every other flag, including "power".
			String[][] records = parse(data, "hum".equals(flag) ? 2 : "lum".equals(flag) ? 3 : 1);
			String[][] points = new String[records.length + 1][];
			// The current reading takes index 0, which drawLine places rightmost; records shift to
			// indices 1 and up.
			points[0] = new String[]{getResources().getString(R.string.chart_now), now};
			System.arraycopy(records, 0, points, 1, records.length);
			drawLine(canvas, points, "power".equals(flag) ? "W" : "hum".equals(flag) ? "%" : "lum".equals(flag) ? getResources().getString(R.string.chart_lum_unit) : "°C");
		}
		// Posted even when data is null or empty, so such a call leaves the surface cleared.
		mHolder.unlockCanvasAndPost(canvas);
		return true;
	}

	private void drawLine(Canvas canvas, String[][] points, String unit) {
		float text = textPaint.getTextSize();
		// Three text heights of margin on each side leave room for value labels above and hour
		// labels below.
		float margin = text * 3;
		float bottom = getHeight() - margin;
		float top = margin;
		float max = Float.NEGATIVE_INFINITY, min = Float.POSITIVE_INFINITY;
		for (String[] p : points) {
			// Every value, including the current reading, must parse as a float or this throws.
			float v = Float.parseFloat(p[1]);
			max = Math.max(max, v);
			min = Math.min(min, v);
		}
		// A flat series would divide by zero, so range becomes 1 and every point sits at bottom -
		// text.
		float range = max > min ? max - min : 1;
		// With 5 points, a 400 px width and a 30 px margin, step = (400 - 60) / 4 = 85 px.
		float step = points.length > 1 ? (getWidth() - 2 * margin) / (points.length - 1) : 0;
		canvas.drawLine(margin / 2, bottom, getWidth() - margin / 2, bottom, linePaint);
		float lastX = 0, lastY = 0;
		for (int i = 0; i < points.length; i++) {
			float v = Float.parseFloat(points[i][1]);
			// Index 0 is at width - margin, and each later index moves one step left.
			float x = getWidth() - margin - i * step;
			// The minimum maps to bottom - text and the maximum to top + text, keeping labels
			// inside the plot.
			float y = bottom - text - (v - min) / range * (bottom - top - 2 * text);
			if (i > 0) {
				canvas.drawLine(lastX, lastY, x, y, pointPaint);
			}
			canvas.drawCircle(x, y, pointPaint.getStrokeWidth() * 2, pointPaint);
			// Only the current reading carries the unit.
			canvas.drawText(points[i][1] + (i == 0 ? unit : ""), x, y - text / 2, textPaint);
			// The per-hour suffix goes only on index 1, the first record after the current
			// reading.
			canvas.drawText(points[i][0] + (i == 1 ? getResources().getString(R.string.chart_per_hour) : ""), x, bottom + text * 1.2f, xTextPaint);
			lastX = x;
			lastY = y;
		}
	}
}
