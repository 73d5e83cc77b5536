/*
 * Same lifecycle as BaseActivity for androidx ComponentActivity subclasses. It registers with
 * ActivityTack, sets the subclass layout and unregisters on destroy, but always applies window
 * insets with no opt-out.
 */
package cn.com.telnetor.activity;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public abstract class BaseComponentActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTack.getInstanse().addActivity(this);
        setContentView(getRootLayoutId());

        // 处理沉浸式状态栏和导航栏
        BaseFragmentActivity.applyWindowInsetsToRoot(this);
    }

    @Override
    protected void onDestroy() {
        ActivityTack.getInstanse().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 子类必须返回自己的布局资源 ID
     */
    protected abstract int getRootLayoutId();
}
