/*
 * Base for fragment screens. onCreate inflates the subclass's layout from getRootLayoutId and then
 * fits the view with id root_layout around the system bars: on Android 11 and later it pads that
 * view by the system window insets, and on older versions it uses fitsSystemWindows.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import cn.com.telnetor.R;

public abstract class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set first, because the inset step looks up root_layout in the
        // inflated layout.
        setContentView(getRootLayoutId());

        // 处理沉浸式状态栏和导航栏
        applyWindowInsetsToRoot(this);
    }

    /**
     * Static and takes any Activity, so it uses no state of this class.
     */
    static void applyWindowInsetsToRoot(Activity activity) {
        // 查找根视图（约定使用 root_layout 作为根视图的 ID）
        View rootView = activity.findViewById(R.id.root_layout);
        if (rootView == null) return; // 如果没有找到，直接返回

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
            // Returning consumed insets stops child views from applying the same padding again.
            rootView.setOnApplyWindowInsetsListener((v, insets) -> {
                // 给根视图添加 padding
                v.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom()
                );
                // 已经处理完毕，不向下传递 Insets
                return insets.consumeSystemWindowInsets();
            });
        } else {
            rootView.setFitsSystemWindows(true); // 低版本用系统默认处理
        }
    }

    /**
     * 子类必须返回自己的布局资源 ID
     */
    protected abstract int getRootLayoutId();
}
