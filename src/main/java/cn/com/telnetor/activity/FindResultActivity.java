/*
 * Lists the users found by FindFriendActivity and opens a details screen for the one tapped.
 * onCreate copies the "mVector" extra into mVector before init binds that vector to a
 * FindFriendAdapter. List positions therefore match mVector indexes, and a tap looks up the same
 * index and passes that item to FriendDetailsActivity.
 */
package cn.com.telnetor.activity;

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

import java.util.List;
import java.util.Vector;

public class FindResultActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;
    private Button btnBack;
    private ListView mLv;
    private Vector <DbManager.InfItem> mVector;
    private FindFriendAdapter mAdapter;
    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_findresult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the starting intent to carry the "mVector" extra, which is copied into a new
        // Vector owned by this screen.
        mVector=new Vector<>((List<DbManager.InfItem>) getIntent().getExtras().get("mVector"));
        init();
    }
    private void init() {
        tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        btnBack = (Button) this.findViewById(R.id.btnBack);
        mLv=(ListView)findViewById(R.id.lv_result);
        tvTitle.setText(R.string.findresult_title);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        mAdapter=new FindFriendAdapter(this,mVector);
        // A cache colour hint of 0 is transparent, so the list keeps its background while it
        // scrolls.
        mLv.setCacheColorHint(0);
        mLv.setAdapter(mAdapter);
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(FindResultActivity.this,FriendDetailsActivity.class);
                intent.putExtra("infitem",mVector.get(position));
                // Items flagged "0" by the search, meaning the searcher's own entry, open with
                // type 0. Every other item opens with type 2.
                if (mVector.get(position).mParams[DbManager.InfItem.mMaster].equals("0"))
                intent.putExtra("type",0);
                else intent.putExtra("type",2);
                startActivity(intent);
            }
        });
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnBack:
                finish();
                break;

        }
    }
}
