/*
 * Loads a native runtime library at class initialization and runs a smoke test that passes a
 * working-directory path to the native cdetect2 method, then logs the first element it returns.
 * getTempLibFilePath finds the system temp directory by creating and deleting a throwaway temp
 * file. It then makes a fixed-name sibling directory and caches that directory's absolute path.
 */
package com.evletix.tpaiface.v1908.face.tvm;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class TVMDetector {
    static String TAG="TVMDetector";

    static {
        String libName="tvm4j_runtime_packed";
        try {
            System.loadLibrary(libName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stays null until a lookup succeeds; a failed lookup returns an empty string without caching
     * it, so the next call tries again.
     */
    static String temp_path=null;
    public static void test(){
        try{
            Log.i(TAG, "tvm test: begin");
            String model_path=getTempLibFilePath();
            TVMDetector detector=new TVMDetector();
            // The path reaches native code as bytes in the platform default charset.
            int ret[]=detector.cdetect2(model_path.getBytes());
            Log.i(TAG, "tvm test: end, ret[0]="+String.valueOf(ret[0]));

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String getTempLibFilePath() {
        try {
            if(temp_path!=null)return temp_path;
            File tempDir = File.createTempFile("tpaiface_demo_", "");
            if (!tempDir.delete()) {
                throw new IOException("Couldn't delete directory " + tempDir.getAbsolutePath());
            }
            String dir=tempDir.getParent();
            dir+= File.separator;
            dir+="tpaiface_demo";
            File model_files =new File(dir);
            if (!model_files.exists()) {
                if (!model_files.mkdir()) {
                    throw new IOException("Couldn't create directory " + model_files.getAbsolutePath());
                }
            }
            temp_path=model_files.getAbsolutePath();
            return temp_path;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    native int[] cdetect2(byte []model_path);
}
