/*
 * Feedback form with a text field capped at 200 characters, a phone field and a grid of up to four
 * attached images. Tapping a grid entry with an empty path opens DialogImageType, whose reply
 * leads to the gallery picker or, after availability and permission checks, to the camera; images
 * from either are pushed to the front of mVector. Submitting needs text or an image, shows the
 * loading dialog and, 400 ms later on timeHandler, reports success and closes. Request codes link
 * the steps: 0 gallery, 1 camera, 1001 image type, 2002 camera notice, 301 camera permission.
 */
package cn.com.telnetor.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.ImageGridAdapter;
import cn.com.telnetor.entity.ImageEntity;
import cn.com.telnetor.util.BitmapUtil;
import cn.com.telnetor.util.DialogUtil;
import cn.com.telnetor.util.ToastUtils;

import java.io.File;
import java.util.Vector;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTitle;
    private Button btnBack;
    private Dialog mDialog;

    private EditText et_feedback;
    private EditText et_phone;
    private Button btn_submit;
    private TextView tv_text_count;

    private GridView gv_image;
    private ImageGridAdapter imageGridAdapter;

    /**
     * Backing list of the grid adapter; it starts with one no-argument ImageEntity, and the
     * adapter is notified after every change.
     */
    private Vector<ImageEntity> mVector = new Vector<>();
    /**
     * Output target handed to the camera; it must be set before the camera starts, because the
     * capture result for code 1 is read from this Uri, not from the returned intent.
     */
    private Uri origUri;
    private File protraitFile;

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tv_text_count = (TextView) findViewById(R.id.tv_text_count);
        btnBack = (Button) findViewById(R.id.btnBack);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_feedback = (EditText) findViewById(R.id.et_feedback);
        gv_image = (GridView) findViewById(R.id.gv_image);

        btnBack.setOnClickListener(this);// 返回
        btn_submit.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.me_feedback);

        et_feedback.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // Longer text, such as 250 pasted characters, is cut to its first 200 with the
                // cursor at the end. setText fires this watcher again with 200 characters, which
                // takes the else branch and shows the same 200/200.
                if (s.length() > 200) {
                    et_feedback.setText(s.subSequence(0, 200));
                    et_feedback.setSelection(200);
                    tv_text_count.setText("200/200");
                } else {
                    tv_text_count.setText(s.length() + "/200");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mDialog = DialogUtil.createLoadingDialog(this);

        // The single starting entry acts as the add tile: the click listener opens the image-type
        // dialog only for entries whose path is empty.
        if (mVector.size() == 0) {
            mVector.add(new ImageEntity());
        }
        imageGridAdapter = new ImageGridAdapter(this, mVector);
        gv_image.setAdapter(imageGridAdapter);

        gv_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                if (mVector.get(i).getImagePath().equals("")) {
                    Intent intent = new Intent(FeedbackActivity.this, DialogImageType.class);
                    intent.putExtra("type", 2);
                    startActivityForResult(intent, 1001);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_submit:
                // Goes ahead when there is any text, more than one grid entry, or a first entry
                // with a path; the lone starting entry and no text give the empty-submission toast
                // instead.
                if (et_feedback.getText().toString().length() != 0 || mVector.size() != 1 || !mVector.get(0).getImagePath().equals("")) {
                    mDialog.show();
                    // The delayed message is the whole submission step: after 400 ms timeHandler
                    // dismisses the loading dialog, shows the success toast and finishes.
                    Message message = new Message();
                    message.what = 1;
                    timeHandler.sendMessageDelayed(message, 400);
                } else {
                    ToastUtils.showToast(this, R.string.feedback_submit_null);
                }
                break;
        }
    }

    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    mDialog.dismiss();
                    ToastUtils.showToast(FeedbackActivity.this, R.string.feedback_submit_success);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 0:
                addImageUri(intent.getData());
                break;
            case 1:
                addImageUri(origUri);
                break;
            case 1001:
                // Type 0 means the gallery; any other type goes to the camera. If the camera
                // cannot be opened, DialogExitApp with type 15 comes first; on Android 6.0 and
                // later a missing CAMERA permission is requested with code 301. Every branch
                // breaks, so control never falls into case 2002.
                if (intent.getExtras().getInt("type") == 0) {
                    startImagePick();
                    break;
                } else if (!isCameraUseable()) {
                    Intent intent_ys = new Intent(this, DialogExitApp.class);
                    intent_ys.putExtra("type", 15);
                    startActivityForResult(intent_ys, 2002);
                    break;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // 请求相机权限
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 301);
                        break;
                    } else {
                        startActionCamera();
                        break;
                    }
                } else {
                    startActionCamera();
                    break;
                }
            // Once the DialogExitApp notice returns RESULT_OK, the camera is started anyway.
            case 2002:
                startActionCamera();
                break;
        }
    }

    /**
     * 选择图片
     */
    private void startImagePick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
    }

    /**
     * 拍照
     */
    private void startActionCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
        startActivityForResult(intent, 1);
    }

    private Uri getCameraTempFile() {
        // createTempFile puts a random part between this prefix and the ".jpg" suffix, giving each
        // capture its own file in the app's external pictures directory.
        String photoFileName = System.currentTimeMillis() + "gortal_camera.jpg";
        File filePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            protraitFile = File.createTempFile(photoFileName, ".jpg", filePath);
        } catch (Exception ex) {

        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            origUri = FileProvider.getUriForFile(this, "cn.com.telnetor.provider", protraitFile);
        } else {
            origUri = Uri.fromFile(protraitFile);
        }
        return origUri;
    }

    /**
     * 将选中的图片加入列表
     */
    private void addImageUri(Uri uri) {
        Uri img_uri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String path = BitmapUtil.getPath(this, uri);
            img_uri = Uri.parse("file://" + path);
        } else {
            img_uri = uri;
        }

        // New images go to the front, and once five entries exist the last one is removed.
        // Example: three images plus the starting entry make four; a fourth image makes five and
        // removes the starting entry, leaving the four images.
        mVector.add(0, new ImageEntity(img_uri, "image", null));
        if (mVector.size() > 4) {
            mVector.remove(4);
        }
        imageGridAdapter.notifyDataSetChanged();
    }

    private void addImageBitmap(Bitmap image) {
        mVector.add(0, new ImageEntity(null, "image", image));
        if (mVector.size() > 4) {
            mVector.remove(4);
        }
        imageGridAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true for null, empty, or text made only of spaces, tabs, newlines and carriage
     * returns; any other character gives false.
     */
    public boolean isEmpty(String input) {
        if (input != null && !"".equals(input)) {
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Probes the camera by opening it and writing back its own parameters; any exception counts as
     * unusable. The camera is released whenever opening succeeded, so the later capture intent can
     * use it.
     */
    public boolean isCameraUseable() {
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = android.hardware.Camera.open();
            Camera.Parameters parameters = mCamera.getParameters();
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            canUse = false;
        }
        if (mCamera != null) {
            mCamera.release();
        }
        return canUse;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, matching the single CAMERA permission asked for with
        // code 301; when denied, nothing further happens and no image is added.
        if (requestCode == 301) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActionCamera();
            } else if (grantResults != null && grantResults.length > 0) {
                int grantResult = grantResults[0];
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
