/*
 * Stand-in for the audio watermark detector's native libraries (libSyncNow.so and
 * libSyncNowJNI.so, which com.pelvivex.syncnow.Init loads), whose real code can't be had.
 * Built from this one file by the machine's gcc into both libraries. It implements only the
 * native methods of Core that the app calls (through Ascoltatore), decodes nothing and
 * refuses every licence: setLicenseJni answers 0, so Core.setLicense gives DETECTOR_TYPE_ERROR.
 * Without a licence the detector never initializes, takes no audio and sends no payload.
 */
#include <jni.h>

/* No licence is ever valid here: 0 is DETECTOR_TYPE_ERROR. */
JNIEXPORT jint JNICALL Java_com_pelvivex_syncnow_Core_setLicenseJni(JNIEnv *env, jobject self, jstring licenza, jstring uuid) {
	return 0;
}

/* Parameters are taken and kept nowhere. */
JNIEXPORT jboolean JNICALL Java_com_pelvivex_syncnow_Core_setDetectorParameters(JNIEnv *env, jobject self, jint mode, jint bitId, jint bitTempo, jboolean loop) {
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_pelvivex_syncnow_Core_setAudioParameters(JNIEnv *env, jobject self, jint campionamento, jint canali, jint bit, jint coda) {
	return JNI_TRUE;
}

/* Without a licence the detector can't be initialized. */
JNIEXPORT jboolean JNICALL Java_com_pelvivex_syncnow_Core_initialize(JNIEnv *env, jobject self) {
	return JNI_FALSE;
}

/* The audio is refused: nothing is decoded. */
JNIEXPORT jboolean JNICALL Java_com_pelvivex_syncnow_Core_pushAudioBufferJni(JNIEnv *env, jobject self, jbyteArray audio, jint dimensione, jint istanza) {
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_pelvivex_syncnow_Core_releaseNative(JNIEnv *env, jobject self) {
	return 0;
}
