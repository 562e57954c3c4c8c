/*
 * Stand-in for libtpaiface_v1908.so, the device face-detection engine (not available here).
 * It is not a detector: it lets the Java code run and returns well-formed results in the int[]
 * layout that DlibFace68Points parses, computed from the frame it is given:
 *   - the background colour is the per-channel median of the frame's border pixels;
 *   - pixels that differ from it by more than DIFF_THRESHOLD (sum over R, G, B) are foreground;
 *   - every 4-connected foreground region of at least min_region_pixels() pixels is one box
 *     ("face", "card" or "caption" depending on the action), largest first, at most MAX_BOXES;
 *   - a box's quality is its contrast to the background, 0..1000 (mean channel difference of its
 *     pixels * 1000 / 255);
 *   - iou is the box's intersection-over-union with the focus rectangle, in percent (0 when
 *     there is no focus rectangle);
 *   - blur[0..2] are blur / dark / light scores of the whole frame, 0..1000 (see measure_blur).
 * A uniform frame therefore gives no box. An image given only by file path is not decoded (the
 * result then has no box and image size 0).
 *
 * Licence: the stand-in has no licence of its own. result[0] is the status last handed over by
 * LicenseChecker.set_license_status, -1 (no licence) until then.
 *
 * Config: csetconfig/cgetconfig keep a process-wide key/value table; cgetconfig returns the
 * value as an int (or the default when the key is unset or not a number).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define VERSION_MAJOR 1
#define VERSION_MINOR 0
#define VERSION_BUILD 190814

#define LICENSE_UNKNOWN (-1)

#define DIFF_THRESHOLD 60
#define MAX_BOXES 16
#define TIME_COUNT 116
#define SIMILARITY_COUNT 16
#define BUSINESS_COUNT 16

/* action ids (DlibFaceDetectScanActionID) */
#define ACTION_INIT (-1)
#define ACTION_DR_FACE 64
#define ACTION_DR_FACE_BLUR 65
#define ACTION_DR_FACE_WITH_BLUR 66
#define ACTION_DR_IDCARD 67
#define ACTION_DR_IDCARD_BLUR 68
#define ACTION_DR_IDCARD_WITH_BLUR 69
#define ACTION_DR_CAPTION 70
#define ACTION_DR_CAPTION_BLUR 71
#define ACTION_DR_CAPTION_WITH_BLUR 72
#define ACTION_DR_IDCARD_LICENSE 75
#define ACTION_SIMILARITY_RESET 0x7fff

/* face_time_ms slots (DlibFaceDetectModelTime; 17 and 18 are read by tpdr_ai) */
#define T_TOTAL 0
#define T_BLUR 1
#define T_FACE_DETECT 2
#define T_QUALITY 6
#define T_DR_FACE 13
#define T_DR_IDCARD 14
#define T_DR_CAPTION 15
#define T_DR_DETECT 17
#define T_DR_CLARITY 18

/* ---------------------------------------------------------------- config and licence state */

typedef struct config_entry {
    char *key;
    char *value;
    struct config_entry *next;
} config_entry;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static config_entry *g_config = NULL;
static int g_license_status = LICENSE_UNKNOWN;

static char *copy_bytes(JNIEnv *env, jbyteArray bytes) {
    jsize n = bytes == NULL ? 0 : (*env)->GetArrayLength(env, bytes);
    char *s = (char *) malloc((size_t) n + 1);
    if (s == NULL) {
        return NULL;
    }
    if (n > 0) {
        (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) s);
    }
    s[n] = 0;
    return s;
}

/* caller holds g_lock */
static config_entry *find_config(const char *key) {
    config_entry *e;
    for (e = g_config; e != NULL; e = e->next) {
        if (strcmp(e->key, key) == 0) {
            return e;
        }
    }
    return NULL;
}

static int config_int(const char *key, int def_value) {
    int value = def_value;
    pthread_mutex_lock(&g_lock);
    config_entry *e = find_config(key);
    if (e != NULL) {
        char *end = NULL;
        long v = strtol(e->value, &end, 10);
        if (end != e->value) {
            value = (int) v;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return value;
}

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long) ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* ---------------------------------------------------------------- frame analysis */

typedef struct {
    int left, top, right, bottom;  /* right/bottom exclusive, like android.graphics.Rect */
    int pixels;
    int quality;
    int iou;
    int has_intersection;
    int il, it, ir, ib;
} box;

static int red(jint p) { return (p >> 16) & 0xff; }
static int green(jint p) { return (p >> 8) & 0xff; }
static int blue(jint p) { return p & 0xff; }
static int luma(jint p) { return (299 * red(p) + 587 * green(p) + 114 * blue(p)) / 1000; }

static int median_of_histogram(const int *hist, int count) {
    int half = (count + 1) / 2, seen = 0, v;
    for (v = 0; v < 256; v++) {
        seen += hist[v];
        if (seen >= half) {
            return v;
        }
    }
    return 255;
}

/* per-channel median of the frame's border pixels */
static jint background_colour(const jint *px, int w, int h) {
    int hr[256] = {0}, hg[256] = {0}, hb[256] = {0};
    int count = 0, x, y;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            if (y != 0 && y != h - 1 && x != 0 && x != w - 1) {
                x = w - 2; /* jump to the right border */
                continue;
            }
            jint p = px[y * w + x];
            hr[red(p)]++;
            hg[green(p)]++;
            hb[blue(p)]++;
            count++;
        }
    }
    return (jint) (0xff000000u | (median_of_histogram(hr, count) << 16)
                   | (median_of_histogram(hg, count) << 8) | median_of_histogram(hb, count));
}

static int colour_distance(jint a, jint b) {
    return abs(red(a) - red(b)) + abs(green(a) - green(b)) + abs(blue(a) - blue(b));
}

static int min_region_pixels(int w, int h) {
    int n = w * h / 4000;
    return n < 16 ? 16 : n;
}

static int rect_area(int l, int t, int r, int b) {
    return (r > l && b > t) ? (r - l) * (b - t) : 0;
}

static void fill_focus_measures(box *bx, const int focus[4]) {
    int fl = focus[0], ft = focus[1], fr = focus[2], fb = focus[3];
    int focus_area = rect_area(fl, ft, fr, fb);
    bx->iou = 0;
    bx->has_intersection = 0;
    if (focus_area == 0) {
        return;
    }
    int il = bx->left > fl ? bx->left : fl;
    int it = bx->top > ft ? bx->top : ft;
    int ir = bx->right < fr ? bx->right : fr;
    int ib = bx->bottom < fb ? bx->bottom : fb;
    int inter = rect_area(il, it, ir, ib);
    int uni = rect_area(bx->left, bx->top, bx->right, bx->bottom) + focus_area - inter;
    if (inter > 0) {
        bx->has_intersection = 1;
        bx->il = il; bx->it = it; bx->ir = ir; bx->ib = ib;
    }
    bx->iou = uni > 0 ? (int) ((int64_t) inter * 100 / uni) : 0;
}

/*
 * Finds the foreground regions; returns how many boxes were written (largest first).
 * Returns -1 when memory runs out.
 */
static int find_boxes(const jint *px, int w, int h, const int focus[4], box *out) {
    int n = w * h, found = 0, i;
    unsigned char *mask = (unsigned char *) malloc((size_t) n);
    int *stack = (int *) malloc(sizeof(int) * (size_t) n);
    if (mask == NULL || stack == NULL) {
        free(mask);
        free(stack);
        return -1;
    }
    jint bg = background_colour(px, w, h);
    for (i = 0; i < n; i++) {
        mask[i] = colour_distance(px[i], bg) > DIFF_THRESHOLD ? 1 : 0;
    }
    int min_pixels = min_region_pixels(w, h);

    for (i = 0; i < n; i++) {
        if (mask[i] != 1) {
            continue;
        }
        /* flood fill one region; visited pixels become 2 */
        int sp = 0, count = 0;
        int64_t contrast = 0;
        box bx;
        bx.left = w; bx.top = h; bx.right = 0; bx.bottom = 0;
        mask[i] = 2;
        stack[sp++] = i;
        while (sp > 0) {
            int p = stack[--sp];
            int x = p % w, y = p / w;
            count++;
            contrast += colour_distance(px[p], bg);
            if (x < bx.left) bx.left = x;
            if (y < bx.top) bx.top = y;
            if (x + 1 > bx.right) bx.right = x + 1;
            if (y + 1 > bx.bottom) bx.bottom = y + 1;
            if (x > 0 && mask[p - 1] == 1) { mask[p - 1] = 2; stack[sp++] = p - 1; }
            if (x < w - 1 && mask[p + 1] == 1) { mask[p + 1] = 2; stack[sp++] = p + 1; }
            if (y > 0 && mask[p - w] == 1) { mask[p - w] = 2; stack[sp++] = p - w; }
            if (y < h - 1 && mask[p + w] == 1) { mask[p + w] = 2; stack[sp++] = p + w; }
        }
        if (count < min_pixels) {
            continue;
        }
        bx.pixels = count;
        bx.quality = (int) (contrast * 1000 / ((int64_t) count * 3 * 255));
        fill_focus_measures(&bx, focus);

        /* keep the MAX_BOXES largest, sorted by pixel count, largest first */
        int pos = found < MAX_BOXES ? found : MAX_BOXES;
        while (pos > 0 && out[pos - 1].pixels < bx.pixels) {
            if (pos < MAX_BOXES) {
                out[pos] = out[pos - 1];
            }
            pos--;
        }
        if (pos < MAX_BOXES) {
            out[pos] = bx;
            if (found < MAX_BOXES) {
                found++;
            }
        }
    }
    free(mask);
    free(stack);
    return found;
}

/*
 * blur[0]: blur score. Pixels whose luminance step to the right or lower neighbour is at least
 *          EDGE_MIN are edge pixels; the steeper their mean step, the sharper the frame:
 *          photo0 = 1000 - min(1000, mean_step * 1000 / 128) (1000 = no edge at all),
 *          photo1 = 1000 - photo0, photo2 = mean step.
 * blur[1]: dark score, photo0 = share of pixels with luminance < 50 (per mille).
 * blur[2]: light score, photo0 = share of pixels with luminance > 205 (per mille).
 *          For both: photo1 = 1000 - photo0, photo2 = mean luminance.
 */
#define EDGE_MIN 4
static void measure_blur(const jint *px, int w, int h, int blur[9]) {
    int64_t step_sum = 0, edges = 0, luma_sum = 0, dark = 0, light = 0;
    int x, y, n = w * h;
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) {
            int l = luma(px[y * w + x]);
            int step = 0;
            luma_sum += l;
            if (l < 50) dark++;
            if (l > 205) light++;
            if (x < w - 1) {
                int d = abs(luma(px[y * w + x + 1]) - l);
                if (d > step) step = d;
            }
            if (y < h - 1) {
                int d = abs(luma(px[(y + 1) * w + x]) - l);
                if (d > step) step = d;
            }
            if (step >= EDGE_MIN) {
                step_sum += step;
                edges++;
            }
        }
    }
    int mean_step = edges > 0 ? (int) (step_sum / edges) : 0;
    int sharp = mean_step * 1000 / 128;
    if (sharp > 1000) sharp = 1000;
    int mean_luma = n > 0 ? (int) (luma_sum / n) : 0;
    blur[0] = 1000 - sharp;
    blur[1] = sharp;
    blur[2] = mean_step;
    blur[3] = n > 0 ? (int) (dark * 1000 / n) : 0;
    blur[4] = 1000 - blur[3];
    blur[5] = mean_luma;
    blur[6] = n > 0 ? (int) (light * 1000 / n) : 0;
    blur[7] = 1000 - blur[6];
    blur[8] = mean_luma;
}

static int is_idcard_action(int a) {
    return a == ACTION_DR_IDCARD || a == ACTION_DR_IDCARD_BLUR || a == ACTION_DR_IDCARD_WITH_BLUR
           || a == ACTION_DR_IDCARD_LICENSE;
}

static int is_caption_action(int a) {
    return a == ACTION_DR_CAPTION || a == ACTION_DR_CAPTION_BLUR || a == ACTION_DR_CAPTION_WITH_BLUR;
}

static int is_blur_action(int a) {
    return a == ACTION_DR_FACE_BLUR || a == ACTION_DR_FACE_WITH_BLUR || a == ACTION_DR_IDCARD_BLUR
           || a == ACTION_DR_IDCARD_WITH_BLUR || a == ACTION_DR_CAPTION_BLUR || a == ACTION_DR_CAPTION_WITH_BLUR;
}

/*
 * rect_type for card actions: -1 nothing found; 2 (licence / practising certificate) for the
 * licence action or when the largest box is not card-shaped; 1 (card) when its long side is 1.3
 * to 1.9 times its short side, the shape of an ID card. The stand-in cannot tell the card's
 * sides apart, so it never reports 0 (back).
 */
static int card_rect_type(int action, const box *largest) {
    if (largest == NULL) {
        return -1;
    }
    if (action == ACTION_DR_IDCARD_LICENSE) {
        return 2;
    }
    int w = largest->right - largest->left, h = largest->bottom - largest->top;
    int long_side = w > h ? w : h, short_side = w > h ? h : w;
    if (short_side > 0 && long_side * 10 >= short_side * 13 && long_side * 10 <= short_side * 19) {
        return 1;
    }
    return 2;
}

/* ---------------------------------------------------------------- result layout */

typedef struct {
    jint *v;
    int n;
} out_buf;

static void put(out_buf *o, int value) { o->v[o->n++] = (jint) value; }

static void put4(out_buf *o, int l, int t, int r, int b) {
    put(o, l); put(o, t); put(o, r); put(o, b);
}

/* ---------------------------------------------------------------- JNI: DlibFaceDetector */

JNIEXPORT jintArray JNICALL
Java_com_evletix_tpaiface_v1908_face_tpaiface_DlibFaceDetector_cdetectface(
        JNIEnv *env, jobject self, jint action_id, jint rotate, jintArray image_rgb,
        jint image_height, jint image_width, jbyteArray image_path, jintArray image_rgb2,
        jint image_height2, jint image_width2, jint focus_left, jint focus_top, jint focus_right,
        jint focus_bottom, jbyteArray caption_list) {
    (void) self; (void) rotate; (void) image_path; (void) image_rgb2;
    (void) image_height2; (void) image_width2;
    long start = now_ms();
    int focus[4] = {focus_left, focus_top, focus_right, focus_bottom};
    int times[TIME_COUNT];
    int blur[9];
    box boxes[MAX_BOXES];
    int nboxes = 0, w = 0, h = 0, i;
    memset(times, 0, sizeof(times));
    memset(blur, 0, sizeof(blur));

    jsize pixel_count = image_rgb == NULL ? 0 : (*env)->GetArrayLength(env, image_rgb);
    int has_image = image_rgb != NULL && image_width > 0 && image_height > 0
                    && (int64_t) image_width * image_height <= pixel_count;

    int caption_given = caption_list != NULL && (*env)->GetArrayLength(env, caption_list) > 0;
    /* a caption search needs the caption to look for */
    int search = has_image && action_id != ACTION_SIMILARITY_RESET
                 && (!is_caption_action(action_id) || caption_given);
    int want_blur = has_image && (is_blur_action(action_id) || config_int("BLUR_ENABLE", 0) != 0);

    if (has_image) {
        w = image_width;
        h = image_height;
        jint *px = (*env)->GetIntArrayElements(env, image_rgb, NULL);
        if (px == NULL) {
            return NULL; /* OutOfMemoryError pending */
        }
        if (search) {
            long t0 = now_ms();
            nboxes = find_boxes(px, w, h, focus, boxes);
            times[T_FACE_DETECT] = (int) (now_ms() - t0);
            if (nboxes < 0) {
                nboxes = 0;
            }
        }
        if (want_blur) {
            long t0 = now_ms();
            measure_blur(px, w, h, blur);
            times[T_BLUR] = (int) (now_ms() - t0);
        }
        (*env)->ReleaseIntArrayElements(env, image_rgb, px, JNI_ABORT);
    }

    int rect_type = is_idcard_action(action_id) ? card_rect_type(action_id, nboxes > 0 ? &boxes[0] : NULL) : -1;
    int nintersect = 0;
    for (i = 0; i < nboxes; i++) {
        if (boxes[i].has_intersection) {
            nintersect++;
        }
    }

    /* small_rect: the largest box; large_rect: it grown by a quarter of its size on each side */
    int sl = 0, st = 0, sr = 0, sb = 0, ll = 0, lt = 0, lr = 0, lb = 0, over = 0;
    if (nboxes > 0) {
        sl = boxes[0].left; st = boxes[0].top; sr = boxes[0].right; sb = boxes[0].bottom;
        int dx = (sr - sl) / 4, dy = (sb - st) / 4;
        ll = sl - dx; lt = st - dy; lr = sr + dx; lb = sb + dy;
        if (ll < 0) { ll = 0; over = 1; }
        if (lt < 0) { lt = 0; over = 1; }
        if (lr > w) { lr = w; over = 1; }
        if (lb > h) { lb = h; over = 1; }
    }

    times[T_DR_DETECT] = times[T_FACE_DETECT];
    times[T_DR_CLARITY] = times[T_BLUR];
    if (action_id == ACTION_DR_FACE || action_id == ACTION_DR_FACE_BLUR || action_id == ACTION_DR_FACE_WITH_BLUR) {
        times[T_DR_FACE] = times[T_FACE_DETECT];
    } else if (is_idcard_action(action_id)) {
        times[T_DR_IDCARD] = times[T_FACE_DETECT];
    } else if (is_caption_action(action_id)) {
        times[T_DR_CAPTION] = times[T_FACE_DETECT];
    }
    times[T_TOTAL] = (int) (now_ms() - start);

    int size = 1 + 4 + 1 + 4 * nboxes + 1 + 4 * nintersect + 1 + nboxes + 1 + nboxes + 1 + 4 + 1 + TIME_COUNT
               + 4 + 1 + 1 + 3 + 3 + 3 + 5 + 3 + 3 + 9 + 1 + 1 + 1 + SIMILARITY_COUNT + BUSINESS_COUNT + 2 + 1;
    jint *v = (jint *) malloc(sizeof(jint) * (size_t) size);
    if (v == NULL) {
        return NULL;
    }
    out_buf o = {v, 0};

    pthread_mutex_lock(&g_lock);
    put(&o, g_license_status);
    pthread_mutex_unlock(&g_lock);
    put4(&o, focus_left, focus_top, focus_right, focus_bottom);
    put(&o, nboxes);
    for (i = 0; i < nboxes; i++) put4(&o, boxes[i].left, boxes[i].top, boxes[i].right, boxes[i].bottom);
    put(&o, nintersect);
    for (i = 0; i < nboxes; i++) {
        if (boxes[i].has_intersection) put4(&o, boxes[i].il, boxes[i].it, boxes[i].ir, boxes[i].ib);
    }
    put(&o, nboxes);
    for (i = 0; i < nboxes; i++) put(&o, boxes[i].quality);
    put(&o, nboxes);
    for (i = 0; i < nboxes; i++) put(&o, boxes[i].iou);
    put(&o, rect_type);
    put4(&o, sl, st, sr, sb);
    put(&o, TIME_COUNT);
    for (i = 0; i < TIME_COUNT; i++) put(&o, times[i]);
    put4(&o, ll, lt, lr, lb);
    put(&o, over);
    put(&o, 0);                         /* no landmarks */
    put(&o, 0); put(&o, 0); put(&o, 0); /* roll yaw pitch */
    put(&o, 0); put(&o, 0); put(&o, 0); /* is_yaw yaw_min yaw_max */
    put(&o, 0); put(&o, 0); put(&o, 0); /* is_pitch pitch_min pitch_max */
    put(&o, 0); put(&o, 0); put(&o, 0); put(&o, 0); put(&o, 0); /* mouth */
    put(&o, 0); put(&o, 0); put(&o, 0); /* genuine true/false counts, is_genuine: not checked */
    put(&o, 0); put(&o, 0); put(&o, 0); /* photo0..2 */
    for (i = 0; i < 9; i++) put(&o, blur[i]);
    put(&o, nboxes > 0 ? boxes[0].quality : -1); /* quality_result */
    put(&o, -1);                                 /* check_distance_result: not checked */
    put(&o, -1);                                 /* similarity_result: not checked */
    for (i = 0; i < SIMILARITY_COUNT; i++) put(&o, -1);
    for (i = 0; i < BUSINESS_COUNT; i++) put(&o, -1);
    put(&o, w);
    put(&o, h);
    put(&o, 0);                                  /* no image returned */

    jintArray result = (*env)->NewIntArray(env, o.n);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, o.n, v);
    }
    free(v);
    return result;
}

JNIEXPORT jintArray JNICALL
Java_com_evletix_tpaiface_v1908_face_tpaiface_DlibFaceDetector_csetconfig(
        JNIEnv *env, jobject self, jbyteArray key, jbyteArray value, jint reserved1, jint reserved2) {
    (void) self; (void) reserved1; (void) reserved2;
    jint status = 0;
    char *k = copy_bytes(env, key);
    char *val = copy_bytes(env, value);
    if (k == NULL || val == NULL || k[0] == 0) {
        free(k);
        free(val);
        status = -1;
    } else {
        pthread_mutex_lock(&g_lock);
        config_entry *e = find_config(k);
        if (e != NULL) {
            free(e->value);
            e->value = val;
            free(k);
        } else {
            e = (config_entry *) malloc(sizeof(config_entry));
            if (e == NULL) {
                free(k);
                free(val);
                status = -1;
            } else {
                e->key = k;
                e->value = val;
                e->next = g_config;
                g_config = e;
            }
        }
        pthread_mutex_unlock(&g_lock);
    }
    jintArray result = (*env)->NewIntArray(env, 1);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, 1, &status);
    }
    return result;
}

JNIEXPORT jint JNICALL
Java_com_evletix_tpaiface_v1908_face_tpaiface_DlibFaceDetector_cgetconfig(
        JNIEnv *env, jobject self, jbyteArray key, jint def_value) {
    (void) self;
    char *k = copy_bytes(env, key);
    if (k == NULL) {
        return def_value;
    }
    int value = config_int(k, def_value);
    free(k);
    return value;
}

static jintArray int_array(JNIEnv *env, const jint *values, int n) {
    jintArray result = (*env)->NewIntArray(env, n);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, n, values);
    }
    return result;
}

/* the version numbers */
JNIEXPORT jintArray JNICALL
Java_com_evletix_tpaiface_v1908_face_tpaiface_DlibFaceDetector_ctest(JNIEnv *env, jobject self) {
    (void) self;
    jint values[3] = {VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD};
    return int_array(env, values, 3);
}

/* the action ids this stand-in answers */
JNIEXPORT jintArray JNICALL
Java_com_evletix_tpaiface_v1908_face_tpaiface_DlibFaceDetector_cgetactionlist(JNIEnv *env, jobject self) {
    (void) self;
    jint values[] = {ACTION_INIT, ACTION_DR_FACE, ACTION_DR_FACE_BLUR, ACTION_DR_FACE_WITH_BLUR,
                     ACTION_DR_IDCARD, ACTION_DR_IDCARD_BLUR, ACTION_DR_IDCARD_WITH_BLUR,
                     ACTION_DR_CAPTION, ACTION_DR_CAPTION_BLUR, ACTION_DR_CAPTION_WITH_BLUR,
                     ACTION_DR_IDCARD_LICENSE, ACTION_SIMILARITY_RESET};
    return int_array(env, values, (int) (sizeof(values) / sizeof(values[0])));
}

/* ---------------------------------------------------------------- JNI: LicenseChecker */

/* Stores the status the licence server gave; returns {status}. */
JNIEXPORT jlongArray JNICALL
Java_com_evletix_tpaiface_v1908_face_tpaiface_license_LicenseChecker_set_1license_1status(
        JNIEnv *env, jobject self, jint token) {
    (void) self;
    pthread_mutex_lock(&g_lock);
    g_license_status = token;
    pthread_mutex_unlock(&g_lock);
    jlong value = token;
    jlongArray result = (*env)->NewLongArray(env, 1);
    if (result != NULL) {
        (*env)->SetLongArrayRegion(env, result, 0, 1, &value);
    }
    return result;
}
