/*
 * Binds a list of DeviceJob timing entries for one device to list rows, in one of two display
 * modes chosen by tasktype. Mode 0 shows a weekday repeat mask, an HH:MM time and an action text
 * whose wording depends on which GlobalManager task-job set holds the device type. Mode 1 shows an
 * interval of days, hours, minutes and seconds. In both modes the state icon follows the job's
 * on/off flag. Tapping the icon flips that flag in the shared list and sends a timing command,
 * built by SendByteUtil and addressed by device id and class, through
 * GlobalManager.ma.mControlUtil. setK and setTasktype take effect on the next bind, since getView
 * reads them each time.
 */
package cn.com.telnetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.entity.DeviceJob;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.TimeUtil;
import cn.com.telnetor.util.TypeFormatUtil;

import java.util.Vector;

public class DeviceJobAdapter extends BaseAdapter {
	final int mItemlayoutID;
	/**
	 * Bit index into the job's V mask that picks the watering on/off text for task-job types 2 and
	 * 3; it stays 0 until setK is called.
	 */
	private int channelIndex = 0;
	/**
	 * The caller's list, used directly; the click handlers change flags on its elements in place.
	 */
	private Vector<DeviceJob> mList;
	private LayoutInflater mInflater;
	private DbManager.Device mDevice;
	private Context context;
	/**
	 * Display mode: 0 for weekly timing jobs and 1 for interval jobs. Any other value leaves the
	 * row's text and icon untouched. Defaults to 1.
	 */
	private int tasktype = 1;

	public DeviceJobAdapter(Context context, Vector<DeviceJob> mlist, DbManager.Device mDevice) {
		this.mItemlayoutID = R.layout.lv_devicejob;
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.mDevice = mDevice;
		this.mList = mlist;
	}

	public void setK(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	public void setTasktype(int tasktype) {
		this.tasktype = tasktype;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A position at or past the end returns the recycled view unchanged, which may be null.
		if (position >= mList.size()) {
			return convertView;
		}
		ViewHolder holder = null;
		// The holder is stored as the row's tag, so findViewById runs only once per inflated row
		// and later binds reuse it.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.lv_devicejob, null);
			holder.tv_action = (TextView) convertView.findViewById(R.id.tv_action);
			holder.tv_repeat = (TextView) convertView.findViewById(R.id.tv_repeat);
			holder.iv_state = (ImageView) convertView.findViewById(R.id.iv_state);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.ll_state = (LinearLayout) convertView.findViewById(R.id.ll_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (mList != null) {

			DeviceJob mDeviceJob = mList.get(position);
			if (mDeviceJob != null) {
				if (tasktype == 0) {
					// Cleared first because the weekday branch below appends to the current text,
					// and a recycled row would otherwise keep the previous job's days.
					holder.tv_repeat.setText("");

					// Repeat is a bitmask in which values 2 through 128 stand for Monday through
					// Sunday, per the checks below. 254 is all seven of those bits
					// (2+4+8+16+32+64+128), 62 is Monday to Friday (2+4+8+16+32), and 1 is treated
					// as one-time. Any other mask lists each set day; for example, 10 (2+8)
					// appends the Monday and Wednesday strings.
					if (mDeviceJob.getRepeat() == 254) {
						holder.tv_repeat.setText(" " + context.getString(R.string.timingrepeat_allday));
					} else if (mDeviceJob.getRepeat() == 1) {
						holder.tv_repeat.setText(" " + context.getString(R.string.timingrepeat_onetime));
					} else if (mDeviceJob.getRepeat() == 62) {
						holder.tv_repeat.setText(" " + context.getString(R.string.timingrepeat_onetofive));
					} else {
						if ((mDeviceJob.getRepeat() & 2) == 2) {
							holder.tv_repeat.setText(holder.tv_repeat.getText() + " "
									+ context.getString(R.string.timingrepeat_monday));
						}
						if ((mDeviceJob.getRepeat() & 4) == 4) {
							holder.tv_repeat.setText(holder.tv_repeat.getText() + " "
									+ context.getString(R.string.timingrepeat_tuesday));
						}
						if ((mDeviceJob.getRepeat() & 8) == 8) {
							holder.tv_repeat.setText(holder.tv_repeat.getText() + " "
									+ context.getString(R.string.timingrepeat_wednesday));
						}
						if ((mDeviceJob.getRepeat() & 16) == 16) {
							holder.tv_repeat.setText(holder.tv_repeat.getText() + " "
									+ context.getString(R.string.timingrepeat_thursday));
						}
						if ((mDeviceJob.getRepeat() & 32) == 32) {
							holder.tv_repeat.setText(holder.tv_repeat.getText() + " "
									+ context.getString(R.string.timingrepeat_friday));
						}
						if ((mDeviceJob.getRepeat() & 64) == 64) {
							holder.tv_repeat.setText(holder.tv_repeat.getText() + " "
									+ context.getString(R.string.timingrepeat_saturday));
						}
						if ((mDeviceJob.getRepeat() & 128) == 128) {
							holder.tv_repeat.setText(holder.tv_repeat.getText() + " "
									+ context.getString(R.string.timingrepeat_sunday));
						}
					}
					String hourStr, minuteStr;
					// Pads single digits so that hour 7 and minute 5 show as 07:05.
					if (mDeviceJob.getHour() < 10) {

						hourStr = "0" + mDeviceJob.getHour();
					} else {

						hourStr = mDeviceJob.getHour() + "";
					}
					if (mDeviceJob.getMinute() < 10) {

						minuteStr = "0" + mDeviceJob.getMinute();
					} else {

						minuteStr = mDeviceJob.getMinute() + "";
					}

					holder.tv_time.setText(hourStr + ":" + minuteStr);
					// && binds tighter than ||. A device type in taskJobType1 therefore always
					// enters this branch, while one in taskJobType2 enters only when ledm is not
					// 255.
					if (GlobalManager.taskJobType1.contains(mDevice.mParams[DbManager.Device.mDeviceType])
							|| GlobalManager.taskJobType2.contains(mDevice.mParams[DbManager.Device.mDeviceType])
									&& mDeviceJob.getLedm() != 255) {
						// A music value from 0 to 9 adds the remind text. Outside that range, only
						// the mode and watering parts are shown.
						if (mDeviceJob.getMusic() <= 9 && mDeviceJob.getMusic() >= 0) {

							// With ledm 255 the light-mode text is omitted; any other value is
							// passed as a string key to TypeFormatUtil.getLightModeByKet.
							if (mDeviceJob.getLedm() != 255) {

								String modestr = TypeFormatUtil.getLightModeByKet(mDeviceJob.getLedm() + "");

								// Bit 0 of V adds the watering label with its formatted opttime
								// duration.
								if ((mDeviceJob.getV() & 1) == 1) {
									holder.tv_action.setText(" " + modestr + " "
											+ context.getString(R.string.timingtype_remind) + " " + getWaterStr(mDeviceJob));
								} else {
									holder.tv_action.setText(
											" " + modestr + " " + context.getString(R.string.timingtype_remind));
								}
							} else {
								if ((mDeviceJob.getV() & 1) == 1) {
									holder.tv_action.setText(" " + context.getString(R.string.timingtype_remind) + " "
											+ getWaterStr(mDeviceJob));
								} else {
									holder.tv_action.setText(" " + context.getString(R.string.timingtype_remind));

								}
							}

						} else {

							if (mDeviceJob.getLedm() != 255) {

								String modestr = TypeFormatUtil.getLightModeByKet(mDeviceJob.getLedm() + "");

								if ((mDeviceJob.getV() & 1) == 1) {
									holder.tv_action.setText(" " + modestr + " " + getWaterStr(mDeviceJob));
								} else {
									holder.tv_action.setText(" " + modestr);
								}
							} else {
								// Here any of the low four V bits adds the watering label. With
								// none set, the action becomes a single space, which still
								// overwrites a recycled row's text.
								if ((mDeviceJob.getV() & 1) == 1 || (mDeviceJob.getV() & 2) == 2
										|| (mDeviceJob.getV() & 4) == 4 || (mDeviceJob.getV() & 8) == 8) {
									holder.tv_action.setText(" " + getWaterStr(mDeviceJob));
								} else {
									holder.tv_action.setText(" ");
								}

							}
						}
					} else if (GlobalManager.taskJobType2.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
						if (mDeviceJob.getLedm() == 243 || mDeviceJob.getLedm() == 0) {
							holder.tv_action.setText(" " + context.getString(R.string.timingtype_openlight));
						} else if (mDeviceJob.getLedm() == 244) {
							holder.tv_action.setText(" " + context.getString(R.string.timingtype_closelight));
						} else {

							// Because >> binds tighter than &, this tests bit channelIndex of V.
							// For example, V = 5 (binary 101) with channelIndex 2 gives 1 and
							// shows the watering label, while channelIndex 1 gives 0 and shows the
							// close-watering text.
							if ((mDeviceJob.getV() >> (channelIndex) & 1) == 0) {
								holder.tv_action.setText(" " + context.getString(R.string.timingtype_closewatering));
							} else {
								holder.tv_action.setText(" " + getWaterStr(mDeviceJob));
							}

						}
					} else if (GlobalManager.taskJobType3.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
						if ((mDeviceJob.getV() >> (channelIndex) & 1) == 0) {
							holder.tv_action.setText(" " + context.getString(R.string.timingtype_closewatering));
						} else {
							holder.tv_action.setText(" " + getWaterStr(mDeviceJob));
						}
					} else if (GlobalManager.taskJobType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
						// Both cases show the same mode text looked up from the ledm key.
						String modestr = TypeFormatUtil.getLightModeByKet(mDeviceJob.getLedm() + "");
						if (mDeviceJob.getLedm() == 243 || mDeviceJob.getLedm() == 0) {
							holder.tv_action.setText(" " + modestr);
						} else {
							holder.tv_action.setText(" " + modestr);
						}
					}

					// Flag 1 shows the open icon, and 2 or 3 the closed one; any other value keeps
					// whatever image the recycled row last had.
					if (mDeviceJob.getFlag() == 1) {// 显示开
						holder.iv_state.setImageResource(R.drawable.device_open);
					} else if (mDeviceJob.getFlag() == 2) {// 显示关
						holder.iv_state.setImageResource(R.drawable.device_close);
					} else if (mDeviceJob.getFlag() == 3) {// 显示关
						holder.iv_state.setImageResource(R.drawable.device_close);
					}

					// A new listener is attached on each bind so the captured position matches
					// this row. On click it reads the job from mList, flips flag 1 to 2 and any
					// other value to 1, then packs every timing field plus the device type into
					// one command.
					holder.ll_state.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mList.get(position).getFlag() == 1) {
								mList.get(position).setFlag(2);
							} else {
								mList.get(position).setFlag(1);
							}
							byte[] mDeviceTiming = SendByteUtil.getSetTiming(mList.get(position).getId(),
									mList.get(position).getRepeat(), mList.get(position).getHour(),
									mList.get(position).getMinute(), mList.get(position).getMusic(),
									mList.get(position).getLedr(), mList.get(position).getLedg(),
									mList.get(position).getLedb(), mList.get(position).getLedm(),
									mList.get(position).getFlag(), mList.get(position).getV(),
									mList.get(position).getOpt(), mList.get(position).getOpttime(), mDevice.mParams[DbManager.Device.mDeviceType]);
							// The command goes to this adapter's device, addressed by its id and
							// class.
							GlobalManager.ma.mControlUtil.sendByte(mDeviceTiming, mDevice.mParams[DbManager.Device.mDeviceId],
									mDevice.mParams[DbManager.Device.mDeviceClass]);
						}
					});
				} else if (tasktype == 1) {
					holder.tv_action.setText(getTimeWaterStr(mDeviceJob));
					// Produces text such as "each 1 d 2 h 0 m 30 s report once" from the localized
					// abbreviations and the job's timing fields.
					holder.tv_repeat.setText(context.getString(R.string.each) + "  "
							+ mList.get(position).getTimingday() + context.getString(R.string.abbr_day) + "  "
							+ mList.get(position).getTiminghour() + context.getString(R.string.abbr_hour) + "  "
							+ mList.get(position).getTimingmiunte() + context.getString(R.string.abbr_minute) + "  "
							+ mList.get(position).getTimingsecond() + context.getString(R.string.abbr_second) + "  "
							+ context.getString(R.string.report_once));

					// Unlike mode 0, any timingflag other than 1 shows the closed icon.
					if (mDeviceJob.getTimingflag() == 1) {// 显示开
						holder.iv_state.setImageResource(R.drawable.device_open);
					} else if (mDeviceJob.getTimingflag() == 2) {// 显示关
						holder.iv_state.setImageResource(R.drawable.device_close);
					} else {// 显示关
						holder.iv_state.setImageResource(R.drawable.device_close);
					}

					// Toggles timingflag the same way as mode 0. It then sends the interval
					// command built by getSetTimingMode2 from the timing-prefixed fields only.
					holder.ll_state.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if (mList.get(position).getTimingflag() == 1) {
								mList.get(position).setTimingflag(2);
							} else {
								mList.get(position).setTimingflag(1);
							}
							byte[] mDeviceTiming = SendByteUtil.getSetTimingMode2(mList.get(position).getTimingId(),
									mList.get(position).getTimingV(), mList.get(position).getTimingday(),
									mList.get(position).getTiminghour(), mList.get(position).getTimingmiunte(),
									mList.get(position).getTimingsecond(), mList.get(position).getTimingopttime(),
									mList.get(position).getTimingflag());
							GlobalManager.ma.mControlUtil.sendByte(mDeviceTiming, mDevice.mParams[DbManager.Device.mDeviceId],
									mDevice.mParams[DbManager.Device.mDeviceClass]);
						}
					});
				}

			}

		}
		return convertView;
	}

	/**
	 * Localized watering label followed by the opttime duration in parentheses, as formatted by
	 * TimeUtil; used by mode 0.
	 */
	public String getWaterStr(DeviceJob mDeviceJob) {
		return context.getString(R.string.timingtype_watering) + "("
				+ TimeUtil.getOptShowTime(mDeviceJob.getOpttime(), context) + ")";
	};

	/**
	 * The same label for mode 1, with the duration taken from timingopttime instead.
	 */
	public String getTimeWaterStr(DeviceJob mDeviceJob) {
		return context.getString(R.string.timingtype_watering) + "("
				+ TimeUtil.getOptShowTime(mDeviceJob.getTimingopttime(), context) + ")";
	};

	/**
	 * Holds one row's child views and is kept as that row's tag.
	 */
	public final class ViewHolder {
		TextView tv_action;
		TextView tv_repeat;
		ImageView iv_state;
		TextView tv_time;
		LinearLayout ll_state;
	}

}
