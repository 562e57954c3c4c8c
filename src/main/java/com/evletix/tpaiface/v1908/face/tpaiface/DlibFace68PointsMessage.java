/*
 * Builds a readable timing report for one local face detection run. Per-stage model times are read
 * from a LiveDetectorResult, and the overall time is measured against a clock reading the caller
 * took earlier. The figures become two titled rows: every value starts with field_split, and
 * build_message pads each title with pad_right to MAX_WIDTH before appending its value, so one row
 * can span several lines.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import java.util.ArrayList;
import java.util.List;

public class DlibFace68PointsMessage {
    /**
     * Both titles built here are seven characters long, so each gets two pad characters.
     */
    static int MAX_WIDTH = 9;

    /**
     * start_clock must be an earlier ElapsedTicks.getclock() reading, because total_ms is the
     * plain difference of two readings cast to int.
     */
    static public String get_local_sdk_time_string(DlibFaceDetector detector, LiveDetectorResult result, long start_clock) {
        DetectTime time = new DetectTime();


        time.face_detect_ms = DlibFace68Points.get_model_time_opencv_haar(result);
        time.face_cnn_ms = DlibFace68Points.get_model_time_face_cnn(result);
        time.landmark_ms = DlibFace68Points.get_model_time_landmark(result);
        time.quality_ms = DlibFace68Points.get_model_time_quality(result);
        time.genuine_ms = DlibFace68Points.get_model_time_genuine(result);
        time.sdk_total_ms = DlibFace68Points.get_model_time_total(result);
        time.similarity_ms = DlibFace68Points.get_model_time_similarity(result);
        time.tvm_ms = DlibFace68Points.get_model_time_tvm(result);

        long end_clock = ElapsedTicks.getclock();
        time.total_ms = (int)(end_clock - start_clock);

        List<String> title_values = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        List<String> thresholds = new ArrayList<String>();
        List<String> remarks = new ArrayList<String>();

        title_values.add("ＳＤＫ检测用时");
        // All SDK timings are joined into a single value for the first title
        String sdk_value = field_split() + String.format("总 %d", time.sdk_total_ms);

        if (detector.is_opencv_haar_enabled()) {
            // Besides its time, the Haar entry counts the rectangles in result.points.small_rects.
            sdk_value += field_split() + String.format("人脸haar %dms,%d个", time.face_detect_ms, result.points.small_rects.length);
        }
        if (detector.is_face_cnn_enabled()) {
            sdk_value += field_split() + String.format("人脸cnn %d", time.face_cnn_ms);
        }
        if (detector.is_landmark_enabled()) {
            sdk_value += field_split() + String.format("特征 %d", time.landmark_ms);
        }
        if (detector.is_quality_enabled()) {
            sdk_value += field_split() + String.format("质量 %d", time.quality_ms);
        }
        if (detector.is_genuine_enabled()) {
            sdk_value += field_split() + String.format("活体 %d", time.genuine_ms);
        }
        if (detector.is_similarity_enabled()) {
            sdk_value += field_split() + String.format("相似 %d", time.similarity_ms);
        }

        if (detector.is_tvm_enabled()) {
            CameraConfig tvm_camera_config = new CameraConfig();
            // A CPU setting of 0 prints C and anything else prints G; for example cpu 0, model 1
            // and 12 ms give "TVM C#1 12".
            sdk_value += field_split() + String.format("TVM %s#%d %d", (tvm_camera_config.get_tvm_cpu() == 0 ? "C" : "G"), tvm_camera_config.get_tvm_model_id(), time.tvm_ms);
        }
        values.add(sdk_value);

        title_values.add("本地检测总用时");
        values.add(field_split() + String.valueOf(time.total_ms));

        return build_message(title_values, values);
    }

    /**
     * Values already at or past width come back unchanged, not truncated; length() counts chars,
     * so it ignores on-screen width.
     */
    static String pad_right(String value, int width) {
        String result = value;
        while (result.length() < width) {
            result += get_pad_char();
        }
        return result;
    }

    /**
     * list1 must be non-empty, or deleteCharAt(-1) throws, and list2 needs at least list1's size.
     * Dropping the last newline ends the message on its final value.
     */
    static public String build_message(List<String> list1, List<String> list2) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < list1.size(); ++ i) {
            String line = pad_right(list1.get(i), MAX_WIDTH) + "" + list2.get(i) + "\n";
            result.append(line);
        }
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }

    static public String field_split() {
        return "\n";
    }

    static String get_pad_char() {
        return "—";
    }

    static public final class DetectTime {
        public int total_ms;
        public int face_detect_ms;
        public int landmark_ms;
        public int quality_ms;
        public int genuine_ms;
        public int sdk_total_ms;
        public int similarity_ms;
        public int face_cnn_ms;
        public int tvm_ms;
    }
}
