/*
 * Stores the remembered phone, password, session and JSON-encoded beans in the preference file
 * opened by init, with reads and writes going through AppSPBase. The password is kept
 * AES-encrypted and Base64-encoded under a key taken from the MD5 of the phone number, so the same
 * phone must be given to read it back.
 */
package com.evletix.life.tpsl.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * SPUtils core impl
 */
public class AppSPUtils extends AppSPBase {

    /**
     * Not instantiable; all access goes through the static init and the nested Impl helpers.
     */
    private AppSPUtils() {
    }

    /**
     * 初始化
     */
    public static void init(Context context) {
        // Must run before any Impl call so AppSPBase has a preference file to use.
        initSP(context, "tpsp_app_preferences");
    }

    public static class Impl {

        public static final String KEY_REMEBER_ACCOUNT = "remeber_account";
        private static final String KEY_PHONE = "phone";
        private static final String KEY_PASSWORD = "password";
        private static final String KEY_SESSION = "session";

        /**
         * 存取T对象
         */
        public static <T> T getT(String key, Class<T> cls) {
            // The empty default makes an absent key parse to null.
            String text = AppSPBase.getString(key, "");
            return AppJsonUtils.parseObject(text, cls);
        }


        public static <T> void putT(String key, T bean) {
            String json = AppJsonUtils.toJson(bean);
            AppSPBase.putString(key, json);
        }


        /**
         * 存取T对象列表
         */
        public static <T> ArrayList<T> getListT(String key, Class<T> cls) {
            // An absent key gives an empty list, while stored text that fails to parse gives null.
            String text = AppSPBase.getString(key, "");
            return AppJsonUtils.parseArray(text, cls);
        }

        /**
         * 移除key
         */
        public static boolean remove(String key) {
            // The class qualifier matters: an unqualified remove here would resolve to Impl.remove
            // itself and recurse, while this reaches the remove inherited from AppSPBase.
            return AppSPUtils.remove(key);
        }


        /**
         * 获取cache的phone
         */
        public static String getPhone() {
            return AppSPBase.getString(KEY_PHONE, "");
        }

        public static void setPhone(String phone) {
            AppSPBase.putString(KEY_PHONE, phone);
        }

        /**
         * 获取cache的密码
         */
        public static String getPassword(String phone) {
            if (TextUtils.isEmpty(phone)) return null;

            String text = AppSPBase.getString(KEY_PASSWORD, "");
            if (TextUtils.isEmpty(text)) return null;

            // The key is built the same way as in setPassword; a null or empty decryption result
            // is reported as no password.
            byte[] preKey = EncryptUtils.encryptMD5(phone.getBytes());
            byte[] bytes = EncryptUtils.decryptBase64AES(text.getBytes(), preKey);
            if (bytes == null || bytes.length <= 0) return null;

            return new String(bytes);
        }

        /**
         * Only one password slot exists, so saving for a different phone overwrites the earlier
         * entry; an empty phone or password, or a failed encryption, leaves the stored value
         * unchanged.
         */
        public static void setPassword(String phone, String password) {
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) return;

            byte[] preKey = EncryptUtils.encryptMD5(phone.getBytes());
            byte[] bytes = EncryptUtils.encryptAES2Base64(password.getBytes(), preKey);
            if (bytes == null || bytes.length <= 0) return;

            AppSPBase.putString(KEY_PASSWORD, new String(bytes));
        }

        /**
         * set session
         */
        public static void setSession(String session) {
            AppSPBase.putString(KEY_SESSION, session);
        }


        /**
         * 获取session
         */
        public static String getSession() {
            return AppSPBase.getString(KEY_SESSION, "");
        }
    }

}
