/*
 * Shows short messages through one shared Toast whose view is a TextView inflated from the
 * toast_tv layout. Each showToast overload takes the arguments it lacks from the static defaults:
 * text size 15, bottom gravity with a y offset of 220, wrap-content layout params and duration 0.
 * It passes everything to showMessage, which sets a fresh view on the shared Toast and shows it.
 */
package cn.com.telnetor.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.telnetor.R;

/**
 * 顯示自定义的Toast
 */
public class ToastUtils
{
	/**
	 * Created on first use with the first Context passed in and then kept for the life of the
	 * class, so later calls reuse it and replace its view.
	 */
	private static Toast toast = null;
	private static int size = 15;
	private static int color = R.color.aliwx_white;
	private static int gravity = Gravity.BOTTOM;
	private static int x = 0;
	private static int y = 220;
	private static LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * 0 is the value of Toast.LENGTH_SHORT.
	 */
	private static int duration = 0;

	public static void showToast(Context context, String text)
	{
		showMessage(context, text, size, color, gravity, x, y, params, duration);
	}
	public static void showToast(int duration, Context context, String text)
	{
		showMessage(context, text, size, color, gravity, x, y, params, duration);
	}
	public static void showToast(Context context, int resource)
	{
		showMessage(context, context.getResources().getString(resource), size,
				color, gravity, x, y, params, duration);
	}

	public static void showToast(Context context, String text, int size)
	{
		showMessage(context, text, size, color, gravity, x, y, params, duration);
	}

	public static void showToast(Context context, String text, int size,
			int color)
	{
		showMessage(context, text, size, color, gravity, x, y, params, duration);
	}

	public static void showToast(Context context, String text, int size,
			int color, int gravity, int x, int y)
	{
		showMessage(context, text, size, color, gravity, x, y, params, duration);
	}

	public static void showMessage(Context context, String text, int textSize,
			int bgColor, int gravity, int x, int y,
			android.widget.LinearLayout.LayoutParams params, int duration)
	{
		// Reusing one Toast means a new message replaces the view of the current one instead of
		// queueing another toast.
		if (toast == null)
		{
			toast = new Toast(context);
		}
		toast.setDuration(duration);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the layout params are set explicitly below.
		TextView view = (TextView) inflater.inflate(R.layout.toast_tv, null);
		view.setText(text);
		view.setTextSize(textSize);
		view.setGravity(Gravity.CENTER);
		view.setLayoutParams(params);
		toast.setView(view);
		toast.setGravity(gravity, x, y);
		toast.show();
	}
}
