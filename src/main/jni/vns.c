/*
 * libvns: the natives of com.selverel.nailsalon.base.nativelink.JNIWrapper.
 *
 * Plain JNI. Pixels travel through Bitmap.getPixels / setPixels (unpremultiplied ARGB ints)
 * called via the JNIEnv. Each call looks its method IDs up afresh and works on its own buffers,
 * so the UI thread and the loading thread may call in at the same time; the only static data is
 * the constant registration table.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define ALPHA(p) (((p) >> 24) & 0xff)
#define RED(p)   (((p) >> 16) & 0xff)
#define GREEN(p) (((p) >> 8) & 0xff)
#define BLUE(p)  ((p) & 0xff)

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

static jint to_byte(float v) { return (jint) (v <= 0 ? 0 : v >= 1 ? 255 : v * 255 + 0.5f); }

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

/* Reads the bitmap's size; false (with an exception pending) if it is null. */
static jboolean bitmap_size(JNIEnv *env, jobject bmp, jint *w, jint *h)
{
    if (bmp == NULL) {
        throw_new(env, "java/lang/NullPointerException", "bitmap is null");
        return JNI_FALSE;
    }
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    (*env)->DeleteLocalRef(env, cls);
    if (getWidth == NULL || getHeight == NULL)
        return JNI_FALSE;
    *w = (*env)->CallIntMethod(env, bmp, getWidth);
    *h = (*env)->CallIntMethod(env, bmp, getHeight);
    return !(*env)->ExceptionCheck(env);
}

/* Calls Bitmap.getPixels or setPixels(arr, 0, w, x, y, w, h); false if it threw. */
static jboolean bitmap_pixels(JNIEnv *env, jobject bmp, const char *method, jintArray arr,
                              jint x, jint y, jint w, jint h)
{
    jclass cls = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL)
        return JNI_FALSE;
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, x, y, w, h);
    return !(*env)->ExceptionCheck(env);
}

/* ---- jniGetAverageColor ------------------------------------------------------------------ */

/*
 * rect = {left, top, right, bottom}, right and bottom exclusive. Reversed sides are swapped and
 * the box is clamped to the bitmap, keeping at least one pixel (the nearest edge pixel when the
 * box lies wholly outside). Returns {R, G, B}, each weighted by alpha, so transparent pixels do
 * not pull the average towards black; the bitmap is only read.
 */
static jintArray JNICALL get_average_color(JNIEnv *env, jclass clazz, jobject bmp, jintArray rect)
{
    jint w, h, r[4];
    if (!bitmap_size(env, bmp, &w, &h))
        return NULL;
    if (rect == NULL || (*env)->GetArrayLength(env, rect) < 4) {
        throw_new(env, "java/lang/IllegalArgumentException", "need {left, top, right, bottom}");
        return NULL;
    }
    (*env)->GetIntArrayRegion(env, rect, 0, 4, r);

    int left = clamp(r[0] < r[2] ? r[0] : r[2], 0, w - 1);
    int top = clamp(r[1] < r[3] ? r[1] : r[3], 0, h - 1);
    int right = clamp(r[0] < r[2] ? r[2] : r[0], left + 1, w);
    int bottom = clamp(r[1] < r[3] ? r[3] : r[1], top + 1, h);
    int cols = right - left, rows = bottom - top;

    jintArray arr = (*env)->NewIntArray(env, cols * rows);
    if (arr == NULL || !bitmap_pixels(env, bmp, "getPixels", arr, left, top, cols, rows))
        return NULL;
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    if (px == NULL)
        return NULL;

    unsigned long long sum[3] = {0, 0, 0}, weight = 0;
    for (int i = 0; i < cols * rows; i++) {
        unsigned a = ALPHA(px[i]);
        sum[0] += (unsigned long long) RED(px[i]) * a;
        sum[1] += (unsigned long long) GREEN(px[i]) * a;
        sum[2] += (unsigned long long) BLUE(px[i]) * a;
        weight += a;
    }
    (*env)->ReleaseIntArrayElements(env, arr, px, JNI_ABORT);
    (*env)->DeleteLocalRef(env, arr);

    jint rgb[3] = {0, 0, 0};
    for (int c = 0; c < 3 && weight > 0; c++)
        rgb[c] = (jint) ((sum[c] + weight / 2) / weight);
    jintArray result = (*env)->NewIntArray(env, 3);
    if (result != NULL)
        (*env)->SetIntArrayRegion(env, result, 0, 3, rgb);
    return result;
}

/* ---- jniGetColorMapWithSaturation -------------------------------------------------------- */

/* HSV to opaque ARGB; hue in sixths of the circle, 0..6. */
static jint hsv_to_argb(float hue6, float s, float v)
{
    int i = (int) hue6;
    float f = hue6 - i;
    float p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
    float r, g, b;
    switch (i % 6) {
    case 0:  r = v; g = t; b = p; break;
    case 1:  r = q; g = v; b = p; break;
    case 2:  r = p; g = v; b = t; break;
    case 3:  r = p; g = q; b = v; break;
    case 4:  r = t; g = p; b = v; break;
    default: r = v; g = p; b = q; break;
    }
    return (jint) (0xff000000u | (to_byte(r) << 16) | (to_byte(g) << 8) | to_byte(b));
}

/*
 * Fills the whole bitmap with the HSV plane at saturation s: hue runs from red at x = 0 round to
 * red again at x = w - 1, value from 1 on the top row to 0 (black) on the bottom row. Column x and
 * row y are exactly the pixel ColorPickerImageView samples for a cursor at x / (w - 1) and
 * y / (h - 1) of its content area, so its initial bottom-centre cursor reads black.
 */
static void JNICALL get_color_map(JNIEnv *env, jclass clazz, jobject bmp, jfloat saturation)
{
    jint w, h;
    if (!bitmap_size(env, bmp, &w, &h))
        return;
    float s = saturation > 0 ? (saturation < 1 ? saturation : 1) : 0; /* NaN gives 0 */

    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr == NULL)
        return;
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    if (px == NULL)
        return;
    for (int y = 0; y < h; y++) {
        float v = h > 1 ? 1 - (float) y / (h - 1) : 1;
        for (int x = 0; x < w; x++)
            px[y * w + x] = hsv_to_argb(w > 1 ? 6.0f * x / (w - 1) : 0, s, v);
    }
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    bitmap_pixels(env, bmp, "setPixels", arr, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, arr);
}

/* ---- jniGenerateBaseNail ----------------------------------------------------------------- */

#define SHININESS 48.0f

/*
 * In-place box blur of radius r along n lines of len samples, `step` apart within a line; samples
 * past the ends count as 0, so the dome also falls off where the nail meets the bitmap's border.
 */
static void box_blur(float *v, float *tmp, int n, int len, int line_step, int step, int r)
{
    for (int l = 0; l < n; l++) {
        float *p = v + (size_t) l * line_step;
        float acc = 0;
        for (int i = 0; i <= r && i < len; i++)
            acc += p[(size_t) i * step];
        for (int i = 0; i < len; i++) {
            tmp[i] = acc / (2 * r + 1);
            if (i + r + 1 < len)
                acc += p[(size_t) (i + r + 1) * step];
            if (i - r >= 0)
                acc -= p[(size_t) (i - r) * step];
        }
        for (int i = 0; i < len; i++)
            p[(size_t) i * step] = tmp[i];
    }
}

/*
 * The nail is taken as a dome whose height is its silhouette (alpha) blurred twice with a box of
 * radius displacement% of half its shorter side, so it curves down over that band along the edge
 * and is flat in the middle. A light above, left and in front of it gives a Blinn-Phong
 * highlight: a gloss along the upper-left rim and a faint sheen over the flat middle. The plain
 * nail's own highlights (luminance above its mean) are kept on top, and the sum is scaled by
 * density%. The result is grey, since it is added onto product colours, and the alpha is left as
 * it was. False if out of memory.
 */
static int shade_nail(jint *px, int w, int h, int density, int displacement)
{
    size_t n = (size_t) w * h;
    float *height = malloc(n * sizeof *height);
    float *tmp = malloc((size_t) (w > h ? w : h) * sizeof *tmp);
    if (height == NULL || tmp == NULL) {
        free(height);
        free(tmp);
        return 0;
    }

    int radius = clamp(displacement, 0, 100) * (w < h ? w : h) / 200;
    if (radius < 1)
        radius = 1;
    double lum_sum = 0, alpha_sum = 0;
    for (size_t i = 0; i < n; i++) {
        height[i] = ALPHA(px[i]) / 255.0f;
        lum_sum += (0.299 * RED(px[i]) + 0.587 * GREEN(px[i]) + 0.114 * BLUE(px[i])) * height[i];
        alpha_sum += height[i];
    }
    float mean_lum = alpha_sum > 0 ? (float) (lum_sum / alpha_sum) : 0;
    for (int pass = 0; pass < 2; pass++) {
        box_blur(height, tmp, h, w, w, 1, radius);  /* rows */
        box_blur(height, tmp, w, h, 1, w, radius);  /* columns */
    }

    /* Half vector between the light (-0.4, -0.6, 1) and the viewer (0, 0, 1), normalised. */
    const float lx = -0.4f, ly = -0.6f, lz = 1.0f;
    float ll = sqrtf(lx * lx + ly * ly + lz * lz);
    float hx = lx / ll, hy = ly / ll, hz = lz / ll + 1;
    float hl = sqrtf(hx * hx + hy * hy + hz * hz);
    hx /= hl; hy /= hl; hz /= hl;

    /* The dome rises 2 * radius over the ramp, so its edge slopes at about 45 degrees. */
    float scale = 2.0f * radius, gain = clamp(density, 0, 100) / 100.0f;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            jint p = px[(size_t) y * w + x];
            jint a = ALPHA(p);
            if (a == 0) {
                px[(size_t) y * w + x] = 0;
                continue;
            }
            const float *row = height + (size_t) y * w;
            float gx = (row[clamp(x + 1, 0, w - 1)] - row[clamp(x - 1, 0, w - 1)]) * 0.5f * scale;
            float gy = (height[(size_t) clamp(y + 1, 0, h - 1) * w + x]
                        - height[(size_t) clamp(y - 1, 0, h - 1) * w + x]) * 0.5f * scale;
            float nh = (-gx * hx - gy * hy + hz) / sqrtf(gx * gx + gy * gy + 1);
            float gloss = nh > 0 ? powf(nh, SHININESS) : 0;
            float lum = 0.299f * RED(p) + 0.587f * GREEN(p) + 0.114f * BLUE(p);
            float relief = lum > mean_lum ? (lum - mean_lum) / 255 : 0;
            jint grey = to_byte(gain * (gloss + relief));
            px[(size_t) y * w + x] = (jint) ((unsigned) a << 24 | (unsigned) grey * 0x010101u);
        }
    }
    free(height);
    free(tmp);
    return 1;
}

/* Turns the plain nail into the base nail in place (see shade_nail). */
static void JNICALL generate_base_nail(JNIEnv *env, jclass clazz, jobject bmp,
                                       jint density, jint displacement)
{
    jint w, h;
    if (!bitmap_size(env, bmp, &w, &h))
        return;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (arr == NULL || !bitmap_pixels(env, bmp, "getPixels", arr, 0, 0, w, h))
        return;
    jint *px = (*env)->GetIntArrayElements(env, arr, NULL);
    if (px == NULL)
        return;
    int ok = shade_nail(px, w, h, density, displacement);
    (*env)->ReleaseIntArrayElements(env, arr, px, ok ? 0 : JNI_ABORT);
    if (ok)
        bitmap_pixels(env, bmp, "setPixels", arr, 0, 0, w, h);
    else
        throw_new(env, "java/lang/OutOfMemoryError", "no memory to shade the nail");
    (*env)->DeleteLocalRef(env, arr);
}

/* ---- registration ------------------------------------------------------------------------ */

/* jniAdjustBrightnessAndContrast has no caller and stays unbound. */
static const JNINativeMethod methods[] = {
    {"jniGenerateBaseNail", "(Landroid/graphics/Bitmap;II)V", (void *) generate_base_nail},
    {"jniGetAverageColor", "(Landroid/graphics/Bitmap;[I)[I", (void *) get_average_color},
    {"jniGetColorMapWithSaturation", "(Landroid/graphics/Bitmap;F)V", (void *) get_color_map},
};

JNIEXPORT void JNICALL
Java_com_selverel_nailsalon_base_nativelink_JNIWrapper_registerNatives(JNIEnv *env, jclass clazz)
{
    (*env)->RegisterNatives(env, clazz, methods, sizeof methods / sizeof methods[0]);
}
