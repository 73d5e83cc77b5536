/*
 * Shows the shared message list GlobalManager.ma.mMessageVector through a MessageAdapter. The
 * adapter is handed to GlobalManager.ma, and the list is redrawn on each resume. Tapping a row
 * opens a screen chosen by matching the row's name against three string resources. Pull-to-refresh
 * starts three fetches on GlobalManager.ma, then hides the spinner after a fixed delay using a
 * Handler message, without waiting for the fetches to finish.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.MessageAdapter;

public class FragmentMessage extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private ListView mLv;
    private SwipeRefreshLayout prf;
    private MessageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        mLv = view.findViewById(R.id.lv_message);
        prf = view.findViewById(R.id.prf_messages);
        mAdapter = new MessageAdapter(getActivity(), GlobalManager.ma.mMessageVector);
        // Gives GlobalManager.ma the same adapter instance that backs this list, so it works on
        // the data the list shows.
        GlobalManager.ma.setMessageAdapter(mAdapter);
        prf.setOnRefreshListener(this);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
                Intent intent;
                // Rows are matched by their localized display name; a row matching none of the
                // three names does nothing when tapped.
                if (GlobalManager.ma.mMessageVector.get(index).getName().equals(getString(R.string.device_verify))) {
                    intent = new Intent(getContext(), UndecidedDeviceActivity.class);
                    getActivity().startActivity(intent);
                } else if (GlobalManager.ma.mMessageVector.get(index).getName().equals(getString(R.string.message_verify))) {
                    intent = new Intent(getContext(), UndecidedFriendActivity.class);
                    getActivity().startActivity(intent);
                } else if (GlobalManager.ma.mMessageVector.get(index).getName().equals(getString(R.string.device_beg_verify))) {
                    intent = new Intent(getContext(), BegDeviceActivity.class);
                    getActivity().startActivity(intent);
                }
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the shared vector, so changes made while the fragment was hidden appear on
        // return.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        prf.setRefreshing(true);
        // Each fetch is called with null, and none of their results is awaited here.
        GlobalManager.ma.getBegDevice(null);
        GlobalManager.ma.getUndecidedDevice(null);
        GlobalManager.ma.getUndecidedFriend(null);
        // Stop the refresh indicator after a short delay
        Message msg = new Message();
        msg.what = 1;
        // After 800 ms, message 1 stops the spinner, however long the fetches take.
        handler.sendMessageDelayed(msg, 800);
    }

    /**
     * Created at field initialization on the thread that constructs the fragment, normally the
     * main thread, so handleMessage runs there and can touch prf.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (prf.isRefreshing()) {
                    prf.setRefreshing(false);
                }
            }
        }
    };
}
