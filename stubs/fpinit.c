/*
 * Stand-in for libfpinit, the FAP30 reader vendor's native library (JNI), with only the natives
 * that FAP30UsbReader calls. The Maven build compiles it with gcc into target/native.
 *
 * Its format, which the reader device stand-in (stubs/java/stubs/Fap30Device.java) speaks:
 *   command, 40 bytes, host to reader:  'F' 'P' type seq, then zeros
 *   reply,   44 bytes, reader to host:  'F' 'P' type|0x80 seq status, then zeros
 * seq counts the commands; a reply answers a command when it echoes its type and seq and its
 * status is 0 (done), and only then does its payload follow. The init sequence is types 2, 5, 3, 4.
 */
#include <jni.h>
#include <string.h>

#define CMD_SIZE 40
#define REPLY_SIZE 44
#define INIT_REPLIES ((1 << 2) | (1 << 5) | (1 << 3) | (1 << 4))

static unsigned char seq;
static unsigned char sent[256];   /* the seq of the last command of each type */
static int accepted;              /* the init types whose reply answered its command */

JNIEXPORT jint JNICALL Java_com_ellavo_fpdevice_FAP30UsbReader_Preprocessing(JNIEnv *env, jobject self, jint type, jbyteArray data)
{
    jbyte cmd[CMD_SIZE] = {'F', 'P'};
    cmd[2] = (jbyte) type;
    cmd[3] = (jbyte) ++seq;
    sent[type & 0xFF] = seq;
    if (type == 2)
        accepted = 0;
    (*env)->SetByteArrayRegion(env, data, 0, CMD_SIZE, cmd);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ellavo_fpdevice_FAP30UsbReader_ProcessCmd(JNIEnv *env, jobject self, jint type, jbyteArray data)
{
    unsigned char reply[REPLY_SIZE];
    (*env)->GetByteArrayRegion(env, data, 0, REPLY_SIZE, (jbyte *) reply);
    if (reply[0] != 'F' || reply[1] != 'P' || reply[2] != ((type | 0x80) & 0xFF)
            || reply[3] != sent[type & 0xFF] || reply[4] != 0)
        return 1;
    if (INIT_REPLIES & (1 << (type & 31)))
        accepted |= 1 << type;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ellavo_fpdevice_FAP30UsbReader_ProcessData(JNIEnv *env, jobject self, jint type, jbyteArray data)
{
    /* The payloads arrive as they are; nothing here needs to change them. */
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ellavo_fpdevice_FAP30UsbReader_CheckDevice(JNIEnv *env, jobject self)
{
    return accepted == INIT_REPLIES ? 0 : 1;
}
