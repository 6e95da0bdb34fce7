/*
 * Stand-in for the native baresip SIP engine (libbaresip.so), which has no build for this
 * machine. It exports the JNI functions that com.ralretix.ownerapp.sip.SipEngine declares and
 * plays a SIP peer that always answers: engineRun reports onEngineStarted, then delivers queued
 * events on its own thread until engineStop, then reports onEngineStopped(""). uaAlloc accepts
 * an AOR of the form "<sip:user@domain...", uaRegister queues "registered", uaConnect queues
 * "call established", uaHangup queues "call closed". No network, no audio.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_EVENTS 64

struct event {
    char name[32];
    jlong ua;
    jlong call;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static struct event queue[MAX_EVENTS];
static int queued;
static int stop_requested;
static jlong next_handle = 1;
static int muted;

static void push_event(const char *name, jlong ua, jlong call)
{
    pthread_mutex_lock(&lock);
    if (queued < MAX_EVENTS) {
        strncpy(queue[queued].name, name, sizeof(queue[queued].name) - 1);
        queue[queued].name[sizeof(queue[queued].name) - 1] = '\0';
        queue[queued].ua = ua;
        queue[queued].call = call;
        queued++;
    }
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&lock);
}

static jlong new_handle(void)
{
    pthread_mutex_lock(&lock);
    jlong handle = next_handle++;
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL
Java_com_ralretix_ownerapp_sip_SipEngine_engineRun(JNIEnv *env, jobject engine, jstring conf,
                                                   jstring addresses, jint level)
{
    jclass cls = (*env)->GetObjectClass(env, engine);
    jmethodID started = (*env)->GetMethodID(env, cls, "onEngineStarted", "()V");
    jmethodID stopped = (*env)->GetMethodID(env, cls, "onEngineStopped", "(Ljava/lang/String;)V");
    jmethodID sip_event = (*env)->GetMethodID(env, cls, "onSipEvent", "(Ljava/lang/String;JJ)V");

    (*env)->CallVoidMethod(env, engine, started);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);

    pthread_mutex_lock(&lock);
    for (;;) {
        while (queued == 0 && !stop_requested)
            pthread_cond_wait(&wake, &lock);
        if (queued == 0 && stop_requested)
            break;
        struct event ev = queue[0];
        memmove(queue, queue + 1, sizeof(struct event) * (size_t)(queued - 1));
        queued--;
        pthread_mutex_unlock(&lock);
        jstring name = (*env)->NewStringUTF(env, ev.name);
        (*env)->CallVoidMethod(env, engine, sip_event, name, ev.ua, ev.call);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, name);
        pthread_mutex_lock(&lock);
    }
    stop_requested = 0;
    muted = 0;
    pthread_mutex_unlock(&lock);

    jstring none = (*env)->NewStringUTF(env, "");
    (*env)->CallVoidMethod(env, engine, stopped, none);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

JNIEXPORT void JNICALL
Java_com_ralretix_ownerapp_sip_SipEngine_engineStop(JNIEnv *env, jobject engine, jboolean force)
{
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_signal(&wake);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL
Java_com_ralretix_ownerapp_sip_SipEngine_uaAlloc(JNIEnv *env, jobject engine, jstring aor)
{
    const char *text = (*env)->GetStringUTFChars(env, aor, NULL);
    int valid = 0;
    if (strncmp(text, "<sip:", 5) == 0) {
        const char *at = strchr(text + 5, '@');
        valid = at != NULL && at > text + 5 && at[1] != '\0' && at[1] != ';' && at[1] != '>';
    }
    (*env)->ReleaseStringUTFChars(env, aor, text);
    return valid ? new_handle() : 0;
}

JNIEXPORT void JNICALL
Java_com_ralretix_ownerapp_sip_SipEngine_uaDestroy(JNIEnv *env, jobject engine, jlong ua)
{
}

JNIEXPORT jint JNICALL
Java_com_ralretix_ownerapp_sip_SipEngine_uaRegister(JNIEnv *env, jobject engine, jlong ua)
{
    if (ua == 0) return -1;
    push_event("registered", ua, 0);
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_ralretix_ownerapp_sip_SipEngine_uaConnect(JNIEnv *env, jobject engine, jlong ua,
                                                   jstring peer)
{
    if (ua == 0) return 0;
    jlong call = new_handle();
    push_event("call established", ua, call);
    return call;
}

JNIEXPORT void JNICALL
Java_com_ralretix_ownerapp_sip_SipEngine_uaHangup(JNIEnv *env, jobject engine, jlong ua, jlong call)
{
    push_event("call closed", ua, call);
}

JNIEXPORT void JNICALL
Java_com_ralretix_ownerapp_sip_SipEngine_callsMute(JNIEnv *env, jobject engine, jboolean mute)
{
    pthread_mutex_lock(&lock);
    muted = mute ? 1 : 0;
    pthread_mutex_unlock(&lock);
}
