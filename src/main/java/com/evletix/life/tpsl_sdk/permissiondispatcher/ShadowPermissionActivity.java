/*
 * Carries one permission request to the system and back. start parks the listener in a static map,
 * packs the texts into the Intent and launches the activity. onCreate reads them back and asks the
 * system, and onRequestPermissionsResult then chooses between asking again with a rationale,
 * offering the settings page or giving up. Results go out through onGranted or onDenied, which
 * report once, drop the parked listener, finish without animation and notify the static
 * finished-listener. The dialog on screen, and whether the rationale was used, survive recreation
 * through the saved-instance Bundle.
 */
package com.evletix.life.tpsl_sdk.permissiondispatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.evletix.life.tpsl_sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A transparent activity that asks the system for the permissions of one request, shows the
 * rationale / go-to-settings dialogs when the user refuses, reports the result to the
 * PermissionListener and then tells the finished-listener, so CheckPermission can start the
 * next queued request.
 */
public class ShadowPermissionActivity extends Activity {

    /**
     * These are the Intent extra names: start writes them and onCreate reads them, so both must
     * use the same keys.
     */
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_RATIONAL_MESSAGE = "rational_message";
    private static final String KEY_RATIONAL_BUTTON = "rational_button";
    private static final String KEY_NEED_GOTO_SETTING = "need_goto_setting";
    private static final String KEY_SETTING_TEXT = "setting_text";
    private static final String KEY_DENIED_MESSAGE = "denied_message";
    private static final String KEY_DENIED_BUTTON = "denied_button";
    private static final String KEY_LISTENER = "listener_key";

    /**
     * Separate codes keep a permission result apart from the return from the settings screen.
     */
    private static final int REQUEST_CODE_PERMISSION = 0x501;
    private static final int REQUEST_CODE_SETTING = 0x502;

    /**
     * Listeners are not parcelable, so they wait here under the key carried by the Intent.
     */
    private static final HashMap<String, PermissionListener> LISTENERS = new HashMap<>();
    /**
     * This is a single static field, so a new setter call replaces the previous listener.
     */
    private static OnPermissionRequestFinishedListener sOnPermissionRequestFinishedListener;

    private String[] permissions;
    private String rationalMessage;
    private String rationalButton;
    private boolean needGotoSetting;
    private String settingText;
    private String deniedMessage;
    private String deniedButton;
    private String listenerKey;
    private PermissionListener listener;
    /**
     * Limits the rationale dialog to one showing per request; a later refusal goes to settings or
     * denial.
     */
    private boolean rationaleShown = false;
    /**
     * Guards onGranted and onDenied so the listener hears at most one outcome.
     */
    private boolean reported = false;
    /** The dialog on screen (DIALOG_*), kept so it is shown again after the activity is recreated. */
    private int shownDialog = DIALOG_NONE;
    /**
     * These are the permissions listed in the current dialog, saved with shownDialog so the same
     * dialog can be rebuilt.
     */
    private String[] shownDialogPermissions;

    private static final int DIALOG_NONE = 0;
    private static final int DIALOG_RATIONAL = 1;
    private static final int DIALOG_SETTING = 2;
    private static final String STATE_RATIONALE_SHOWN = "rationale_shown";
    private static final String STATE_DIALOG = "shown_dialog";
    private static final String STATE_DIALOG_PERMISSIONS = "shown_dialog_permissions";

    public interface OnPermissionRequestFinishedListener {
        /**
         * @return true if another request was started.
         */
        boolean onPermissionRequestFinishedAndCheckNext(String[] permissions);
    }

    /**
     * Stored in a static field, so it applies to every later request until it is replaced.
     */
    public static void setOnPermissionRequestFinishedListener(OnPermissionRequestFinishedListener listener) {
        sOnPermissionRequestFinishedListener = listener;
    }

    public static void start(Context context, String[] permissions, String rationalMessage, String rationalButton,
                             boolean needGotoSetting, String settingText, String deniedMessage, String deniedButton,
                             PermissionListener listener) {
        // The key is the current nanoTime as text; only the key travels in the Intent, and
        // onCreate uses it to look up the listener.
        String key = String.valueOf(System.nanoTime());
        synchronized (LISTENERS) {
            LISTENERS.put(key, listener);
        }
        Intent intent = new Intent(context, ShadowPermissionActivity.class);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        intent.putExtra(KEY_RATIONAL_MESSAGE, rationalMessage);
        intent.putExtra(KEY_RATIONAL_BUTTON, rationalButton);
        intent.putExtra(KEY_NEED_GOTO_SETTING, needGotoSetting);
        intent.putExtra(KEY_SETTING_TEXT, settingText);
        intent.putExtra(KEY_DENIED_MESSAGE, deniedMessage);
        intent.putExtra(KEY_DENIED_BUTTON, deniedButton);
        intent.putExtra(KEY_LISTENER, key);
        // Started from the application context, which has no task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent theme is set before super.onCreate, so the window is created with it.
        setTheme(R.style.AppTheme_Translucent_tpsl);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        permissions = intent.getStringArrayExtra(KEY_PERMISSIONS);
        rationalMessage = intent.getStringExtra(KEY_RATIONAL_MESSAGE);
        rationalButton = intent.getStringExtra(KEY_RATIONAL_BUTTON);
        needGotoSetting = intent.getBooleanExtra(KEY_NEED_GOTO_SETTING, false);
        settingText = intent.getStringExtra(KEY_SETTING_TEXT);
        deniedMessage = intent.getStringExtra(KEY_DENIED_MESSAGE);
        deniedButton = intent.getStringExtra(KEY_DENIED_BUTTON);
        listenerKey = intent.getStringExtra(KEY_LISTENER);
        synchronized (LISTENERS) {
            listener = LISTENERS.get(listenerKey);
        }
        // An empty request counts as granted, so the listener and the queue still advance.
        if (permissions == null || permissions.length == 0) {
            onGranted();
            return;
        }
        // Only a fresh start asks the system; after recreation, only a dialog that was showing is
        // rebuilt.
        if (savedInstanceState == null) {
            requestPermissions(permissions);
        } else {
            rationaleShown = savedInstanceState.getBoolean(STATE_RATIONALE_SHOWN, false);
            String[] dialogPermissions = savedInstanceState.getStringArray(STATE_DIALOG_PERMISSIONS);
            int dialog = savedInstanceState.getInt(STATE_DIALOG, DIALOG_NONE);
            if (dialog == DIALOG_RATIONAL && dialogPermissions != null) {
                showRationalDialog(dialogPermissions);
            } else if (dialog == DIALOG_SETTING && dialogPermissions != null) {
                showGotoSettingDialog(dialogPermissions);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RATIONALE_SHOWN, rationaleShown);
        outState.putInt(STATE_DIALOG, shownDialog);
        outState.putStringArray(STATE_DIALOG_PERMISSIONS, shownDialogPermissions);
    }

    private void onDialogShown(int dialog, String[] dialogPermissions) {
        shownDialog = dialog;
        shownDialogPermissions = dialogPermissions;
    }

    private void requestPermissions(String[] perms) {
        // Permissions that are already held skip the system prompt and are reported as granted at
        // once.
        if (PermissionUtils.hasSelfPermissions(this, perms)) {
            onGranted();
            return;
        }
        ActivityCompat.requestPermissions(this, perms, REQUEST_CODE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSION) return;
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < perms.length; i++) {
            // If the result array is shorter than perms, the missing entries count as denied.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(perms[i]);
            }
        }
        if (perms.length == 0) {
            // The request was interrupted: judge by the permissions actually held.
            for (String permission : permissions) {
                if (!PermissionUtils.hasSelfPermissions(this, permission)) denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            onGranted();
            return;
        }
        String[] deniedArray = denied.toArray(new String[0]);
        // The request stays askable if any denied permission still reports a rationale. Example:
        // CAMERA with rationale true and RECORD_AUDIO set to never-ask-again still counts as
        // askable.
        boolean canAskAgain = false;
        for (String permission : deniedArray) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                canAskAgain = true;
                break;
            }
        }
        // If the request is askable and the rationale is unused, the rationale dialog is shown.
        // Otherwise needGotoSetting picks the settings dialog, and without it the request is
        // denied.
        if (canAskAgain && !rationaleShown) {
            showRationalDialog(deniedArray);
        } else if (needGotoSetting) {
            showGotoSettingDialog(deniedArray);
        } else {
            onDenied();
        }
    }

    /**
     * First refusal: explain and ask once more.
     */
    private void showRationalDialog(final String[] deniedPermissions) {
        // Set before showing, so a refusal after the second request never loops back to this
        // dialog.
        rationaleShown = true;
        onDialogShown(DIALOG_RATIONAL, deniedPermissions);
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(textOr(rationalMessage, "应用需要以下权限才能正常使用，请允许") + "\n" + permissionNames(deniedPermissions))
                .setPositiveButton(textOr(rationalButton, "确定"), (dialog, which) -> {
                    dialog.dismiss();
                    onDialogShown(DIALOG_NONE, null);
                    // Asks again for only the denied subset; the answer returns to
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(ShadowPermissionActivity.this, deniedPermissions, REQUEST_CODE_PERMISSION);
                })
                .show();
    }

    /**
     * Refused for good: offer the app's settings page, or give up.
     */
    private void showGotoSettingDialog(String[] deniedPermissions) {
        onDialogShown(DIALOG_SETTING, deniedPermissions);
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(textOr(deniedMessage, "以下权限被拒绝，请在设置中开启：") + "\n" + permissionNames(deniedPermissions))
                .setPositiveButton(textOr(settingText, "去设置"), (dialog, which) -> {
                    dialog.dismiss();
                    onDialogShown(DIALOG_NONE, null);
                    // The final outcome is decided in onActivityResult when the settings screen
                    // returns.
                    openAppSettings();
                })
                .setNegativeButton(textOr(deniedButton, "取消"), (dialog, which) -> {
                    dialog.dismiss();
                    onDialogShown(DIALOG_NONE, null);
                    onDenied();
                })
                .show();
    }

    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            // The request code routes the return to onActivityResult; if no settings activity can
            // be started, the catch reports denial.
            startActivityForResult(intent, REQUEST_CODE_SETTING);
        } catch (Exception e) {
            e.printStackTrace();
            onDenied();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SETTING) {
            // Whatever the user changed in the settings, only the permissions now held count.
            if (PermissionUtils.hasSelfPermissions(this, permissions)) {
                onGranted();
            } else {
                onDenied();
            }
        }
    }

    private String permissionNames(String[] perms) {
        // LinkedHashSet keeps the request order and drops repeats, so permissions sharing a
        // display name appear once.
        Set<String> names = new LinkedHashSet<>();
        for (String permission : perms) {
            String name = CheckPermission.PERMISSION_MAP.get(permission);
            // A permission with no entry, or an empty name, in PERMISSION_MAP is shown by its raw
            // name.
            names.add(TextUtils.isEmpty(name) ? permission : name);
        }
        return TextUtils.join("、", names);
    }

    /**
     * Null or empty text falls back; for example, an Intent missing an extra shows the default
     * wording.
     */
    private static String textOr(String text, String fallback) {
        return TextUtils.isEmpty(text) ? fallback : text;
    }

    private void onGranted() {
        if (reported) return;
        reported = true;
        if (listener != null) {
            listener.permissionGranted();
        }
        onFinished();
    }

    private void onDenied() {
        if (reported) return;
        reported = true;
        if (listener != null) {
            listener.permissionDenied();
        }
        onFinished();
    }

    /**
     * Removing the map entry releases the listener, which the static map would otherwise keep
     * referenced.
     */
    private void onFinished() {
        synchronized (LISTENERS) {
            LISTENERS.remove(listenerKey);
        }
        listener = null;
        finish();
        // Zero animations keep the transparent activity's exit invisible.
        overridePendingTransition(0, 0);
        if (sOnPermissionRequestFinishedListener != null) {
            // Called after finish, so the next queued request starts while this activity closes;
            // the return value is ignored here.
            sOnPermissionRequestFinishedListener.onPermissionRequestFinishedAndCheckNext(permissions);
        }
    }
}
