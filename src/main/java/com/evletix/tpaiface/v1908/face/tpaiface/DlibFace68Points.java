/*
 * Holds one face-detection result from a native detector: rectangles, landmark points, head
 * angles, liveness flags, quality and similarity codes, timing slots and an optional pixel buffer.
 * The int-array constructor reads these in a fixed order from one flat array and stops early when
 * the remaining count runs short, so later fields keep the defaults set by init. The copy
 * constructor makes deep copies of rectangles, points and arrays. scale builds on that copy, so
 * the source object is left unchanged. Static helpers format the timing array held by a
 * LiveDetectorResult through DlibFaceDetectModelTime.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;

public class DlibFace68Points
{
  /**
   * Log tag used by dump.
   */
  final static String TAG = "D68";

  /**
   * Sizes the tail of face_time_ms in init, on top of the 16 leading slots.
   */
  public final int SDK_MODEL_ADDITION_TIME_COUNT = 100;

  /**
   * Stays -1 unless the native array has at least 4 values.
   */
  public int license_status = -1;

  public Rect focus_rect = new Rect();
  public Rect[] small_rects = new Rect[]{};
  public Rect[] intersect_rects = new Rect[]{};
  public int[] qualitys = new int[]{};
  public int[] ious = new int[]{};
  public int rect_type = -1;
  public int[] face_time_ms;

  public long endTime = 0;

  public Rect small_rect = new Rect();

  public Rect large_rect = new Rect();

  public boolean large_over_boundary;

  public int genuine_true_count;

  public int genuine_false_count;

  public boolean is_genuine;

  public int photo0;

  public int photo1;

  public int photo2;

  public MyCaffeResult[] blur;

  public Integer qulity_result;

  public Integer check_distance_result;

  public Integer similarity_result;

  public Integer[] similarity_ids;

  public Integer[] business_result;

  public int image_width;

  public int image_height;

  public int[] image_rgb;

  public float image_scale;

  /**
   * Filled only by the native constructor or a copy; empty when the array ends before the point
   * section.
   */
  private ArrayList<Point> points68;

  /**
   * Left null when the array ends before the angle section; has_euler_angle tests roll for this.
   */
  private Integer roll;
  private Integer yaw;
  private Integer pitch;

  /**
   * Boxed so a missing section stays null; the is_ accessors turn null into false.
   */
  private Boolean is_yaw;
  private int yaw_min;
  private int yaw_max;

  private Boolean is_pitch;
  private int pitch_min;
  private int pitch_max;

  private Boolean is_mouth_open_close;
  private Boolean is_mouth_open;
  private Boolean is_mouth_close;
  private int mouth_min;
  private int mouth_max;

  public DlibFace68Points()
  {
    // init runs after these so blur, similarity_ids, business_result and face_time_ms exist before
    // any parsing or copying.
    points68 = new ArrayList<Point>();
    image_rgb = new int[]{};
    init();
  } //ctor

  // Parses the flat int array delivered by the native detector; len tracks the values left to read
  public DlibFace68Points(int[] native_face_data)
  {
    points68 = new ArrayList<Point>();
    image_rgb = new int[]{};
    init();

    int len = native_face_data == null ? 0 : native_face_data.length;
    int cur_offset = 0;

    // Too short for even the focus rectangle, so every field keeps its init default.
    if (native_face_data == null || len < 4)
    {
      return;
    }

    cur_offset = 0;
    license_status = native_face_data[cur_offset++];
    len--;
    // Rect takes left, top, right, bottom in that order, so each rectangle in the array is four
    // ints in that order.
    focus_rect = new Rect(native_face_data[cur_offset], native_face_data[cur_offset + 1],
      native_face_data[cur_offset + 2], native_face_data[cur_offset + 3]);
    cur_offset += 4;
    len -= 4;

    // Each variable-length section starts with its own element count, followed by the elements; a
    // count of 0 gives an empty array and consumes only the count slot.
    small_rects = new Rect[native_face_data[cur_offset++]];
    len--;
    for (int i = 0; i < small_rects.length; i++) {
      len -= 4;
      small_rects[i] = new Rect(native_face_data[cur_offset], native_face_data[cur_offset + 1],
        native_face_data[cur_offset + 2], native_face_data[cur_offset + 3]);
      cur_offset += 4;
    }

    intersect_rects = new Rect[native_face_data[cur_offset++]];
    len--;
    for (int i = 0; i < intersect_rects.length; i++) {
      len -= 4;
      intersect_rects[i] = new Rect(native_face_data[cur_offset], native_face_data[cur_offset + 1],
        native_face_data[cur_offset + 2], native_face_data[cur_offset + 3]);
      cur_offset += 4;
    }

    qualitys = new int[native_face_data[cur_offset++]];
    len--;
    for (int i = 0; i < qualitys.length; i++) {
      len--;
      qualitys[i] = native_face_data[cur_offset++];
    }

    ious = new int[native_face_data[cur_offset++]];
    len--;
    for (int i = 0; i < ious.length; i++) {
      len--;
      ious[i] = native_face_data[cur_offset++];
    }

    // The fixed header is now complete. With every count at zero it takes 15 values: 1 status, 4
    // focus, four zero counts, 1 type, 4 small rect and 1 time count.
    rect_type = native_face_data[cur_offset++];
    small_rect = new Rect(native_face_data[cur_offset], native_face_data[cur_offset + 1],
      native_face_data[cur_offset + 2], native_face_data[cur_offset + 3]);
    cur_offset += 4;

    face_time_ms = new int[native_face_data[cur_offset++]];
    // Subtracts the rect_type slot, the 4 small_rect ints, the time count slot and the time
    // entries in one step, because the loops above did not decrement len.
    len -= (1 + 4 + 1 + face_time_ms.length);
    for (int i = 0; i < face_time_ms.length; i++) {
      face_time_ms[i] = native_face_data[cur_offset++];
    }

    // From here each optional section is read only if len still covers it; otherwise the
    // constructor returns and the rest keep their defaults.
    if (len >= 4)
    {
      len -= 4;
      large_rect = new Rect(native_face_data[cur_offset], native_face_data[cur_offset + 1],
        native_face_data[cur_offset + 2], native_face_data[cur_offset + 3]);
      cur_offset += 4;
    }
    else
    {
      return;
    }

    if (len >= 1)
    {
      len--;
      // Any nonzero value counts as true here, unlike the later flags, which need exactly 1.
      large_over_boundary = native_face_data[cur_offset++] != 0;
    }
    else
    {
      return;
    }

    if (len < 1) return;
    len--;
    // Points are interleaved x,y pairs, so a count of 68 takes 136 values after this slot.
    int points_count = native_face_data[cur_offset++];
    for (int i = 0; i < points_count; i++) {
      points68.add(new Point(native_face_data[cur_offset + 0 + i * 2], native_face_data[cur_offset + 1 + i * 2]));
    }

    // The loop indexed relative to cur_offset, so the offset and the remaining count are advanced
    // by the whole block afterwards.
    len -= (points_count * 2);
    cur_offset += (points_count * 2);

    if (len >= 3)
    {
      len -= 3;
      roll = native_face_data[cur_offset++];
      yaw = native_face_data[cur_offset++];
      pitch = native_face_data[cur_offset++];
    }
    else
    {
      return;
    }

    if (len >= 3)
    {
      len -= 3;
      // Only the value 1 gives true; 0, 2 or -1 all give false.
      is_yaw = native_face_data[cur_offset++] == 1;
      yaw_min = native_face_data[cur_offset++];
      yaw_max = native_face_data[cur_offset++];
    }
    else
    {
      return;
    }

    if (len >= 3)
    {
      len -= 3;
      is_pitch = native_face_data[cur_offset++] == 1;
      pitch_min = native_face_data[cur_offset++];
      pitch_max = native_face_data[cur_offset++];
    }
    else
    {
      return;
    }

    if (len >= 5)
    {
      len -= 5;
      is_mouth_open_close = native_face_data[cur_offset++] == 1;
      is_mouth_open = native_face_data[cur_offset++] == 1;
      is_mouth_close = native_face_data[cur_offset++] == 1;
      mouth_min = native_face_data[cur_offset++];
      mouth_max = native_face_data[cur_offset++];
    }
    else
    {
      return;
    }

    // From here on, the three genuine values are read without a length check.
    len -= 3;

    genuine_true_count = native_face_data[cur_offset++];
    genuine_false_count = native_face_data[cur_offset++];

    is_genuine = native_face_data[cur_offset++] == 1;

    if (len >= 3)
    {
      len -= 3;
      photo0 = native_face_data[cur_offset++];
      photo1 = native_face_data[cur_offset++];
      photo2 = native_face_data[cur_offset++];
    }
    else
    {
      return;
    }

    // blur has length 3 from init, so this block takes 9 values, three per entry.
    for (int i = 0; i < blur.length; i++) {
      len -= 3;
      blur[i].photo0 = native_face_data[cur_offset++];
      blur[i].photo1 = native_face_data[cur_offset++];
      blur[i].photo2 = native_face_data[cur_offset++];
    }

    len -= 2;

    qulity_result = native_face_data[cur_offset++];
    check_distance_result = native_face_data[cur_offset++];

    len -= 1;

    similarity_result = native_face_data[cur_offset++];

    // Reallocated at the fixed length 16, so exactly 16 values are consumed regardless of the
    // data.
    similarity_ids = new Integer[16];
    for (int i = 0; i < similarity_ids.length; i++) {
      similarity_ids[i] = native_face_data[cur_offset++];
    }
    len -= 16;

    business_result = new Integer[16];
    for (int i = 0; i < business_result.length; i++) {
      business_result[i] = native_face_data[cur_offset++];
    }
    len -= 16;

    image_width = native_face_data[cur_offset++];
    image_height = native_face_data[cur_offset++];

    len -= 2;

    // The pixel count comes first. A count of 0 leaves image_rgb empty and copies nothing.
    if (len >= 1)
    {
      int cur = native_face_data[cur_offset++];
      len -= 1;

      image_rgb = new int[cur];

      if (cur > 0)
      {
        System.arraycopy(native_face_data, cur_offset, image_rgb, 0, image_rgb.length);

        cur_offset += image_rgb.length;
      }
    }
    else
    {
      return;
    }

  } //ctor

  public DlibFace68Points(DlibFace68Points other)
  {
    points68 = new ArrayList<Point>();
    image_rgb = new int[]{};
    init();

    // Expects a fully built source: every constructor runs init, so its arrays and boxed results
    // are non-null.
    license_status = other.license_status;
    focus_rect = new Rect(other.focus_rect);
    small_rects = clone(other.small_rects);
    intersect_rects = clone(other.intersect_rects);
    qualitys = clone(other.qualitys);
    ious = clone(other.ious);
    rect_type = other.rect_type;

    small_rect = new Rect(other.small_rect);
    large_rect = new Rect(other.large_rect);
    large_over_boundary = other.large_over_boundary;

    // Copied element by element so later edits to either timing array do not affect the other.
    face_time_ms = new int[other.face_time_ms.length];
    for (int i = 0; i < face_time_ms.length; i++) {
      face_time_ms[i] = other.face_time_ms[i];
    }

    for (int i = 0; i < other.points68.size(); i++) {
      // New Point objects, so scale can change this copy's coordinates without moving the source's
      // points.
      points68.add(new Point(other.points68.get(i)));
    }

    roll = other.roll;
    yaw = other.yaw;
    pitch = other.pitch;

    is_yaw = other.is_yaw;
    yaw_min = other.yaw_min;
    yaw_max = other.yaw_max;

    is_pitch = other.is_pitch;
    pitch_min = other.pitch_min;
    pitch_max = other.pitch_max;

    is_mouth_open_close = other.is_mouth_open_close;
    is_mouth_open = other.is_mouth_open;
    is_mouth_close = other.is_mouth_close;
    mouth_min = other.mouth_min;
    mouth_max = other.mouth_max;

    genuine_true_count = other.genuine_true_count;
    genuine_false_count = other.genuine_false_count;
    is_genuine = other.is_genuine;

    photo0 = other.photo0;
    photo1 = other.photo1;
    photo2 = other.photo2;
    // Relies on both objects having three blur entries from init; copy_from fills the existing
    // entries in place.
    for (int i = 0; i < blur.length; i++) {
      blur[i].copy_from(other.blur[i]);
    }

    // Unboxes and reboxes each result code, so all of them must be non-null in the source.
    qulity_result = new Integer(other.qulity_result);
    check_distance_result = new Integer(other.check_distance_result);
    similarity_result = new Integer(other.similarity_result);
    // Both arrays have length 16 from init, so indices line up.
    for (int i = 0; i < similarity_ids.length; i++) {
      similarity_ids[i] = new Integer(other.similarity_ids[i]);
    }

    business_result = new Integer[other.business_result.length];
    for (int i = 0; i < business_result.length; i++) {
      business_result[i] = new Integer(other.business_result[i]);
    }

    image_width = other.image_width;
    image_height = other.image_height;

    image_rgb = new int[other.image_rgb.length];
    System.arraycopy(other.image_rgb, 0, image_rgb, 0, image_rgb.length);
  } //ctor

  /**
   * Deep copy: each Rect is rebuilt, and a null element would throw.
   */
  public static Rect[] clone(Rect[] other)
  {
    Rect[] ret = new Rect[other.length];
    for (int i = 0; i < other.length; i++) {
      Rect r = other[i];
      ret[i] = new Rect(r);
    }
    return ret;
  }

  public static int[] clone(int[] other)
  {
    int[] ret = new int[other.length];
    for (int i = 0; i < other.length; i++) {
      ret[i] = other[i];
    }
    return ret;
  }

  /**
   * Divides rather than multiplies coordinates, truncating toward zero. With factor 0.5, left 100
   * becomes 200; with factor 2, left 101 becomes 50. focus_rect is not touched.
   */
  public DlibFace68Points scale(float factor)
  {
    // Works on a deep copy, so this object keeps its original coordinates.
    DlibFace68Points ret = new DlibFace68Points(this);

    scale_rect(factor, ret.small_rect);
    scale_rect(factor, ret.small_rects);
    scale_rect(factor, ret.intersect_rects);
    scale_rect(factor, ret.large_rect);
    // Loop bound comes from this object, which has the same point count as the copy.
    for (int i = 0; i < points68.size(); i++) {
      ret.points68.get(i).x = (int) (ret.points68.get(i).x / factor);
      ret.points68.get(i).y = (int) (ret.points68.get(i).y / factor);
    }

    return ret;
  }

  private static void scale_rect(float factor, Rect[] rs)
  {
    for (int i = 0; i < rs.length; i++) {
      scale_rect(factor, rs[i]);
    }
  }

  private static void scale_rect(float factor, Rect r)
  {
    r.left = (int)(r.left / factor);
    r.top = (int)(r.top / factor);
    r.right = (int)(r.right / factor);
    r.bottom = (int)(r.bottom / factor);
  }

  /**
   * Sets every result code and identifier to -1, meaning no value, and allocates the fixed-size
   * blur and timing arrays that parsing and copying write into.
   */
  void init()
  {
    qulity_result = new Integer(-1);
    check_distance_result = new Integer(-1);
    similarity_result = -1;

    similarity_ids = new Integer[16];
    for (int i = 0; i < similarity_ids.length; i++) {
      similarity_ids[i] = -1;
    }

    business_result = new Integer[16];
    for (int i = 0; i < business_result.length; i++) {
      business_result[i] = new Integer(-1);
    }

    blur = new MyCaffeResult[3];
    for (int i = 0; i < blur.length; i++) {
      blur[i] = new MyCaffeResult();
    }

    // 1 + 4 + 1 + 10 + 100 gives 116 timing slots.
    face_time_ms = new int[1 + 4 + 1 + 10 + SDK_MODEL_ADDITION_TIME_COUNT];
    for (int i = 0; i < face_time_ms.length; i++) {
      face_time_ms[0] = 0;
    }
  }

  /**
   * Returns copies, so callers cannot change the stored rectangles.
   */
  Rect face() {
    return new Rect(small_rect);
  }

  Rect[] faces() {
    return clone(small_rects);
  }

  Rect face_large() {
    return new Rect(large_rect);
  }

  /**
   * False when the native array ended before the angle section; roll, yaw and pitch then throw
   * NullPointerException on unboxing, so check this first.
   */
  public boolean has_euler_angle() {
    return roll != null;
  }

  public int roll() {
    return roll;
  }

  public int yaw() {
    return yaw;
  }

  public int pitch() {
    return pitch;
  }

  /**
   * Null, meaning the section was not parsed, is reported as false.
   */
  public boolean is_yaw() {
    return is_yaw == null ? false : is_yaw;
  }

  public int yaw_min() {
    return yaw_min;
  }

  public int yaw_max() {
    return yaw_max;
  }

  public boolean is_pitch() {
    return is_pitch == null ? false : is_pitch;
  }

  public int pitch_min() {
    return pitch_min;
  }

  public int pitch_max() {
    return pitch_max;
  }

  public boolean is_mouth_open_close() {
    return is_mouth_open_close == null ? false : is_mouth_open_close;
  }

  public boolean is_mouth_open() {
    return is_mouth_open == null ? false : is_mouth_open;
  }

  public boolean is_mouth_close() {
    return is_mouth_close == null ? false : is_mouth_close;
  }

  public int mouth_max() {
    return mouth_max;
  }

  public int mouth_min() {
    return mouth_min;
  }

  /**
   * Autoboxes the primitive field, so it never returns null.
   */
  public Boolean is_genuine() {
    return is_genuine;
  }

  //串行的方式，只要有结果， 就不会丢失
  public void set_is_genuine(boolean r) {
    // Logical OR, so a true followed by a false stays true; only a new object resets it.
    is_genuine = is_genuine || r;
  }

  public int x(int index) {
    return points68.get(index).x;
  }

  public int y(int index) {
    return points68.get(index).y;
  }

  /**
   * Returns the stored Point itself, so changing it changes this object's landmarks.
   */
  public Point point(int index) {
    return points68.get(index);
  }

  public int point_count() {
    return points68.size();
  }

  /**
   * Appends the same Point objects, not copies, and returns how many were added.
   */
  public int point_clone(ArrayList<Point> points) {
    points.addAll(points68);
    return points68.size();
  }

  public void dump() {
    Log.i(TAG, to_string());
  }

  /**
   * Shows only the first timing slot plus the liveness, photo, pitch and mouth fields; the three
   * mouth flags are printed as adjacent digits such as 101.
   */
  public String to_string() {
    StringBuilder sb = new StringBuilder();
    sb.append("face time=");
    sb.append(face_time_ms[0]);
    sb.append(",");
    sb.append("is_genuine=");
    sb.append(is_genuine());
    sb.append(",");
    sb.append("photo=");
    sb.append(photo0);
    sb.append("/");
    sb.append(photo1);
    sb.append("/");
    sb.append(photo2);
    sb.append("; ");
    sb.append("pitch = ");
    sb.append(is_pitch() ? 1 : 0);
    sb.append(",");
    sb.append(pitch_min());
    sb.append(",");
    sb.append(pitch_max());
    sb.append(";");
    sb.append("mouth: ");
    sb.append(is_mouth_open_close() ? 1 : 0);
    sb.append(is_mouth_open() ? 1 : 0);
    sb.append(is_mouth_close() ? 1 : 0);
    sb.append(" ");
    sb.append(mouth_min());
    sb.append(",");
    sb.append(mouth_max());
    sb.append(";");

    return sb.toString();
  }

  /**
   * Prints five timing slots starting at index 17, so the timing array needs at least 22 entries.
   */
  public static String get_model_addition_time_string(LiveDetectorResult r) {
    StringBuilder sb = new StringBuilder();

    sb.append('[');

    // Each value is followed by a comma, including the last, for example [3,0,5,1,2,].
    for (int i = 0; i < 5; i++) {
      sb.append(String.format("%d,", r.points.face_time_ms[17 + i]));
    }

    sb.append(']');

    return sb.toString();
  }

  public static String get_model_time_string_all(LiveDetectorResult r) {
    StringBuilder sb = new StringBuilder();

    // Covers indices 0 to 15, each formatted as description=valuems, using DlibFaceDetectModelTime
    // for both label and value.
    for (int i = 0; i < 16; i++) {
      sb.append(DlibFaceDetectModelTime.to_desc(i));
      sb.append("=");
      sb.append(DlibFaceDetectModelTime.get_time(r.points.face_time_ms, i));
      sb.append("ms,");
    }

    return sb.toString();
  }

  public static String get_model_time_string(LiveDetectorResult r) {
    StringBuilder sb = new StringBuilder();

    // Labels read face detection, quality control, liveness detection and front-end total time;
    // the face-detection figure comes from the haar timing getter.
    sb.append(String.format("人脸检测: %dms,", get_model_time_opencv_haar(r)));
    sb.append(String.format("质量控制: %dms,", get_model_time_quality(r)));
    sb.append(String.format("活体检测: %dms,", get_model_time_genuine(r)));
    sb.append(String.format("前端总耗时: %dms,", get_model_time_total(r)));

    return sb.toString();
  }

  /**
   * Each getter below only passes the result's timing array to the matching
   * DlibFaceDetectModelTime method.
   */
  public static int get_model_time_total(LiveDetectorResult r) {
    return DlibFaceDetectModelTime.get_total(r.points.face_time_ms);
  }

  public static int get_model_time_opencv_haar(LiveDetectorResult r) {
    return DlibFaceDetectModelTime.get_opencv_haar(r.points.face_time_ms);
  }

  public static int get_model_time_face_cnn(LiveDetectorResult r) {
    return DlibFaceDetectModelTime.get_face_cnn(r.points.face_time_ms);
  }

  public static int get_model_time_landmark(LiveDetectorResult r) {
    return DlibFaceDetectModelTime.get_landmark(r.points.face_time_ms);
  }

  public static int get_model_time_quality(LiveDetectorResult r) {
    return DlibFaceDetectModelTime.get_quality(r.points.face_time_ms);
  }

  public static int get_model_time_genuine(LiveDetectorResult r) {
    return DlibFaceDetectModelTime.get_genuine(r.points.face_time_ms);
  }

  public static int get_model_time_genuine_red(LiveDetectorResult r) {
    return DlibFaceDetectModelTime.get_genuine_red(r.points.face_time_ms);
  }

  public static int get_model_time_similarity(LiveDetectorResult r) {
    return DlibFaceDetectModelTime.get_similarity(r.points.face_time_ms);
  }

  public static int get_model_time_tvm(LiveDetectorResult r) {
    return DlibFaceDetectModelTime.get_tvm(r.points.face_time_ms);
  }

}
