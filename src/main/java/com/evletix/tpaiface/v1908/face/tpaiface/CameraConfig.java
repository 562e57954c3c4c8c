/*
 * Process-wide camera and model settings, lazily read from a Properties object that DebugHelper
 * loads and saves. All fields are static, so every CameraConfig instance shares one cache and one
 * Properties object. Each getter returns its cached int unless that is still -1. Otherwise it
 * parses the named key, falling back to a per-key default, and caches the result. Each setter
 * updates both the cache and the Properties, but nothing reaches storage until save() is called.
 * reset() clears everything so the next Context constructor reloads from storage.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.content.Context;

import java.util.Properties;

public class CameraConfig {
    /**
     * Shared by all instances; set only by the Context constructor and cleared by reset().
     */
    static Context ctx = null;
    static Properties prop = null;

    /**
     * -1 in any cached field means "not read yet", so a stored value of -1 is indistinguishable
     * from unread and is parsed again on every get.
     */
    static int m_c_id = -1; //摄像头id
    static int m_c_angle = -1; //摄像头旋转角度

    static int m_model_id = -1; //设置模型id
    static int m_image_size = -1;
    static int m_text_size = -1; //文字信息大小
    static int m_model_image_size = -1;
    static int m_tvm_model_id = -1; //tvm模型id
    static int m_tvm_cpu = -1; //tvm模型运行的cpu

    static int m_d_switch = -1;
    static int m_c_front = -1; //前置摄像头与否
    static int m_detect_id = -1;
    static int m_c_photo = -1; //是否存储图片
    static int m_c_video = -1; //是否录制视频
    static int m_c_log = -1; //是否上传log

    public CameraConfig() {

    }

    //配置文件解析
    public CameraConfig(Context cc) {
        // Only the first Context constructor call loads the file; later calls keep the existing
        // ctx and prop until reset() sets ctx back to null.
        if (ctx != null)
            return;

        ctx = cc;
        prop = DebugHelper.read_config(cc);
    }

    public void delete_file() {
        DebugHelper.delete_config(ctx);
    }

    /**
     * Writes the in-memory Properties, including values changed through the setters, back through
     * DebugHelper using the stored ctx.
     */
    public void save() {
        DebugHelper.saveConfig(ctx, prop);
    }

    /**
     * Clearing ctx lets a later CameraConfig(Context) reload prop; until then, getters that hit
     * the catch block return their defaults.
     */
    public void reset() {
        m_c_id = -1;
        m_c_angle = -1;
        m_model_id = -1;
        m_image_size = -1;
        m_text_size = -1;
        m_model_image_size = -1;
        m_tvm_model_id = -1;
        m_tvm_cpu = -1;
        m_d_switch = -1;
        m_c_front = -1;
        m_detect_id = -1;
        m_c_photo = -1;
        m_c_video = -1;
        m_c_log = -1;
        prop = null;
        ctx = null;
    }

    public int get_camera_id() {
        // Getter pattern: return the cache if set, else store the default, then replace it with
        // the parsed property. A missing key yields the default string and a parse failure keeps
        // the default, so the cache always leaves -1 here.
        if (m_c_id != -1)
            return m_c_id;

        m_c_id =0;
        try {
            m_c_id = Integer.parseInt(prop.getProperty("camera_id", String.valueOf(m_c_id)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_c_id;
    }

    public int get_text_size() {
        if (m_text_size != -1)
            return m_text_size;

        m_text_size = 0;
        try {
            m_text_size = Integer.parseInt(prop.getProperty("text_size", String.valueOf(m_text_size)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_text_size;
    }

    public int get_model_image_size() {
        if (m_model_image_size != -1)
            return m_model_image_size;

        m_model_image_size = 0;
        try {
            m_model_image_size = Integer.parseInt(prop.getProperty("model_image_size", String.valueOf(m_model_image_size)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_model_image_size;
    }

    public int get_image_size() {
        if (m_image_size != -1)
            return m_image_size;

        m_image_size = 0;
        try {
            m_image_size = Integer.parseInt(prop.getProperty("image_size", String.valueOf(m_image_size)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_image_size;
    }

    public int get_model_id() {
        if (m_model_id != -1)
            return m_model_id;

        // Default model id is 2 when the key is absent or unparsable.
        m_model_id = 2;
        try {
            m_model_id = Integer.parseInt(prop.getProperty("model_id", String.valueOf(m_model_id)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_model_id;
    }

    public int get_camera_rotate() {
        if (m_c_angle != -1)
            return m_c_angle;

        // Example: with no "camera_rotate" key, m_c_angle becomes 270, getProperty returns "270",
        // it parses to 270 and later calls return that cached 270.
        m_c_angle = 270;
        try {
            m_c_angle = Integer.parseInt(prop.getProperty("camera_rotate", String.valueOf(m_c_angle)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_c_angle;
    }

    public int get_tvm_model_id() {
        if (m_tvm_model_id != -1)
            return m_tvm_model_id;

        m_tvm_model_id = 1;
        try {
            m_tvm_model_id = Integer.parseInt(prop.getProperty("tvm_model_id", String.valueOf(m_tvm_model_id)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_tvm_model_id;
    }

    public int get_tvm_cpu() {
        if (m_tvm_cpu != -1)
            return m_tvm_cpu;

        m_tvm_cpu = 0;
        try {
            m_tvm_cpu = Integer.parseInt(prop.getProperty("tvm_cpu", String.valueOf(m_tvm_cpu)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_tvm_cpu;
    }

    public int get_d_switch() {
        if (m_d_switch != -1)
            return m_d_switch;

        // Unlike the other getters, no default is stored before the try; the fallback 1 comes only
        // through the getProperty default string.
        try {
            m_d_switch = Integer.parseInt(prop.getProperty("double_switch", String.valueOf(1)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_d_switch;
    }

    public int get_camera_isFront() {
        if (m_c_front != -1)
            return m_c_front;

        m_c_front = 0;
        try {
            m_c_front = Integer.parseInt(prop.getProperty("camera_isFront", String.valueOf(m_c_front)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_c_front;
    }

    public int get_detect_id() {
        if (m_detect_id != -1)
            return m_detect_id;

        m_detect_id = 0;
        try {
            m_detect_id = Integer.parseInt(prop.getProperty("detect_id", String.valueOf(m_detect_id)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_detect_id;
    }

    public int get_camera_photo() {
        if (m_c_photo != -1)
            return m_c_photo;

        // Photo, video and log flags all default to 1 when their keys are missing.
        m_c_photo = 1;
        try {
            m_c_photo = Integer.parseInt(prop.getProperty("camera_photo_save", String.valueOf(m_c_photo)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_c_photo;
    }

    public int get_camera_video() {
        if (m_c_video != -1)
            return m_c_video;

        m_c_video = 1;
        try {
            m_c_video = Integer.parseInt(prop.getProperty("camera_start_video", String.valueOf(m_c_video)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_c_video;
    }

    public int get_camera_log() {
        if (m_c_log != -1)
            return m_c_log;

        m_c_log = 1;
        try {
            m_c_log = Integer.parseInt(prop.getProperty("camera_log_upload", String.valueOf(m_c_log)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return m_c_log;
    }

    public void set_camera_id(int value) {
        // Setters update the static cache and prop together, so a later get returns the new value
        // without parsing; they need prop loaded by the Context constructor.
        m_c_id = value;
        prop.setProperty("camera_id", String.valueOf(value));
    }

    public void set_text_size(int value) {
        m_text_size = value;
        prop.setProperty("text_size", String.valueOf(value));
    }

    public void set_model_image_size(int value) {
        m_model_image_size = value;
        prop.setProperty("model_image_size", String.valueOf(value));
    }

    public void set_image_size(int value) {
        m_image_size = value;
        prop.setProperty("image_size", String.valueOf(value));
    }

    public void set_model_id(int value) {
        m_model_id = value;
        prop.setProperty("model_id", String.valueOf(value));
    }

    public void set_camera_rotate(int value) {
        m_c_angle = value;
        prop.setProperty("camera_rotate", String.valueOf(value));
    }

    public void set_tvm_model_id(int value) {
        m_tvm_model_id = value;
        prop.setProperty("tvm_model_id", String.valueOf(value));
    }

    public void set_tvm_cpu(int value) {
        m_tvm_cpu = value;
        prop.setProperty("tvm_cpu", String.valueOf(value));
    }

    public void set_d_switch(int value) {
        m_d_switch = value;
        prop.setProperty("double_switch", String.valueOf(value));
    }

    public void set_camera_isFront(int value) {
        m_c_front = value;
        prop.setProperty("camera_isFront", String.valueOf(value));
    }

    public void set_detect_id(int value) {
        m_detect_id = value;
        prop.setProperty("detect_id", String.valueOf(value));
    }

    public void set_camera_photo(int c_photo) {
        m_c_photo = c_photo;
        prop.setProperty("camera_photo_save", String.valueOf(c_photo));
    }

    public void set_camera_video(int c_video) {
        m_c_video = c_video;
        prop.setProperty("camera_start_video", String.valueOf(c_video));
    }

    public void set_camera_log(int c_log) {
        m_c_log = c_log;
        prop.setProperty("camera_log_upload", String.valueOf(c_log));
    }
}
