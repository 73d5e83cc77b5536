// Stand-in for EasyBLE's commons library (cn.wandersnail.commons), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.commons.helper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks permissions with checkSelfPermission and asks for the missing ones through the
 * activity's result registry (which calls ActivityCompat.requestPermissions). The callback gets
 * the refused permissions; an empty list means all are granted. It runs on the main thread.
 */
public class PermissionsRequester2 {
    private static int seq = 0;

    private final ComponentActivity activity;
    private Callback callback;

    public interface Callback {
        void onRequestResult(@NonNull List<String> refusedPermissions);
    }

    public PermissionsRequester2(@NonNull ComponentActivity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void checkAndRequest(@NonNull List<String> permissions) {
        final List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED
                    && !missing.contains(p)) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            answer(missing);
            return;
        }
        // Registered without a lifecycle so it may be called at any time; removed after the answer.
        final ActivityResultLauncher<String[]>[] holder = new ActivityResultLauncher[1];
        holder[0] = activity.getActivityResultRegistry().register("PermissionsRequester2#" + (seq++),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> result) -> {
                    List<String> refused = new ArrayList<>();
                    for (String p : missing) {
                        Boolean granted = result.get(p);
                        if (granted == null || !granted) {
                            refused.add(p);
                        }
                    }
                    if (holder[0] != null) {
                        holder[0].unregister();
                    }
                    answer(refused);
                });
        holder[0].launch(missing.toArray(new String[0]));
    }

    private void answer(List<String> refused) {
        if (callback != null) {
            callback.onRequestResult(refused);
        }
    }
}
