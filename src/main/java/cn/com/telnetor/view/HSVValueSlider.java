/*
 * Horizontal brightness bar that keeps a full HSV colour. The x position sets brightness, from 0
 * at the left edge to 1 at the right. setColor loads a colour, optionally keeping the current
 * brightness, and rebuilds the black-to-bright gradient. Touches change only the brightness. Every
 * change sends the composed colour to the listener, with sure set only on release.
 */
package cn.com.telnetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.telnetor.listener.OnColorSelectedListener;

/**
 * 亮度滑条：从黑到当前色相/饱和度的最亮色，左右拖动改变亮度(HSV的V)，
 * 每次变化通知监听器合成后的颜色(抬起时sure=true)
 */
public class HSVValueSlider extends View {

    private OnColorSelectedListener listener;
    private float[] colorHsv = {0f, 0f, 1f};
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HSVValueSlider(Context context) {
        this(context, null);
    }

    public HSVValueSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置颜色；keepValue为true时保留当前亮度，只换色相和饱和度
     */
    public void setColor(Integer color, boolean keepValue, boolean sure) {
        // Saved first because colorToHSV overwrites all three entries.
        float oldValue = colorHsv[2];
        Color.colorToHSV(color, colorHsv);
        if (keepValue) {
            colorHsv[2] = oldValue;
        }
        updateShader();
        invalidate();
        notifyColor(sure);
    }

    private void notifyColor(boolean sure) {
        if (listener != null) {
            listener.colorSelected(Color.HSVToColor(colorHsv), sure);
        }
    }

    private void updateShader() {
        // Before layout the width is 0 and no shader is built; onSizeChanged builds it once the
        // view has a size.
        if (getWidth() > 0) {
            // The right end of the bar is the current hue and saturation at full brightness.
            int bright = Color.HSVToColor(new float[]{colorHsv[0], colorHsv[1], 1f});
            barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, bright, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        // The bar fills the middle half of the height. The thumb runs from h/8 to 7h/8 and is h/4
        // wide, centred on x.
        canvas.drawRect(0, h / 4, getWidth(), h * 3 / 4, barPaint);
        // For example, width 400 and brightness 0.25 put the thumb at x = 100.
        float x = colorHsv[2] * getWidth();
        pointPaint.setColor(colorHsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawRect(x - h / 8, h / 8, x + h / 8, h * 7 / 8, pointPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (getWidth() > 0) {
            // Clamped, so dragging past either edge gives 0 or 1; for example, x = -20 gives 0.
            colorHsv[2] = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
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
