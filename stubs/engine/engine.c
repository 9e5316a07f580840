/*
 * Stand-in for the game's native engine: it implements every `native` method of the Java side and logs one line
 * for each call, with the method's name and its arguments, through android.util.Log under the tag "Engine".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void engine_log(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, line));
}

static const char *str(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *chars)
{
    if (s) (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* EngineActivity */

JNIEXPORT void JNICALL Java_com_ralsaro_engine_EngineActivity_nativePurchaseSucceeded(JNIEnv *env, jclass cls, jstring feature, jint code)
{
    const char *name = str(env, feature);
    engine_log(env, "nativePurchaseSucceeded %s %d", name, code);
    release(env, feature, name);
}

JNIEXPORT void JNICALL Java_com_ralsaro_engine_EngineActivity_nativePurchaseFailed(JNIEnv *env, jclass cls, jstring feature, jint code)
{
    const char *name = str(env, feature);
    engine_log(env, "nativePurchaseFailed %s %d", name, code);
    release(env, feature, name);
}

JNIEXPORT void JNICALL Java_com_ralsaro_engine_EngineActivity_nativeRestoreSucceeded(JNIEnv *env, jclass cls, jint code)
{
    engine_log(env, "nativeRestoreSucceeded %d", code);
}

JNIEXPORT void JNICALL Java_com_ralsaro_engine_EngineActivity_nativeRestoreFailed(JNIEnv *env, jclass cls, jint code)
{
    engine_log(env, "nativeRestoreFailed %d", code);
}

/* UnityAdsHandler */

JNIEXPORT void JNICALL Java_com_ralsaro_engine_UnityAdsHandler_initializeDone(JNIEnv *env, jclass cls)
{
    engine_log(env, "initializeDone");
}

JNIEXPORT void JNICALL Java_com_ralsaro_engine_UnityAdsHandler_AdFinished(JNIEnv *env, jclass cls, jboolean success)
{
    engine_log(env, "AdFinished %s", success ? "true" : "false");
}

/* GoogleGame */

JNIEXPORT void JNICALL Java_com_ralsaro_engine_GoogleGame_addFriendCallback(JNIEnv *env, jclass cls, jstring playerId, jstring playerName)
{
    const char *id = str(env, playerId), *name = str(env, playerName);
    engine_log(env, "addFriendCallback %s %s", id, name);
    release(env, playerId, id);
    release(env, playerName, name);
}

JNIEXPORT void JNICALL Java_com_ralsaro_engine_GoogleGame_requestGCFriendsDoneCallback(JNIEnv *env, jclass cls)
{
    engine_log(env, "requestGCFriendsDoneCallback");
}

JNIEXPORT void JNICALL Java_com_ralsaro_engine_GoogleGame_loginDoneCallback(JNIEnv *env, jclass cls, jstring playerId, jstring playerName)
{
    const char *id = str(env, playerId), *name = str(env, playerName);
    engine_log(env, "loginDoneCallback %s %s", id, name);
    release(env, playerId, id);
    release(env, playerName, name);
}

JNIEXPORT void JNICALL Java_com_ralsaro_engine_GoogleGame_updateGCSScoresCallback(JNIEnv *env, jclass cls, jstring leaderboardName,
        jstring playerId, jstring playerName, jlong score, jlong rank)
{
    const char *board = str(env, leaderboardName), *id = str(env, playerId), *name = str(env, playerName);
    engine_log(env, "updateGCSScoresCallback %s %s %s %lld %lld", board, id, name, (long long) score, (long long) rank);
    release(env, leaderboardName, board);
    release(env, playerId, id);
    release(env, playerName, name);
}

JNIEXPORT void JNICALL Java_com_ralsaro_engine_GoogleGame_updateGCFScoresCallback(JNIEnv *env, jclass cls, jstring leaderboardId,
        jstring playerId, jlong score, jlong rank)
{
    const char *board = str(env, leaderboardId), *id = str(env, playerId);
    engine_log(env, "updateGCFScoresCallback %s %s %lld %lld", board, id, (long long) score, (long long) rank);
    release(env, leaderboardId, board);
    release(env, playerId, id);
}

JNIEXPORT void JNICALL Java_com_ralsaro_engine_GoogleGame_updateGCScoresDoneCallback(JNIEnv *env, jclass cls, jstring leaderboardId,
        jboolean isBuddy)
{
    const char *board = str(env, leaderboardId);
    engine_log(env, "updateGCScoresDoneCallback %s %s", board, isBuddy ? "true" : "false");
    release(env, leaderboardId, board);
}
