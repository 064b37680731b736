/*
 * Stand-in for the native licence library "nativeAuth" (libnativeAuth.so), which the project
 * lacks. It implements GeneralPlugin's `native int callCLib(String guid, String psn, String cityCode)`.
 * The real device-authorisation check can't be had, so this one always refuses: it returns a
 * non-zero code and calls back the instance's onNativeCallBack(int code, String auth) with that
 * code and a null auth. No argument, key, setting or date is looked at; nothing lets it pass.
 */
#include <jni.h>

/* The refusal code handed back to Java; never 0. */
#define NATIVE_AUTH_REFUSED 1

JNIEXPORT jint JNICALL
Java_com_selvovel_courier_general_1plugin_GeneralPlugin_callCLib(JNIEnv *env, jobject thiz,
        jstring guid, jstring psn, jstring cityCode) {
    (void) guid;
    (void) psn;
    (void) cityCode;

    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID callback = (*env)->GetMethodID(env, cls, "onNativeCallBack", "(ILjava/lang/String;)V");
    /* A missing callback leaves NoSuchMethodError pending, thrown in Java on return. */
    if (callback != NULL) {
        (*env)->CallVoidMethod(env, thiz, callback, (jint) NATIVE_AUTH_REFUSED, (jstring) NULL);
    }
    (*env)->DeleteLocalRef(env, cls);
    return NATIVE_AUTH_REFUSED;
}
