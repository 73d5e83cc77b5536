package cn.com.telnetor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.activity.WelcomeActivity;
import cn.com.telnetor.util.BleControlUtil;
import cn.com.telnetor.util.SP_Util;
import cn.com.telnetor.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of running the app under Robolectric: it keeps the activity stack (starts what
 * the app starts, finishes what it finishes, hands results back), answers permission requests and
 * apps started for a result (gallery, camera, crop, installer), lets time pass, and reads out what
 * the screen shows. Used by the start command (AppLauncher) and by the tests.
 */
public class Host {
    /** One activity on the stack, with the one that started it for a result. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        Intent intent;
        int requestCode;
    }

    /** An intent for another app, waiting for "result ok FILE" or "result cancel". */
    static class External {
        Entry caller;
        Intent intent;
        int requestCode;
    }

    public final List<Entry> stack = new ArrayList<>();
    public final List<External> external = new ArrayList<>();
    private int shownToasts;   // ToastUtils shows one Toast again and again: count the showings

    public Activity start() {
        return start(WelcomeActivity.class, null);
    }

    public Activity start(Class<? extends Activity> cls, Intent intent) {
        Entry e = new Entry();
        e.intent = intent;
        e.requestCode = -1;
        installer();
        push(e, cls);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void push(Entry e, Class<? extends Activity> cls) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        e.controller = e.intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, e.intent);
        stack.add(e);
        e.controller.setup();
    }

    /** Runs what is due on the main looper, then starts and finishes activities until nothing changes. */
    @SuppressWarnings("unchecked")
    public void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(getMainLooper()).idle();
            boolean changed = false;
            ShadowActivity.IntentForResult started = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
            if (started != null) {
                changed = true;
                Entry caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                Class<? extends Activity> cls = null;
                if (started.intent.getComponent() != null
                        && started.intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    try {
                        cls = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
                    } catch (ClassNotFoundException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                if (cls == null) {
                    External x = new External();
                    x.caller = caller;
                    x.intent = started.intent;
                    x.requestCode = started.requestCode;
                    external.add(x);
                } else {
                    Entry e = new Entry();
                    e.caller = caller;
                    e.intent = started.intent;
                    e.requestCode = started.requestCode;
                    push(e, cls);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                Activity a = e.controller.get();
                if (!a.isFinishing() && !a.isDestroyed()) {
                    continue;
                }
                changed = true;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    e.controller.pause().stop();
                }
                if (!a.isDestroyed()) {
                    e.controller.destroy();
                }
                if (e.requestCode >= 0 && e.caller != null && stack.contains(e.caller)) {
                    ShadowActivity s = shadowOf(a);
                    shadowOf(e.caller.controller.get()).receiveResult(e.intent, s.getResultCode(), s.getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).controller.restart().resume();
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    /** Closes every screen, as the system does when the process ends. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).controller.get();
            if (!a.isDestroyed()) {
                if (i == stack.size() - 1) {
                    stack.get(i).controller.pause().stop();
                }
                stack.get(i).controller.destroy();
            }
        }
        stack.clear();
    }

    /**
     * The app's process ends and starts again: its screens, threads and timers go, its saved data
     * (settings, database, files) stays. Robolectric keeps static state, so the app's singletons are
     * made again, as a new process would.
     */
    public static void newProcess() throws Exception {
        GlobalManager old = GlobalManager.ma;
        if (old != null) {
            if (old.mControlUtil != null) {
                old.mControlUtil.close();
            }
            Field refresh = GlobalManager.class.getDeclaredField("handler");   // its 10 s refresh of the lists
            refresh.setAccessible(true);
            ((Handler) refresh.get(old)).removeCallbacksAndMessages(null);
            old.onRelease();
            old.mUDPSocket.join(3000);   // the next listener binds the same UDP port
        }
        for (Field f : new Field[] {GlobalManager.class.getDeclaredField("instance"),
                GlobalManager.class.getDeclaredField("ma"), SP_Util.class.getDeclaredField("sp"),
                BleControlUtil.class.getDeclaredField("instance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        GlobalManager.init(RuntimeEnvironment.getApplication());
        BleControlUtil.getInstance().init(RuntimeEnvironment.getApplication());   // as MyApplication does
    }

    /** The user opens the app again after its process ended: it starts from its launcher activity. */
    public Activity restart() throws Exception {
        close();
        external.clear();
        newProcess();
        return start();
    }

    /** WeChat's answer to the app's SendAuth request (a code, or cancelled), delivered as the WeChat app does to WXEntryActivity. */
    public Activity weChat(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = code == null ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "wechat_sdk_zwb";
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        return start(WXEntryActivity.class, new Intent().putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", 638067200)
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 638067200, pkg)));
    }

    /** Lets real time pass while the main looper advances by the same time. */
    public void waitSeconds(double seconds) {
        long steps = Math.max(1, Math.round(seconds * 10));
        for (long i = 0; i < steps; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Waits up to the given seconds for the condition, in steps of 0.1 s. */
    public boolean waitFor(double seconds, java.util.function.BooleanSupplier condition) {
        for (long i = 0; i < Math.round(seconds * 10); i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            waitSeconds(0.1);
        }
        return condition.getAsBoolean();
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    public View view(String idName) {
        Activity a = top();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = null;
        if (dialog() != null) {
            v = dialog().findViewById(id);
        }
        return v != null ? v : shown(a.getWindow().getDecorView(), id, a.findViewById(id));
    }

    /** The view with that id that is shown (tabs hide each other's views of the same id), else the first. */
    private View shown(View v, int id, View first) {
        if (v.getId() == id && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id, null);
                if (found != null) {
                    return found;
                }
            }
        }
        return first;
    }

    private View need(String idName) {
        View v = view(idName);
        if (v == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top().getClass().getSimpleName());
        }
        return v;
    }

    public void tap(String idName) {
        need(idName).performClick();
        settle();
    }

    public void type(String idName, String text) {
        ((TextView) need(idName)).setText(text);
        settle();
    }

    public void item(String listId, int position, boolean longPress) {
        AdapterView<?> list = (AdapterView<?>) need(listId);
        View row = list.getAdapter().getView(position, null, list);
        long id = list.getAdapter().getItemId(position);
        if (longPress && list.getOnItemLongClickListener() == null) {
            list.performLongClick();   // a list that takes a plain long press on any row (HorizontalListView)
        } else if (longPress) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
        } else {
            list.performItemClick(row, position, id);
        }
        settle();
    }

    /** Moves a slider to the progress and lets go, as a finger does. */
    public void seek(String idName, int progress) {
        SeekBar bar = (SeekBar) need(idName);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onStopTrackingTouch(bar);
        settle();
    }

    /** Pulls a refresh layout down: it shows its spinner and its refresh listener runs. */
    public void pull(String idName) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) need(idName);
        layout.setRefreshing(true);
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Answers the latest permission request as the system's dialog would. */
    public void permissions(boolean allow) {
        Activity a = top();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        if (r == null) {
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (allow) {
                shadowOf(app).grantPermissions(r.requestedPermissions[i]);
            } else {
                shadowOf(app).denyPermissions(r.requestedPermissions[i]);
            }
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        external.removeIf(x -> PackageManager.ACTION_REQUEST_PERMISSIONS.equals(x.intent.getAction()));
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        settle();
    }

    /** Answers the oldest app started for a result: with the file (ok), or cancelled. */
    public void result(boolean ok, File file) throws Exception {
        if (external.isEmpty()) {
            return;
        }
        External x = external.remove(0);
        Intent data = null;
        if (ok && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(x.intent.getAction())) {
            // the settings screen: the user lets the app install packages
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        } else if (ok) {
            Uri out = x.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (out != null) {
                try (OutputStream os = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
                    os.write(Files.readAllBytes(file.toPath()));
                }
            }
            data = new Intent().setData(Uri.fromFile(file));
            if (x.intent.getBooleanExtra("return-data", false)) {
                // a crop app asked for "return-data" also hands back the picture itself
                data.putExtra("data", BitmapFactory.decodeFile(file.getPath()));
            }
        }
        if (x.requestCode >= 0 && x.caller != null) {
            shadowOf(x.caller.controller.get()).receiveResult(x.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        }
        settle();
    }

    /** The package installer, which takes the APK an app update hands it (then waits as another app). */
    private static void installer() {
        ComponentName c = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter f = IntentFilter.create(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
    }

    public String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) {
            return null;
        }
        if (t.getView() instanceof TextView) {
            return ((TextView) t.getView()).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the screen shows, as text. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a == null) {
            return "(the app has closed)\n";
        }
        sb.append("== ").append(a.getClass().getSimpleName()).append('\n');
        dump(a.getWindow().getDecorView(), sb, "  ");
        if (dialog() != null) {
            sb.append("== dialog\n");
            dump(dialog().getWindow().getDecorView(), sb, "  ");
        }
        Toast t = ShadowToast.getLatestToast();
        if (t != null && ShadowToast.shownToastCount() != shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            sb.append("== toast: ").append(toast()).append('\n');
        }
        for (External x : external) {
            sb.append("== waiting for another app: ").append(x.intent.getAction()).append(" (result ok FILE | result cancel)\n");
        }
        return sb.toString();
    }

    private void dump(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = "";
        if (v.getId() > 0) {
            try {
                name = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                name = "";
            }
        }
        boolean app = name.length() > 0 && !v.getClass().getName().startsWith("com.android.internal");
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();   // a chart tells its lines
        if (app || (text != null && text.length() > 0)) {
            sb.append(indent).append(name.isEmpty() ? "-" : name).append(' ').append(v.getClass().getSimpleName());
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text).append('"');
            }
            if (v instanceof Checkable) {
                sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            }
            if (!v.isEnabled()) {
                sb.append(" (disabled)");
            }
            sb.append('\n');
        }
        if (v instanceof AdapterView) {
            Adapter ad = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(ad.getView(i, null, (ViewGroup) v), row);
                sb.append(indent).append("  [").append(i).append("]").append(row).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), sb, indent + (app ? "  " : ""));
            }
        }
    }

    private void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof Checkable) {
            sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        }
        if (v instanceof AdapterView) {   // a list inside a row (the models of a category) shows its own rows
            Adapter ad = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; ad != null && i < ad.getCount(); i++) {
                sb.append(" {").append(i).append(':');
                texts(ad.getView(i, null, (ViewGroup) v), sb);
                sb.append('}');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Clicks the view with this id inside row N of a list (a row's own button). */
    public void tapInRow(String listId, int position, String idName) {
        inRow(listId, position, idName).performClick();
        settle();
    }

    /** Clicks item M of the list with this id inside row N of a list (a model of a category). */
    public void itemInRow(String listId, int position, String idName, int item) {
        AdapterView<?> inner = (AdapterView<?>) inRow(listId, position, idName);
        inner.performItemClick(inner.getAdapter().getView(item, null, inner), item, inner.getAdapter().getItemId(item));
        settle();
    }

    private View inRow(String listId, int position, String idName) {
        AdapterView<?> list = (AdapterView<?>) need(listId);
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(row.getResources().getIdentifier(idName, "id", row.getContext().getPackageName()));
    }

    /** The texts each row of a list shows, as the screen prints them. */
    public List<String> rows(String listId) {
        AdapterView<?> list = (AdapterView<?>) need(listId);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), row);
            out.add(row.toString().trim());
        }
        return out;
    }

    /** Answers the oldest app started for a result as a crop app asked for "return-data" does: the cropped picture as a Bitmap under "data". */
    public void resultCropped(int width, int height) {
        External x = external.remove(0);
        Intent data = new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888));
        shadowOf(x.caller.controller.get()).receiveResult(x.intent, Activity.RESULT_OK, data);
        settle();
    }
}
