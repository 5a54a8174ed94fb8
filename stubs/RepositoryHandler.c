/*
 * Stand-in for the repository server's native library RepositoryHandler.so, written for this
 * project's tests and runs. A repository is a folder whose name is its path; resources are
 * files and folders below it.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <utime.h>

/* Gives a malloc'd "repo/res" (or "repo" when res is NULL), or NULL. */
static char *join(JNIEnv *env, jstring repo, jstring res)
{
    if (repo == NULL) {
        return NULL;
    }
    const char *r = (*env)->GetStringUTFChars(env, repo, NULL);
    const char *s = (res == NULL) ? NULL : (*env)->GetStringUTFChars(env, res, NULL);
    size_t n = strlen(r) + (s ? strlen(s) : 0) + 2;
    char *path = malloc(n);
    snprintf(path, n, s ? "%s/%s" : "%s", r, s);
    (*env)->ReleaseStringUTFChars(env, repo, r);
    if (s) {
        (*env)->ReleaseStringUTFChars(env, res, s);
    }
    return path;
}

/* Makes the folder path and its parents; 0 when it exists afterwards. */
static int mkdirs(char *path)
{
    for (char *p = path + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(path, 0777);
            *p = '/';
        }
    }
    return (mkdir(path, 0777) == 0 || errno == EEXIST) ? 0 : -1;
}

/* Gives path as a Java string and frees it; NULL when ok is false. */
static jstring result(JNIEnv *env, char *path, int ok)
{
    jstring s = ok ? (*env)->NewStringUTF(env, path) : NULL;
    free(path);
    return s;
}

/* 0 when path exists, else 1; frees path. */
static jint status(char *path)
{
    int rc = path ? access(path, F_OK) : -1;
    free(path);
    return rc == 0 ? 0 : 1;
}

JNIEXPORT jstring JNICALL Java_mellevex_util_RepositoryHandler_createDirectoryNative(
    JNIEnv *env, jobject self, jstring repo, jstring dir, jboolean noCache)
{
    char *path = join(env, repo, dir);
    return result(env, path, path && mkdirs(path) == 0);
}

JNIEXPORT jstring JNICALL Java_mellevex_util_RepositoryHandler_createLocationNative(
    JNIEnv *env, jobject self, jstring repo, jstring fileName, jboolean noCache)
{
    char *path = join(env, repo, fileName);
    if (path == NULL) {
        return NULL;
    }
    char *slash = strrchr(path, '/');
    *slash = '\0';
    int ok = mkdirs(path) == 0;
    *slash = '/';
    return result(env, path, ok);
}

JNIEXPORT jstring JNICALL Java_mellevex_util_RepositoryHandler_getLocationNative(
    JNIEnv *env, jobject self, jstring repo, jstring res)
{
    char *path = join(env, repo, res);
    return result(env, path, path && access(path, F_OK) == 0);
}

JNIEXPORT jint JNICALL Java_mellevex_util_RepositoryHandler_getRepositoryStatusNative(
    JNIEnv *env, jobject self, jstring repo)
{
    return status(join(env, repo, NULL));
}

JNIEXPORT jint JNICALL Java_mellevex_util_RepositoryHandler_checkResourceStatusNative(
    JNIEnv *env, jobject self, jstring repo, jstring res)
{
    return status(join(env, repo, res));
}

JNIEXPORT jint JNICALL Java_mellevex_util_RepositoryHandler_removeResourceNative(
    JNIEnv *env, jobject self, jstring repo, jstring res)
{
    char *path = join(env, repo, res);
    int rc = path ? remove(path) : -1;
    free(path);
    return rc == 0 ? 0 : 1;
}

/* Adds to names (count n) the files or folders below base/rel, relative to base. */
static void collect(const char *base, const char *rel, int dirs, int recursive,
                    char ***names, int *n)
{
    char path[4096];
    snprintf(path, sizeof path, *rel ? "%s/%s" : "%s%s", base, rel);
    DIR *d = opendir(path);
    if (d == NULL) {
        return;
    }
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) {
            continue;
        }
        char name[4096], full[8192];
        snprintf(name, sizeof name, *rel ? "%s/%s" : "%s%s", rel, e->d_name);
        snprintf(full, sizeof full, "%s/%s", base, name);
        struct stat st;
        if (stat(full, &st) != 0) {
            continue;
        }
        int isDir = S_ISDIR(st.st_mode);
        if (isDir == dirs) {
            *names = realloc(*names, (*n + 1) * sizeof(char *));
            (*names)[(*n)++] = strdup(name);
        }
        if (isDir && recursive) {
            collect(base, name, dirs, recursive, names, n);
        }
    }
    closedir(d);
}

static jobjectArray list(JNIEnv *env, jstring repo, jboolean recursive, int dirs)
{
    char *base = join(env, repo, NULL);
    if (base == NULL || access(base, F_OK) != 0) {
        free(base);
        return NULL;
    }
    char **names = NULL;
    int n = 0;
    collect(base, "", dirs, recursive, &names, &n);
    jobjectArray arr = (*env)->NewObjectArray(env, n,
                                              (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, arr, i, (*env)->NewStringUTF(env, names[i]));
        free(names[i]);
    }
    free(names);
    free(base);
    return arr;
}

JNIEXPORT jobjectArray JNICALL Java_mellevex_util_RepositoryHandler_listFilesNative(
    JNIEnv *env, jobject self, jstring repo, jboolean recursive)
{
    return list(env, repo, recursive, 0);
}

JNIEXPORT jobjectArray JNICALL Java_mellevex_util_RepositoryHandler_listDirsNative(
    JNIEnv *env, jobject self, jstring repo, jboolean recursive)
{
    return list(env, repo, recursive, 1);
}

JNIEXPORT jintArray JNICALL Java_mellevex_util_RepositoryHandler_getTimePropertiesNative(
    JNIEnv *env, jobject self, jstring repo, jstring res)
{
    char *path = join(env, repo, res);
    struct stat st;
    int rc = path ? stat(path, &st) : -1;
    free(path);
    if (rc != 0) {
        return NULL;
    }
    jint times[2] = { (jint) st.st_atime, (jint) st.st_mtime };
    jintArray arr = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, arr, 0, 2, times);
    return arr;
}

JNIEXPORT void JNICALL Java_mellevex_util_RepositoryHandler_setTimePropertiesNative(
    JNIEnv *env, jobject self, jstring repo, jstring res, jintArray props)
{
    char *path = join(env, repo, res);
    if (path != NULL && (*env)->GetArrayLength(env, props) >= 2) {
        jint times[2];
        (*env)->GetIntArrayRegion(env, props, 0, 2, times);
        struct utimbuf ut = { times[0], times[1] };
        utime(path, &ut);
    }
    free(path);
}

/* Writes the lock file "repo/res.lock" of a resource into lock; 0 when there is no path. */
static int lock_file(JNIEnv *env, jstring repo, jstring res, char *lock, size_t size)
{
    char *path = join(env, repo, res);
    if (path == NULL) {
        return 0;
    }
    snprintf(lock, size, "%s.lock", path);
    free(path);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_RepositoryHandler_lockResourceNative(
    JNIEnv *env, jobject self, jstring repo, jstring res)
{
    char lock[4096];
    if (!lock_file(env, repo, res, lock, sizeof lock)) {
        return JNI_FALSE;
    }
    int fd = open(lock, O_CREAT | O_EXCL | O_WRONLY, 0666);
    if (fd < 0) {
        return JNI_FALSE;
    }
    close(fd);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_RepositoryHandler_unlockResourceNative(
    JNIEnv *env, jobject self, jstring repo, jstring res)
{
    char lock[4096];
    if (!lock_file(env, repo, res, lock, sizeof lock)) {
        return JNI_FALSE;
    }
    return unlink(lock) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_mellevex_util_RepositoryHandler_unAgeNative(
    JNIEnv *env, jobject self, jstring repo, jstring res)
{
    char *path = join(env, repo, res);
    return result(env, path, path && utime(path, NULL) == 0);
}
