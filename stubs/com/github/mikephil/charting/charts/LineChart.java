// Stand-in for MPAndroidChart (com.github.mikephil.charting), written for this app.
// Holds only the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;
import java.util.Locale;

/**
 * A plain line chart view. It keeps the data, axes, legend and description it is given and draws
 * them with Canvas: axis lines, optional grid, axis labels, one line per data set (straight,
 * stepped or smoothed), point circles, value labels, the legend and the description. Its content
 * description sums up the data ("label: y1, y2, ...") so text-only hosts can show it.
 */
public class LineChart extends View {
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private String noDataText = "No chart data available.";

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /** Text drawn while there is no data. */
    public void setNoDataText(String text) {
        this.noDataText = text;
        notifyDataSetChanged();
        invalidate();
    }

    /** Drops the data, so the no-data text shows. */
    public void clear() {
        setData(null);
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /** Re-reads the data; call invalidate() to redraw. */
    public void notifyDataSetChanged() {
        // Only the content description is rebuilt here, and ranges are worked out again on each
        // draw; MPAndroidChart's notifyDataSetChanged recalculates axis ranges, legend and offsets
        // and sets no content description.
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(set.getLabel()).append(":");
                List<Entry> values = set.getValues();
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? " " : ", ").append(format(values.get(i).getY()));
                }
            }
        }
        setContentDescription(sb.length() == 0 ? noDataText : sb.toString());
    }

    private static String format(float v) {
        return v == (long) v ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
    }

    private float px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float sp(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    private String label(AxisBase axis, float value) {
        return axis.getValueFormatter() != null ? axis.getValueFormatter().getFormattedValue(value, axis) : format(value);
    }

    /** {min, max}: the axis setting where given, else the data's extent. */
    private float[] range(AxisBase axis, boolean xValues) {
        // Unlike MPAndroidChart, the y range gets no space above or below the data, where the
        // library adds 10% by default. An equal min and max becomes min to min+1 here, not min-1
        // to max+1.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getValues()) {
                float v = xValues ? e.getX() : e.getY();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (!Float.isNaN(axis.getAxisMinimum())) {
            min = axis.getAxisMinimum();
        }
        if (!Float.isNaN(axis.getAxisMaximum())) {
            max = axis.getAxisMaximum();
        }
        if (max <= min) {
            max = min + 1;
        }
        return new float[]{min, max};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(sp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText == null ? "" : noDataText, w / 2f, h / 2f, paint);
            return;
        }
        // Both y axes are drawn with the range of one of them: the left axis, unless only the
        // right one is enabled. So a minimum or maximum set on the other axis is ignored, whereas
        // MPAndroidChart scales each axis by its own settings.
        YAxis yAxis = axisLeft.isEnabled() || !axisRight.isEnabled() ? axisLeft : axisRight;
        float[] xr = range(xAxis, true);
        float[] yr = range(yAxis, false);

        // Margins for the labels, the legend and the description.
        paint.setTextSize(sp(yAxis.getTextSize()));
        float yLabelWidth = 0;
        for (int i = 0; i < yAxis.getLabelCount(); i++) {
            float v = yr[0] + i * (yr[1] - yr[0]) / (yAxis.getLabelCount() - 1);
            yLabelWidth = Math.max(yLabelWidth, paint.measureText(label(yAxis, v)));
        }
        float left = px(6) + (axisLeft.isEnabled() ? yLabelWidth + px(4) : 0);
        float right = w - px(6) - (axisRight.isEnabled() ? yLabelWidth + px(4) : 0);
        float xText = sp(xAxis.getTextSize());
        // Any position but TOP puts the axis and its labels under the chart. So TOP_INSIDE draws
        // at the bottom and BOTH_SIDED draws on one side only, unlike MPAndroidChart.
        boolean xBottom = xAxis.getPosition() != XAxis.XAxisPosition.TOP;
        float top = px(8) + (xAxis.isEnabled() && !xBottom ? xText + px(4) : 0);
        float bottom = h - px(8) - (xAxis.isEnabled() && xBottom ? xText + px(4) : 0);
        if (legend.isEnabled()) {
            if (legend.getPosition().name().startsWith("ABOVE")) {
                top += sp(legend.getTextSize()) + px(6);
            } else {
                bottom -= sp(legend.getTextSize()) + px(6);
            }
        }
        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            bottom -= sp(description.getTextSize()) + px(4);
        }
        RectF content = viewPortHandler.getContentRect();
        content.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));

        // Axes: grid, line and labels.
        paint.setTextSize(sp(yAxis.getTextSize()));
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (!axis.isEnabled()) {
                continue;
            }
            boolean isLeft = axis == axisLeft;
            float lineX = isLeft ? content.left : content.right;
            paint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (int i = 0; i < axis.getLabelCount(); i++) {
                float v = yr[0] + i * (yr[1] - yr[0]) / (axis.getLabelCount() - 1);
                float y = content.bottom - (v - yr[0]) / (yr[1] - yr[0]) * content.height();
                if (axis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    paint.setStrokeWidth(1);
                    canvas.drawLine(content.left, y, content.right, y, paint);
                }
                paint.setColor(axis.getTextColor());
                canvas.drawText(label(axis, v), isLeft ? lineX - px(4) : lineX + px(4), y + paint.getTextSize() / 3, paint);
            }
            paint.setColor(axis.getAxisLineColor());
            paint.setStrokeWidth(px(axis.getAxisLineWidth()));
            canvas.drawLine(lineX, content.top, lineX, content.bottom, paint);
        }
        if (xAxis.isEnabled()) {
            paint.setTextSize(xText);
            paint.setTextAlign(Paint.Align.CENTER);
            float lineY = xBottom ? content.bottom : content.top;
            for (int i = 0; i < xAxis.getLabelCount(); i++) {
                float v = xr[0] + i * (xr[1] - xr[0]) / (xAxis.getLabelCount() - 1);
                float x = content.left + (v - xr[0]) / (xr[1] - xr[0]) * content.width();
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    paint.setStrokeWidth(1);
                    canvas.drawLine(x, content.top, x, content.bottom, paint);
                }
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(label(xAxis, v), x, xBottom ? lineY + px(4) + xText : lineY - px(4), paint);
            }
            paint.setColor(xAxis.getAxisLineColor());
            paint.setStrokeWidth(px(xAxis.getAxisLineWidth()));
            canvas.drawLine(content.left, lineY, content.right, lineY, paint);
        }

        // Data sets.
        canvas.save();
        canvas.clipRect(content.left - px(8), content.top - px(20), content.right + px(8), content.bottom + px(8));
        List<LineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            LineDataSet set = sets.get(s);
            List<Entry> values = set.getValues();
            path.reset();
            float px0 = 0;
            float py0 = 0;
            for (int i = 0; i < values.size(); i++) {
                float x = content.left + (values.get(i).getX() - xr[0]) / (xr[1] - xr[0]) * content.width();
                float y = content.bottom - (values.get(i).getY() - yr[0]) / (yr[1] - yr[0]) * content.height();
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                    path.lineTo(x, y);
                } else if (set.getMode() == LineDataSet.Mode.STEPPED) {
                    path.lineTo(x, py0);
                    path.lineTo(x, y);
                } else {
                    // CUBIC_BEZIER and HORIZONTAL_BEZIER share this one curve, with both control
                    // points at the horizontal midpoint. MPAndroidChart draws CUBIC_BEZIER with
                    // its own smoothing from the neighbouring points.
                    float cx = (px0 + x) / 2;
                    path.cubicTo(cx, py0, cx, y, x, y);
                }
                px0 = x;
                py0 = y;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(px(set.getLineWidth()));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(sp(9));
            paint.setTextAlign(Paint.Align.CENTER);
            IValueFormatter formatter = set.getValueFormatter();
            for (Entry e : values) {
                float x = content.left + (e.getX() - xr[0]) / (xr[1] - xr[0]) * content.width();
                float y = content.bottom - (e.getY() - yr[0]) / (yr[1] - yr[0]) * content.height();
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(x, y, px(set.getCircleRadius()), paint);
                if (set.isDrawCircleHoleEnabled()) {
                    paint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, px(set.getCircleHoleRadius()), paint);
                }
                String text = formatter != null ? formatter.getFormattedValue(e.getY(), e, s, viewPortHandler) : format(e.getY());
                if (text != null && !text.isEmpty()) {
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(text, x, y - px(set.getCircleRadius()) - px(3), paint);
                }
            }
        }
        canvas.restore();

        // Legend and description.
        float textBase = h - px(6);
        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            paint.setTextSize(sp(description.getTextSize()));
            paint.setColor(description.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), w - px(6), textBase, paint);
            textBase -= sp(description.getTextSize()) + px(4);
        }
        if (legend.isEnabled()) {
            float size = sp(legend.getTextSize());
            paint.setTextSize(size);
            paint.setTextAlign(Paint.Align.LEFT);
            float total = 0;
            for (LineDataSet set : sets) {
                total += size + px(4) + paint.measureText(String.valueOf(set.getLabel())) + px(10);
            }
            String pos = legend.getPosition().name();
            float x = pos.endsWith("CENTER") ? (w - total) / 2 : pos.endsWith("RIGHT") ? w - total - px(6) : px(6);
            float base = pos.startsWith("ABOVE") ? size + px(2) : textBase;
            for (LineDataSet set : sets) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, base - size * 0.8f, x + size * 0.8f, base, paint);
                x += size + px(4);
                paint.setColor(legend.getTextColor());
                String text = String.valueOf(set.getLabel());
                canvas.drawText(text, x, base, paint);
                x += paint.measureText(text) + px(10);
            }
        }
    }
}
