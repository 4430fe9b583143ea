/*
 * Stand-in for the Cyvilor native engine (lib<NativeLibName>.so), not the engine itself: it
 * implements every native method of NativeFunction, Addon and BitmapSurfaceView and reports each
 * call, with its arguments, through NativeFunction.AddLog, so a run or a test sees what reached
 * the engine. Getters return what is configured for them (system property engine.<getter>),
 * else null; result calls return true; FillBuffer paints the frame one plain colour.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static void report(JNIEnv *env, const char *fmt, ...)
{
	char line[2048];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof(line), fmt, ap);
	va_end(ap);

	jclass clz = (*env)->FindClass(env, "com/cyvilor/NativeFunction");
	jmethodID add = (*env)->GetStaticMethodID(env, clz, "AddLog", "(Ljava/lang/String;)V");
	jstring s = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticVoidMethod(env, clz, add, s);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, clz);
}

/* String.valueOf(o) into buf. */
static const char *text(JNIEnv *env, jobject o, char *buf, size_t size)
{
	jclass clz = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, clz, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring s = (jstring) (*env)->CallStaticObjectMethod(env, clz, valueOf, o);
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, clz);
	return buf;
}

#define NF(name) JNICALL Java_com_cyvilor_NativeFunction_##name
#define ADDON(name) JNICALL Java_com_cyvilor_Addon_##name
#define NOARGS(name) JNIEXPORT void NF(name)(JNIEnv *env, jclass c) { report(env, "engine: " #name "()"); }
#define STRARG(name) JNIEXPORT void NF(name)(JNIEnv *env, jclass c, jstring a) { char b[1024]; report(env, "engine: " #name "(%s)", text(env, a, b, sizeof(b))); }
/* The ids the game is configured with: the system property "engine.<getter>", else null. */
static jstring configured(JNIEnv *env, const char *name)
{
	jclass clz = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, clz, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	char key[128];
	snprintf(key, sizeof(key), "engine.%s", name);
	jstring k = (*env)->NewStringUTF(env, key);
	jstring v = (jstring) (*env)->CallStaticObjectMethod(env, clz, get, k);
	(*env)->DeleteLocalRef(env, k);
	(*env)->DeleteLocalRef(env, clz);
	return v;
}
#define GETTER(name) JNIEXPORT jstring NF(name)(JNIEnv *env, jclass c) { report(env, "engine: " #name "()"); return configured(env, #name); }

NOARGS(nativeInit)
NOARGS(nativeRender)
NOARGS(nativeInvaildateAllTexture)
NOARGS(nativeDone)
NOARGS(nativeResumeAudio)
NOARGS(nativePauseAudio)
NOARGS(nativeResumeClet)
NOARGS(nativePauseClet)
NOARGS(nativePuchaseComplete)
NOARGS(nativePuchaseCancel)

STRARG(nativeSetPackageSourcePath)
STRARG(nativeSetPrivateInternalDocumentDirectory)
STRARG(nativeSetExternalResourceDirectory)
STRARG(nativeSetPublicExternalSharedDirectory)
STRARG(nativeSetExternalRootDirectory)

GETTER(nativeGetAdmobID)
GETTER(nativeGetCaulyID)
GETTER(nativeGetAdamID)

JNIEXPORT void NF(nativeResize)(JNIEnv *env, jclass c, jint w, jint h) { report(env, "engine: nativeResize(%d,%d)", w, h); }
JNIEXPORT void NF(nativeSetDeviceResolution)(JNIEnv *env, jclass c, jint w, jint h) { report(env, "engine: nativeSetDeviceResolution(%d,%d)", w, h); }
JNIEXPORT void NF(nativeHandleEvent)(JNIEnv *env, jclass c, jint type, jint a1, jint a2, jint a3, jint a4)
{
	report(env, "engine: nativeHandleEvent(%d,%d,%d,%d,%d)", type, a1, a2, a3, a4);
}
JNIEXPORT jboolean NF(nativeKSPayResult)(JNIEnv *env, jclass c, jint r) { report(env, "engine: nativeKSPayResult(%d)", r); return JNI_TRUE; }
JNIEXPORT jboolean NF(nativeBoKuResult)(JNIEnv *env, jclass c, jint r) { report(env, "engine: nativeBoKuResult(%d)", r); return JNI_TRUE; }
JNIEXPORT void NF(nativeCyvilorCerficationResult)(JNIEnv *env, jclass c, jint r) { report(env, "engine: nativeCyvilorCerficationResult(%d)", r); }
JNIEXPORT void NF(nativePuchaseFail)(JNIEnv *env, jclass c, jint e) { report(env, "engine: nativePuchaseFail(%d)", e); }

JNIEXPORT void NF(nativeSMSSendResult)(JNIEnv *env, jclass c, jboolean ok, jstring n)
{
	char b[256];
	report(env, "engine: nativeSMSSendResult(%s,%s)", ok ? "true" : "false", text(env, n, b, sizeof(b)));
}
JNIEXPORT void NF(nativeLMSSendResult)(JNIEnv *env, jclass c, jboolean ok, jstring n)
{
	char b[256];
	report(env, "engine: nativeLMSSendResult(%s,%s)", ok ? "true" : "false", text(env, n, b, sizeof(b)));
}
JNIEXPORT void NF(nativePuchaseCompleteForKT)(JNIEnv *env, jclass c, jstring t, jstring p, jstring i)
{
	char b1[512], b2[256], b3[256];
	report(env, "engine: nativePuchaseCompleteForKT(%s,%s,%s)", text(env, t, b1, sizeof(b1)), text(env, p, b2, sizeof(b2)), text(env, i, b3, sizeof(b3)));
}
JNIEXPORT void NF(nativePuchaseCompleteForSKT)(JNIEnv *env, jclass c, jstring t, jstring s)
{
	char b1[512], b2[1024];
	report(env, "engine: nativePuchaseCompleteForSKT(%s,%s)", text(env, t, b1, sizeof(b1)), text(env, s, b2, sizeof(b2)));
}

/* Addon: the address book's results. A UserData as number:name:thisGameUser:blockPush. */
static const char *user(JNIEnv *env, jobject u, char *buf, size_t size)
{
	if (u == NULL)
		return text(env, u, buf, size);
	jclass clz = (*env)->GetObjectClass(env, u);
	char n[128], m[128];
	snprintf(buf, size, "%s:%s:%s:%s",
		text(env, (*env)->GetObjectField(env, u, (*env)->GetFieldID(env, clz, "phoneNumber", "Ljava/lang/String;")), n, sizeof(n)),
		text(env, (*env)->GetObjectField(env, u, (*env)->GetFieldID(env, clz, "name", "Ljava/lang/String;")), m, sizeof(m)),
		(*env)->GetBooleanField(env, u, (*env)->GetFieldID(env, clz, "thisGameUser", "Z")) ? "true" : "false",
		(*env)->GetBooleanField(env, u, (*env)->GetFieldID(env, clz, "blockPush", "Z")) ? "true" : "false");
	(*env)->DeleteLocalRef(env, clz);
	return buf;
}
JNIEXPORT void ADDON(nativeInitComplete)(JNIEnv *env, jclass c, jboolean ok, jobject me)
{
	char b[512];
	report(env, "engine: nativeInitComplete(%s,%s)", ok ? "true" : "false", user(env, me, b, sizeof(b)));
}
JNIEXPORT void ADDON(nativeGameInfoResult)(JNIEnv *env, jclass c, jboolean ok) { report(env, "engine: nativeGameInfoResult(%s)", ok ? "true" : "false"); }
JNIEXPORT void ADDON(nativeAddressListResult)(JNIEnv *env, jclass c, jboolean ok, jobjectArray list)
{
	char all[1536] = "", b[256];
	jsize n = list ? (*env)->GetArrayLength(env, list) : 0;
	for (jsize i = 0; i < n; i++) {
		jobject o = (*env)->GetObjectArrayElement(env, list, i);
		strncat(all, i ? "," : "", sizeof(all) - strlen(all) - 1);
		strncat(all, user(env, o, b, sizeof(b)), sizeof(all) - strlen(all) - 1);
		(*env)->DeleteLocalRef(env, o);
	}
	report(env, "engine: nativeAddressListResult(%s,%d,[%s])", ok ? "true" : "false", (int) n, all);
}
JNIEXPORT void ADDON(nativeSMSResult)(JNIEnv *env, jclass c, jboolean ok, jstring n)
{
	char b[256];
	report(env, "engine: nativeSMSResult(%s,%s)", ok ? "true" : "false", text(env, n, b, sizeof(b)));
}
JNIEXPORT void ADDON(nativePushResult)(JNIEnv *env, jclass c, jboolean ok, jstring id)
{
	char b[512];
	report(env, "engine: nativePushResult(%s,%s)", ok ? "true" : "false", text(env, id, b, sizeof(b)));
}
JNIEXPORT void ADDON(nativeSetPushBlockResult)(JNIEnv *env, jclass c, jboolean ok) { report(env, "engine: nativeSetPushBlockResult(%s)", ok ? "true" : "false"); }

/* BitmapSurfaceView: the software renderer's frame, RGB_565, painted one plain colour. */
JNIEXPORT void JNICALL Java_com_cyvilor_graphic_BitmapSurfaceView_FillBuffer(JNIEnv *env, jobject view, jbyteArray buffer, jint width, jint height, jint stride, jlong mss)
{
	jsize size = (*env)->GetArrayLength(env, buffer);
	jbyte *px = (*env)->GetByteArrayElements(env, buffer, NULL);
	for (jint y = 0; y < height; y++)
		for (jint x = 0; x < width; x++) {
			jsize at = y * stride + x * 2;
			if (at + 1 < size) {
				px[at] = (jbyte) 0x2b;		/* 0x1a2b: a dark blue */
				px[at + 1] = (jbyte) 0x1a;
			}
		}
	(*env)->ReleaseByteArrayElements(env, buffer, px, 0);
	report(env, "engine: FillBuffer(%d,%d,%d,%lld)", width, height, stride, (long long) mss);
}
