/*
 * Draws a bar chart onto a transparent SurfaceView from a delimited text string. A caller passes
 * the string and a mode flag to mDraw. mDraw locks the surface canvas and picks the baseline and
 * full bar height for that mode, then hands off to drawBars. drawBars parses the records, scales
 * each value against the largest one, and draws bars, value labels and hour labels from right to
 * left. mDraw then posts the canvas. The surface callbacks do nothing, so nothing appears until
 * mDraw is called on a surface that exists.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuperBarChatView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder mHolder;
    private Canvas mCanvas;

    private Paint pointPaint;
    private Paint linePaint;
    private Paint textPaint;
    private Paint xTextpaint;

    /**
     * Left margin in pixels; each constructor replaces this default with a dimension resource.
     */
    private int mX=60;

    /**
     * Pixel y of the chart baseline; mDraw overwrites it per mode before each draw.
     */
    private int bottomY = 900;

    /**
     * One entry per bar from the last parsed string, rebuilt on each drawBars call.
     */
    private String[] deviceData;
    /**
     * Pixel height of a bar holding the largest value; zero until mDraw sets it.
     */
    private int maxHeight;

    /**
     * Vertical gap between a bar top and its value label. Field initializers run after the
     * SurfaceView constructor, so getResources is usable here.
     */
    private int yTextpy = getResources().getDimensionPixelSize(R.dimen.ytextpy);

    public SuperBarChatView(Context context) {
        super(context);
        mX = getPxFromResource(R.dimen.barchartmxval);
        bottomY = getPxFromResource(R.dimen.barchartbottomy);
        // Places the surface above the window; with the transparent format, cleared pixels show
        // what lies beneath.
        setZOrderOnTop(true);
        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.TRANSPARENT); //塞满透明
        mHolder.addCallback(this);

        pointPaint = new Paint();
        pointPaint.setColor(getResources().getColor(R.color.blue));
        pointPaint.setStrokeWidth(getPxFromResource(R.dimen.linechartpointpaintstrokewidth));

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.blue));
        textPaint.setStrokeWidth(getPxFromResource(R.dimen.linecharttextpaintstrokewidth));
        textPaint.setTextSize(getPxFromResource(R.dimen.linecharttextpaintsize));
        textPaint.setAntiAlias(true);

        xTextpaint = new Paint();
        xTextpaint.setColor(Color.GRAY);
        xTextpaint.setStrokeWidth(getPxFromResource(R.dimen.linecharttextpaintstrokewidth));
        xTextpaint.setTextSize(getPxFromResource(R.dimen.linecharttextpaintsize));
        xTextpaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getPxFromResource(R.dimen.linechartlinepaintstrokewidth));
        linePaint.setColor(Color.GRAY);

        setFocusable(true);

        setFocusable(true);
    }

    private int getPxFromResource(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    public SuperBarChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mX = getPxFromResource(R.dimen.barchartmxval);
        bottomY = getPxFromResource(R.dimen.barchartbottomy);
        setZOrderOnTop(true);
        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.TRANSPARENT); //塞满透明
        mHolder.addCallback(this);

        pointPaint = new Paint();
        pointPaint.setColor(getResources().getColor(R.color.blue));
        pointPaint.setStrokeWidth(getPxFromResource(R.dimen.linechartpointpaintstrokewidth));

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.blue));
        textPaint.setStrokeWidth(getPxFromResource(R.dimen.linecharttextpaintstrokewidth));
        textPaint.setTextSize(getPxFromResource(R.dimen.linecharttextpaintsize));
        textPaint.setAntiAlias(true);

        xTextpaint = new Paint();
        xTextpaint.setColor(Color.GRAY);
        xTextpaint.setStrokeWidth(getPxFromResource(R.dimen.linecharttextpaintstrokewidth));
        xTextpaint.setTextSize(getPxFromResource(R.dimen.linecharttextpaintsize));
        xTextpaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getPxFromResource(R.dimen.linechartlinepaintstrokewidth));
        linePaint.setColor(Color.GRAY);

        setFocusable(true);

    }

    public SuperBarChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mX = getPxFromResource(R.dimen.barchartmxval);
        bottomY = getPxFromResource(R.dimen.barchartbottomy);
        setZOrderOnTop(true);
        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.TRANSPARENT); //塞满透明
        mHolder.addCallback(this);

        pointPaint = new Paint();
        pointPaint.setColor(getResources().getColor(R.color.blue));
        pointPaint.setStrokeWidth(getPxFromResource(R.dimen.linechartpointpaintstrokewidth));

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.blue));
        textPaint.setStrokeWidth(getPxFromResource(R.dimen.linecharttextpaintstrokewidth));
        textPaint.setTextSize(getPxFromResource(R.dimen.linecharttextpaintsize));
        textPaint.setAntiAlias(true);

        xTextpaint = new Paint();
        xTextpaint.setColor(Color.GRAY);
        xTextpaint.setStrokeWidth(getPxFromResource(R.dimen.linecharttextpaintstrokewidth));
        xTextpaint.setTextSize(getPxFromResource(R.dimen.linecharttextpaintsize));
        xTextpaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getPxFromResource(R.dimen.linechartlinepaintstrokewidth));
        linePaint.setColor(Color.GRAY);

        setFocusable(true);

    }

    /**
     * Empty, so the chart is not redrawn on surface creation or resize; a caller must invoke mDraw
     * once the surface exists.
     */
    public void surfaceCreated(SurfaceHolder holder) {

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Expects data with at least four '%'-separated fields. Field 3 holds '#'-separated records.
     * Each record's '&'-separated parts are: a '-'-separated date with the hour at index 3, then
     * the value read in body mode at index 1, and the value read in other modes at index 3.
     */
    private void drawBars(Canvas mCanvas, String data,String flag) {
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        List<Map<String, Integer>> resList = new ArrayList<Map<String, Integer>>();
        // Empty input leaves only the cleared canvas.
        if (data == null || "".equals(data)) return;
        String[] tempStrs = data.split("%");

        deviceData = tempStrs[3].split("#");
        String[] dateInfo;
        // Starting the maximum at 1 keeps the divisor positive, so values of 1 or below scale
        // against 1 and an all-zero set draws flat bars instead of dividing by zero.
        float maxNum = 1;
        for (int i = 0; i < deviceData.length; i++) {
            dateInfo = deviceData[i].split("#")[0].split("&");
            String temperature;
            if (flag.equals("body")) {
                temperature = dateInfo[1];
            }else{
                temperature = dateInfo[3];
            }
            if (Float.parseFloat(temperature) > maxNum) {
                maxNum = Float.parseFloat(temperature);
            }
        }

        // The baseline runs from the left margin to n times the bar-width dimension plus two
        // margins; with n 24, width 30 and mX 60 it ends at 840.
        mCanvas.drawLine(mX, bottomY, deviceData.length * getResources().getDimensionPixelSize(R.dimen.powerbarxwidth) + mX + mX, bottomY, linePaint);

        for (int i = 0; i < deviceData.length; i++) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            dateInfo = deviceData[i].split("#")[0].split("&");
            String hour = dateInfo[0].split("-")[3];
            String temperature;
            if (flag.equals("body")) {
                temperature = dateInfo[1];
            }else{
                temperature = dateInfo[3];
                // Non-body values are raised by one before plotting and labelling, while the
                // maximum above was taken from the unmodified values.
                temperature = (Integer.parseInt(temperature)+1)+"";
            }

            map.put("hour", Integer.parseInt(hour));
            map.put("x", i);
            map.put("temperature", (int) Float.parseFloat(temperature));
            resList.add(map);


            float y;
            // The bar top scales linearly: value 18 with maximum 36, maxHeight 300 and bottomY 900
            // gives y 750.
            y = bottomY-(Float.parseFloat(temperature)/maxNum)*maxHeight;

            // In non-body modes the first record still feeds the maximum but draws no bar or
            // labels.
            if(i==0&&!flag.equals("body"))continue;
            // Both x terms reduce to (n - i) * margin + mX and that minus the bar spacing, so
            // record 0 sits rightmost. With n 3, margin 40, spacing 20 and mX 60, record 0 spans
            // 160 to 180 and record 2 spans 80 to 100.
            mCanvas.drawRect(deviceData.length*getPxFromResource(R.dimen.barchartgrowthmargin)+mX-(getPxFromResource(R.dimen.barchartgrowthmargin)*i+mX)+mX, y,
                    deviceData.length*getPxFromResource(R.dimen.barchartgrowthmargin)+mX-(getPxFromResource(R.dimen.barchartgrowthmargin)*i+getPxFromResource(R.dimen.barchartbarspacing)+mX)+mX, bottomY, pointPaint);


            // The label shows the value truncated toward zero; in lum mode values above 5 are
            // capped at 5 before the suffix is appended.
            String dt = ((int) Float.parseFloat(temperature))+"";
            if ("lum".equals(flag)) {
                if (Integer.parseInt(dt)>5) dt = "5";
                dt += "级";
            }else {
                dt += "";
            }


            // This x reduces to (n - i) * margin, one margin left of the bar's right edge, and the
            // label sits yTextpy above the bar top.
            mCanvas.drawText(dt, deviceData.length*getPxFromResource(R.dimen.barchartgrowthmargin)+mX-(getPxFromResource(R.dimen.barchartgrowthmargin)*i+mX+mX)+mX-Math.abs(0),
                    (y-yTextpy),textPaint);


            String bottomTxt = hour+"";
            // Parsing to int drops leading zeros, so an hour of 08 is labelled 8.
            int xNum = Integer.parseInt(bottomTxt);

            // The suffix goes on the first drawn bar: index 1 when index 0 was skipped, index 0 in
            // body mode.
            if (1==i&&!flag.equals("body")) {
                bottomTxt = xNum+"/时";
            }else if (0==i&&flag.equals("body")) {
                bottomTxt = xNum+"/时";
            }else {
                bottomTxt = xNum+"";
            }

            mCanvas.drawText(" "+bottomTxt, deviceData.length*getPxFromResource(R.dimen.barchartgrowthmargin)+mX-(getPxFromResource(R.dimen.barchartgrowthmargin)*i+mX+mX)+mX,
                    bottomY+getPxFromResource(R.dimen.barchartbottomtxtdeviation), xTextpaint);

        }

        String devicedata = tempStrs[3];
    }


    public boolean mDraw(String data,String flag) {
        // lockCanvas gives null when the surface is not ready, and returning false tells the
        // caller nothing was drawn.
        mCanvas = mHolder.lockCanvas();
        if(mCanvas == null) return false;

        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        try {
        if (data != null && !"".equals(data)) {
            // Baseline and bar height are set here because drawBars reads both fields; lum uses
            // one pair of dimensions, every other flag the body pair.
            if ("lum".equals(flag)) {
                bottomY = getPxFromResource(R.dimen.barchartbottomy);
                maxHeight=getPxFromResource(R.dimen.lummaxheight);
            }else {
                bottomY = getPxFromResource(R.dimen.bodybarcharbottomy);
                maxHeight=getPxFromResource(R.dimen.bodymaxheight);
            }

            drawBars(mCanvas, data, flag);
        }
        } finally {
        mHolder.unlockCanvasAndPost(mCanvas);
        }

        // True means a frame was posted, including a cleared frame for empty data.
        return true;
    }

}
