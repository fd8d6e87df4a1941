/*
 * Stand-in for the game's native engine, libtictactoe-lib.so, which is not rebuilt here.
 * It implements every native method of the Java layer and reports each call it receives, with its
 * arguments (arrays and byte bodies as text), through android.util.Log under the tag
 * "tictactoe-lib". nativeOutput answers with a 440 Hz tone, the right channel at half the left's
 * level so that the two are told apart.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TAG "tictactoe-lib"
#define FN(cls, name) JNIEXPORT void JNICALL Java_com_dalbetro_japppipe_##cls##_##name
#define DEPUTY_ONLY(cls, name) \
    FN(cls, name)(JNIEnv *env, jobject self, jlong deputy) { report(env, #name "(%lld)", (long long)deputy); }
#define DEPUTY_STRING(cls, name) \
    FN(cls, name)(JNIEnv *env, jobject self, jlong deputy, jstring text) { \
        char s[1024]; report(env, #name "(%lld, %s)", (long long)deputy, string(env, text, s, sizeof s)); }
#define DEPUTY_AD_TYPE(name) \
    FN(ADAdView, name)(JNIEnv *env, jobject self, jlong deputy, jint adType) { \
        report(env, #name "(%lld, %d)", (long long)deputy, (int)adType); }

static void report(JNIEnv *env, const char *format, ...) {
    char line[8192];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring message = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static const char *string(JNIEnv *env, jstring text, char *out, size_t size) {
    if (text == NULL) {
        return "null";
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return out;
}

/* Writes the strings of an array as [a, b, ...] into out. */
static const char *strings(JNIEnv *env, jobjectArray array, char *out, size_t size) {
    size_t used = snprintf(out, size, "[");
    jsize count = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    for (jsize i = 0; i < count && used < size; i++) {
        char item[1024];
        jstring text = (*env)->GetObjectArrayElement(env, array, i);
        used += snprintf(out + used, size - used, "%s%s", i ? ", " : "", string(env, text, item, sizeof item));
        (*env)->DeleteLocalRef(env, text);
    }
    if (used < size) {
        snprintf(out + used, size - used, "]");
    }
    return out;
}

static double phase;

static void tone(jshort *left, jshort *right, int frames, int step) {
    for (int i = 0; i < frames; i++) {
        left[i * step] = (jshort)(8000 * sin(phase));
        right[i * step] = (jshort)(4000 * sin(phase));
        phase += 2 * M_PI * 440 / 44100;
    }
    phase = fmod(phase, 2 * M_PI);
}

DEPUTY_ONLY(ADURLConnection, nativeConnectionDidStartLoading)

FN(ADURLConnection, nativeConnectionDidFail)(JNIEnv *env, jobject self, jlong deputy, jint errorType) {
    report(env, "nativeConnectionDidFail(%lld, %d)", (long long)deputy, (int)errorType);
}

FN(ADURLConnection, nativeConnectionDidFinishLoading)(JNIEnv *env, jobject self, jlong deputy, jint code,
                                                      jbyteArray bytes, jint length) {
    jbyte *body = (*env)->GetByteArrayElements(env, bytes, NULL);
    report(env, "nativeConnectionDidFinishLoading(%lld, %d, %.*s, %d)", (long long)deputy, (int)code,
           (int)length, (const char *)body, (int)length);
    (*env)->ReleaseByteArrayElements(env, bytes, body, JNI_ABORT);
}

FN(ADMediaPlayer, nativeMediaPlayerDidFinishPlaying)(JNIEnv *env, jobject self, jlong deputy, jboolean successfully) {
    report(env, "nativeMediaPlayerDidFinishPlaying(%lld, %s)", (long long)deputy, successfully ? "true" : "false");
}

FN(ADLLAudioEngine, nativeOutput)(JNIEnv *env, jobject self, jlong deputy, jint frames, jshortArray left,
                                  jshortArray right) {
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
    tone(l, r, frames, 1);
    (*env)->ReleaseShortArrayElements(env, left, l, 0);
    (*env)->ReleaseShortArrayElements(env, right, r, 0);
    report(env, "nativeOutput(%lld, %d)", (long long)deputy, (int)frames);
}

FN(ADLLAudioEngine, nativeOutputSingleBuffer)(JNIEnv *env, jobject self, jlong deputy, jint frames, jshortArray output) {
    jshort *o = (*env)->GetShortArrayElements(env, output, NULL);
    tone(o, o + 1, frames, 2);
    (*env)->ReleaseShortArrayElements(env, output, o, 0);
    report(env, "nativeOutputSingleBuffer(%lld, %d)", (long long)deputy, (int)frames);
}

DEPUTY_ONLY(ADLLAudioEngine, nativeHeadphonesDidUnplug)
DEPUTY_ONLY(ADLLAudioEngine, nativeHeadphonesDidPlugIn)

DEPUTY_AD_TYPE(nativeAdViewDidSetUp)
DEPUTY_AD_TYPE(nativeAdViewDidReceiveAd)
DEPUTY_AD_TYPE(nativeAdViewDidFailToReceiveAd)

DEPUTY_ONLY(ADAdMobView, didInitSDK)

FN(ADUserMessagingPlatformManager, didUpdateUMPConsentStatus)(JNIEnv *env, jclass cls, jint status, jboolean revocable) {
    report(env, "didUpdateUMPConsentStatus(%d, %s)", (int)status, revocable ? "true" : "false");
}

DEPUTY_ONLY(ADAdMobInterstitial, nativeAdMobInterstitialDidFailToLoad)
DEPUTY_ONLY(ADAdMobInterstitial, nativeAdMobInterstitialDidLoad)
DEPUTY_ONLY(ADAdMobInterstitial, nativeAdMobInterstitialDidDismiss)
DEPUTY_ONLY(ADAdMobInterstitial, nativeAdMobInterstitialDidLeaveApplication)
DEPUTY_ONLY(ADAdMobInterstitial, nativeAdMobInterstitialDidFailToShow)

DEPUTY_ONLY(ADAdMobRewardedAd, adAdMobRewardedAdDidFailToReceiveAd)
DEPUTY_ONLY(ADAdMobRewardedAd, adAdMobRewardedAdDidReceiveAd)
DEPUTY_ONLY(ADAdMobRewardedAd, adAdMobRewardedAdUserDidWatchAd)
DEPUTY_ONLY(ADAdMobRewardedAd, adAdMobRewardedAdDidStartPlaying)
DEPUTY_ONLY(ADAdMobRewardedAd, adAdMobRewardedAdDidCloseAd)
DEPUTY_ONLY(ADAdMobRewardedAd, adAdMobRewardedAdDidLeaveApp)

DEPUTY_ONLY(ADGoogleStore, nativeGoogleStoreProductRequestDidFail)
DEPUTY_ONLY(ADGoogleStore, nativeGoogleStorePurchaseDidFail)
DEPUTY_ONLY(ADGoogleStore, nativeGoogleStoreRestorePurchasesDidFail)
DEPUTY_ONLY(ADGoogleStore, nativeGoogleStoreDidCompleteRestorePurchases)
DEPUTY_STRING(ADGoogleStore, nativeGoogleStoreDidCompletePurchase)
DEPUTY_STRING(ADGoogleStore, nativeGoogleStoreDidCancelPurchase)
DEPUTY_STRING(ADGoogleStore, nativeGoogleStoreDidRestorePurchase)

FN(ADGoogleStore, nativeGoogleStoreDidReceiveProducts)(JNIEnv *env, jobject self, jlong deputy, jobjectArray names) {
    char s[4096];
    report(env, "nativeGoogleStoreDidReceiveProducts(%lld, %s)", (long long)deputy, strings(env, names, s, sizeof s));
}

FN(ADGoogleStore, nativeGoogleStoreDidReceiveProductsPrices)(JNIEnv *env, jobject self, jlong deputy,
                                                            jobjectArray names, jobjectArray prices) {
    char s[4096], p[4096];
    report(env, "nativeGoogleStoreDidReceiveProductsPrices(%lld, %s, %s)", (long long)deputy,
           strings(env, names, s, sizeof s), strings(env, prices, p, sizeof p));
}
