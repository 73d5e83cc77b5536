/*
 * Shows the about screen: the title, the installed version name from the package manager, and
 * three tappable controls. Back closes the screen; exit opens DialogExitApp as type 8 and closes
 * this screen when that dialog returns RESULT_OK; tapping the version text fetches a JSON document
 * on a background thread and hands it to getVersion on the UI thread. getVersion compares the
 * server version with the versionCode captured in init, so init must run first. It also stores the
 * download address in the static SendHttpUtil.download_url before choosing between the update
 * dialog and a toast.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private Button btn_exit;
    private TextView tvTitle;
    private TextView tv_version;
    /**
     * Installed version code, set in init; it stays 0 if the package lookup fails, so any positive
     * server version then counts as newer.
     */
    private int versionCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        this.tv_version = (TextView) findViewById(R.id.tv_version);
        this.btnBack = (Button) findViewById(R.id.btnBack);
        this.btn_exit = (Button) findViewById(R.id.btn_exit);
        this.btnBack.setOnClickListener(this);
        this.btnBack.setVisibility(View.VISIBLE);
        this.btn_exit.setOnClickListener(this);
        this.tv_version.setOnClickListener(this);
        this.tvTitle.setText(R.string.about_title);
        PackageManager manager = getPackageManager();
        try {
            // Flag 0 asks for no extra package details; only versionName and versionCode are read
            // here.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            String version = getString(R.string.version) + info.versionName;
            this.versionCode = info.versionCode;
            this.tv_version.setText(version);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                return;
            case R.id.btn_exit:
                Intent intent = new Intent(this, DialogExitApp.class);
                intent.putExtra("type", 8);
                // Request code 1001 is matched in onActivityResult, which finishes this screen
                // when the dialog reports RESULT_OK.
                startActivityForResult(intent, 1001);
                return;
            case R.id.tv_version:
                getServerVersion();
                return;
            default:
                return;
        }
    }

    private void getVersion(String jsonobj) {
        try {
            JSONObject jobj = new JSONObject(jsonobj);
            String version = jobj.getString("version");
            // Stored in a shared static field before the comparison, so it is set even when no
            // update dialog opens.
            SendHttpUtil.download_url = jobj.getString("apk");
            // The version is parsed as a decimal and truncated, e.g. "198.7" becomes 198, which
            // equals an installed versionCode of 198 and so leads to the toast.
            int serverVersion = (int) Double.parseDouble(version);
            // Only a higher server version opens dialog type 5; otherwise the "latest" toast shows.
            if (this.versionCode < serverVersion) {
                Intent intent = new Intent(this, DialogExitApp.class);
                intent.putExtra("type", 5);
                startActivity(intent);
            } else {
                ToastUtils.showToast(this, R.string.version_islast);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getServerVersion() {
        // Global builds do not check for updates
        if (getPackageName().toLowerCase().contains("global")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String version_url = SendHttpUtil.version_url;
                URL url = null;
                HttpURLConnection conn = null;
                try {
                    url = new URL(version_url);
                    conn = (HttpURLConnection) url.openConnection();
                    // Connecting and reading may each wait up to 60 seconds; on failure the
                    // exception is only printed and the user sees no message.
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    InputStream is = conn.getInputStream();
                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer resultBuffer = new StringBuffer();
                    // Lines are joined without separators, which is enough for JSON; at end of
                    // stream the text is posted to the UI thread because getVersion starts
                    // activities and shows toasts.
                    while (true) {
                        String tempStr = bufReader.readLine();
                        if (tempStr != null) {
                            resultBuffer.append(tempStr);
                        } else {
                            AboutActivity.this.runOnUiThread(() -> AboutActivity.this.getVersion(resultBuffer.toString()));
                            return;
                        }
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1001:
                finish();
                return;
            default:
                return;
        }
    }
}
