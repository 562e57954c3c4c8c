/*
 * Finds the external storage folder that holds model data, creating a tp tree with logs, temp and
 * aiface folders when the cached path does not exist. Storage paths are rewritten from the
 * emulated form to a sdcard form before use. Key-value settings are read from and written to an
 * app-private properties file through the Context. A folder chooser dialog is also offered.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DebugHelper {

    private static final String TAG = "DH";
    private static final String CONFIG_FILE = "tpaiface.properties";
    public static String module_dat_folder = "/storage/emulated/0/tp/aiface";

    /**
     * If the cached folder exists it is returned at once. Otherwise <sdcard>/tp and its subfolders
     * are created, and the aiface path is stored back into module_dat_folder so later calls take
     * the early return.
     */
    public static String get_model_folder(Context cxt) {
        if (module_dat_folder!=null && module_dat_folder.length()>0 && FolderUtils.file_is_exists(module_dat_folder)) {
            return  module_dat_folder;
        }

        Environment.getExternalStorageDirectory().getAbsolutePath();
        module_dat_folder = getSdcardPathFile().getAbsolutePath() + "/tp";
        create_sub_dir(module_dat_folder);
        create_sub_dir(module_dat_folder+ "/logs");
        create_sub_dir(module_dat_folder+ "/temp");
        module_dat_folder = module_dat_folder+"/aiface";
        create_sub_dir(module_dat_folder);
        return module_dat_folder;
    }

    /**
     * mkdir creates only one level, which is why get_model_folder creates tp before tp/logs,
     * tp/temp and tp/aiface. A failure is only logged.
     */
    private static void create_sub_dir(String dir) {
        File f = new File(dir);
        if (!f.exists()) {
            if (!f.mkdir() || !f.exists()) {
                Log.e(TAG, "can't create folder: "+dir);
            }
        }
    }

    public static String selectFolder(Context cxt) {
        // The one-element array lets the anonymous listener write a value the method then returns;
        // the result is whatever ret[0] holds when chooseFile_or_Dir returns.
        final String[] ret = {null};
        SimpleFileDialog filedialog = new SimpleFileDialog(cxt, "FolderChoose",
                new SimpleFileDialog.SimpleFileDialogListener() {
                    @Override
                    public void onChosenDir(String chosenDir) {
                        ret[0] = chosenDir;
                    }
                });
        filedialog.chooseFile_or_Dir();
        return ret[0];
    }


    public final static String CT_S_Sdcard_Sign_Storage_sdcard = "storage/sdcard";
    public final static String CT_S_Sdcard_Sign_Storage_emulated = "storage/emulated/";


    private static String CD_S_SdcardPath = "";
    public static String getSdcardPath(){
        if (TextUtils.isEmpty(CD_S_SdcardPath)) {
            CD_S_SdcardPath = Environment.getExternalStorageDirectory().getPath();
        }
        // The rewrite runs on every call, but it leaves an already rewritten path unchanged,
        // because the regex no longer matches it.
        CD_S_SdcardPath = checkAndReplaceEmulatedPath(CD_S_SdcardPath);
        return CD_S_SdcardPath;
    }

    private static String CD_S_SdcardPathAbsolute = "";
    public static String getAbsoluteSdcardPath(){
        if (TextUtils.isEmpty(CD_S_SdcardPathAbsolute)) {
            CD_S_SdcardPathAbsolute = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        CD_S_SdcardPathAbsolute = checkAndReplaceEmulatedPath(CD_S_SdcardPathAbsolute);
        return CD_S_SdcardPathAbsolute;
    }

    public static File getSdcardPathFile() {
        return new File(getSdcardPath());
    }

    /**
     * The regex only decides whether to rewrite; the replacement is a plain text swap. For
     * example, "/storage/emulated/0" matches and becomes "/storage/sdcard0". A path such as
     * "/storage/emulated/legacy" has no digit after the slash, so it is returned unchanged.
     */
    public static String checkAndReplaceEmulatedPath(String path) {
        Pattern r = Pattern.compile("/?storage/emulated/\\d{1,2}");
        Matcher m = r.matcher(path);

        final boolean contains_emulated = m.find();
        if (contains_emulated) {
            path = path.replace(CT_S_Sdcard_Sign_Storage_emulated, CT_S_Sdcard_Sign_Storage_sdcard);
        }
        return path;
    }

    /**
     * Errors from deleting are printed and ignored.
     */
    public static void  delete_config(Context cxt) {
        try {
            cxt.deleteFile(CONFIG_FILE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is decoded as UTF-8. When the file is missing or unreadable, the error is printed
     * and an empty Properties is returned, so callers never receive null.
     */
    public static Properties read_config(Context cxt) {
        Properties prop = new Properties();
        try {
            //从输入流中获取属性列表(键和元素对)
            try (FileInputStream inStream = cxt.openFileInput(CONFIG_FILE)) {
                prop.load(new InputStreamReader(inStream, "utf-8"));
            }
            return prop;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * The recursion walks up to the first existing ancestor before calling mkdirs on the way back
     * down.
     */
    public static void create_folder(String s) {
        File f = new File(s);

        if (f.exists()) {
            return;
        }

        create_folder(f.getParent());

        f.mkdirs();
    }

    public static void saveConfig(Context cxt, Properties prop) {
        try {
            // MODE_PRIVATE replaces any earlier file, so the stored set must contain every key to
            // keep.
            try (FileOutputStream outputStream = cxt.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE)) {
                prop.store(outputStream,"");
                outputStream.flush();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
