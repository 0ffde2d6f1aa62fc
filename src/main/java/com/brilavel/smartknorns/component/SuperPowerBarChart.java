/*
 * Draws a power bar chart onto a transparent SurfaceView from a delimited text string. mDraw locks
 * the surface canvas, clears it and, for non-empty data, calls drawBars before posting the frame.
 * drawBars parses the records and finds the largest power. It then draws two axes, bars, value
 * labels, one fixed text and bottom labels, placing later records further left. Margins, baseline
 * and paints are set once in initContent from dimension and color resources.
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

import com.brilavel.smartknorns.commonutil.DataUtil;
import com.tianmeng.smartplugcronus.R;

/**
 * @Description: 用于功率的柱状图表
 */
public class SuperPowerBarChart extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder mHolder; //用于控制Surface
    private Canvas mCanvas; //画布对象

    private Paint pointPaint; // 柱形画笔
    private Paint linePaint; // 线段画笔
    private Paint textPaint; // 文字画笔
    private Paint xTextPaint;

    /**
     * Left margin in pixels, replaced by a resource value in initContent.
     */
    private int mX = 60;

    private int bottomY = 900;

    /**
     * Bar height for the largest power; the initializer runs after the SurfaceView constructor, so
     * resources are available.
     */
    private int maxHeight = getPxFromResource(R.dimen.powerlummaxheight);

    private String[] deviceData; // 存放设备返回的耗电数据

    public SuperPowerBarChart(Context context) {
        super(context);
        initContent();
    }

    public SuperPowerBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContent();

    }

    public SuperPowerBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initContent();

    }

    /*初始化内容*/
    private void initContent() {
        {
            mX = getPxFromResource(R.dimen.powerbarchartmxval);
            bottomY = getPxFromResource(R.dimen.barchartpowerbottomy);
            setZOrderOnTop(true); // 设置画布 背景透明
            mHolder = getHolder();

            mHolder.setFormat(PixelFormat.TRANSPARENT);//设置surface为透明
            mHolder.addCallback(this);

            pointPaint = new Paint();
            pointPaint.setColor(getResources().getColor(R.color.blue));
            pointPaint.setStrokeWidth(getPxFromResource(R.dimen.linechartpointpaintstrokewidth));

            textPaint = new Paint();
            textPaint.setColor(getResources().getColor(R.color.blue));
            textPaint.setStrokeWidth(getPxFromResource(R.dimen.linecharttextpaintstrokewidth));
            textPaint.setTextSize(getPxFromResource(R.dimen.linecharttextpaintsize));
            textPaint.setAntiAlias(true);

            xTextPaint = new Paint();
            xTextPaint.setColor(Color.GRAY);
            xTextPaint.setStrokeWidth(getPxFromResource(R.dimen.linecharttextpaintstrokewidth));
            xTextPaint.setTextSize(getPxFromResource(R.dimen.linecharttextpaintsize));
            xTextPaint.setAntiAlias(true);

            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setStyle(Paint.Style.STROKE); //  设置为空心
            linePaint.setStrokeWidth(getPxFromResource(R.dimen.linechartlinepaintstrokewidth));
            linePaint.setColor(Color.GRAY);

            setFocusable(true);

        }
    }

    private int getPxFromResource(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * Surface callbacks are empty, so redraws happen only when mDraw is called.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Expects at least four '%'-separated fields; field 3 holds '#'-separated records whose
     * '&'-separated parts are a '-'-separated date, with the label number at index 1, and the
     * power at index 1. Record 0 is skipped by both loops.
     */
    private void drawBars(Canvas mCanvas, String data) {
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); // 绘制透明色
        if (data == null || "".equals(data)) return;
        String[] tempStrs = data.split("%");
        String hour;
        deviceData = tempStrs[3].split("#");

        mCanvas.drawLine(mX, bottomY, deviceData.length * getResources().getDimensionPixelSize(R.dimen.powerbarxwidth) + mX + mX, bottomY, linePaint);
        // The vertical axis stands at the left margin, from a fixed y of 100 down to the baseline.
        mCanvas.drawLine(mX, 100, mX, bottomY, linePaint);

        // Starts at 1 so the divisor stays positive; each larger power is stored truncated, so a
        // maximum of 12.7 becomes 12.
        float maxPower = 1;

        for (int i = 0; i < deviceData.length; i++) {
            if (i == 0) continue;
            String power = deviceData[i].split("#")[0].split("&")[1];
            if (Float.parseFloat(power) > maxPower) {
                maxPower = (int) Float.parseFloat(power);
            }
        }

        float maxP = 500 / maxPower;


        for (int i = 0; i < deviceData.length; i++) {
            if (i == 0) continue;
            String[] dateInfo = deviceData[i].split("#")[0].split("&");
            String power = dateInfo[1];
            hour = dateInfo[0].split("-")[1];
            // The string from DataUtil.getData serves both as the drawn label and, parsed again,
            // as the value for bar height.
            String dt = DataUtil.getData(power, 1, "e");
            // Height scales against maxPower: value 6 with maxPower 12, maxHeight 240 and bottomY
            // 900 gives y 780.
            int y = (int) (bottomY - (Float.parseFloat(dt) / maxPower) * maxHeight);
            // The x terms reduce to (n - i) * margin + mX and that minus the bar spacing, so each
            // later record sits one margin further left.
            mCanvas.drawRect(deviceData.length * getPxFromResource(R.dimen.powerbarchartgrowthmargin) + mX - (getPxFromResource(R.dimen.powerbarchartgrowthmargin) * i + mX) + mX, y,
                    deviceData.length * getPxFromResource(R.dimen.powerbarchartgrowthmargin) + mX - (getPxFromResource(R.dimen.powerbarchartgrowthmargin) * i + getPxFromResource(R.dimen.powerbarchartbarspacing) + mX) + mX, bottomY, pointPaint);

            // Label x reduces to (n - i) * margin + 10, with the text 13 pixels above the bar top.
            mCanvas.drawText(dt, deviceData.length * getPxFromResource(R.dimen.powerbarchartgrowthmargin) + mX - (getPxFromResource(R.dimen.powerbarchartgrowthmargin) * i + mX + mX) + mX + 10,
                    (y - 13), textPaint);

            // This position does not depend on i, so every pass repaints the same text at the same
            // spot.
            mCanvas.drawText("度", mX - 40 + getPxFromResource(R.dimen.power_xpy),
                    getPxFromResource(R.dimen.power_ypy) + 100, xTextPaint);

            String bottomTxt = "" + Integer.parseInt(hour);
            // Only the first drawn record, index 1, gets the suffix.
            if (1 == i) {
                bottomTxt += "/月";
            }

            mCanvas.drawText(bottomTxt, deviceData.length * getPxFromResource(R.dimen.powerbarchartgrowthmargin) + mX - (getPxFromResource(R.dimen.powerbarchartgrowthmargin) * i + mX + mX) + mX + 10,
                    bottomY + getPxFromResource(R.dimen.barchartbottomtxtdeviation), xTextPaint);
        }
    }


    /*外部调用处理函数*/
    public void mDraw(String data) {
        mCanvas = mHolder.lockCanvas();
        // Returns without drawing when the surface is not ready and lockCanvas gives null.
        if (mCanvas == null) return;

        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        if (data != null && !"".equals(data)) {
            drawBars(mCanvas, data);
        }

        // Posting releases the lock taken above and shows the frame.
        mHolder.unlockCanvasAndPost(mCanvas);
    }
}
