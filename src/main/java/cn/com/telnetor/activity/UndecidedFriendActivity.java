/*
 * Lists undecided friends from a copy of GlobalManager.ma.mUndecidedVector. Tapping one opens
 * FriendDetailsActivity for it with request code 0. When that screen returns RESULT_OK with an
 * InfItem under "data", entries with the same user id are dropped from the local copy. On each
 * resume the adapter is also handed to GlobalManager.ma.getUndecidedFriend.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.FindFriendAdapter;
import cn.com.telnetor.util.DbManager;

import java.util.Vector;

public class UndecidedFriendActivity extends BaseActivity implements View.OnClickListener {

    private FindFriendAdapter mAdapter;
    private ListView mLv;
    /**
     * A snapshot taken in init. Removals made here do not touch the global vector, and later
     * changes to the global vector do not show up in this copy.
     */
    private Vector<DbManager.InfItem> mVector;
    private TextView tvTitle;
    private Button btnBack;

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_undecidedfriend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        mLv = (ListView) findViewById(R.id.lv_result);
        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.undecidedfriend_title);
        mVector = new Vector<>(GlobalManager.ma.mUndecidedVector);
        mAdapter = new FindFriendAdapter(this, mVector);
        mLv.setCacheColorHint(0);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent i = new Intent(UndecidedFriendActivity.this, FriendDetailsActivity.class);
                i.putExtra("infitem", mVector.get(position));
                // Type 3 and request code 0 are the values onActivityResult depends on. Only
                // request 0 is handled there.
                i.putExtra("type", 3);
                startActivityForResult(i, 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 0:
                // Entries are matched by mUserId rather than by object identity, because the
                // returned item is a separate object from the one in mVector.
                DbManager.InfItem item = (DbManager.InfItem) (data.getExtras().get("data"));
                for (int i = 0; i < mVector.size(); i++) {
                    if (mVector.get(i).mParams[DbManager.InfItem.mUserId].equals(item.mParams[DbManager.InfItem.mUserId])) {
                        mVector.remove(i);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android calls onActivityResult before onResume when returning from the details screen,
        // so the local removal has already happened when this runs.
        GlobalManager.ma.getUndecidedFriend(mAdapter);
    }
}
