/*
 * Replaces the chart library's x-axis label drawing so that labels sit at evenly spaced x
 * positions between the first and last entry of the chart's first line data set, while their text
 * still comes from the axis entries. It reads that data through the MyLineChart passed in, so the
 * chart must hold line data whenever labels are drawn.
 */
package cn.com.telnetor.util;

import android.graphics.Canvas;

import cn.com.telnetor.view.MyLineChart;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class MyXAxisRenderer extends XAxisRenderer {


    private MyLineChart myLineChart;
    public MyXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans,MyLineChart myLineChart) {
        super(viewPortHandler, xAxis, trans);
        this.myLineChart = myLineChart;

    }

    /*
     * 重写
     * */
    @Override
    protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
        final float labelRotationAngleDegrees = mXAxis.getLabelRotationAngle();
        boolean centeringEnabled = mXAxis.isCenterAxisLabelsEnabled();

        // Laid out as x, y pairs, the form that pointValuesToPixel converts; the y slots stay
        // zero.
        float[] valueFloats = new float[mXAxis.mEntryCount*2];

        for (int i = 0; i < valueFloats.length; i += 2) {

            // 如果 x 轴居中 ， 设置居中 的x坐标， y 是 pos， 重叠
            // 不居中进入的是这里。
            if (centeringEnabled) {
                valueFloats[i] = mXAxis.mCenteredEntries[i / 2];
            } else {
                valueFloats[i] = mXAxis.mEntries[i / 2];
            }
        }

        for (int i = 0; i < valueFloats.length; i += 2) {

            float  firstGX = ( ((ILineDataSet) ((LineData) myLineChart.getData()).getDataSets().get(0)).getEntryForIndex(0) ).getX() ; //第一个顶点的X坐标
            float  lastGX =( ( (ILineDataSet) ((LineData) myLineChart.getData()).getDataSets().get(0)
                ).getEntryForIndex((((ILineDataSet) ((LineData) myLineChart.getData()).getDataSets().get(0)).getEntryCount() - 1)) ).getX(); //最后一个顶点的X坐标
            // Sets the label step: with a first x of 0, a last x of 10 and six axis entries, the
            // step is 2 and the labels fall at 0, 2, 4, 6, 8 and 10.
            float eachGX =(lastGX - firstGX )/(mXAxis.mEntryCount  -1) ; //X轴间距
            valueFloats[i] = firstGX+eachGX*(i/2) ;

            // Converts the array from data values to pixels before the bounds test and the
            // drawing.
            mTrans.pointValuesToPixel(valueFloats);
            if (mViewPortHandler.isInBoundsX(valueFloats[i])) {

                String label = mXAxis.getValueFormatter()
                        .getFormattedValue(mXAxis.mEntries[i / 2], mXAxis);

                // Keeps edge labels inside the chart. The last label shifts left by half its width
                // when it is wider than twice the right offset and would pass the chart's right
                // edge, and the first label shifts right by half its width.
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    if (i / 2 == mXAxis.mEntryCount - 1 && mXAxis.mEntryCount > 1) {
                        float width = Utils.calcTextWidth(mAxisLabelPaint, label);

                        if (width > mViewPortHandler.offsetRight() * 2 && valueFloats[i] + width > mViewPortHandler.getChartWidth())
                            valueFloats[i] -= width / 2;

                    } else if (i == 0) { // 第一个绘制

                        float width = Utils.calcTextWidth(mAxisLabelPaint, label);
                        valueFloats[i] += width / 2;
                    }
                }
                drawLabel(c, label, valueFloats[i], pos, anchor, labelRotationAngleDegrees);
            }
        }
    }

}
