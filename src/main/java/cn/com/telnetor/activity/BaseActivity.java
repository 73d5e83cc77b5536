/*
 * Base for plain activities. On create it registers with ActivityTack, sets the subclass layout
 * and, unless isOriginalModel returns true, applies window insets to the root. On destroy it
 * unregisters.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTack.getInstanse().addActivity(this);
        setContentView(getRootLayoutId());

        // 原始模式的界面自己处理布局，不处理沉浸式
        if (!isOriginalModel()) {
            BaseFragmentActivity.applyWindowInsetsToRoot(this);
        }
    }

    @Override
    protected void onDestroy() {
        ActivityTack.getInstanse().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 是否原始模式（不处理沉浸式状态栏）
     */
    protected boolean isOriginalModel() {
        return false;
    }

    /**
     * 子类必须返回自己的布局资源 ID
     */
    protected abstract int getRootLayoutId();
}
