/*
 * A confirmation dialog whose behaviour is chosen by the integer "type" extra. onCreate picks the
 * title and button labels for the type. On confirm, onClick runs the matching action: return
 * RESULT_OK, download and install an update package (4, 5), log out (6), delete the account on the
 * server (8), or ask for location, Bluetooth or camera permissions (14, 144, 1444, 15). Permission
 * answers come back either through the PermissionsRequester2 callback registered in onCreate or
 * through onRequestPermissionsResult, keyed by request code. In the download path, progressDialog
 * is shown from onStarted, and the saved file is handed to the system installer through a
 * FileProvider URI.
 */
package cn.com.telnetor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DialogUtil;
import cn.com.telnetor.util.SP_Util;
import cn.com.telnetor.util.SendHttpUtil;
import cn.wandersnail.commons.helper.PermissionsRequester2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DialogExitApp extends BaseComponentActivity implements View.OnClickListener {
    private Button  sure, cancel;
    private TextView title;
    /**
     * Selects the dialog variant. It is read once in onCreate and consulted again in onClick and
     * in the permission callback.
     */
    private int      type    = 0;
    /**
     * Used only for type 4. Pressing cancel stores it with SP_Util.setSkipVersion.
     */
    private int      version = 0;
    private PermissionsRequester2 permissionsRequester;
    /**
     * Created anew in onStarted of each download. The other download callbacks null-check it,
     * because it does not exist until the transfer begins.
     */
    public Dialog progressDialog;
    /**
     * Requested together by mayRequestLocation for type 4. onRequestPermissionsResult inspects
     * only grantResults[0], which corresponds to READ_PHONE_STATE, the first entry.
     */
    static final String[] PERMISSIONS = { Manifest.permission.READ_PHONE_STATE,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                          Manifest.permission.ACCESS_FINE_LOCATION,
                                          Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Loading indicator shown while delUser waits for the server. The delete callback dismisses
     * it.
     */
    private Dialog mDialog  = null;
    private ImageView iv_line;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sure = (Button) findViewById(R.id.sure);
        cancel = (Button) findViewById(R.id.cancel);
        title = (TextView) findViewById(R.id.title);
        iv_line=(ImageView) findViewById(R.id.iv_line);
        // getExtras() must be non-null. A missing "type" reads as 0, which selects the
        // exit-confirmation variant.
        type = getIntent().getExtras().getInt("type");
        sure.setOnClickListener(this);
        cancel.setOnClickListener(this);
        // A type not listed here keeps whatever title the layout defines, and it still reaches the
        // default RESULT_OK branch in onClick.
        switch (type) {
        case 0:
            title.setText(R.string.exit_title);
            break;
        case 1:
            title.setText(R.string.devicedetele_title);
            break;
        case 2:
            title.setText(R.string.frienddetele_title);
            break;
        case 3:
            title.setText(R.string.groupdetele_title);
            break;
        case 4:
            title.setText(R.string.version_update_title);
            sure.setText(R.string.version_true);
            cancel.setText(R.string.version_cancel);
            version = getIntent().getExtras().getInt("version");
            // Type 4 requests the PERMISSIONS set immediately on opening, before the user presses
            // anything.
            mayRequestLocation();
            break;
        case 5:
            title.setText(R.string.version_update_title);
            break;
        case 6:
            title.setText(R.string.logout_title);
            break;
        case 7:
            title.setText(R.string.mind_delete_title);
            break;
        case 8:
            title.setText(R.string.del_user_title);
            break;
        case 9:
            title.setText(R.string.version_update_device_title);
            break;
            case 10:
            title.setText(R.string.add_device_check_light);
            break;
        case 11:
            title.setText(R.string.add_device_failed);
            // Types 11 and 12 hide cancel and its divider, leaving confirm as the only button.
            cancel.setVisibility(View.GONE);
            iv_line.setVisibility(View.GONE);
            break;
        case 12:
            title.setText(R.string.version_success);
            cancel.setVisibility(View.GONE);
            iv_line.setVisibility(View.GONE);
            break;
        case 13:
            title.setText(R.string.add_device_link_type);
            sure.setText(R.string.add_device_link_type_sure);
            cancel.setText(R.string.add_device_link_type_cancel);
            // Types 13, 14, 144, 1444 and 15 cannot be dismissed by tapping outside. They are left
            // only through a button or back.
            setFinishOnTouchOutside(false);
            break;
        case 14: //智能添加需要获取位置权限的说明
            title.setText(R.string.search_device_dialog);
            setFinishOnTouchOutside(false);
            break;
        case 144: //智能添加需要获取位置权限的说明
            title.setText(R.string.search_device_dialog);
            setFinishOnTouchOutside(false);
            break;
        case 1444: //智能添加获取定位加附近蓝牙设备的权限
            title.setText(R.string.search_device_dialog1);
            setFinishOnTouchOutside(false);
            break;
        case 15: //上传设备镜像需要申请相机权限使用说明
            title.setText(R.string.replace_image_dialog);
            setFinishOnTouchOutside(false);
            break;
        }
        mDialog = DialogUtil.createLoadingDialog(this);
        // The requester is used only by agreeAddDevice. The callback runs with a list of
        // permission names.
        permissionsRequester = new PermissionsRequester2(this);
        permissionsRequester.setCallback((permissions)->{
            // An empty list closes the dialog without setting a result.
            if (permissions.size()==0) {
                finish();
            } else {
                // Type 14 closes for any non-empty list. Type 144 shows the settings prompt only
                // when the list names a location permission. Type 1444 checks location first and
                // falls back to the Bluetooth-scan prompt, so at most one prompt appears. Other
                // types with a non-empty list leave the dialog open.
                if (type == 14) {
                    finish();
                } else if (type == 144) {
                    if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                                || permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        showPermissionDeniedDialog(0);
                    }
                } else if (type == 1444) { // 获取位置：ACCESS_FINE/COARSE_LOCATION,获取附近设备：BLUETOOTH_CONNECT、BLUETOOTH_SCAN
                    if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                            || permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        showPermissionDeniedDialog(0);
                    } else if (permissions.contains(Manifest.permission.BLUETOOTH_SCAN)) { // 获取附近蓝牙设备的权限
                        showPermissionDeniedDialog(1);
                    }
                }
            }
        });
    }
    /**
     * The parameter shadows the field type. 0 shows the location prompt and 1 the nearby-devices
     * prompt. Neither button finishes this activity, so the confirm dialog stays behind the
     * prompt.
     */
    private void showPermissionDeniedDialog(int type) { //type=0:"获取位置权限" type=1:"获取附近蓝牙设备的权限"
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (type == 0) {
            builder.setTitle(R.string.perm_location_denied_title)
                    .setMessage(R.string.perm_location_denied_message)
                    .setPositiveButton(R.string.go_to_settings, (dialog, which) -> openAppSettings())
                    .setNegativeButton(android.R.string.cancel, null);
        } else if (type == 1) {
            builder.setTitle(R.string.perm_nearby_denied_title)
                    .setMessage(R.string.perm_nearby_denied_message)
                    .setPositiveButton(R.string.go_to_settings, (dialog, which) -> openAppSettings())
                    .setNegativeButton(android.R.string.cancel, null);
        }
        // The prompt is not cancelable, so the user must choose settings or cancel explicitly.
        builder.setCancelable(false).show();
    }
    private void openAppSettings() {
        // Opens the system details page for this package, where the user can grant the permissions
        // by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel:
            // For type 4, declining records the offered version as skipped before closing.
            if (type == 4) {
                SP_Util.setSkipVersion(version, DialogExitApp.this);
            }
            finish();
            break;
        case R.id.sure:
            if (type == 0) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (type == 4 || type == 5) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        boolean b = getPackageManager().canRequestPackageInstalls();
                        if (b) {
                            setDownLoad(SendHttpUtil.download_url, "zhiwubao.apk");
                        } else {
                            startInstallPermissionSettingActivity();
                        }
                    } else {
                        setDownLoad(SendHttpUtil.download_url, "zhiwubao.apk");
                    }
                    // The return skips the finish() below, so the dialog stays open during the
                    // download. onSuccess of the download finishes it.
                    return;
            }else if (type==6){
                intoLogin();
            }else if (type==8){
                delUser();
            }else if(type==14||type==144||type==1444){
                // Apps targeting API 29 or later check fine location, and older targets check
                // coarse location, matching the permission agreeAddDevice will request. When it is
                // missing, the permission is requested and the dialog stays open for the requester
                // callback.
                if(getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q){
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        agreeAddDevice();
                        return;
                    }
                }else {
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        agreeAddDevice();
                        return;
                    }
                }
                // Type 1444 also needs BLUETOOTH_SCAN. When every check passes, control falls
                // through to finish() with no result set.
                if (type == 1444) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        agreeAddDevice();
                        return;
                    }
                }

            } else if (type == 15) {//上传设备镜像需要申请相机权限使用说明
                // Camera permission is requested under code 301. The dialog stays open until
                // onRequestPermissionsResult reports the answer. Below API 23 the permission is
                // granted at install, so RESULT_OK is returned directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 301);
                        return;
                    } else {
                        setResult(Activity.RESULT_OK);
                    }
                }else {
                    setResult(Activity.RESULT_OK);
                }
            } else {
                // Types 1, 2, 3, 7 and 9 to 13, plus any unlisted type, only report confirmation
                // to the caller.
                setResult(Activity.RESULT_OK);
            }
            finish();
            break;
        }
    }
    /**
     * Builds the permission list for the device-search variants. Fine or coarse location is chosen
     * by target SDK, the same way onClick checks it. Bluetooth scan and connect are added only for
     * type 1444 on API 31 or later.
     */
    private void agreeAddDevice() {
        List<String> permissionsList = new ArrayList<>();
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }  else {
            permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (type== 1444 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        permissionsRequester.checkAndRequest(permissionsList);
    }

    /**
     * Sends the account-delete request built from the stored user id, URL-encoded password and
     * token. The loading dialog covers the wait.
     */
    private void delUser() {
        mDialog.show();
        String userid=GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId];
        String psw =GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword];
        String token =GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken];
        String myurl="imuserdelete?userid="+userid+"&password="+SendHttpUtil.encode(psw)+"&token="+token;
        String url="";
        SendHttpUtil task = new SendHttpUtil(DialogExitApp.this, url, false);
        task.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                // The loading dialog is dismissed before parsing, so it also closes when the
                // response cannot be parsed.
                if (mDialog!=null){
                    mDialog.dismiss();
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // Success requires the nested response object containing "uid_succ". It then
                    // returns RESULT_OK and goes to the login screen. Any other response, or a
                    // parse exception, leaves this dialog open with no message.
                    if (json.has("openim_user_delete_response")){
                        JSONObject infro = json.getJSONObject("openim_user_delete_response");
                        if (infro.has("uid_succ")){
                            setResult(Activity.RESULT_OK);
                            intoLogin();
                        }
                    };
                }catch (Exception e ){ }
            }
        });
        task.execute(myurl);
    }

    /**
     * Shared by logout (type 6) and successful account deletion. It logs out of the third-party
     * login when that was the stored login type, stops GlobalManager, then opens LoginActivity and
     * closes this dialog.
     */
    private void intoLogin(){
        if (GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginType].equals("qq")){
            MyApplication.getTencent().logout(this);
        }
        GlobalManager.getInstance().Stop();
        Intent intent = new Intent(DialogExitApp.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void exitIM() {
        ActivityTack.getInstanse().exitApp();
    }

    private static final int REQUEST_CODE_LOCATION = 1001;
    /**
     * Runs only on API 23 or later, and only when coarse location is missing. It then asks for the
     * whole PERMISSIONS array under REQUEST_CODE_LOCATION.
     */
    private void mayRequestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkLocationPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                // A grant needs no action. A refusal of the first requested permission calls
                // ActivityTack.exitApp. An empty grantResults array, as for an interrupted
                // request, does nothing.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ActivityTack.getInstanse().exitApp();
                }
                break;
            case 301:
                // A camera grant returns RESULT_OK and closes. A refusal leaves the dialog open,
                // so the user can press confirm again.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (grantResults != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                }
                break;
            default:
                // Other request codes are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    // 下载
    public void setDownLoad(String url, String name) {
        // Saves the download into the app's internal files directory under the given name.
        // Auto-rename is enabled on the request.
        RequestParams params = new RequestParams(url);
        params.setAutoRename(true);
        String savePath = getFilesDir().getPath() + "/" + name;
        params.setSaveFilePath(savePath);

        x.http().get(params, new Callback.ProgressCallback<File>() {

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On failure only the progress dialog is closed. The activity stays open with no
                // message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(File arg0) {// 结束后
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // 开启APK安装
                openAPKFile(DialogExitApp.this, getFilesDir().getPath() + "/" + name);
                finish();
            }

            @Override
            public void onCancelled(Callback.CancelledException arg0) {// 被强制取消
            }

            @Override
            public void onFinished() {// 完成后

            }

            @Override
            public void onLoading(long article, long length, boolean arg2) {// 下载中
            }

            @Override
            public void onStarted() {// 刚开始下载
                // Created here rather than up front, so onError and onSuccess null-check it in
                // case the download fails before starting.
                progressDialog = DialogUtil.createLoadingDialog(DialogExitApp.this);
                progressDialog.show();
            }

            @Override
            public void onWaiting() {

            }
        });
    }

    private static final int REQ_INSTALL_PACKAGES = 1001;

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, REQ_INSTALL_PACKAGES);
    }

    /**
     * From API 24 the installer must receive a content URI with read permission granted, built by
     * FileProvider. Older releases accept a plain file URI started in a new task. A null path
     * returns early.
     */
    public void openAPKFile(Activity activity, String filePath) {
        try {
            if (filePath == null) {
                return;
            }
            Intent mIntent = new Intent("android.intent.action.VIEW");
            File apkfile = new File(filePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority string must match the provider authorities declared in the
                // manifest, or getUriForFile throws. The catch below would then swallow the
                // exception.
                Uri uri = FileProvider.getUriForFile(activity, "cn.com.telnetor.provider", apkfile);// 与manifest中provider的authorities保持一致
                mIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                mIntent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(mIntent, 0);
            // The installer is launched only if some activity resolves the intent. Otherwise
            // nothing happens and no error is shown.
            if (infos.size() > 0) {
                activity.startActivity(mIntent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_exit;
    }

}
