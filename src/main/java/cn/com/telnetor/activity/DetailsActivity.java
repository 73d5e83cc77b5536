/*
 * Shows and edits a user profile held in the shared GlobalManager.ma.mInfitem.mParams array, which
 * is indexed by DbManager.InfItem constants. Each resume copies that array into the labels, and
 * tapping a row either opens a DialogUpdate screen or starts an activity whose result comes back
 * here. The portrait passes through a chain of request codes: 0 (gallery) or 1 (camera, after
 * permission request 301 when needed) leads to 2 (crop into a fixed file). That file is uploaded,
 * and the returned URL is sent in an imuserupdate query. Gender comes back under code 3 and is
 * sent the same way; on a success reply the array is changed, saved through gDbManager.Insert and
 * isRefershList is set.
 */
package cn.com.telnetor.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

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

public class DetailsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Rows that act as click targets; each one is wired to onClick in init.
	 */
	private LinearLayout ll_image, ll_nick, ll_sex, ll_phones, ll_email, ll_wechat, ll_qq,ll_remark;
	private Button btnBack;
	private TextView tvTitle;
	private TextView tv_nick_value,tv_sex_value;
	private TextView tv_user_value;
	private TextView tv_phones_value;
	private TextView tv_email_value;
	private TextView tv_wechat_value;
	private TextView tv_qq_value;
	private TextView tv_remark_value;
	private ImageView iv_image_value;
	private LinearLayout ll_updatepwd;

	/**
	 * Computed once per instance; getCameraTempFile and getUploadTempFile both create this
	 * directory and put their files in it.
	 */
	private String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MYIM/pic/";
	/**
	 * Camera output URI, kept so that result code 1 can pass it to the crop step, because the
	 * camera result carries no data.
	 */
	private Uri origUri;
	/**
	 * The file most recently prepared by either temp-file method; getUploadTempFile overwrites it
	 * with the crop output before result code 2 checks it.
	 */
	private File protraitFile;
	private Uri cropUri;
	private String protraitPath;
	
	/**
	 * Created in onCreate and dismissed in the avatar update callback.
	 */
	private Dialog mDialog = null;

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_details;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init must run before the dialog and before onResume, because onResume writes into the
		// views that it looks up.
		init();
		mDialog = DialogUtil.createLoadingDialog(this);
	}

	public void CloseProcessDialog()
	{
		// Any exception from dismiss is printed and swallowed, so it never reaches the network
		// callback that calls this method.
		try
		{
			if (mDialog != null)
			{
				mDialog.dismiss();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume rather than once, so changes made to the shared array while another
		// screen was in front appear when the user returns.
		tv_nick_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick] );
		setGender();
		tv_user_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] );
		tv_phones_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mMobile] );
		tv_email_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mEmail] );
		tv_wechat_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mWechat] );
		tv_qq_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mQQ] );
		tv_remark_value.setText(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mRemark] );

	}

	private void init() {

		ll_image = (LinearLayout) findViewById(R.id.ll_image);
		ll_nick = (LinearLayout) findViewById(R.id.ll_nick);
		ll_sex = (LinearLayout) findViewById(R.id.ll_sex);
		ll_phones = (LinearLayout) findViewById(R.id.ll_phones);
		ll_email = (LinearLayout) findViewById(R.id.ll_email);
		ll_wechat = (LinearLayout) findViewById(R.id.ll_wechat);
		ll_qq = (LinearLayout) findViewById(R.id.ll_qq);
		ll_remark = (LinearLayout) findViewById(R.id.ll_remark);
		ll_updatepwd = (LinearLayout) findViewById(R.id.ll_updatepwd);

		btnBack = (Button) findViewById(R.id.btnBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		tv_nick_value = (TextView) findViewById(R.id.tv_nick_value);
		tv_sex_value = (TextView) findViewById(R.id.tv_sex_value);
		tv_user_value = (TextView) findViewById(R.id.tv_user_value);
		tv_phones_value = (TextView) findViewById(R.id.tv_phones_value);
		tv_email_value = (TextView) findViewById(R.id.tv_email_value);
		tv_wechat_value = (TextView) findViewById(R.id.tv_wechat_value);
		tv_qq_value = (TextView) findViewById(R.id.tv_qq_value);
		iv_image_value = (ImageView) findViewById(R.id.iv_image_value);
		tv_remark_value = (TextView) findViewById(R.id.tv_remark_value);

		tvTitle.setText(R.string.medetails_title);
		btnBack.setVisibility(View.VISIBLE);

		ll_image.setOnClickListener(this);
		ll_nick.setOnClickListener(this);
		ll_sex.setOnClickListener(this);
		ll_phones.setOnClickListener(this);
		ll_email.setOnClickListener(this);
		ll_wechat.setOnClickListener(this);
		ll_qq.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		ll_remark.setOnClickListener(this);
		ll_updatepwd.setOnClickListener(this);

		ImageOptions options = new ImageOptions.Builder()
				.setLoadingDrawableId(R.mipmap.nohead).setUseMemCache(true)
				.setFailureDrawableId(R.mipmap.nohead).build();
		// Loads the stored icon URL into the portrait view through xUtils.
		x.image().bind(iv_image_value, GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mIcon_url]);
	}

	@Override
	public void onClick(View v) {

		Intent inte;
		switch (v.getId()) {
		case R.id.ll_image: {
			// The item index, not the text, drives imageChooseItem: index 0 opens the picker and
			// index 1 opens the camera.
			final CharSequence[] items = { "相册", "拍照" };
			imageChooseItem(items);
		}
			break;
		case R.id.ll_nick:
				// Each editor is told which field to edit by passing its DbManager.InfItem index
				// as the "type" extra; these screens are started without expecting a result, and
				// onResume shows their effect.
				inte = new Intent(this,DialogUpdate.class);
				inte.putExtra("type",DbManager.InfItem.mNick );
				startActivity(inte);
			break;
		case R.id.ll_sex:
			showGenderList();
			break;
		case R.id.ll_phones:
			inte = new Intent(this,DialogUpdate.class);
			inte.putExtra("type",DbManager.InfItem.mMobile );
			startActivity(inte);
			break;
		case R.id.ll_email:
			inte = new Intent(this,DialogUpdate.class);
			inte.putExtra("type",DbManager.InfItem.mEmail );
			startActivity(inte);
			break;
		case R.id.ll_wechat:
			inte = new Intent(this,DialogUpdate.class);
			inte.putExtra("type",DbManager.InfItem.mWechat );
			startActivity(inte);
			break;
		case R.id.ll_qq:
			inte = new Intent(this,DialogUpdate.class);
			inte.putExtra("type",DbManager.InfItem.mQQ );
			startActivity(inte);
			break;
		case R.id.ll_remark:
			inte = new Intent(this,DialogUpdate.class);
			inte.putExtra("type",DbManager.InfItem.mRemark );
			startActivity(inte);
			break;
		case R.id.btnBack:
			finish();
			break;
			case R.id.ll_updatepwd:
				inte = new Intent(this,UpdatePwdActivity.class);
				startActivity(inte);
				break;
		}
	}

	private void showGenderList() {
		Intent inte = new Intent(this,DialogUpdateGender.class);
		inte.putExtra("gender", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mGender]);
		// Request code 3 routes the chosen value back to updateGender through onActivityResult.
		startActivityForResult(inte,3);
	}

	public void imageChooseItem(CharSequence[] items) {
		AlertDialog imageDialog = new AlertDialog.Builder(DetailsActivity.this)
				.setTitle("头像设置").setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							startImagePick();

						} else if (item == 1) {
							// From API 23, camera permission is checked at run time; when it is
							// missing, the camera is not opened here but from
							// onRequestPermissionsResult once code 301 is granted.
							if(Build.VERSION.SDK_INT >=23) {
							if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
								requestPermissions(new String[]{Manifest.permission.CAMERA},301);
								return;
							}
								startActionCamera();

							}else{
							startActionCamera();}
						}

					}
				}).create();
		imageDialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 301: {
				// The camera starts only when the first result is a grant; a denial or an empty
				// result does nothing. Other codes go to the superclass.
				if(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startActionCamera();
				else if(grantResults != null && grantResults.length > 0 ) {
					if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					}
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void startImagePick() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// Result code 0 returns the picked image URI in the result intent, and it goes straight to
		// the crop step.
		startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
	}

	private void startActionCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo is written to the URI prepared here; if storage is not mounted, that URI is
		// null.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
		startActivityForResult(intent, 1);
	}

	private Uri getCameraTempFile() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(FILE_SAVEPATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// For a user id "u1", the path is FILE_SAVEPATH followed by "u1gortal_camera.jpg", so
			// each new capture replaces the last one.
			String pahtname = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "gortal_camera" + ".jpg";
			protraitPath = FILE_SAVEPATH + pahtname;
			protraitFile = new File(protraitPath);
			// Above API 23 a content URI is built from the "cn.com.telnetor.provider"
			// FileProvider; at 23 and below a plain file URI is used.
			if((android.os.Build.VERSION.SDK_INT) > 23){
				cropUri = FileProvider.getUriForFile(this,"cn.com.telnetor.provider",protraitFile);
			}else {
				cropUri = Uri.fromFile(protraitFile);
			}
			origUri = cropUri;
			return origUri;
		}
		return null;
	}

	private void startActionCrop(Uri data) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Below API 23 the URI is resolved to a path by BitmapUtil.getPath and rebuilt as a file
		// URI; from 23 on, the content URI is kept and the crop app is granted read access.
		if(Build.VERSION.SDK_INT < 23) {
			data=Uri.parse("file://"+ BitmapUtil.getPath(DetailsActivity.this,data));
		}else{
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(data, "image/*");
		}
		intent.setDataAndType(data, "image/*");
		// This call also resets protraitPath and protraitFile to the crop output, and result code
		// 2 then checks that file.
		intent.putExtra("output", getUploadTempFile(data));
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 200);
		intent.putExtra("aspectY", 200);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// With return-data false, the cropped image is read back from the output file, not from
		// the result intent.
		intent.putExtra("return-data", false);
		startActivityForResult(intent, 2);
	}

	private Uri getUploadTempFile(Uri uri) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(FILE_SAVEPATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// For user id "u1", the crop is written to FILE_SAVEPATH followed by "u1osc_crop.jpg",
			// apart from the camera file.
			String pahtname = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "osc_crop" + ".jpg";
			protraitPath = FILE_SAVEPATH + pahtname;
			protraitFile = new File(protraitPath);
			cropUri = Uri.fromFile(protraitFile);
			return cropUri;
		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step ends the whole chain here, so no crop or upload follows.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 0:
			startActionCrop(data.getData());
			break;
		case 1:
			startActionCrop(origUri);
			break;
		case 2:
			// The upload runs only when a crop path was prepared and the cropped file exists.
			if (!isEmpty(protraitPath) && protraitFile.exists()) {
				UploadFile(protraitFile);
			}
			break;
			case  3:
				// DialogUpdateGender must return a "gender" extra; its string form is sent as is.
				updateGender(data.getExtras().get("gender").toString());
				break;
		}
	}

	/**
	 * Whitespace-only strings count as empty: null, "" and " \t\n" return true, but " a" returns
	 * false at the 'a'.
	 */
	public boolean isEmpty(String str) {
		if (str == null || "".equals(str)) {
			return true;
		}
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
				return false;
			}
		}
		return true;
	}

	/**
	 * @Description: 上传本地头像后更新
	 * @param file
	 */
	public void UploadFile(File file) {

		// The local crop appears at once, before the upload finishes.
		iv_image_value.setImageBitmap(BitmapUtil.decodeFile(file));
		SendHttpUtil mToService = new SendHttpUtil(this, file, false);
		mToService.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String url) {
				// The URL returned by the upload call is passed on to record the new icon on the
				// server.
				UpdateImage(url);
			}
		});
		mToService.execute("uploadfile");
	}
	
	/**
	 * 更新头像
	 * 
	 * @param url
	 */
	public void UpdateImage( final String url) {
		// The password goes through SendHttpUtil.encode, while the other values are joined into
		// the query as they are.
		String toService = "imuserupdate?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&icon_url="
                + url.trim() + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] +  
				"&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]);
		SendHttpUtil mToService = new SendHttpUtil(this, "", false);
		mToService.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String jsonObject) {
				// Closed first, so the dialog goes away whatever the reply contains.
				CloseProcessDialog();
				try {
					JSONObject jsonobj = new JSONObject(jsonObject);
					// A success needs both keys, openim_users_update_response and uid_succ. A
					// reply with error_response gives a failure toast, any other reply gives no
					// feedback, and unparsable text is only printed.
					if (jsonobj.has("openim_users_update_response")) {
						JSONObject jsobject = jsonobj.getJSONObject("openim_users_update_response");
						if (jsobject.has("uid_succ")) {
							// Saves the URL as received, then persists the whole record and marks
							// the list for refresh.
							GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mIcon_url] = url;
							GlobalManager.ma.gDbManager.Insert(GlobalManager.ma.mInfitem);
							ToastUtils.showToast(DetailsActivity.this, R.string.update_success);
							GlobalManager.ma.isRefershList = true;
						}
					} else if (jsonobj.has("error_response")) {
						ToastUtils.showToast(DetailsActivity.this, R.string.update_failed);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
		mToService.execute(toService);
	}

	public void updateGender(final String gender) {
		String toService = "imuserupdate?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] +
				"&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])+
				"&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] +
				"&gender=" + gender;
		// Uses the two-argument SendHttpUtil constructor, not the three-argument one used for the
		// icon update.
		SendHttpUtil mToService = new SendHttpUtil(this, "");
		mToService.setCallback(new SendHttpUtil.Callback() {
			@Override
			public void callback(String jsonObject) {
				try {
					JSONObject jsonobj = new JSONObject(jsonObject);
					if (jsonobj.has("openim_users_update_response")) {
						JSONObject jsobject = jsonobj.getJSONObject("openim_users_update_response");
						if (jsobject.has("uid_succ")) {
							GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mGender] = gender;
							// The label is refreshed here because this change arrives through a
							// result and not through a return that calls onResume.
							setGender();
							GlobalManager.ma.gDbManager.Insert(GlobalManager.ma.mInfitem);
							ToastUtils.showToast(DetailsActivity.this, R.string.update_success);
							GlobalManager.ma.isRefershList = true;
						}
					} else if (jsonobj.has("error_response")) {
						ToastUtils.showToast(DetailsActivity.this, R.string.update_failed);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}
		});
		mToService.execute(toService);
	}

	public void setGender(){
		// Only "F" and "M" change the label; null or any other value leaves the previous text in
		// place.
		if (GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mGender] != null) {
			if (GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mGender].equals("F")) {
				tv_sex_value
						.setText(R.string.updategender_female);
			} else  if (GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mGender].equals("M")) {
				tv_sex_value.setText(
						R.string.updategender_male);
			}
		}
	}

}
