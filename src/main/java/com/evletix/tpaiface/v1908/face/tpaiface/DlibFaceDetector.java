/*
 * Bridges an Android app to a native face-analysis library loaded when the class initializes.
 * detect_face turns the request's bitmaps into reused ARGB int buffers resized toward a target
 * long side, then passes them with a scaled focus rectangle to the native cdetectface. It wraps
 * the returned ints in DlibFace68Points and logs a one-line summary whose parts depend on native
 * config flags. Settings travel to and from the native side as GBK-encoded keys through set_config
 * and getconfig. draw_face renders a result onto a copy of a bitmap and keeps running counters on
 * the instance.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class DlibFaceDetector {
    static {
        // Every native method below binds to this library; if it cannot be loaded, class
        // initialization fails with UnsatisfiedLinkError and nothing here can run.
        System.loadLibrary("tpaiface_v1908");
    }

    static final String TAG = "DFD";
    static final boolean FACE_DETECT_TIME_LOG = true;
    /**
     * Equals the request code literal 1 that myPermission passes when requesting permissions.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Static and rewritten from each request at the start of detect_face, so one value is shared
     * by every instance; build_image_bytes reads it to decide whether to resize.
     */
    public static boolean SCALE_ENABLE = true;
    /**
     * Target length in pixels for the longer side of a scaled image; detect_face also rewrites it
     * from every request.
     */
    public static int m_model_image_width = 320;

    public static String TPAIFACE_LOG_ENABLE_KEY = "TPAIFACE_LOG_ENABLE";
    public static String MODEL_ID_KEY = "model_id";
    public static String VERSION_KEY = "version";
    public static String SAVE_JPG_WHEN_IS_GENUINE_KEY = "SAVE_JPG_WHEN_IS_GENUINE";
    public static String SAVE_JPG_WHEN_NOT_GENUINE_KEY = "SAVE_JPG_WHEN_NOT_GENUINE";
    public static String DETECT_GENUINE_VALID_SECONDS_KEY = "detectgenuine_timeout";
    public static String DETECT_GENUINE_PIC_COUNT_KEY = "detectgenuine_pic_count";
    public static String DETECT_GENUINE_PERCENT_KEY = "detectgenuine_pic_percent";
    public static String DETECT_GENUINE_USE_SMALL_FACE_KEY = "detectgenuine_usesmallface";
    public static String DETECT_GENUINE_MIN_KEY = "detectgenuine_min";

    /**
     * String forms of on and off written by set_similarity; the is_*_enabled readers treat any
     * nonzero integer read back as on.
     */
    public static String DETECT_VALUE_ENABLE = "1";
    public static String DETECT_VALUE_DISABLE = "0";

    /**
     * Pixel buffers kept across calls so frames of the same size reuse one array.
     * build_image_bytes replaces a buffer only when the stored length is too small, and
     * detect_face stores the result back; the second pair serves image_rgb2.
     */
    int[] m_image_rgb_pixels = null;
    int m_image_rgb_pixels_len = 0;
    int[] m_image_rgb_pixels2 = null;
    int m_image_rgb_pixels_len2 = 0;

    /**
     * Running counters and the last drawn Euler angles, changed only by draw_face; they live on
     * the instance and nothing here resets them.
     */
    int detect_count;
    int euler_pitch;
    int euler_roll;
    int euler_yaw;
    int face_count;
    int mouth_count;
    int pitch_count;
    int yaw_count;

    native int[] ctest();
    native int[] cgetactionlist();
    /**
     * Image dimensions go height before width. The action ids used in this class besides the
     * request's own are -1 from init and Short.MAX_VALUE from reset_similarity, both with every
     * image argument null or zero.
     */
    native int[] cdetectface(int action_id, int rotate, int[] image_rgb, int image_height, int image_width,
                             byte[] image_path, int[] image_rgb2, int image_height2, int image_width2,
                             int focus_left,  int focus_top,  int focus_right,  int focus_bottom, byte caption_list[]);
    native int[] csetconfig(byte[] key, byte[] value, int reserved1, int reserved2);
    native int cgetconfig(byte[] key, int def_value);

    /**
     * Result of the latest detect_face call; each call replaces it.
     */
    DlibFace68Points m_points;

    static public String get_version() {
        return String.format("%d.%d.%d", 1, 0, 190814);
    }

    //获取编译时间
    static public String get_build_time() {
        return BuildDate.BUILD_DATE;
    }

    static public String get_abi() {
        return Build.CPU_ABI;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the literal
        // nonLocalizedLabel is used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    static public String build_title(Context context)
    {
        return String.format(String.format("%s - %s - %s - %s", get_abi(), DlibFaceDetector.get_version(), getApplicationName(context), get_build_time()));
    }

    /**
     * Computes the factor that maps the bitmap's longer side to m_model_image_width, resizes, and
     * copies the pixels into a buffer, reusing image_rgb_pixels when image_rgb_len is large
     * enough. With width 320, a 1280x720 bitmap gives scale 0.25 and a 320x180 copy, while a
     * 160x120 bitmap gives scale 2 and a 320x240 copy. The caller must keep the returned array and
     * length to reuse them.
     */
    static DlibFaceDetectorImageBytes build_image_bytes(Bitmap image_rgb, int image_rgb_len, int[] image_rgb_pixels) {
        DlibFaceDetectorImageBytes image_bytes = new DlibFaceDetectorImageBytes();

        image_bytes.m_image_rgb_pixels_len = image_rgb_len;
        image_bytes.m_image_rgb_pixels = image_rgb_pixels;
        image_bytes.scale = (float) m_model_image_width * 1.0f / Math.max(image_rgb.getHeight(), image_rgb.getWidth());
        // With scaling off the factor is forced to 1, so focus coordinates and the scale applied
        // to the returned points leave original pixels unchanged.
        if (SCALE_ENABLE == false) {
            image_bytes.scale = 1.0f;
        }

        image_bytes.width = image_rgb.getWidth();
        image_bytes.height = image_rgb.getHeight();
        // rgb_w and rgb_h keep the original size for the log line; width and height are
        // overwritten below with the size actually copied.
        image_bytes.rgb_w = image_bytes.width;
        image_bytes.rgb_h = image_bytes.height;
        image_bytes.scale_width = (int) (image_bytes.width * image_bytes.scale);
        image_bytes.scale_height = (int) (image_bytes.height * image_bytes.scale);

        // Sized for the larger of the original and scaled areas, which covers both the resized and
        // the unscaled path: 1280x720 to 320x180 gives 921600, 160x120 to 320x240 gives 76800.
        int buff_size = Math.max(image_bytes.width * image_bytes.height, image_bytes.scale_width * image_bytes.scale_height);
        if (image_bytes.m_image_rgb_pixels_len < buff_size) {
            image_bytes.m_image_rgb_pixels_len = buff_size;
            image_bytes.m_image_rgb_pixels = new int[buff_size];
        }

        // Filtering is off, so the resize samples nearest pixels rather than blending. With
        // scaling off the caller's bitmap is read directly.
        Bitmap scale_bitmap = SCALE_ENABLE ?
                Bitmap.createScaledBitmap(image_rgb, image_bytes.scale_width, image_bytes.scale_height, false)
                : image_rgb;

        // Dimensions are re-read from the bitmap actually produced, so width, height and the
        // getPixels call below agree with the pixels copied.
        image_bytes.width = scale_bitmap.getWidth();
        image_bytes.height = scale_bitmap.getHeight();

        image_bytes.scale_width = image_bytes.width;
        image_bytes.scale_height = image_bytes.height;
        // Rows are packed with stride equal to the scaled width, one ARGB int per pixel from index
        // 0; the tail of a larger reused buffer keeps earlier data.
        scale_bitmap.getPixels(image_bytes.m_image_rgb_pixels, 0, image_bytes.scale_width, 0,0,image_bytes.scale_width,image_bytes.scale_height);

        // Only the temporary copy is recycled; createScaledBitmap can return the source itself
        // when the size is unchanged, and recycling that would invalidate the caller's bitmap.
        if (scale_bitmap != image_rgb) {
            scale_bitmap.recycle();
        }

        return image_bytes;
    }

    /**
     * Runs one detection. The request's scaling settings go into the statics first because
     * build_image_bytes reads them. A bitmap wins over a path; with only a path, image_bytes keeps
     * its defaults, so the native call gets a null pixel array, zero sizes and scale 0, which also
     * turns the focus rectangle into zeros. That same scale is applied to the result, recorded as
     * image_scale and reported in the log.
     */
    public DlibFace68Points detect_face(LiveDetectorRequest request) {
        byte[] image_path_bytes = new byte[0];
        SCALE_ENABLE = request.scale_enable;
        m_model_image_width = request.scale_image_width;


        DlibFaceDetectorImageBytes image_bytes = new DlibFaceDetectorImageBytes();
        if (request.image_rgb != null) {
            // The instance's buffers go in and the possibly grown ones are stored back, so a later
            // frame of equal or smaller area allocates nothing.
            image_bytes = build_image_bytes(request.image_rgb, m_image_rgb_pixels_len, m_image_rgb_pixels);
            m_image_rgb_pixels_len = image_bytes.m_image_rgb_pixels_len;
            m_image_rgb_pixels = image_bytes.m_image_rgb_pixels;
        } else if (request.image_path != null) {
            try {
                // Paths are sent as GBK bytes; an encoding failure leaves an empty array.
                image_path_bytes = request.image_path.getBytes("gbk");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The optional second image is resized with the same settings into its own buffers; only
        // its pixels and size reach the native call, and its scale factor is not used.
        DlibFaceDetectorImageBytes image_bytes2 = new DlibFaceDetectorImageBytes();
        if (request.image_rgb2 != null) {
            image_bytes2 = build_image_bytes(request.image_rgb2, m_image_rgb_pixels_len2, m_image_rgb_pixels2);
            m_image_rgb_pixels_len2 = image_bytes2.m_image_rgb_pixels_len;
            m_image_rgb_pixels2 = image_bytes2.m_image_rgb_pixels;
        }

        byte[] caption_bytes_list = new byte[0];
        try {
            // A null caption_list throws NullPointerException here, which the catch absorbs,
            // leaving an empty caption array.
            caption_bytes_list = request.caption_list.getBytes("gbk");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Wall-clock time taken before the native call and stored in endTime; the TPClock reading
        // feeds the duration in the log.
        long start_at = System.currentTimeMillis();
        long start = TPClock.getclock();
        // The focus rectangle is given in original-image pixels and scaled by the same factor as
        // the pixels: left 400 at scale 0.25 becomes 100. The rotate flag is sent as 1 or 0.
        int[] result = cdetectface(request.action_id, request.rotate ? 1 : 0,
                        image_bytes.m_image_rgb_pixels, image_bytes.height, image_bytes.width, image_path_bytes,
                        image_bytes2.m_image_rgb_pixels, image_bytes2.height, image_bytes2.width,
                        (int)(request.focus_rect.left * image_bytes.scale), (int)(request.focus_rect.top * image_bytes.scale),
                        (int)(request.focus_rect.right * image_bytes.scale), (int)(request.focus_rect.bottom * image_bytes.scale),
                        caption_bytes_list);

        m_points = new DlibFace68Points(result).scale(image_bytes.scale);
        m_points.endTime = start_at;
        m_points.image_scale = image_bytes.scale;

        Long t = TPClock.getclock() - start;
        String genuine_string = get_genuine_string(m_points, is_genuine_enabled());
        Rect small_rect = m_points.small_rect;
        Rect large_rect = m_points.large_rect;
        // A trailing "o" marks large_over_boundary.
        String face_state = String.format(", small face[%d] = [%d,%d,%d,%d], large face = [%d,%d,%d,%d] %s", m_points.small_rects.length,
                small_rect.left, small_rect.top, small_rect.right, small_rect.bottom, large_rect.left, large_rect.top, large_rect.right, large_rect.bottom,
                m_points.large_over_boundary ? "o" : "");
        if (m_points.qualitys.length > 0) {
            face_state += String.format(",face_quality[0]=%d", m_points.qualitys[0]);
        }
        if (m_points.ious.length > 0) {
            face_state += String.format(",iou[0]=%d", m_points.ious[0]);
        }
        // -1, 0 and 1 map to the Chinese labels for unknown, reverse side and front side; any
        // other value prints its number.
        face_state += String.format(",idcard=%s", m_points.rect_type == -1 ? "未知"
                : (m_points.rect_type == 0 ? "反面"
                : (m_points.rect_type == 1 ? "正面"
                : String.format( "Unknown rect_type:%d", m_points.rect_type))));
        // Packs the genuine tag, the three photo values and the true and false counts; replaced by
        // "i:N" below when genuine detection is off.
        String genuine_state = String.format("g=%s/%d/%d/%dt%df%d", genuine_string, m_points.photo0, m_points.photo1, m_points.photo2, m_points.genuine_true_count, m_points.genuine_false_count);

        String blur_pic = "";
        // One entry per blur element, numbered from 1.
        for (int i = 0; i < m_points.blur.length; i++) {
            blur_pic += String.format(" b%d=%d/%d/%d", i + 1, m_points.blur[i].photo0, m_points.blur[i].photo1, m_points.blur[i].photo2);
        }

        if (is_genuine_enabled() == false) {
            genuine_state = "i:N";
        }
        // The face-box times and the per-model times are split out of the single face_time_ms
        // value by DlibFaceDetectModelTime. Each model's part is appended only when its config
        // flag is nonzero, and each flag check is a separate native getconfig call.
        String time_message = String.format("face detect time = " + t.toString() + "(总), face time=%d-%dms(人脸框)", DlibFaceDetectModelTime.get_opencv_haar(m_points.face_time_ms), DlibFaceDetectModelTime.get_face_cnn(m_points.face_time_ms));
        if (is_landmark_enabled()) {
            time_message += String.format(",68points=%d", DlibFaceDetectModelTime.get_landmark(m_points.face_time_ms));
        }
        if (is_genuine_enabled()) {
            time_message += String.format(",genuine=%d", DlibFaceDetectModelTime.get_genuine(m_points.face_time_ms));
        }
        if (is_quality_enabled()) {
            time_message += String.format(",quality=%d", DlibFaceDetectModelTime.get_quality(m_points.face_time_ms));
        }
        if (is_face_recognize_tf_enabled()) {
            time_message += String.format(",recog=%d", DlibFaceDetectModelTime.get_face_recognize_tf(m_points.face_time_ms));
        }
        time_message += "\n";
        time_message += String.format(", distance = %d", m_points.check_distance_result.intValue());
        if (m_points.license_status != 0) {
            time_message += String.format(", license_status=%d", m_points.license_status);
        }

        // Pose flags, genuine details and image sizes are logged only when the small face box is
        // wider than 5 pixels.
        if (small_rect.width() >  5){
            time_message += String.format(", y=%d m=%d p=%d " + genuine_state + blur_pic + ", size = %dX%d, scale = %dX%d",
                    m_points.is_yaw()?1:0,
                    m_points.is_mouth_open_close()?1:0,
                    m_points.is_pitch()?1:0,
                    image_bytes.rgb_w,
                    image_bytes.rgb_h,
                    image_bytes.scale_width,
                    image_bytes.scale_height
            );
            time_message += face_state;
        }
        time_message += String.format(", quality = %d", m_points.qulity_result.intValue());
        time_message += ", similarity=" + DlibFaceDetectResult.get_message(m_points.similarity_result);
        time_message += "[";
        // Reads exactly five similarity ids and one business result, so the native result must
        // provide at least that many entries or these loops throw.
        for (int i = 0; i < 5; i++) {
            time_message += m_points.similarity_ids[i].toString();
            time_message += ",";
        }
        time_message += "]";
        time_message += ",business result=[";
        for (int i = 0; i < 1; i++) {
            time_message += DlibFaceDetectResult.get_message(m_points.business_result[i]) ;
            time_message += ",";
        }
        time_message += "]";
        Log.i(TAG, time_message);

        return m_points;
    }

    /**
     * Builds a compact genuine tag: "id" when disabled, otherwise i, the is_genuine bit, c with
     * photo2 divided by 1000, the t and f counts, and p with the integer true percentage. Example:
     * is_genuine true, photo2 8500, 3 true and 1 false gives "i1c8t3f1p75". The percentage is
     * added only when a count is nonzero, so its denominator is never zero.
     */
    static String get_genuine_string(DlibFace68Points m_points, boolean genuine_enabled) {
        if (! genuine_enabled) {
            return "id";
        }
        String genuine_string = "i";
        genuine_string += String.valueOf(m_points.is_genuine ? 1 : 0) + "c" + String.valueOf(m_points.photo2 / 1000) ;
        genuine_string += "t" + String.valueOf(m_points.genuine_true_count) + "f" + String.valueOf(m_points.genuine_false_count);
        if (m_points.genuine_true_count > 0 || m_points.genuine_false_count > 0) {
            genuine_string += "p" + String.valueOf((int)(m_points.genuine_true_count * 100.0 / (m_points.genuine_false_count + m_points.genuine_true_count)));
        }
        return genuine_string;
    }

    /**
     * Returns a marked-up mutable copy, leaving the input untouched; a null image yields null. x
     * is both the text size and the line spacing. Red outlines each face rect and blue the large
     * rect; landmarks are drawn and angles updated only for 68 points with Euler angles. The
     * instance counters accumulate over calls.
     */
    public Bitmap draw_face(Bitmap image, DlibFace68Points points, int x) {
        if (image == null) {
            return null;
        }
        Bitmap bitmap = image.copy(image.getConfig(), true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3L);
        paint.setTextSize((float) x);
        paint.setStyle(Paint.Style.STROKE);
        Rect[] rectArray = points.faces();
        int i = 0;
        for(int length = rectArray.length; i < length; ++i) {
            Rect rect = rectArray[i];
            canvas.drawRect(rect, paint);
        }
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(points.large_rect, paint);
        paint.setStyle(Paint.Style.FILL);
        // Text starts 2.5 lines down: with x 20, y is 50, so the counters line sits at 50 and the
        // pitch, mouth and yaw lines at 70, 90 and 110.
        int y = (int) (x * 2.5);
        if (points.has_euler_angle() && points.point_count() == 68) {
            //draw pionts
            face_count++;
            new DrawFace68Points().draw_68pionts(canvas, bitmap, points);
            euler_roll  = points.roll();
            euler_yaw   = points.yaw();
            euler_pitch = points.pitch();
            if (points.is_yaw()) {
                yaw_count++;
            }

            if (points.is_pitch()) {
                pitch_count++;
            }
        }

        // Uses the stored angles, so a frame without angles shows the last ones drawn. Pitch, yaw
        // and their ranges are divided by 10; roll is divided by 1000 and shown with two decimals.
        int p = (int)(euler_pitch / 10.0);
        int minpitch = points.pitch_min() / 10;
        int maxpitch = points.pitch_max() / 10;
        String s = String.format("点头p:%d %d %d", p, minpitch, maxpitch);
        String nod = String.format("rz:%3.2f", euler_roll / 1000.0);
        String opensOrClose = String.format("张嘴m:%d %d", points.mouth_min(), points.mouth_max());
        int yaw = (int)(euler_yaw / 10.0);
        int minyaw = points.yaw_min() / 10;
        int maxyaw = points.yaw_max() / 10;
        String shaking = String.format("扭头y:%d %d %d", yaw, minyaw, maxyaw);
        canvas.drawText(s, (float)5, (float)(y + x), paint);
        canvas.drawText(opensOrClose, (float)5, (float)(y + 2 * x), paint);
        canvas.drawText(shaking, (float)5, (float)(y + 3 * x), paint);
        // mouth_count is bumped even when the landmark branch above was skipped.
        if (points.is_mouth_open_close()) {
            mouth_count++;
        }

        // detect_count is post-incremented, so the first frame shows d0.
        String frameInfo = String.format("%s p%d m%d y%d f%d d%d", get_genuine_string(points, is_genuine_enabled()), pitch_count, mouth_count, yaw_count, face_count, detect_count++);
        canvas.drawText(frameInfo, (float)5, (float)y, paint);
        return bitmap;
    }

    static public String temp_path = null;
    /**
     * Caches the directory in temp_path after the first success. A throwaway temp file reveals the
     * system temp directory and is deleted, then a fixed tpaiface_demo subdirectory beside it is
     * created if missing. Any failure is printed and "" is returned without caching, so a later
     * call tries again.
     */
    static public String getTempLibFilePath() {
        try {
            if (temp_path != null) {
                return temp_path;
            }
            // Prepare temporary file.
            final File tempFile = File.createTempFile("tpaiface_demo_", "");
            if (!tempFile.delete()) {
                throw new IOException("Couldn't delete directory " + tempFile.getAbsolutePath());
            }
            String filePath = tempFile.getParent() + File.separator;
            filePath += "tpaiface_demo";
            File path  = new File(filePath);
            if (! path.exists()) {
                if (!path.mkdir()) {
                    throw new IOException("Couldn't create directory " + path.getAbsolutePath());
                }
            }
            temp_path = path.getAbsolutePath();
            return temp_path;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends the data path, su_id as version and the temp directory as config, starts TPLog under
     * dat_path, then makes a native call with action -1 and no image. Returns 0 on every path that
     * completes; an encoding error from set_config propagates.
     */
    public int init(String su_id, String dat_path) throws UnsupportedEncodingException {
        String temp_path = getTempLibFilePath();
        set_config("aiface_dat_path", dat_path);
        set_config("version", su_id);
        set_config("TVM_TEMP_DIR", temp_path);
        TPLog.create(dat_path);
        TPLog.log("tpaiface started");
        cdetectface(- 1, 0, null, 0, 0, null,null, 0, 0, 0,0,0, 0,null);
        return 0;
    }

    static public void set_config(String key, int value) throws UnsupportedEncodingException {
        set_config(key, String.valueOf(value));
    }

    /**
     * A null key or value is sent as an empty byte array. A new instance is created only to reach
     * the instance-bound native method, so config can be set from static code; the native return
     * is ignored.
     */
    static public void set_config(String key, String value) throws UnsupportedEncodingException {
        byte[] key_bytes = new byte[0];
        key_bytes = key != null ? key.getBytes("gbk") : key_bytes;
        byte[] value_bytes = new byte[0];
        value_bytes = value != null ? value.getBytes("gbk") : value_bytes;
        new DlibFaceDetector().csetconfig(key_bytes, value_bytes, 0, 0);
    }

    /**
     * myPermission requests this whole array whenever any single check finds a permission not
     * granted.
     */
    static public String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA",
            "android.permission.INTERNET"
    };

    /**
     * The native value is returned directly; def_value comes back from this method only if GBK
     * encoding is unavailable, otherwise it is handed to the native side as its default. A null
     * key is sent as an empty array.
     */
    public int getconfig(String key, int def_value) {
        try {
            byte[] key_bytes = new byte[0];
            key_bytes = key != null ? key.getBytes("gbk") : key_bytes;
            return cgetconfig(key_bytes, def_value);
        } catch (UnsupportedEncodingException ex) {

        }
        return def_value;
    }

    public void myPermission(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity,
                "android.permission.READ_EXTERNAL_STORAGE");
        // Nonzero means not granted, since PERMISSION_GRANTED is 0. Each failing check issues a
        // request for all four permissions with request code 1.
        if (permission != 0) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
        }

        permission = ActivityCompat.checkSelfPermission(activity,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permission != 0) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
        }

        permission = ActivityCompat.checkSelfPermission(activity,
                "android.permission.CAMERA");
        if (permission != 0) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
        }

        permission = ActivityCompat.checkSelfPermission(activity,
                "android.permission.INTERNET");
        if (permission != 0) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, 1);
        }
    }

    public void test(Activity activity) {
        ctest();
    }

    /**
     * Each flag query is a native config read with default 0; any nonzero value counts as enabled.
     */
    public boolean is_opencv_haar_enabled() {
        return getconfig("OPENCV_HAAR_ENABLE", 0) == 0 ? false : true;
    }

    public boolean is_face_cnn_enabled() {
        return getconfig("FACE_CNN_ENABLE", 0) == 0 ? false : true;
    }

    public boolean is_genuine_enabled() {
        return getconfig("GENUINE_ENABLE", 0) == 0 ? false : true;
    }

    public boolean is_genuine_red_enabled() {
        return getconfig("GENUINE_RED_ENABLE", 0) == 0 ? false : true;
    }

    public boolean is_similarity_enabled() {
        return getconfig("SIMILARITY_ENABLE", 0) == 0 ? false : true;
    }
    public boolean is_tvm_enabled() {
        return getconfig("TVM_ENABLE", 0) == 0 ? false : true;
    }

    public boolean is_landmark_enabled() {
        return getconfig("LANDMARK_ENABLE", 0) == 0 ? false : true;
    }

    public boolean is_quality_enabled() {
        return getconfig("QUALITY_ENABLE", 0) == 0 ? false : true;
    }

    public boolean is_face_recognize_tf_enabled() {
        return getconfig("FACE_RECOGNIZE_TF_ENABLE", 0) == 0 ? false : true;
    }

    /**
     * Encoding failures are logged, not thrown.
     */
    public void set_similarity(boolean is_enable, int similarity_count) {
        try {
            set_config("SIMILARITY_ENABLE", is_enable ? DETECT_VALUE_ENABLE : DETECT_VALUE_DISABLE);
            set_config("SIMILARITY_COUNT", String.valueOf(similarity_count));
        } catch (Exception ex) {
            Log.e(TAG, "ld init exception");
        }
    }

    public void reset_similarity() {
        // Action id Short.MAX_VALUE with no image, the same empty-argument form init uses with -1.
        cdetectface(Short.MAX_VALUE , 0, null, 0, 0, null,null, 0, 0, 0,0,0, 0,null);
    }

    public void set_similarity_debug(boolean is_enable) {
        // Fixed count 5, the same number of similarity ids detect_face logs.
        set_similarity(is_enable, 5);
    }



    void test_image(Bitmap image, int width, int height, int[] pixels) {
    }


}
