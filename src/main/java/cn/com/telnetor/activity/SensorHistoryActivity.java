/*
 * Shows the recorded history of one sensor value of a device as a line chart. The device comes
 * from the launching intent, and init picks a starting value type from the device type and
 * requests its records at once. search sends an HTTP request with the logged-in user's
 * credentials, the device id and searchType. The callback passes the JSON to nJson, which wraps
 * the records in a single SensorHistory in mList, and drawChart plots that entry. A type picked in
 * a dialog is stored by onActivityResult and takes effect on the next press of the search button.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.entity.SensorHistory;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.TypeFormatUtil;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 历史数据
 */
public class SensorHistoryActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView tvTitle;
	private Button btnBack;

	/**
	 * Passed in as the "device" extra; its mParams supply the device type used to pick dialogs and
	 * the device id sent with each request.
	 */
	private DbManager.Device mDevice;

	/**
	 * Holds at most one SensorHistory, replaced on each successful response; drawChart always
	 * reads element 0.
	 */
	private Vector<SensorHistory> mList = new Vector<SensorHistory>();

	private Button btn_search;
	private LinearLayout ll_search;
	private LineChart line;

	private TextView tv_type;
	/**
	 * One-based sensor value type sent as sensorValueType; position searchType - 1 in typeText
	 * gives its label, so it must stay within 1 to 14.
	 */
	private int searchType = 1;
	/**
	 * Label string ids, ordered so that index searchType - 1 matches the one-based type number.
	 */
	private List<Integer> typeText;
	

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_sensor_history;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// getExtras() must be non-null and carry "device", or onCreate fails here.
		mDevice = (DbManager.Device) getIntent().getExtras().get("device");

		init();
	}

	private void init() {

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);

		ll_search = (LinearLayout) findViewById(R.id.ll_search);
		btn_search = (Button) findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		ll_search.setOnClickListener(this);

		tvTitle.setText(R.string.device_details_history);

		line = (LineChart) findViewById(R.id.line);
		line.setNoDataText(getResources().getString(R.string.nodata));
		tv_type = (TextView) findViewById(R.id.tv_type);
		typeText = new ArrayList<Integer>();
		typeText.add(R.string.soil_moisture_title);
		typeText.add(R.string.soil_temp_title);
		typeText.add(R.string.soil_diandao_title);
		typeText.add(R.string.soil_ph_title);
		typeText.add(R.string.soil_dan_title);
		typeText.add(R.string.soil_lin_title);
		typeText.add(R.string.soil_jia_title);
		typeText.add(R.string.soil_yandu_title);
		typeText.add(R.string.soil_tds_title);
		typeText.add(R.string.air_moisture_title);
		typeText.add(R.string.air_temp_title);
		typeText.add(R.string.air_light_title);
		typeText.add(R.string.air_ultraviolet_title);
		typeText.add(R.string.air_co2_title);

		// Devices in deviceShowType6 start at type 1; every other device starts at type 10,
		// labelled by the tenth entry of typeText.
		if (GlobalManager.deviceShowType6.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
			searchType = 1;
		} else {
			searchType = 10;
		}
		tv_type.setText(typeText.get(searchType - 1));
		search();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btn_search:
			search();
			break;

		case R.id.ll_search:
			// Only devices in deviceShowType6 or deviceShowType7 get a picker, and for others
			// tapping does nothing; the dialog receives the zero-based index.
			if (GlobalManager.deviceShowType6.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
				Intent intent = new Intent(this, DialogSensorType9.class);
				intent.putExtra("type", searchType - 1);
				startActivityForResult(intent, 0);
			} else if (GlobalManager.deviceShowType7.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
				Intent intent = new Intent(this, DialogSensorType5.class);
				intent.putExtra("type", searchType - 1);
				startActivityForResult(intent, 1);
			}
			break;
		}
	}

	private void search() {
		// The chart stays hidden while the request runs and is shown again only in the callback.
		line.setVisibility(View.GONE);
		// Only the password goes through SendHttpUtil.encode; the other values are concatenated
		// into the query string directly.
		String cmdName = "records/sensor?" + "userid="
				+ GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&" + "password="
				+ SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&" + "token="
				+ GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&"
				+ "sensorDeviceId=" + mDevice.mParams[DbManager.Device.mDeviceId] + "&"
				+ "sensorValueType=" + String.valueOf(searchType);
		String[] cmd = new String[1];
		cmd[0] = cmdName;
		SendHttpUtil sendHttpUtil = new SendHttpUtil(this, "");
		sendHttpUtil.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String result) {
				line.setVisibility(View.VISIBLE);
				nJson(result);
			}
		});

		sendHttpUtil.execute(cmd);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled dialog leaves searchType and the label unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 0:
		case 1:
			// The returned "type" is used directly as the one-based searchType, unlike the
			// zero-based index sent to the dialog; the chart is not reloaded until search is
			// pressed.
			searchType = data.getExtras().getInt("type");
			tv_type.setText(typeText.get(searchType - 1));

			break;
		}
	}

	private void nJson(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);

			// Any code other than "0" returns early and leaves the previous chart in place.
			if (!jsonObject.has("code")
					|| !jsonObject.getString("code").equals("0")) {
				return;
			}
			SensorHistory sensorHistory = new SensorHistory();
			sensorHistory.setType(searchType);
			sensorHistory.setName(TypeFormatUtil.getTypeByKey(String.valueOf(searchType)));
			sensorHistory.setUnit(TypeFormatUtil.getUnitByKey(String.valueOf(searchType)));

			List<Map<String, String>> valueList = new ArrayList<Map<String, String>>();
			// Expects data.records to be an array of objects with string value and time fields. A
			// missing key, or a value that drawChart cannot parse as a float, throws inside this
			// try, and the method ends without drawing.
			JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("records");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject valueObject = jsonArray.getJSONObject(i);
				String value = valueObject.getString("value");
				String time = valueObject.getString("time");
				Map<String, String> oneMap = new HashMap<String, String>();
				oneMap.put("value", value);
				oneMap.put("time", time);
				valueList.add(oneMap);
			}
			sensorHistory.setValueList(valueList);
			mList.clear();
			mList.add(sensorHistory);
			// An empty record list clears the chart, so it shows the no-data text set in init.
			if (valueList.size() > 0) {
				drawChart();
			} else {
				line.clear();   // not the last type's curve
			}
		} catch (Exception e) {
		}
	}

	private void drawChart() {
		final SensorHistory sensorHistory = mList.get(0);
		List<Entry> entries = new ArrayList<Entry>();

		List<Map<String, String>> valueList = sensorHistory.getValueList();

		// X is the record's index, not its time; the time strings appear only through the axis
		// formatter below.
		for (int i = 0; i < valueList.size(); i++) {
			Entry entry = new Entry(i, Float.parseFloat(valueList.get(i).get("value")));
			entries.add(entry);
		}
		LineDataSet dataSet = new LineDataSet(entries, sensorHistory.getName());

		LineData data = new LineData(dataSet);
		line.setData(data);

		line.getXAxis().setDrawGridLines(false);
		line.getAxisLeft().setDrawGridLines(false);
		line.getDescription().setEnabled(false);
		line.getDescription().setText("");
		line.getDescription().setTextSize(20);
		line.getDescription().setTextColor(Color.RED);

		Legend legend = line.getLegend();
		legend.setEnabled(false);
		legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);

		XAxis xAxis = line.getXAxis();
		xAxis.setDrawGridLines(false);
		xAxis.setAxisLineColor(Color.BLACK);
		xAxis.setAxisLineWidth(1);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setValueFormatter(new IAxisValueFormatter() {
			@Override
			public String getFormattedValue(float value, AxisBase axis) {

				// Labels only whole indices that have a record. Example: with 5 records the axis
				// runs from 0 to 5, positions 0 to 4 show their time, and 5 or any fractional
				// position shows nothing.
				if (value < sensorHistory.getValueList().size()
						&& value == (int) value) {
					return sensorHistory.getValueList().get((int) value)
							.get("time");
				} else {
					return "";
				}
			}
		});
		// The axis maximum is the record count, one step past the last index, which leaves a gap
		// after the last point.
		xAxis.setAxisMaximum(sensorHistory.getValueList().size());
		xAxis.setAxisMinimum(0);
		xAxis.setLabelCount(3, false);

		YAxis leftAxis = line.getAxisLeft();
		leftAxis.setDrawGridLines(false);
		leftAxis.setAxisLineColor(Color.BLACK);
		leftAxis.setAxisLineWidth(1);
		// The Y axis spans 0 to at least 100; a top reading of 37 gives 0 to 100, while 250 gives
		// 0 to 250.
		leftAxis.setAxisMaximum(Math.max(100, dataSet.getYMax()));
		leftAxis.setAxisMinimum(0);
		leftAxis.setLabelCount(15, false);

		line.getAxisRight().setEnabled(false);

		dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
		dataSet.setColor(Color.GREEN);
		dataSet.setLineWidth(2);
		dataSet.setDrawCircleHole(false);
		dataSet.setCircleHoleRadius(3f);
		dataSet.setCircleColor(Color.RED);
		dataSet.setCircleRadius(3);

		dataSet.setValueFormatter(new IValueFormatter() {
			@Override
			public String getFormattedValue(float value, Entry entry,
					int dataSetIndex, ViewPortHandler viewPortHandler) {
				// Prints the raw float only when the value being formatted equals the entry's own
				// Y.
				if (entry.getY() == value) {
					return "" + value;
				} else {
					return "";
				}
			}
		});

		// notifyDataSetChanged recomputes bounds after the data set's settings changed, and
		// invalidate then redraws.
		line.notifyDataSetChanged();
		line.invalidate();
	}

}
