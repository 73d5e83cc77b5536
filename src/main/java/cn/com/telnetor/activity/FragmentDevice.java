/*
 * Runs the device tab: it shows a greeting with the user's nickname, a rotating image banner and a
 * grid of devices that is backed by the shared device vector in GlobalManager.ma. init looks up
 * the views and sets the click listeners. It then asks GlobalManager.ma for friends, pending
 * requests and devices, and hands the device request the local Handler, whose message switches
 * between the grid and the empty-state panel. onResume refreshes the name, reloads devices only
 * when isRefershDevice is set, and restarts the banner, which onPause pauses. Pull-to-refresh
 * reloads devices and passes the SwipeRefreshLayout along.
 */
package cn.com.telnetor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.DeviceGridAdapter;
import cn.com.telnetor.util.DbManager;

import com.zhouwei.mzbanner.MZBannerView;
import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.List;
import java.util.Vector;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 
 * Decription: 设备页面
 */
public class FragmentDevice extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	private LinearLayout ivRightLeft;
	private TextView tvTitle, tvUserName;
	private GridView mLv;
	private DeviceGridAdapter mAdapter;
	private SwipeRefreshLayout prf;
	private MZBannerView mMZBanner;
	private Button btn_adddevice;
	private RelativeLayout rl_nodevice;
	/**
	 * Created in init on the main thread and passed to every getDevice call; the message's what
	 * value picks which view is visible.
	 */
	private Handler handler;
	private ImageView iv_nodevice;
	/**
	 * Image addresses for the banner, one page per entry, in display order.
	 */
	private List<String> bannerUrl;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_device, container, false);
		init(v);
		return v;
	}

	/**
	 * 
	 * Decription: 初始化函数
	 */
	private void init(View v) {
		btn_adddevice = (Button) v.findViewById(R.id.btn_adddevice);
		rl_nodevice = (RelativeLayout) v.findViewById(R.id.rl_nodevice);
		mLv = (GridView) v.findViewById(R.id.lv_devices);
		prf = (SwipeRefreshLayout) v.findViewById(R.id.prf_devices);
		ivRightLeft = (LinearLayout) v.findViewById(R.id.ivRightLeft);
		iv_nodevice = (ImageView) v.findViewById(R.id.iv_nodevice);
		ivRightLeft.setVisibility(View.VISIBLE);
		tvTitle = (TextView) v.findViewById(R.id.tvTitle);
		tvUserName = (TextView) v.findViewById(R.id.tvUserName);
		tvTitle.setText("HI!");
		//昵称为null或者为空则显示注册账号
		String nickName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick];
		if (nickName == null || nickName.equals(""))
			nickName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId];
		tvUserName.setText(nickName);
			
		// 添加轮播
		mMZBanner = (MZBannerView) v.findViewById(R.id.banner);
		// Pages advance after an 8000 delay and scroll over 2000; the banner library takes both
		// values in milliseconds.
		mMZBanner.setDelayedTime(8000);
		mMZBanner.setDuration(2000);
		bannerUrl = new Vector<String>();
		bannerUrl.add("https://www.vendor.example/app_header_images/1.jpg");
		bannerUrl.add("https://www.vendor.example/app_header_images/2.jpg");
		bannerUrl.add("https://www.vendor.example/app_header_images/3.jpg");
		// The creator builds one BannerViewHolder per page, and each holder is then bound to one
		// URL from bannerUrl.
		mMZBanner.setPages(bannerUrl, new MZHolderCreator<BannerViewHolder>() {
			@Override
			public BannerViewHolder createViewHolder() {
				return new BannerViewHolder();
			}
		});
		
		// 添加点击监听
		ivRightLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),CategoryActivity.class);
				startActivity(intent);
			}
		});

		//添加设备
		btn_adddevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),CategoryActivity.class);
				startActivity(intent);
			}
		});
				
		// 添加Adapter
		if (GlobalManager.ma.mDeviceVector == null)
			GlobalManager.ma.mDeviceVector = new Vector<>();
		// The vector is created before the adapter is built so that the adapter and
		// GlobalManager.ma share one list instance; later fills of that vector show here after a
		// notify.
		mAdapter = new DeviceGridAdapter(getActivity(), GlobalManager.ma.mDeviceVector);
		// Hands the adapter to GlobalManager.ma so code there holds a reference to the grid's
		// adapter.
		GlobalManager.ma.setDeviceAdapter(mAdapter);
		mLv.setCacheColorHint(0);
		mLv.setAdapter(mAdapter);
				
		// 添加点击
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent = new Intent(getActivity(),DeviceDetailsActivity.class);
				// Grid positions index the shared vector directly, so the vector must keep the
				// same order between display and click.
				intent.putExtra("device", GlobalManager.ma.mDeviceVector.get(position));
				// type is 0 when the device's owner id equals the logged-in user's id, otherwise
				// 1.
				if (GlobalManager.ma.mDeviceVector.get(position).mParams[DbManager.Device.mDeviceUserId].equals(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]))
					intent.putExtra("type",0);
				else
					intent.putExtra("type",1);
				startActivity(intent);
			}
		});
								
		prf.setOnRefreshListener(this);
				
		// what == 0 表示没有设备
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A what of 0 hides the grid and shows the no-device panel; any other value shows
				// the grid and hides the panel.
				if (msg.what == 0) {
					mLv.setVisibility(View.GONE);
					rl_nodevice.setVisibility(View.VISIBLE);
				}else{
					mLv.setVisibility(View.VISIBLE);
					rl_nodevice.setVisibility(View.GONE);
				}
			};
		};
				
		// Returning true consumes every touch on the empty-state image and panel, so those touches
		// don't fall through to views behind them.
		iv_nodevice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		rl_nodevice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Startup loads; only getDevice gets the handler, so its result decides between the grid
		// and the empty panel.
		GlobalManager.ma.getUndecidedFriend(null);
		GlobalManager.ma.getUndecidedDevice(null);
		GlobalManager.ma.getBegDevice(null);
		GlobalManager.ma.getDevice(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId],GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword],null,GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken],handler);
		GlobalManager.ma.getFriend(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId],GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword],null,GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//昵称为null或者为空则显示注册账号
		String nickName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick];
		if (nickName == null || nickName.equals(""))
			nickName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId];
		tvUserName.setText(nickName);
		// The device list is reloaded on resume only when the shared flag asks for it; otherwise
		// the grid keeps its current data.
		if (GlobalManager.ma.isRefershDevice)
			GlobalManager.ma.getDevice(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId],GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword],null,GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken],handler);
		// Paired with pause() in onPause, so the banner runs only while the fragment is visible.
		mMZBanner.start();
	}
	
	/**
	 * 创建ViewHolder
	 *
	 */
	public static class BannerViewHolder implements MZViewHolder<String> {
		private ImageView mImageView;
		@Override
		public View createView(Context context) {
			// 返回页面布局
			View view = LayoutInflater.from(context).inflate(R.layout.banner_item, null);
			mImageView = (ImageView) view.findViewById(R.id.banner_image);
			return view;
		}

		@Override
		public void onBind(Context context, int position, String data) {
			// The nohead image shows while loading and again if loading fails; decoded images are
			// kept in the memory cache.
			ImageOptions imageOptions = new ImageOptions.Builder()
			.setLoadingDrawableId(R.mipmap.nohead)
			.setUseMemCache(true)
			.setFailureDrawableId(R.mipmap.nohead).build();
			x.image().bind(mImageView, data,imageOptions);
		}
	}
	
	@Override
	public void onRefresh() {
		prf.setRefreshing(true);
		// Unlike init and onResume, which pass null, this call passes prf to getDevice along with
		// the handler.
		GlobalManager.ma.getDevice(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId],GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword],prf,GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken],handler);
	}
	
	/**
	 * 收到UDP消息回调
	 */
	public void onUDPReceive() {
		// Only redraws the grid from the shared vector; it does not request new data.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mMZBanner.pause(); // 暂停轮播
	}

}
