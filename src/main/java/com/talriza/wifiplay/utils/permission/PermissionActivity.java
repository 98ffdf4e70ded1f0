/*
 * Shows a screen with no layout that asks for runtime permissions and then closes itself. launch
 * stores the callback in a static field, then starts the activity with the permission names as an
 * extra. If nothing is missing, or the device predates runtime permissions, onCreate calls
 * onComplete directly. Otherwise it requests the missing permissions, and
 * onRequestPermissionsResult reports the outcome as a package-scoped broadcast instead of through
 * the callback.
 */
package com.talriza.wifiplay.utils.permission;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class PermissionActivity extends AppCompatActivity {

    private static String tag = "----" + PermissionActivity.class.getSimpleName();
    /**
     * Static so the instance created by the system can reach the callback set in launch; a later
     * launch replaces it.
     */
    private static PermissionCallback callback;
    private static final String KEY_PERMISSION = "permissions";
    private static final String NAME_PERMISSION_RESULT = "NAME_PERMISSION_RESULT";
    public static final String PERMISSION_ACTION_RESULT = "com.talriza.wifiplay.ACTION_PERMISSION_RESULT";
    protected static void launch(
            Context context,
            String[] permissions,
            PermissionCallback callback,
            boolean apply8Permissions
    ) {
        PermissionActivity.callback = callback;

        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_PERMISSION, permissions);
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        Log.d(tag, "startActivity");
    }

    private void sendResult(int result) {

        // The extra carries 0 when every requested permission is granted and -1 otherwise;
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(PERMISSION_ACTION_RESULT);
        intent.setPackage("com.talriza.wifiplay");
        intent.putExtra(NAME_PERMISSION_RESULT, result);
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "---onCreate");
        // Without the permission extra, the activity closes without calling the callback or
        // sending a broadcast.
        if (!getIntent().hasExtra(KEY_PERMISSION)) {
            finish();
            return;
        }

        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSION);
        // Before API 23 permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> deniedPermissions = getDeniedPermissions(permissions);
            if (deniedPermissions.size() == 0) {
                if(callback != null) {
                    callback.onComplete();
                }
                finish();
            } else {
                String[] deniedPermissionArray = toStringArray(deniedPermissions);
                // Request code 100 is the value onRequestPermissionsResult checks for.
                requestPermissions(deniedPermissionArray,100);
            }
        } else {
            Log.d(tag, "api 版本小于23");
            if(callback != null) {
                callback.onComplete();
            }
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        if (requestCode == 100) {
            // Grant state is checked again for the returned names rather than read from
            // grantResults. An empty grantResults array, as from a cancelled request, still counts
            // as failure. For example, two permissions with one still denied send -1.
            ArrayList<String> noPermissions = getDeniedPermissions(permissions);
            Log.d(tag, "openApAndroid8One onRequestPermissionsResult noPermissions size:" + noPermissions.size());
            if (grantResults.length > 0 && noPermissions.size() == 0) {
                sendResult(0);
            }    else {
                sendResult(-1);
            }
            finish();
        } else {
            finish();
        }
    }

    //获取请求权限中需要授权的权限
    public ArrayList<String> getDeniedPermissions(String[] permissions){
        // Keeps the input order; an empty input gives an empty list.
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (checkCallingOrSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        return deniedPermissions;
    }

    public String[] toStringArray(ArrayList<String> deniedPermissions) {
        String[] deniedPermissionArray = new String[deniedPermissions.size()];
        for (int i = 0; i < deniedPermissions.size(); i++) {
            deniedPermissionArray[i] = deniedPermissions.get(i);
        }
        return deniedPermissionArray;
    }
}
