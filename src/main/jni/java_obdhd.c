/*
 * libjava_obdhd: native side of tools.powersports.motorscan.obdhd.OBDHDDriver.
 *
 * Frames, both directions:
 *   0x55 | LEN | TYPE | BODY... | CHK     LEN = |TYPE+BODY|, CHK = XOR of LEN, TYPE and BODY
 * Requests go out through UartDriver.onOBDWriteData(byte[]); the bytes received from the dongle
 * come in through load(byte[]) and are handed to the UartDriver callbacks.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define SYNC 0x55

#define T_RESET  0x01
#define T_CMD    0x02
#define T_DETECT 0x03
#define T_SETP   0x04
#define T_SETS   0x05
#define T_GETP   0x06

#define T_DATA   0x81
#define T_RESULT 0x82
#define T_HOSTP  0x83
#define T_SYS    0x84
#define T_LOG    0x85

struct id_name {
    const char *name;
    int id;
};

/* Module indices, as OBDHDDriver.HD_MODULE_* and MotoItem. */
static const struct id_name modules[] = {
    {"ABABSHD", 0}, {"ADELPHI", 1}, {"IHFSMHD", 2}, {"ITSSMHD", 3}, {"JDELPHI", 4},
    {"QDELTHD", 5}, {"QDELRHD", 6}, {"QIMHD", 7}, {"RRADHD", 8}, {"ABHDLAN", 9},
    {"BCHDLAN", 10}, {"HCMHAR", 11}, {"JHARCAN", 12}, {"QHDLAN", 13}, {"RRADHDC", 14},
};

/* System ids, as OBDHDDriver.HD_SYSTEM_*. */
static const struct id_name systems[] = {
    {"All", 255}, {"IGNITION_INJECTION", 1}, {"ABS", 2}, {"IMMOBILIZER", 3}, {"DASHBOARD", 4},
    {"RADIO", 5}, {"BODY_COMP", 6}, {"KNOBS", 7},
};

/* Host parameters of the dongle. */
static const struct id_name params[] = {
    {"OBDHD_HOST_PARAM_HWVER", 1}, {"OBDHD_HOST_PARAM_FWVER", 2},
    {"OBDHD_HOST_PARAM_DEVICE_ID", 3}, {"OBDHD_HOST_PARAM_DEVNAMELEN", 4},
    {"OBDHD_HOST_PARAM_DEVNAME", 5}, {"OBDHD_HOST_MODE_DEMO", 6},
    {"OBDHD_HOST_MODE_DFU_START", 7},
};

/* Command names; the id of a name is its position in this table plus one. */
static const char *const commands[] = {
/* BEGIN COMMAND NAMES */
    "START_COMM",
    "INJ_ECU_023",
    "INJ_ECU_021",
    "MSG_MEM_DTC",
    "MSG_CANC_DTC",
    "INJ_ECU_034",
    "INJ3_ECU_013",
    "INJ_ECU_003",
    "INJN_ECU_041",
    "INJ_ECU_009",
    "INJ2_PAR_098",
    "INJ2_PAR_010",
    "INJ2_PAR_036",
    "INJ2_PAR_040",
    "INJ2_PAR_034",
    "INJ2_PAR_100",
    "INJ_DTC_157",
    "ABS_ECU_001",
    "ABS_ECU_002",
    "ABS_PAR_001",
    "ABS_PAR_002",
    "ABS_PAR_003",
    "ABS_PAR_004",
    "ABS_PAR_005",
    "QRPM_ECU_001",
    "QRPM_ECU_002",
    "QTAC_ECU_001",
    "QTAC_PAR_001",
    "QTAC_PAR_002",
    "QTAC_PAR_003",
    "QTAC_PAR_004",
    "QIM_ECU_001",
    "QIM_PAR_001",
    "QIM_PAR_002",
    "QIM_PAR_003",
    "IGN_ECU_001",
    "IGN_PAR_001",
    "IGN_PAR_002",
    "IGN_PAR_003",
    "IGN_PAR_004",
    "IGN_PAR_005",
    "IGN_PAR_006",
    "HFSM_ECU_001",
    "HFSM_ECU_002",
    "HFSM_PAR_001",
    "HFSM_PAR_002",
    "HFSM_PAR_003",
    "HFSM_PAR_004",
    "HFSM_PAR_005",
    "HFSM_PAR_006",
    "HFSM_PAR_007",
    "TSSM_ECU_001",
    "TSSM_PAR_001",
    "TSSM_PAR_002",
    "TSSM_PAR_003",
    "TSSM_PAR_004",
    "INJ2_PAR_012",
    "INJ2_PAR_014",
    "INJ2_PAR_016",
    "INJ2_PAR_018",
    "INJ2_PAR_020",
    "INJ2_PAR_022",
    "INJ2_PAR_024",
    "INJ2_PAR_026",
    "INJ2_PAR_028",
    "INJ2_PAR_030",
    "INJ2_PAR_032",
    "RAD_ECU_001",
    "RAD_ECU_002",
    "RAD_PAR_001",
    "RAD_PAR_002",
    "RAD_PAR_003",
    "ABSL_ECU_001",
    "ABSL_PAR_001",
    "ABSL_PAR_002",
    "ABSL_PAR_003",
    "ABSL_PAR_004",
    "ABSL_PAR_005",
    "BCM_ECU_001",
    "BCM_PAR_001",
    "BCM_PAR_002",
    "BCM_PAR_003",
    "BCM_PAR_004",
    "BCM_PAR_005",
    "QSPD_ECU_001",
    "QSPD_PAR_001",
    "QSPD_PAR_002",
    "QSPD_PAR_003",
    "QSPD_PAR_004",
    "INJ2_PAR_112",
    "INJ2_PAR_114",
    "INJ2_PAR_116",
    "INJ2_PAR_118",
    "INJ2_PAR_120",
    "INJ2_PAR_122",
    "INJ2_PAR_124",
    "HCM_ECU_001",
    "HCM_ECU_002",
    "HCM_PAR_001",
    "HCM_PAR_002",
    "HCM_PAR_003",
    "HCM_PAR_004",
    "RADL_ECU_001",
    "RADL_ECU_002",
    "RADL_PAR_001",
    "RADL_PAR_002",
    "RADL_PAR_003",
/* END COMMAND NAMES */
};

#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

static jobject uart;
static jmethodID on_write, on_param, on_status, on_system, on_error, on_logged;

static pthread_mutex_t rx_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char rx[1024];
static int rx_len;

static void send_frame(JNIEnv *env, int type, const unsigned char *body, int n)
{
    unsigned char f[258];
    jbyteArray arr;
    int i, chk;

    if (uart == NULL)
        return;
    f[0] = SYNC;
    f[1] = (unsigned char) (n + 1);
    f[2] = (unsigned char) type;
    chk = f[1] ^ f[2];
    for (i = 0; i < n; i++) {
        f[3 + i] = body[i];
        chk ^= body[i];
    }
    f[n + 3] = (unsigned char) chk;
    arr = (*env)->NewByteArray(env, n + 4);
    (*env)->SetByteArrayRegion(env, arr, 0, n + 4, (const jbyte *) f);
    (*env)->CallVoidMethod(env, uart, on_write, arr);
    (*env)->DeleteLocalRef(env, arr);
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *b, int n)
{
    jbyteArray arr = (*env)->NewByteArray(env, n);

    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) b);
    return arr;
}

static void drop(int n)
{
    rx_len -= n;
    memmove(rx, rx + n, rx_len);
}

/* Takes the next complete frame (TYPE and BODY) out of rx; returns its length, or 0 if none. */
static int next_frame(unsigned char *f)
{
    int i, n, chk;

    for (;;) {
        for (i = 0; i < rx_len && rx[i] != SYNC; i++)
            ;
        drop(i);
        if (rx_len < 2)
            return 0;
        n = rx[1];
        if (n == 0) {
            drop(1);
            continue;
        }
        if (rx_len < n + 3)
            return 0;
        chk = 0;
        for (i = 1; i < n + 2; i++)
            chk ^= rx[i];
        if (chk != rx[n + 2]) {
            drop(1);
            continue;
        }
        memcpy(f, rx + 2, n);
        drop(n + 3);
        return n;
    }
}

static void dispatch(JNIEnv *env, const unsigned char *f, int n)
{
    jbyteArray arr;

    if (uart == NULL)
        return;
    switch (f[0]) {
    case T_DATA:
        if (n < 4)
            return;
        arr = new_bytes(env, f + 4, n - 4);
        (*env)->CallVoidMethod(env, uart, on_param, (jint) f[1], (jint) (f[2] << 8 | f[3]), arr);
        (*env)->DeleteLocalRef(env, arr);
        break;
    case T_RESULT:
        if (n < 5)
            return;
        (*env)->CallVoidMethod(env, uart, on_error, (jint) f[1], (jint) (f[2] << 8 | f[3]), (jint) f[4]);
        break;
    case T_HOSTP:
        if (n < 2)
            return;
        arr = new_bytes(env, f + 2, n - 2);
        (*env)->CallVoidMethod(env, uart, on_status, (jint) f[1], arr);
        (*env)->DeleteLocalRef(env, arr);
        break;
    case T_SYS:
        if (n < 4)
            return;
        (*env)->CallVoidMethod(env, uart, on_system, (jint) f[1], (jint) f[2], (jint) f[3]);
        break;
    case T_LOG:
        arr = new_bytes(env, f + 1, n - 1);
        (*env)->CallVoidMethod(env, uart, on_logged, arr);
        (*env)->DeleteLocalRef(env, arr);
        break;
    }
}

static int lookup(JNIEnv *env, jstring str, const struct id_name *table, int count)
{
    const char *s;
    int i, id = -1;

    if (str == NULL)
        return -1;
    s = (*env)->GetStringUTFChars(env, str, NULL);
    for (i = 0; i < count; i++) {
        if (strcmp(s, table[i].name) == 0) {
            id = table[i].id;
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, str, s);
    return id;
}

JNIEXPORT void JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_init(JNIEnv *env, jclass cls, jobject uartDriver)
{
    jclass c = (*env)->GetObjectClass(env, uartDriver);

    if (uart != NULL)
        (*env)->DeleteGlobalRef(env, uart);
    on_write = (*env)->GetMethodID(env, c, "onOBDWriteData", "([B)V");
    on_param = (*env)->GetMethodID(env, c, "onOBDParameterUpdate", "(II[B)V");
    on_status = (*env)->GetMethodID(env, c, "onOBDStatusUpdate", "(I[B)V");
    on_system = (*env)->GetMethodID(env, c, "onOBDSystemStatus", "(III)V");
    on_error = (*env)->GetMethodID(env, c, "onOBDError", "(III)V");
    on_logged = (*env)->GetMethodID(env, c, "onOBDDataLogged", "([B)V");
    uart = (*env)->NewGlobalRef(env, uartDriver);
}

JNIEXPORT void JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_load(JNIEnv *env, jclass cls, jbyteArray data)
{
    unsigned char f[255];
    jsize len = (*env)->GetArrayLength(env, data);
    jsize i = 0;
    int n, take;

    while (i < len) {
        pthread_mutex_lock(&rx_lock);
        take = len - i;
        if (take > (int) sizeof(rx) - rx_len)
            take = sizeof(rx) - rx_len;
        (*env)->GetByteArrayRegion(env, data, i, take, (jbyte *) rx + rx_len);
        rx_len += take;
        i += take;
        n = next_frame(f);
        pthread_mutex_unlock(&rx_lock);
        while (n > 0) {
            dispatch(env, f, n);
            if ((*env)->ExceptionCheck(env))
                return;
            pthread_mutex_lock(&rx_lock);
            n = next_frame(f);
            pthread_mutex_unlock(&rx_lock);
        }
    }
}

JNIEXPORT void JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_reset(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&rx_lock);
    rx_len = 0;
    pthread_mutex_unlock(&rx_lock);
    send_frame(env, T_RESET, NULL, 0);
}

JNIEXPORT void JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_systemDetect(JNIEnv *env, jclass cls, jint systemId)
{
    unsigned char b[1] = { (unsigned char) systemId };

    send_frame(env, T_DETECT, b, 1);
}

JNIEXPORT void JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_command(JNIEnv *env, jclass cls, jint module, jint cmd)
{
    unsigned char b[3] = { (unsigned char) module, (unsigned char) (cmd >> 8), (unsigned char) cmd };

    send_frame(env, T_CMD, b, 3);
}

JNIEXPORT void JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_test(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_setHostParameter(JNIEnv *env, jclass cls, jint param, jint value)
{
    unsigned char b[5] = { (unsigned char) param, (unsigned char) (value >> 24), (unsigned char) (value >> 16),
                           (unsigned char) (value >> 8), (unsigned char) value };

    send_frame(env, T_SETP, b, 5);
}

JNIEXPORT void JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_setHostStringParameter(JNIEnv *env, jclass cls, jint param,
                                                                          jbyteArray value)
{
    unsigned char b[254];
    jsize n = (*env)->GetArrayLength(env, value);

    if (n > 253)
        n = 253;
    b[0] = (unsigned char) param;
    (*env)->GetByteArrayRegion(env, value, 0, n, (jbyte *) b + 1);
    send_frame(env, T_SETS, b, n + 1);
}

JNIEXPORT void JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_getHostParameter(JNIEnv *env, jclass cls, jint param)
{
    unsigned char b[1] = { (unsigned char) param };

    send_frame(env, T_GETP, b, 1);
}

JNIEXPORT jint JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_getModuleId(JNIEnv *env, jclass cls, jstring name)
{
    return lookup(env, name, modules, COUNT(modules));
}

JNIEXPORT jint JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_getSystemId(JNIEnv *env, jclass cls, jstring name)
{
    return lookup(env, name, systems, COUNT(systems));
}

JNIEXPORT jint JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_getParameterId(JNIEnv *env, jclass cls, jstring name)
{
    return lookup(env, name, params, COUNT(params));
}

JNIEXPORT jint JNICALL
Java_tools_powersports_motorscan_obdhd_OBDHDDriver_getCommandId(JNIEnv *env, jclass cls, jstring name)
{
    const char *s;
    int i, id = -1;

    if (name == NULL)
        return -1;
    s = (*env)->GetStringUTFChars(env, name, NULL);
    for (i = 0; i < COUNT(commands); i++) {
        if (strcmp(s, commands[i]) == 0) {
            id = i + 1;
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, name, s);
    return id;
}
