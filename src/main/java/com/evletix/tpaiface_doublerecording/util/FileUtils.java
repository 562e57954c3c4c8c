/*
 * Filesystem helpers. Path-string overloads go through getFileByPath, which turns a blank path
 * into null, and hand off to the File overloads. deleteDir removes a tree depth first and stops at
 * the first failure. createDirFile builds the /sdcard/tp folder tree for logs and image types, but
 * only when external storage reports more than 500 MB free.
 */
package com.evletix.tpaiface_doublerecording.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class FileUtils {
    private static final String TAG = "FileUtils";

    public static boolean createOrExistsDir(final String dirPath) {
        // A null or blank path becomes a null File, so this returns false.
        return createOrExistsDir(getFileByPath(dirPath));
    }

    public static File getFileByPath(final String filePath) {
        // A blank or whitespace-only path yields null instead of a File.
        return isSpace(filePath) ? null : new File(filePath);
    }

    public static boolean createOrExistsDir(final File file) {
        // 如果存在，是目录则返回 true，是文件则返回 false，不存在则返回 mkdirs
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    public static boolean deleteDir(final String dirPath) {
        return deleteDir(getFileByPath(dirPath));
    }

    public static boolean deleteDir(final File dir) {
        // A missing directory counts as already deleted and returns true.
        if (dir == null) return false;
        // 目录不存在返回 true
        if (!dir.exists()) return true;
        // 不是目录返回 false
        if (!dir.isDirectory()) return false;
        // 现在文件存在且是文件夹
        File[] files = dir.listFiles();
        // A null listing is treated like an empty one and the directory delete is still attempted.
        if (files != null && files.length != 0) {
            for (File file : files) {
                if (file.isFile()) {
                    // Returns at the first failure, so entries already removed stay removed and
                    // later ones remain.
                    if (!deleteFile(file)) return false;
                } else if (file.isDirectory()) {
                    if (!deleteDir(file)) return false;
                }
            }
        }
        return dir.delete();
    }

    public static boolean deleteFile(final File file) {
        // True when the file is absent; false when it exists as a directory.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    public static boolean isSpace(final String s) {
        if (s == null) return true;
        return s.trim().length() == 0;
    }


    /**
     * Uses mkdir rather than mkdirs, so the parent must already exist; failures are only logged.
     */
    private static void create_sub_dir(String dir_name){
        File file = new File(dir_name);
        if (!file.exists()) {
            boolean mkdir = file.mkdir();
            if(!mkdir || !file.exists()){
                Log.e(TAG , "can't create folder: " + dir_name);
            }
        }
    }

    /**
     * 检查空间
     */
    private static boolean checkFreeSpace(){
        //1、获取SD卡可用空间大小
        long free_mb = getSDFreeSpace();
        //500MB ==》500 * 1024 * 1024 字节
        if(free_mb > 500 * 1024 * 1024){
            // free_mb holds bytes; 500 * 1024 * 1024 = 524,288,000 fits in int, and a value
            // exactly equal to it counts as low.
            Log.i(TAG, "have enough memory space.");
            return true;
        }

        Log.i(TAG, "low memory space.");
        return false;
    }

    /**
     * 得到SD卡可用空间大小
     */
    private static long getSDFreeSpace() {

        //获取外存
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The long getters keep the block count and block size from overflowing int before they
        // are multiplied.
        long blockSize = statFs.getBlockSizeLong();
        long availableSectors = statFs.getAvailableBlocksLong();
        //返回值是字节数
        return blockSize*availableSectors;
    }

    /**
     * Creates parents before children, which create_sub_dir's single-level mkdir needs.
     */
    public static void createDirFile(){
        try{
            //查询存储空间
            if(checkFreeSpace()){

                //创建私有文件夹
                create_sub_dir("/sdcard/tp");
                create_sub_dir("/sdcard/tp" + "/logs");
                create_sub_dir("/sdcard/tp" + "/tpsl");
                create_sub_dir("/sdcard/tp" + "/tpsl/face");
                create_sub_dir("/sdcard/tp" + "/tpsl/idcard");
                create_sub_dir("/sdcard/tp" + "/tpsl/title");
                create_sub_dir("/sdcard/tp" + "/tpsl/multiface");
                create_sub_dir("/sdcard/tp" + "/tpsl/hdface");
            }
            else{
                Log.i(TAG, "存储空间小于５００MB.");
            }
        }
        catch (Exception e){
            // Exceptions from StatFs or folder creation are printed and not rethrown.
            e.printStackTrace();
        }
    }

}
