/* Native look-ups for Root's checkForRootNative and checkForMagiskNative. */
#include <jni.h>
#include <sys/stat.h>

/* Counts the paths in the array that exist, with stat, outside the Java file API. */
JNIEXPORT jint JNICALL
Java_com_prilatia_oprek_Root_countExisting(JNIEnv *env, jclass clazz, jobjectArray paths) {
    jint count = 0;
    jsize length = (*env)->GetArrayLength(env, paths);
    for (jsize i = 0; i < length; i++) {
        jstring path = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
        const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
        struct stat info;
        if (stat(chars, &info) == 0) {
            count++;
        }
        (*env)->ReleaseStringUTFChars(env, path, chars);
        (*env)->DeleteLocalRef(env, path);
    }
    return count;
}
