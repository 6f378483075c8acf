/*
 * STAND-IN for the native library "avcore-wrapper" (the image analysis core and the client of the
 * verification service, AVAS), which cannot be had.
 *
 * It exports exactly the JNI functions that com.torroren.avas.AvasClient and
 * com.torroren.avcore.CoreInfo declare, and forwards each call, on the calling thread, to a Java
 * stand-in class in stubs/java (standin.AvasClientStandIn, com.torroren.avcore.CoreV7). It starts no
 * threads and keeps no state: classes are looked up on every call, through the class loader of the
 * caller (so it also works inside a Robolectric sandbox).
 */
#include <jni.h>
#include <stdarg.h>

#define AVAS_STAND_IN "standin/AvasClientStandIn"
#define CORE_STAND_IN "com/torroren/avcore/CoreV7"

/* Calls the static void method `name` of the AVAS client stand-in; a pending Java exception is
 * left to propagate to the Java caller. */
static void forward(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass k = (*env)->FindClass(env, AVAS_STAND_IN);
    if (k == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, k, name, sig);
    if (m != NULL) {
        va_list args;
        va_start(args, sig);
        (*env)->CallStaticVoidMethodV(env, k, m, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, k);
}

JNIEXPORT void JNICALL Java_com_torroren_avas_AvasClient_nativeConstructor(
        JNIEnv *env, jobject self, jobject config, jobject delegate) {
    forward(env, "construct",
            "(Lcom/torroren/avas/AvasClient;Lcom/torroren/avas/dtos/Configuration;Lcom/torroren/avas/IAvasDelegate;)V",
            self, config, delegate);
}

JNIEXPORT void JNICALL Java_com_torroren_avas_AvasClient_start(JNIEnv *env, jobject self) {
    forward(env, "start", "(Lcom/torroren/avas/AvasClient;)V", self);
}

JNIEXPORT void JNICALL Java_com_torroren_avas_AvasClient_sendTelemetry(
        JNIEnv *env, jobject self, jstring data) {
    forward(env, "sendTelemetry", "(Lcom/torroren/avas/AvasClient;Ljava/lang/String;)V", self, data);
}

JNIEXPORT void JNICALL Java_com_torroren_avas_AvasClient_sendParticipantResult(
        JNIEnv *env, jobject self, jstring pr) {
    forward(env, "sendParticipantResult", "(Lcom/torroren/avas/AvasClient;Ljava/lang/String;)V", self, pr);
}

JNIEXPORT void JNICALL Java_com_torroren_avas_AvasClient_sendGeoLocation(
        JNIEnv *env, jobject self, jobject gl) {
    forward(env, "sendGeoLocation",
            "(Lcom/torroren/avas/AvasClient;Lcom/torroren/avas/dtos/GeoLocation;)V", self, gl);
}

JNIEXPORT void JNICALL Java_com_torroren_avas_AvasClient_sendPoI(JNIEnv *env, jobject self, jobject poi) {
    forward(env, "sendPoI",
            "(Lcom/torroren/avas/AvasClient;Lcom/torroren/commons/dtos/PieceOfIntelligence;)V", self, poi);
}

JNIEXPORT void JNICALL Java_com_torroren_avas_AvasClient_shutdown(JNIEnv *env, jobject self) {
    forward(env, "shutdown", "(Lcom/torroren/avas/AvasClient;)V", self);
}

/* CoreInfo.version(): the version of the core stand-in, CoreV7.version(). */
JNIEXPORT jstring JNICALL Java_com_torroren_avcore_CoreInfo_version(JNIEnv *env, jclass cls) {
    (void) cls;
    jclass k = (*env)->FindClass(env, CORE_STAND_IN);
    if (k == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, k, "version", "()Ljava/lang/String;");
    jstring v = m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, k, m);
    (*env)->DeleteLocalRef(env, k);
    return v;
}
