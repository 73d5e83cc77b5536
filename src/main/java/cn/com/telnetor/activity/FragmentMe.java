/*
 * Shows the signed-in user's profile and lets the user change their avatar. The profile is read
 * from the shared GlobalManager.ma.mInfitem.mParams array, and each row opens its own screen. Taps
 * on the avatar and on the camera and crop helpers start activities through the host activity, so
 * the results go to the host activity's onActivityResult and not to this fragment. The camera and
 * crop helpers store their temp file in protraitFile and their URIs in origUri and cropUri, and
 * later calls read these fields. An upload passes the server's reply to UpdateImage as the new
 * image URL. UpdateImage then saves that URL to the profile once the server confirms it.
 */
package cn.com.telnetor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import cn.com.telnetor.R;
import cn.com.telnetor.util.BitmapUtil;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DialogUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class FragmentMe extends Fragment implements View.OnClickListener {
    private TextView tv_nick_detail_value;
    private TextView tv_sign_detail_value;
    private TextView tv_phone_detail_value;
    private TextView tv_about_detail_value;
    private TextView tv_nick;
    private TextView tv_username;
    private TextView tv_phone;
    private LinearLayout ll_nick;
    private LinearLayout ll_sign;
    private LinearLayout ll_phone;
    private LinearLayout ll_pwd;
    private LinearLayout ll_feedback;
    private LinearLayout ll_ys;
    private LinearLayout ll_about;
    private Button btn_exit;
    private ImageView iv_head;
    /**
     * Holds the most recent temp file made by getCameraTempFile or getUploadTempFile. Each of
     * those calls replaces it, and changeImage uploads whichever file it holds.
     */
    private File protraitFile;
    /**
     * Built in init; this class only ever dismisses it, in CloseProcessDialog.
     */
    private Dialog mDialog = null;
    private Uri cropUri;
    /**
     * Set by getCameraTempFile to the camera output URI; cropCameraPhoto crops from it, so a
     * camera capture must come first.
     */
    private Uri origUri;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        tv_nick_detail_value = view.findViewById(R.id.tv_nick_detail_value);
        tv_sign_detail_value = view.findViewById(R.id.tv_sign_detail_value);
        tv_phone_detail_value = view.findViewById(R.id.tv_phone_detail_value);
        tv_about_detail_value = view.findViewById(R.id.tv_about_detail_value);
        tv_nick = view.findViewById(R.id.tv_nick);
        tv_username = view.findViewById(R.id.tv_username);
        tv_phone = view.findViewById(R.id.tv_phone);
        iv_head = view.findViewById(R.id.iv_head);
        ll_nick = view.findViewById(R.id.ll_nick);
        ll_sign = view.findViewById(R.id.ll_sign);
        ll_phone = view.findViewById(R.id.ll_phone);
        ll_pwd = view.findViewById(R.id.ll_pwd);
        ll_feedback = view.findViewById(R.id.ll_feedback);
        ll_ys = view.findViewById(R.id.ll_ys);
        ll_about = view.findViewById(R.id.ll_about);
        btn_exit = view.findViewById(R.id.btn_exit);
        ll_nick.setOnClickListener(this);
        ll_sign.setOnClickListener(this);
        ll_phone.setOnClickListener(this);
        ll_pwd.setOnClickListener(this);
        ll_feedback.setOnClickListener(this);
        ll_ys.setOnClickListener(this);
        ll_about.setOnClickListener(this);
        iv_head.setOnClickListener(this);
        btn_exit.setOnClickListener(this);
        // Must run after the findViewById calls, because it writes into tv_about_detail_value.
        getVersion();
        mDialog = DialogUtil.createLoadingDialog(getContext());
    }

    /**
     * Exceptions from dismiss are caught and printed so that a failed dismissal cannot abort the
     * HTTP callback that calls this.
     */
    public void CloseProcessDialog() {
        try {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fall back to the user id when no nickname is set
        String nick = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick];
        if (nick == null || nick.equals("")) {
            nick = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId];
        }
        tv_nick.setText(nick);
        tv_username.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]);
        tv_phone.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mMobile]);
        tv_nick_detail_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick]);
        tv_phone_detail_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mMobile]);
        tv_sign_detail_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mRemark]);
        // The nohead image is shown while the avatar loads and when it fails, including when the
        // URL is empty.
        ImageOptions options = new ImageOptions.Builder().setLoadingDrawableId(R.mipmap.nohead).setUseMemCache(true).setFailureDrawableId(R.mipmap.nohead).build();
        x.image().bind(iv_head, GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mIcon_url], options);
    }

    /**
     * Builds the label from the version string resource followed by versionName. If the package
     * lookup fails, the label keeps its layout text.
     */
    public void getVersion() {
        PackageManager pm = getContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), 0);
            String versionText = getString(R.string.version) + pi.versionName;
            tv_about_detail_value.setText(versionText);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View ele) {
        Intent intent;
        // Each profile row opens its own activity. For nickname and signature, the "type" extra
        // carries the InfItem index of the field to edit.
        switch (ele.getId()) {
            case R.id.ll_nick:
                intent = new Intent(getActivity(), DialogUpdate.class);
                intent.putExtra("type", DbManager.InfItem.mNick);
                startActivity(intent);
                break;
            case R.id.ll_sign:
                intent = new Intent(getActivity(), DialogUpdate.class);
                intent.putExtra("type", DbManager.InfItem.mRemark);
                startActivity(intent);
                break;
            case R.id.ll_phone:
                startActivity(new Intent(getActivity(), UpdateMobileActivity.class));
                break;
            case R.id.ll_pwd:
                startActivity(new Intent(getActivity(), UpdatePwdActivity.class));
                break;
            case R.id.ll_feedback:
                startActivity(new Intent(getActivity(), FeedbackActivity.class));
                break;
            case R.id.ll_ys:
                intent = new Intent(getActivity(), DialogYSActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.ll_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.iv_head:
                // Launched through the host activity, so request code 1001 arrives at the
                // activity's onActivityResult and not at this fragment's.
                intent = new Intent(getActivity(), DialogImageType.class);
                intent.putExtra("type", 0);
                getActivity().startActivityForResult(intent, 1001);
                break;
            case R.id.btn_exit:
                intent = new Intent(getActivity(), DialogExitApp.class);
                intent.putExtra("type", 6);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 301: camera permission request
        if (requestCode == 301) {
            // Only the first grant result is checked, so the camera opens only when that
            // permission was granted.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActionCamera();
            } else if (grantResults != null && grantResults.length > 0) {
                int result = grantResults[0];
            }
        } else {
            // Any other request code goes to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void startImagePick() {
        // Asks for any openable image through a chooser, with request code 3 routed to the host
        // activity.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        getActivity().startActivityForResult(Intent.createChooser(intent, "选择图片"), 3);
    }

    public void startActionCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full photo into the temp file instead of
        // returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
        getActivity().startActivityForResult(intent, 1);
    }

    private Uri getCameraTempFile() {
        String fileName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "gortal_camera.jpg";// 文件名
        File protraitDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // createTempFile puts random digits between the prefix and the suffix, so every call
            // makes a new file, such as "<userid>gortal_camera.jpg123.jpg".
            protraitFile = File.createTempFile(fileName, ".jpg", protraitDir);
        } catch (Exception e) {

        }
        if (Build.VERSION.SDK_INT > 23) {
            cropUri = FileProvider.getUriForFile(getContext(), "cn.com.telnetor.provider", protraitFile);
        } else

        {
            cropUri = Uri.fromFile(protraitFile);
        }
        // Both URIs point at the camera file here; getUploadTempFile later sets cropUri to the
        // crop output.
        origUri = cropUri;
        return origUri;
    }

    public void changeImageByBitmap(Bitmap bitmap) {
        // Writes the bitmap to a fixed camera.jpg in the app's Pictures directory and uploads that
        // file.
        File fileNew = BitmapUtil.saveBitmap(bitmap, getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/camera.jpg");
        UploadFile(fileNew);
    }

    public void changeImage() {
        // Needs an earlier getCameraTempFile or getUploadTempFile call so that protraitFile refers
        // to a file.
        if (protraitFile.exists()) {
            UploadFile(protraitFile);
        }
    }

    public void cropCameraPhoto() {
        startActionCrop(origUri); // 拖动照片进行剪裁
    }

    public void startActionCrop(Uri dataUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT < 23) {
            dataUri = Uri.parse("file://" + BitmapUtil.getPath(getContext(), dataUri));
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(dataUri, "image/*");
        }
        intent.setDataAndType(dataUri, "image/*");// 图片的地址和类型
        // This replaces protraitFile and cropUri with a new crop-output file, so changeImage
        // afterwards uploads the cropped image and not the camera original.
        Uri outUri = getUploadTempFile(dataUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        intent.putExtra("crop", "true");
        // aspect 200:200 gives a 1:1 square crop, scaled to a 200x200 pixel output.
        intent.putExtra("aspectX", 200);
        intent.putExtra("aspectY", 200);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // Asks for the cropped bitmap in the result extras as well as in outUri;
        // changeImageByBitmap is the path that accepts a bitmap.
        intent.putExtra("return-data", true);
        // Request code 2 is routed to the host activity's onActivityResult.
        getActivity().startActivityForResult(intent, 2);
    }

    private Uri getUploadTempFile(Uri uri) {
        // The uri argument is reassigned before it is read, so the result depends only on the user
        // id and the new temp file.
        String fileName = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "osc_crop.jpg";// 文件名

        File protraitDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            protraitFile = File.createTempFile(fileName, ".jpg", protraitDir);
        } catch (Exception e) {

        }
        uri = Uri.fromFile(protraitFile);
        cropUri = uri;
        return uri;
    }

    /**
     * Returns true for null, "", or text made only of spaces, tabs, CR and LF. For example, " \t"
     * gives true and " a" gives false; other whitespace, such as a non-breaking space, counts as
     * content.
     */
    public boolean isEmpty(String s) {
        if (null == s || "".equals(s)) {
            return true;
        } else {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends the file with the "uploadfile" action and treats the reply text as the uploaded
     * image's URL, which is passed to UpdateImage.
     */
    public void UploadFile(File file) {
        SendHttpUtil sh = new SendHttpUtil(getContext(), file, false);
        sh.setCallback(new SendHttpUtil.Callback() {

            @Override
            public void callback(String result) {
                UpdateImage(result);
            }
        });
        sh.execute("uploadfile");
    }

    public void UpdateImage(final String url) {
        // The new avatar is shown at once, before the server has confirmed the update.
        ImageOptions options = new ImageOptions.Builder().setLoadingDrawableId(R.mipmap.nohead).setUseMemCache(true).setFailureDrawableId(R.mipmap.nohead).build();
        x.image().bind(iv_head, url, options);
        // The URL is trimmed for the request, but the untrimmed url is what gets stored in mParams
        // on success.
        String[] params = {"imuserupdate?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&icon_url=" + url.trim() + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])};
        SendHttpUtil sh = new SendHttpUtil(getContext(), "", false);
        sh.setCallback(new SendHttpUtil.Callback() {

            @Override
            public void callback(String result) {
                // Runs before the reply is parsed, so the dialog closes whether the update
                // succeeds or fails.
                CloseProcessDialog();
                try {
                    JSONObject object = new JSONObject(result);
                    // Success needs openim_users_update_response containing uid_succ. The URL is
                    // then saved to mParams, written through gDbManager.Insert, and isRefershList
                    // is set. error_response shows a failure toast. Any other reply shape, or a
                    // JSON parse error, gives the user no message.
                    if (object.has("openim_users_update_response")) {
                        JSONObject object1 = new JSONObject(result).getJSONObject("openim_users_update_response");
                        if (object1.has("uid_succ")) {
                            GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mIcon_url] = url;
                            GlobalManager.ma.gDbManager.Insert(GlobalManager.ma.mInfitem);
                            ToastUtils.showToast(getContext(), R.string.update_success);
                            GlobalManager.ma.isRefershList = true;
                        }
                    } else if (object.has("error_response")) {
                        ToastUtils.showToast(getContext(), R.string.update_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        sh.execute(params);
    }
}
