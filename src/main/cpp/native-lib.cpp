// native-lib: the app's own native library. The values it holds in the released app are hidden
// from a reader and are not part of this source: getPacker and getPBkey answer empty strings, and
// boolmethod accepts no signature hash.
#include <jni.h>

extern "C" JNIEXPORT jstring JNICALL
Java_com_evvario_iitmainspapers_MainActivity_getPacker(JNIEnv *env, jobject) {
    return env->NewStringUTF("");
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_evvario_iitmainspapers_MainActivity_getPBkey(JNIEnv *env, jobject) {
    return env->NewStringUTF("");
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_evvario_iitmainspapers_MainActivity_boolmethod(JNIEnv *, jobject, jint) {
    return JNI_FALSE;
}
