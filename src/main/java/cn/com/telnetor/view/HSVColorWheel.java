/*
 * Colour wheel that keeps one colour as HSV in colorHsv. Hue comes from the touch angle,
 * saturation from the distance to the centre, and brightness is set from outside. onSizeChanged
 * builds the hue and white-fade shaders; onDraw stacks them with a black layer whose alpha follows
 * the brightness and draws a marker at the current point. onTouchEvent changes hue and saturation.
 * Touch, setColor and setColorHsv01 pass the composed colour to the listener, while setColorHsv2
 * updates without notifying.
 */
package cn.com.telnetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.telnetor.listener.OnColorSelectedListener;

/**
 * HSV色盘：角度为色相，半径为饱和度；亮度由HSVValueSlider决定。
 * 触摸选色时通知监听器(抬起时sure=true)
 */
public class HSVColorWheel extends View {

    private OnColorSelectedListener listener;
    /**
     * Starts at hue 0, saturation 0, brightness 1, which is white.
     */
    private float[] colorHsv = {0f, 0f, 1f};
    private Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set in onSizeChanged and zero until the first layout.
     */
    private float cx, cy, radius;

    public HSVColorWheel(Context context) {
        this(context, null);
    }

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointPaint.setStyle(Paint.Style.STROKE);
        // A 3dp stroke in pixels. It also sets the marker size and the inset of the wheel.
        pointPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        valuePaint.setColor(Color.BLACK);
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 按颜色设置色盘(色相、饱和度、亮度)，并通知监听器
     */
    public void setColor(int color, boolean sure) {
        Color.colorToHSV(color, colorHsv);
        invalidate();
        notifyColor(sure);
    }

    /**
     * 只取颜色的亮度(colorHsv[2])，色相和饱和度不变；不通知
     */
    public void setColorHsv2(Integer color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        colorHsv[2] = hsv[2];
        invalidate();
    }

    /**
     * 只取颜色的色相和饱和度(colorHsv[0]、[1])，保留当前亮度，并通知监听器
     */
    public void setColorHsv01(Integer color, boolean sure) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        colorHsv[0] = hsv[0];
        colorHsv[1] = hsv[1];
        // Same rule as touch: a brightness of 0 becomes 1 so the chosen hue can be seen.
        if (colorHsv[2] == 0f) {
            colorHsv[2] = 1f;
        }
        invalidate();
        notifyColor(sure);
    }

    /**
     * 该颜色的色相、饱和度加上色盘当前亮度得到的颜色
     */
    public int getColorHsv01(Integer color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Changes no state. For example, pure red with the wheel at brightness 0.5 gives red at
        // half brightness.
        hsv[2] = colorHsv[2] == 0f ? 1f : colorHsv[2];
        return Color.HSVToColor(hsv);
    }

    private void notifyColor(boolean sure) {
        if (listener != null) {
            listener.colorSelected(Color.HSVToColor(colorHsv), sure);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cx = w / 2f;
        cy = h / 2f;
        // Leaves three stroke widths for the marker and never goes below 1, so the division in
        // onTouchEvent stays finite. For example, 300x400 px at density 2 gives a stroke of 6 and
        // a radius of 150 - 18 = 132.
        radius = Math.max(1f, Math.min(w, h) / 2f - pointPaint.getStrokeWidth() * 3);
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++) {
            // 13 stops, 30° apart. The last stop wraps to hue 0 (360 % 360), so the sweep closes
            // red to red.
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        }
        huePaint.setShader(new SweepGradient(cx, cy, hues, null));
        // White at the centre fades to transparent white at the rim, so saturation rises toward
        // the edge.
        satPaint.setShader(new RadialGradient(cx, cy, radius, Color.WHITE, 0x00ffffff, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(cx, cy, radius, huePaint);
        canvas.drawCircle(cx, cy, radius, satPaint);
        // 亮度越低盘面越暗
        valuePaint.setAlpha((int) ((1f - colorHsv[2]) * 255));
        canvas.drawCircle(cx, cy, radius, valuePaint);

        // The marker sits at the hue angle, saturation × radius from the centre. For example, hue
        // 90 and saturation 0.5 put it half a radius below the centre, because screen y grows
        // downward.
        double angle = Math.toRadians(colorHsv[0]);
        float px = cx + (float) (Math.cos(angle) * colorHsv[1] * radius);
        float py = cy + (float) (Math.sin(angle) * colorHsv[1] * radius);
        // Black marker on bright colours, white on dark ones.
        pointPaint.setColor(colorHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(px, py, pointPaint.getStrokeWidth() * 2, pointPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            // Other actions, such as cancel, get default handling and do not notify.
            return super.onTouchEvent(event);
        }
        float dx = event.getX() - cx;
        float dy = event.getY() - cy;
        // atan2 gives -180 to 180, and negatives are shifted by 360 to give a hue from 0 to 360.
        // For example, straight up is -90, which becomes 270.
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0) {
            hue += 360f;
        }
        colorHsv[0] = hue;
        // Touches outside the circle cap saturation at 1.
        colorHsv[1] = Math.min(1f, (float) Math.sqrt(dx * dx + dy * dy) / radius);
        // 亮度为0时选色看不出颜色，改为最亮
        if (colorHsv[2] == 0f) {
            colorHsv[2] = 1f;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Stops a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        invalidate();
        // Only ACTION_UP sends sure=true. Down and move send previews.
        notifyColor(action == MotionEvent.ACTION_UP);
        return true;
    }
}
