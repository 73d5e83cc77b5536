/*
 * Shows the friend list, backed directly by GlobalManager.ma.mFriendVector through a FriendAdapter
 * that is also registered with GlobalManager.ma. Friends are reloaded through getFriend on resume
 * when isRefershList is set, and on pull-to-refresh with prf passed along. Tapping a row opens
 * FriendDetailsActivity, and the header button opens FindFriendActivity.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.FriendAdapter;
import cn.com.telnetor.util.DbManager;

/**
 * 
 * Decription: 好友
 */
public class FragmentList extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	
	private LinearLayout ivRightLeft;
	private ListView mLv;
	private FriendAdapter mAdapter;
	private SwipeRefreshLayout prf;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		init(v);
		return v;
	}

	/**
	 * 
	 * Decription: 实现界面刷新
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the shared flag is set; otherwise the list keeps its current entries.
		if (GlobalManager.ma.isRefershList)
			GlobalManager.ma.getFriend(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId],GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword],null,GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]);
	}
		
	/**
	 * 
	 * Decription: 初始化函数
	 */
	private void init(View v) {
		mLv = (ListView) v.findViewById(R.id.lv_friend);
		prf = (SwipeRefreshLayout) v.findViewById(R.id.prf_friends);
		ivRightLeft = (LinearLayout) v.findViewById(R.id.ivRightLeft);

		// The adapter wraps the shared vector itself, so list positions below index that vector.
		mAdapter = new FriendAdapter(getActivity(), GlobalManager.ma.mFriendVector);
		GlobalManager.ma.setFriendAdapter(mAdapter);
		mLv.setCacheColorHint(0);
		mLv.setAdapter(mAdapter);
		prf.setOnRefreshListener(this);
		ivRightLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FindFriendActivity.class);
				startActivity(intent);
			}
		});	
		
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				Intent intent = new Intent(getActivity(), FriendDetailsActivity.class);
				intent.putExtra("infitem", GlobalManager.ma.mFriendVector.get(position));
				// type is 0 when the tapped entry's user id is the logged-in user's id, otherwise
				// 1.
				if (GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId].equals(GlobalManager.ma.mFriendVector.get(position).mParams[DbManager.InfItem.mUserId]))
					intent.putExtra("type",0);
				else
					intent.putExtra("type",1);
				startActivity(intent);
			}
		});
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
		
	@Override
	public void onRefresh() {
		prf.setRefreshing(true);
		// prf is passed here, where onResume passes null.
		GlobalManager.ma.getFriend(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId],GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword],prf,GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]);
	}

}
