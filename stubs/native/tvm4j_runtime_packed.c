/*
 * Stand-in for libtvm4j_runtime_packed.so, the packed TVM runtime (not available here). It runs
 * no model: cdetect2 only checks the model folder it is given and answers
 * {0, entries} when it is a readable folder (entries = files and folders in it), {-1, 0} when not.
 */
#include <jni.h>
#include <dirent.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jintArray JNICALL
Java_com_evletix_tpaiface_v1908_face_tvm_TVMDetector_cdetect2(JNIEnv *env, jobject self, jbyteArray model_path) {
    (void) self;
    jint values[2] = {-1, 0};
    jsize n = model_path == NULL ? 0 : (*env)->GetArrayLength(env, model_path);
    char *path = (char *) malloc((size_t) n + 1);
    if (path != NULL) {
        if (n > 0) {
            (*env)->GetByteArrayRegion(env, model_path, 0, n, (jbyte *) path);
        }
        path[n] = 0;
        DIR *dir = n > 0 ? opendir(path) : NULL;
        if (dir != NULL) {
            struct dirent *entry;
            values[0] = 0;
            while ((entry = readdir(dir)) != NULL) {
                if (strcmp(entry->d_name, ".") != 0 && strcmp(entry->d_name, "..") != 0) {
                    values[1]++;
                }
            }
            closedir(dir);
        }
        free(path);
    }
    jintArray result = (*env)->NewIntArray(env, 2);
    if (result != NULL) {
        (*env)->SetIntArrayRegion(env, result, 0, 2, values);
    }
    return result;
}
