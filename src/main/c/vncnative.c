/*
 * JNI glue between org.zalvotix.vnc.VncNative and libvncserver: one server at a time, listening on
 * one IPv4 address and port, asking for the VNC password, counting viewers and handing their
 * pointer back to Java.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <rfb/rfb.h>

static JavaVM *jvm;
static jclass nativeClass;
static jmethodID onViewers, onPointer;
/* lock guards the screen; countLock the viewers, since clients leave while stop holds lock. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t countLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t allGone = PTHREAD_COND_INITIALIZER;
/* Client threads still read the screen after their gone hook; stop joins them before freeing it. */
static pthread_t *ended;
static int endedCount, endedRoom;
static rfbScreenInfoPtr screen;
static rfbCursorPtr defaultCursor;
static char *passwords[2];
static int viewers;
static int showCursor;

/* A JNIEnv for whatever thread libvncserver calls from; attached says whether to detach after. */
static JNIEnv *attach(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) != JNI_OK) return NULL;
        *attached = 1;
    }
    return env;
}

static void detach(int attached) {
    if (attached) (*jvm)->DetachCurrentThread(jvm);
}

static void tellViewers(int count, int joined) {
    int attached;
    JNIEnv *env = attach(&attached);
    if (!env) return;
    (*env)->CallStaticVoidMethod(env, nativeClass, onViewers, count, (jboolean)joined);
    detach(attached);
}

static void clientGone(rfbClientPtr cl) {
    (void)cl;
    pthread_mutex_lock(&countLock);
    int count = --viewers;
    if (endedCount == endedRoom) ended = realloc(ended, sizeof *ended * (endedRoom = endedRoom * 2 + 8));
    ended[endedCount++] = pthread_self();
    pthread_cond_broadcast(&allGone);
    pthread_mutex_unlock(&countLock);
    tellViewers(count, 0);
}

static enum rfbNewClientAction newClient(rfbClientPtr cl) {
    cl->clientGoneHook = clientGone;
    pthread_mutex_lock(&countLock);
    int count = ++viewers;
    pthread_mutex_unlock(&countLock);
    tellViewers(count, 1);
    return RFB_CLIENT_ACCEPT;
}

static void pointer(int mask, int x, int y, rfbClientPtr cl) {
    int attached;
    JNIEnv *env = attach(&attached);
    if (env) {
        (*env)->CallStaticVoidMethod(env, nativeClass, onPointer, mask, x, y);
        detach(attached);
    }
    rfbDefaultPtrAddEvent(mask, x, y, cl);
}

static void stopLocked(void) {
    if (!screen) return;
    /* The listener ends first, so no viewer joins; then each viewer is closed and its thread joined. */
    rfbShutdownServer(screen, FALSE);
    rfbClientIteratorPtr it = rfbGetClientIterator(screen);
    for (rfbClientPtr cl = rfbClientIteratorNext(it); cl; cl = rfbClientIteratorNext(it)) rfbCloseClient(cl);
    rfbReleaseClientIterator(it);
    pthread_mutex_lock(&countLock);
    while (viewers > 0) pthread_cond_wait(&allGone, &countLock);
    for (int i = 0; i < endedCount; i++) pthread_join(ended[i], NULL);
    endedCount = 0;
    pthread_mutex_unlock(&countLock);
    free(screen->frameBuffer);
    rfbScreenCleanup(screen);
    screen = NULL;
    free(passwords[0]);
    passwords[0] = NULL;
}

JNIEXPORT jboolean JNICALL Java_org_zalvotix_vnc_VncNative_start(
        JNIEnv *env, jobject self, jint port, jstring password, jint w, jint h, jstring address) {
    if (!nativeClass) {
        (*env)->GetJavaVM(env, &jvm);
        nativeClass = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
        onViewers = (*env)->GetStaticMethodID(env, nativeClass, "onViewers", "(IZ)V");
        onPointer = (*env)->GetStaticMethodID(env, nativeClass, "onPointer", "(III)V");
    }
    pthread_mutex_lock(&lock);
    stopLocked();
    const char *addr = (*env)->GetStringUTFChars(env, address, NULL);
    in_addr_t listenOn = inet_addr(addr);
    (*env)->ReleaseStringUTFChars(env, address, addr);
    if (listenOn == INADDR_NONE || w <= 0 || h <= 0) { pthread_mutex_unlock(&lock); return JNI_FALSE; }

    rfbScreenInfoPtr s = rfbGetScreen(NULL, NULL, w, h, 8, 3, 4);
    s->frameBuffer = calloc((size_t)w * h, 4);
    s->desktopName = "LibreVNC";
    s->port = port;
    s->ipv6port = 0;
    s->autoPort = FALSE;
    s->listenInterface = listenOn;
    s->alwaysShared = TRUE;
    const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
    passwords[0] = strdup(pw);
    (*env)->ReleaseStringUTFChars(env, password, pw);
    passwords[1] = NULL;
    s->authPasswdData = passwords;
    s->passwordCheck = rfbCheckPasswordByList;
    s->newClientHook = newClient;
    s->ptrAddEvent = pointer;
    defaultCursor = s->cursor;
    if (!showCursor) s->cursor = NULL;
    viewers = 0;
    rfbInitServer(s);
    if (s->listenSock == RFB_INVALID_SOCKET) {
        free(s->frameBuffer);
        rfbScreenCleanup(s);
        free(passwords[0]);
        passwords[0] = NULL;
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    rfbRunEventLoop(s, -1, TRUE);
    screen = s;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_org_zalvotix_vnc_VncNative_stop(JNIEnv *env, jobject self) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    stopLocked();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_zalvotix_vnc_VncNative_frame(
        JNIEnv *env, jobject self, jobject buffer, jint w, jint h, jint rowStride) {
    (void)self;
    const char *src = (*env)->GetDirectBufferAddress(env, buffer);
    if (!src) return;
    pthread_mutex_lock(&lock);
    if (screen) {
        int cw = w < screen->width ? w : screen->width;
        int ch = h < screen->height ? h : screen->height;
        for (int y = 0; y < ch; y++)
            memcpy(screen->frameBuffer + (size_t)y * screen->paddedWidthInBytes, src + (size_t)y * rowStride, (size_t)cw * 4);
        rfbMarkRectAsModified(screen, 0, 0, cw, ch);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_zalvotix_vnc_VncNative_cursor(JNIEnv *env, jobject self, jboolean show) {
    (void)env; (void)self;
    pthread_mutex_lock(&lock);
    showCursor = show;
    if (screen) rfbSetCursor(screen, show ? defaultCursor : NULL);
    pthread_mutex_unlock(&lock);
}
