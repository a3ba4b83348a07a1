/*
 * A plain stand-in for libcore_vpn, the device-level VPN/TLS interception engine, which is not
 * rebuilt here. It serves the JNI side of net.galvevel.indpjsk.vpn.VpnBridge: boot checks the tun
 * descriptor, keeps the session's step list and upstream proxy and reports them through
 * VpnBridge.nativeLog; stopSession and shutdownSession drop them. It reads no packets and
 * intercepts no traffic, so it never reports a step result by itself.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *session_steps;
static char *session_proxy;

static void vlog(JNIEnv *env, jclass bridge, const char *level, const char *msg) {
    jmethodID log = (*env)->GetStaticMethodID(env, bridge, "nativeLog",
                                              "(Ljava/lang/String;Ljava/lang/String;)V");
    if (log == NULL) return;
    jstring jl = (*env)->NewStringUTF(env, level);
    jstring jm = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, bridge, log, jl, jm);
    (*env)->DeleteLocalRef(env, jl);
    (*env)->DeleteLocalRef(env, jm);
}

static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static int end_session(void) {
    int had = session_steps != NULL;
    free(session_steps);
    free(session_proxy);
    session_steps = session_proxy = NULL;
    return had;
}

JNIEXPORT jboolean JNICALL
Java_net_galvevel_indpjsk_vpn_VpnBridge_boot(JNIEnv *env, jclass bridge, jint fd, jstring steps,
                                             jstring proxy) {
    if (fcntl(fd, F_GETFD) == -1) {
        vlog(env, bridge, "error", "core_vpn stand-in: invalid tun fd");
        return JNI_FALSE;
    }
    end_session();
    session_steps = copy_string(env, steps);
    session_proxy = copy_string(env, proxy);
    const char *px = session_proxy ? session_proxy : "none";
    size_t len = strlen(session_steps) + strlen(px) + 96;
    char *msg = malloc(len);
    snprintf(msg, len, "core_vpn stand-in: session on tun fd %d, proxy %s, steps %s", fd, px,
             session_steps);
    vlog(env, bridge, "info", msg);
    free(msg);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_net_galvevel_indpjsk_vpn_VpnBridge_stopSession(JNIEnv *env, jclass bridge) {
    if (end_session()) vlog(env, bridge, "info", "core_vpn stand-in: session stopped");
}

JNIEXPORT void JNICALL
Java_net_galvevel_indpjsk_vpn_VpnBridge_shutdownSession(JNIEnv *env, jclass bridge) {
    end_session();
    vlog(env, bridge, "info", "core_vpn stand-in: engine shut down");
}
