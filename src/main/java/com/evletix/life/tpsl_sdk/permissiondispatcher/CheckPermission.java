/*
 * Runs Android runtime permission requests one at a time. check either reports a grant at once or
 * queues the request. Only the request held in mCurPermissionRequestWrapper is on screen, shown
 * through ShadowPermissionActivity. When that activity reports it has finished through the
 * listener registered in the constructor, the next queued request is polled and started. A single
 * instance holds the application context, and the constructor fills PERMISSION_MAP with a hint
 * text for each permission name.
 */
package com.evletix.life.tpsl_sdk.permissiondispatcher;

import android.content.Context;

import com.evletix.life.tpsl_sdk.R;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CheckPermission {
    private static final String TAG = "CheckPermission";

    /**
     * 权限map
     */
    public static final HashMap<String, String> PERMISSION_MAP = new HashMap<>();

    /**
     * Requests waiting in FIFO order behind the one on screen; the concurrent queue lets check add
     * and the finish callback poll without extra locking.
     */
    private Queue<PermissionRequestWrapper> mPermissionRequestWrappers = new ConcurrentLinkedQueue<>();

    private final Context mContext;
    /**
     * Volatile so the double-checked locking in instance only ever publishes a fully constructed
     * object.
     */
    private volatile static CheckPermission sInstance;
    /**
     * The request now on screen; null means none is in flight, which is how check knows to start
     * the queue itself.
     */
    private PermissionRequestWrapper mCurPermissionRequestWrapper;

    /**
     * Keeps only the application context, so the long-lived instance holds no Activity.
     */
    private CheckPermission(Context cxt) {
        mContext = cxt.getApplicationContext();
        // Several permissions share one hint, for example both calendar permissions map to the
        // calendar text. The strings are read from resources once, so they follow the locale in
        // effect at construction.
        PERMISSION_MAP.put("android.permission.READ_CALENDAR", cxt.getString(R.string.permission_dipatcher_hint_calendar_tpsl));
        PERMISSION_MAP.put("android.permission.WRITE_CALENDAR", cxt.getString(R.string.permission_dipatcher_hint_calendar_tpsl));
        PERMISSION_MAP.put("android.permission.CAMERA", cxt.getString(R.string.permission_dipatcher_hint_camera_tpsl));
        PERMISSION_MAP.put("android.permission.READ_CONTACTS", cxt.getString(R.string.permission_dipatcher_hint_contacts_tpsl));
        PERMISSION_MAP.put("android.permission.WRITE_CONTACTS", cxt.getString(R.string.permission_dipatcher_hint_contacts_tpsl));
        PERMISSION_MAP.put("android.permission.GET_ACCOUNTS", cxt.getString(R.string.permission_dipatcher_hint_contacts_tpsl));
        PERMISSION_MAP.put("android.permission.ACCESS_FINE_LOCATION", cxt.getString(R.string.permission_dipatcher_hint_location_tpsl));
        PERMISSION_MAP.put("android.permission.ACCESS_COARSE_LOCATION", cxt.getString(R.string.permission_dipatcher_hint_location_tpsl));
        PERMISSION_MAP.put("android.permission.RECORD_AUDIO", cxt.getString(R.string.permission_dipatcher_hint_microphone_tpsl));
        PERMISSION_MAP.put("android.permission.READ_PHONE_STATE", cxt.getString(R.string.permission_dipatcher_hint_phone_tpsl));
        PERMISSION_MAP.put("android.permission.CALL_PHONE", cxt.getString(R.string.permission_dipatcher_hint_phone_tpsl));
        PERMISSION_MAP.put("android.permission.READ_CALL_LOG", cxt.getString(R.string.permission_dipatcher_hint_phone_tpsl));
        PERMISSION_MAP.put("android.permission.WRITE_CALL_LOG", cxt.getString(R.string.permission_dipatcher_hint_phone_tpsl));
        PERMISSION_MAP.put("com.android.voicemail.permission.ADD_VOICEMAIL", cxt.getString(R.string.permission_dipatcher_hint_phone_tpsl));
        PERMISSION_MAP.put("android.permission.USE_SIP", cxt.getString(R.string.permission_dipatcher_hint_phone_tpsl));
        PERMISSION_MAP.put("android.permission.PROCESS_OUTGOING_CALLS", cxt.getString(R.string.permission_dipatcher_hint_phone_tpsl));
        PERMISSION_MAP.put("android.permission.BODY_SENSORS", cxt.getString(R.string.permission_dipatcher_hint_sensors_tpsl));
        PERMISSION_MAP.put("android.permission.SEND_SMS", cxt.getString(R.string.permission_dipatcher_hint_sms_tpsl));
        PERMISSION_MAP.put("android.permission.RECEIVE_SMS", cxt.getString(R.string.permission_dipatcher_hint_sms_tpsl));
        PERMISSION_MAP.put("android.permission.READ_SMS", cxt.getString(R.string.permission_dipatcher_hint_sms_tpsl));
        PERMISSION_MAP.put("android.permission.RECEIVE_WAP_PUSH", cxt.getString(R.string.permission_dipatcher_hint_sms_tpsl));
        PERMISSION_MAP.put("android.permission.RECEIVE_SMS", cxt.getString(R.string.permission_dipatcher_hint_sms_tpsl));
        PERMISSION_MAP.put("android.permission.READ_EXTERNAL_STORAGE", cxt.getString(R.string.permission_dipatcher_hint_storage_tpsl));
        PERMISSION_MAP.put("android.permission.WRITE_EXTERNAL_STORAGE", cxt.getString(R.string.permission_dipatcher_hint_storage_tpsl));
        PERMISSION_MAP.put("android.permission.WRITE_SETTINGS", cxt.getString(R.string.permission_dipatcher_hint_write_setting_tpsl));
        PERMISSION_MAP.put("android.permission.SYSTEM_ALERT_WINDOW", cxt.getString(R.string.permission_dipatcher_hint_sys_alert_window_tpsl));

        // Registers the finish callback on the activity; without it no queued request after the
        // first would ever start.
        ShadowPermissionActivity.setOnPermissionRequestFinishedListener(mOnPermissionRequestFinishedListener);
    }

    /**
     * The context argument is used only by the first call; later calls return the same instance
     * and ignore it.
     */
    public static CheckPermission instance(Context cxt) {
        if (sInstance == null) {
            synchronized (CheckPermission.class) {
                // The second null check inside the lock stops two threads that both passed the
                // outer check from each building an instance.
                if (sInstance == null) {
                    sInstance = new CheckPermission(cxt);
                }
            }
        }
        return sInstance;
    }

    /**
     * Method to check the permission.
     *
     * @param permissionItem the permission item which want to check.
     * @param listener       notified when the permission is granted or denied.
     */
    public void check(final PermissionItem permissionItem, final PermissionListener listener) {
        // A null item or listener is ignored without any callback.
        if (permissionItem != null && listener != null) {
            // Below Marshmallow, or when every listed permission is already held, nothing is
            // asked. For example, a CAMERA item that is already granted on API 23 gets
            // permissionGranted at once and is never queued.
            if (PermissionUtils.isOverMarshmallow() && !PermissionUtils.hasSelfPermissions(mContext, permissionItem.permissions)) {
                // The request is always queued first and only started here if nothing is showing;
                // otherwise it waits for the finish callback to poll it.
                mPermissionRequestWrappers.add(new PermissionRequestWrapper(permissionItem, listener));
                if (mCurPermissionRequestWrapper == null) {
                    mCurPermissionRequestWrapper = mPermissionRequestWrappers.poll();
                    requestPermissions(mCurPermissionRequestWrapper);
                }
            } else {
                listener.permissionGranted();
            }
        }
    }

    /**
     * Method used for ask user to grant the permission which has not been granted.
     *
     * @param wrapper the permission item which want to check.
     */
    private void requestPermissions(PermissionRequestWrapper wrapper) {
        PermissionItem permissionItem = wrapper.permissionItem;
        PermissionListener listener = wrapper.permissionListener;
        // The listener goes to the activity together with the item's texts and flags, and the
        // result is reported to it there; this class only learns the request ended through the
        // finish callback.
        ShadowPermissionActivity.start(mContext, permissionItem.permissions, permissionItem.rationalMessage, permissionItem.rationalButton,
                permissionItem.needGotoSetting, permissionItem.settingText, permissionItem.deniedMessage, permissionItem.deniedButton, listener);
    }

    private ShadowPermissionActivity.OnPermissionRequestFinishedListener mOnPermissionRequestFinishedListener = new ShadowPermissionActivity.OnPermissionRequestFinishedListener() {
        @Override
        public boolean onPermissionRequestFinishedAndCheckNext(String[] permissions) {
            // Takes the next waiting request. An empty queue yields null, which also clears the
            // current slot so the next check starts at once.
            mCurPermissionRequestWrapper = mPermissionRequestWrappers.poll();
            if (mCurPermissionRequestWrapper != null) {
                requestPermissions(mCurPermissionRequestWrapper);
            }
            // True tells the activity that another request has just been started.
            return mCurPermissionRequestWrapper != null;
        }
    };

    /**
     * Method used for pass the permission grant action.
     * Afterwards the next queued request, if any, is started.
     *
     * @param item The item which waiting to be checked.
     */
    private void onPermissionGranted(PermissionItem item, PermissionListener listener) {
        // The listener is told before the queue advances, so its callback runs before the next
        // prompt begins.
        if (item == null) return;
        if (listener != null) {
            listener.permissionGranted();
        }
        mOnPermissionRequestFinishedListener.onPermissionRequestFinishedAndCheckNext(item.permissions);
    }

    /**
     * Method used for pass the permission deny action.
     * Afterwards the next queued request, if any, is started.
     *
     * @param item The item which waiting to be checked.
     */
    private void onPermissionDenied(PermissionItem item, PermissionListener listener) {
        // Same order as the grant path: permissionDenied first, then the next queued request is
        // started.
        if (item == null) return;
        if (listener != null) {
            listener.permissionDenied();
        }
        mOnPermissionRequestFinishedListener.onPermissionRequestFinishedAndCheckNext(item.permissions);
    }

    /**
     * Pairs an item with its listener so that the callback travels through the queue along with
     * the request.
     */
    class PermissionRequestWrapper {
        PermissionItem permissionItem;
        PermissionListener permissionListener;

        public PermissionRequestWrapper(PermissionItem permissionItem, PermissionListener permissionListener) {
            this.permissionItem = permissionItem;
            this.permissionListener = permissionListener;
        }
    }

}
