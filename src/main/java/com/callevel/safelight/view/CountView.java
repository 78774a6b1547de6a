/*
 * Draws a ring chart with a light grey full-circle base. Up to three coloured wedges start at 12
 * o'clock and run clockwise, and a white inner disc is drawn last so only a band about 20 px wide
 * shows. onMeasure fixes the centre and radii from the measured size. setPer turns four counts
 * into sweep angles, and onDraw paints from them. The first count's share gets no wedge of its
 * own; it shows as the uncovered part of the base circle.
 */
package com.callevel.safelight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 统计率View，饼状图
 */
public class CountView extends View {
    private int vHeight, vWidth;//控件宽高
    private Paint paint;
    private int circleX, circleY;//圆心坐标
    /**
     * radius1 is the white inner disc and radius2 the outer edge; both are derived from the width
     * only.
     */
    private int radius1, radius2;//两个圆的半径
    //圆弧角度，计算得到
    private int sweepAngle1 = 360;
    private int sweepAngle2 = 0;
    private int sweepAngle3 = 0;
    private int sweepAngle4 = 0;
    //2圈间距，和内圈阴影半径
    private int margin_out = 1;
    private int margin_in = 1;
    //透明度
    private int alpha_in = 10;
    private int alpha_out = 10;
    //颜色：
    private int color1 = Color.parseColor("#e6e6e6");//灰色底圆
    private int color2 = Color.parseColor("#4BB658");//绿色
    private int color3 = Color.parseColor("#F44336");//红色
    private int color4 = Color.parseColor("#FFCC00");//黄色

    public CountView(Context context) {
        super(context);
        init();
    }

    public CountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        vHeight = getMeasuredHeight();
        vWidth = getMeasuredWidth();
        circleX = vWidth / 2;//x
        circleY = vHeight / 2;//y

        // The inner disc is 20 px smaller than the outer radius, which leaves the visible band.
        // For example, a width of 200 gives radii of 80 and 100.
        radius1 = vWidth / 2 - 20;
        radius2 = vWidth / 2;
        // Each measure pass resets both margins to 0, replacing any values set earlier through
        // setMarginIn or setMarginOut.
        margin_out = 0;
        margin_in = 0;
        invalidate();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /*
         *绘制阴影大圆
         */
        paint.setColor(Color.GRAY);
        // setColor also resets alpha from the colour, so alpha has to be set after the colour. The
        // shadow circle uses the translucent alpha_out.
        paint.setAlpha(alpha_out);
        canvas.drawCircle(circleX, circleY, radius2, paint);
        /*
         *绘制扇形数据
         */
        RectF rectF = new RectF(margin_out, margin_out, vWidth - margin_out, vHeight - margin_out);
        paint.setColor(color1);
        // Opaque again after the translucent shadow circle.
        paint.setAlpha(255);
        canvas.drawCircle(circleX, circleY, radius2 - margin_out, paint);
        if (sweepAngle2>0){
            paint.setColor(color2);
            canvas.drawArc(rectF, -90, sweepAngle2, true, paint);
        }

        if (sweepAngle3>0){
            paint.setColor(color3);
            // Each wedge starts where the previous one ended, offset by -90 so the first one
            // starts at 12 o'clock.
            canvas.drawArc(rectF, sweepAngle2-90, sweepAngle3, true, paint);
        }
        if (sweepAngle4>0){
            paint.setColor(color4);
            canvas.drawArc(rectF, sweepAngle3+sweepAngle2-90, sweepAngle4, true, paint);
        }
        /*
         * 绘制内圈阴影
         */
        paint.setColor(Color.GRAY);
        paint.setAlpha(alpha_in);
        canvas.drawCircle(circleX, circleY, radius1 + margin_in, paint);
        /*
         * 绘制小圆
         */
        paint.setColor(Color.WHITE);
        canvas.drawCircle(circleX, circleY, radius1, paint);
        Log.e("YSF", "我是draw");
        super.onDraw(canvas);
    }

    /**
     * 数据转变为角度，设置对象刷布局
     */
    public void setPer(int per1, int per2, int per3, int per4) {
        // When all counts are zero, the previous angles are kept, which avoids dividing by a zero
        // total.
        if (per1 == 0 && per2 == 0 && per3 == 0 && per4 == 0) {
            return;
        }
        int total = per1 + per2 + per3 + per4;
        // Each share is rounded to the nearest degree. For example, setPer(0,1,2,0) gives a total
        // of 3, a sweepAngle2 of (1/3*360+0.5)=120 and a sweepAngle3 of 240.
        sweepAngle1 = (int) ((per1 * 1.0 / total) * 360 + 0.5);
        sweepAngle2 = (int) ((per2 * 1.0 / total) * 360 + 0.5);
        sweepAngle3 = (int) ((per3 * 1.0 / total) * 360 + 0.5);
        sweepAngle4 = (int) ((per4 * 1.0 / total) * 360 + 0.5);
        this.invalidate();
    }

    public void setColor1(String color1str) {
        // Color.parseColor throws IllegalArgumentException on an unrecognised string. None of
        // these setters invalidate, so the change appears on the next draw.
        this.color1 = Color.parseColor(color1str);
    }

    public void setColor2(String color2str) {
        this.color2 = Color.parseColor(color2str);
    }

    public void setColor3(String color3str) {
        this.color3 = Color.parseColor(color3str);
    }

    public void setColor4(String color4str) {
        this.color4 = Color.parseColor(color4str);
    }

    public void setAlphaIn(int alpha) {
        this.alpha_in = alpha;
    }

    public void setAlphaOut(int alpha) {
        this.alpha_out = alpha;
    }

    public void setMarginIn(float proportion) {
        // The proportion is of the measured width, so before the first measure (width 0) the
        // margin comes out as 0.
        this.margin_in = (int) (proportion * vWidth);
    }

    public void setMarginOut(float proportion) {
        this.margin_out = (int) (proportion * vWidth);
    }
}
