/*
 * Stand-in for libndk_main, the native game core that MainActivity loads. It is not a game: it
 * implements MainActivity's five native methods, writes every call it gets with its arguments to
 * android.util.Log under the tag "ndk_main", and on ndkActivity(0, 0) sets the GL_* limits that
 * onCreate reads right after that call (a portrait play area of 320..480 x 480..800 points).
 */
#include <jni.h>
#include <stdio.h>

static void log_call(JNIEnv *env, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "ndk_main"), (*env)->NewStringUTF(env, msg));
}

static void set_static_int(JNIEnv *env, jclass cls, const char *name, jint value)
{
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "I"), value);
}

JNIEXPORT void JNICALL Java_jp_belnevan_monsterbox_MainActivity_ndkActivity(JNIEnv *env, jobject thiz, jint mode, jint data1)
{
    char msg[64];
    snprintf(msg, sizeof msg, "ndkActivity(%d,%d)", mode, data1);
    log_call(env, msg);
    if (mode == 0 && data1 == 0) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        set_static_int(env, cls, "GL_WIDTH_MIN", 320);
        set_static_int(env, cls, "GL_WIDTH_MAX", 480);
        set_static_int(env, cls, "GL_HEIGHT_MIN", 480);
        set_static_int(env, cls, "GL_HEIGHT_MAX", 800);
    }
}

JNIEXPORT void JNICALL Java_jp_belnevan_monsterbox_MainActivity_ndkGLRenderer(JNIEnv *env, jobject thiz, jint type, jint step)
{
    char msg[64];
    snprintf(msg, sizeof msg, "ndkGLRenderer(%d,%d)", type, step);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_jp_belnevan_monsterbox_MainActivity_ndkTouchEvent(JNIEnv *env, jobject thiz, jint mode, jint id, jfloat x, jfloat y)
{
    char msg[96];
    snprintf(msg, sizeof msg, "ndkTouchEvent(%d,%d,%.1f,%.1f)", mode, id, x, y);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_jp_belnevan_monsterbox_MainActivity_ndkAcceleEvent(JNIEnv *env, jobject thiz, jlong time, jfloat x, jfloat y, jfloat z)
{
    char msg[128];
    snprintf(msg, sizeof msg, "ndkAcceleEvent(%lld,%.1f,%.1f,%.1f)", (long long) time, x, y, z);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_jp_belnevan_monsterbox_MainActivity_ndkKeyEvent(JNIEnv *env, jobject thiz, jint key_id, jint key_mode, jint keyCode)
{
    char msg[64];
    snprintf(msg, sizeof msg, "ndkKeyEvent(%d,%d,%d)", key_id, key_mode, keyCode);
    log_call(env, msg);
}
