/*
 * STAND-IN for the native updater library libSmartAntenna.so: sends a firmware file in Motorola
 * S-record form to the antenna, one record per carriage-return-ended line, through the Antenna
 * object's sendByteArray, and reads each record's acknowledgement (0x06; 0x15 refuses it) through
 * readByteArray. Progress goes to onUpgradeProgress. Fails on a missing file, a refused record or no
 * answer.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define ACK 0x06
#define NAK 0x15

JNIEXPORT jboolean JNICALL
Java_com_quaritor_sm2_domain_Antenna_launchAntennaUpdate(JNIEnv *env, jobject antenna, jstring path)
{
    const char *file_name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(file_name, "r");
    (*env)->ReleaseStringUTFChars(env, path, file_name);
    if (file == NULL) {
        return JNI_FALSE;
    }

    char line[1024];
    int total = 0;
    while (fgets(line, sizeof line, file) != NULL) {
        if (line[0] == 'S') {
            total++;
        }
    }
    rewind(file);

    jclass type = (*env)->GetObjectClass(env, antenna);
    jmethodID send = (*env)->GetMethodID(env, type, "sendByteArray", "([B)V");
    jmethodID read = (*env)->GetMethodID(env, type, "readByteArray", "([B)I");
    jmethodID progress = (*env)->GetMethodID(env, type, "onUpgradeProgress", "(I)V");
    jbyteArray answer = (*env)->NewByteArray(env, 1);

    jboolean succeeded = JNI_TRUE;
    int sent = 0, reported = -1;
    while (succeeded && fgets(line, sizeof line, file) != NULL) {
        size_t length = strcspn(line, "\r\n");
        if (line[0] != 'S' || length + 1 >= sizeof line) {
            continue;
        }
        line[length++] = '\r';

        jbyteArray record = (*env)->NewByteArray(env, (jsize) length);
        (*env)->SetByteArrayRegion(env, record, 0, (jsize) length, (const jbyte *) line);
        (*env)->CallVoidMethod(env, antenna, send, record);
        (*env)->DeleteLocalRef(env, record);

        /* text the antenna sent before the update began may come first: skip it */
        jbyte ack = 0;
        while (ack != ACK && ack != NAK) {
            jint count = (*env)->CallIntMethod(env, antenna, read, answer);
            if ((*env)->ExceptionCheck(env) || count != 1) {
                break;
            }
            (*env)->GetByteArrayRegion(env, answer, 0, 1, &ack);
        }
        if ((*env)->ExceptionCheck(env) || ack != ACK) {
            (*env)->ExceptionClear(env);
            succeeded = JNI_FALSE;
            break;
        }

        int percent = ++sent * 100 / total;
        if (percent != reported) {
            reported = percent;
            (*env)->CallVoidMethod(env, antenna, progress, percent);
        }
    }
    fclose(file);
    return succeeded;
}
