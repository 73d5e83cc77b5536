/*
 * Draws one MPAndroidChart line chart per SensorHistory in a list. Each history's value list holds
 * maps with "value" and "time" strings, which become chart entries whose x is the sample index and
 * whose y is the parsed value. The X axis turns indexes back into time strings, and point labels
 * append the history's unit. The whole chart's data and styling are rebuilt on every bind.
 * setSelectIndex stores an index and redraws only when it changes.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.com.telnetor.R;
import cn.com.telnetor.entity.SensorHistory;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SensorChartAdapter extends BaseAdapter {

    final int mItemlayoutID = R.layout.lv_sensor_chart;
    private LayoutInflater mInflater;
    private Vector<SensorHistory> mVector;
    private int selectIndex = 0;

    public SensorChartAdapter(Context context, Vector<SensorHistory> vector) {
        mInflater = LayoutInflater.from(context);
        this.mVector = vector;
    }


    /**
     * Returns without a redraw when the index is unchanged, so repeated calls with the same value
     * trigger no rebind.
     */
    public void setSelectIndex(int selectIndex) {
        if (selectIndex != this.selectIndex) {
            this.selectIndex = selectIndex;
            notifyDataSetChanged();
        }
    }


    @Override
    public int getCount() {
        return mVector.size();
    }

    @Override
    public Object getItem(int position) {
        return mVector.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mItemlayoutID, null);
            viewholder = new ViewHolder();
            viewholder.line = (LineChart) convertView.findViewById(R.id.line);
            convertView.setTag(viewholder);

        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        if (mVector != null) {
            SensorHistory sensorHistory = mVector.get(position);
            // A new entry list is built on each bind, so a recycled chart never mixes in points
            // from the history it showed before.
            List<Entry> entries = new ArrayList<>();

            List<Map<String, String>> valueList = sensorHistory.getValueList();
            for (int i = 0; i < valueList.size(); i++) {
                Map<String, String> stringStringMap = valueList.get(i);
                // The sample's position becomes x: the third map, with value "23.5", becomes point
                // (2, 23.5). A missing or non-numeric "value" makes Float.parseFloat throw.
                Entry entity = new Entry(i, Float.parseFloat(stringStringMap.get("value")));
                entries.add(entity);
            }
            LineDataSet dataSet = new LineDataSet(entries, sensorHistory.getName());
            LineData data = new LineData(dataSet);
            // setData swaps out whatever data the recycled chart held for this history's data set.
            viewholder.line.setData(data);

            viewholder.line.setBackgroundColor(0x30000000);
            viewholder.line.getXAxis().setDrawGridLines(false);
            viewholder.line.getAxisLeft().setDrawGridLines(false);
            viewholder.line.getDescription().setEnabled(false);
            viewholder.line.getDescription().setText("这是修改那串英文的方法");
            viewholder.line.getDescription().setTextSize(20f);
            viewholder.line.getDescription().setTextColor(Color.RED);
            Legend legend = viewholder.line.getLegend();
            legend.setEnabled(true);
            legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
            XAxis xAxis = viewholder.line.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setAxisLineColor(Color.BLACK);
            xAxis.setAxisLineWidth(2f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

            // X axis labels show the sample time
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // The cast truncates the axis position to an index, so 1.7 shows the second
                    // sample's time. Positions at or beyond the sample count, such as the axis
                    // maximum set below, get an empty label.
                    if (value < sensorHistory.getValueList().size()) {
                        return sensorHistory.getValueList().get((int) value).get("time");
                    }
                    return "";
                }
            });
            // The axis runs from 0 to the sample count, one unit past the last index. With 10
            // samples, points sit at 0 to 9 on a 0 to 10 axis.
            xAxis.setAxisMaximum(sensorHistory.getValueList().size());
            xAxis.setAxisMinimum(0f);
            // Asks for about three labels. Passing false lets the library choose their positions
            // rather than forcing exactly three evenly spaced ones.
            xAxis.setLabelCount(3, false);

            YAxis yAxis = viewholder.line.getAxisLeft();
            yAxis.setDrawGridLines(false);
            yAxis.setAxisLineColor(Color.BLACK);
            yAxis.setAxisLineWidth(2f);
            // The Y range is fixed at 0 to 100 whatever the data, so readings outside it fall
            // outside the plotted area.
            yAxis.setAxisMaximum(100f);
            yAxis.setAxisMinimum(0f);
            yAxis.setLabelCount(15, false);

            viewholder.line.getAxisRight().setEnabled(false);

            // Draws a smoothed curve in green, with solid red dots of radius 3 at each sample.
            dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            dataSet.setColor(Color.GREEN);
            dataSet.setLineWidth(2f);
            dataSet.setDrawCircleHole(false);
            dataSet.setCircleHoleRadius(3f);
            dataSet.setCircleColor(Color.RED);
            dataSet.setCircleRadius(3f);

            dataSet.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    // A label is produced only when the value passed in equals the entry's own y.
                    // It then shows that value with the history's unit appended: 23.5 with unit
                    // "%" reads "23.5%".
                    if (entry.getY() == value)
                        return value + sensorHistory.getUnit();

                    return "";
                }
            });
            // Tells the chart that its data changed and forces a redraw, so the new points and
            // styles appear on a recycled row.
            viewholder.line.notifyDataSetChanged();
            viewholder.line.invalidate();
        }
        return convertView;
    }

    private class ViewHolder {
        LineChart line;
    }
}
