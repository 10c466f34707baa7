/*
 * Stand-in for the native PCL libraries (tlvtree, pcltools, pclnetwork, pclapi, pcl_serial_port,
 * pclutilapi): one JNI library, loaded under each of those names, that plays the terminal
 * plainly. It keeps the state that the calls set (link started, printer open, font, logos, clock
 * offset, TMS parameters, queued messages, barcode settings, bridges, last outcome per API) and
 * answers from it and from the call's input. It makes no upcalls to Java.
 *
 * Status bytes: 0 is success; 1 means the device (printer, barcode reader) is not open or the
 * request was refused; 2 means the thing named (logo) is unknown. getLastInfoC gives, for an
 * API_ID, the status of its last call followed by what that call carried (the printed text, the
 * BMP header, the symbology ids, the message).
 *
 * The terminal's physical condition is read from Java system properties, as a person would set
 * it on a real terminal: pclstandin.battery (percent, default 100) and pclstandin.printer
 * ("disconnected" unplugs the printer).
 *
 * Encodings of its own: a connect request and a terminal announcement are a list of
 * tag (1 byte), length (1 byte), value: 0x01 the sender's IPv4 address (4 bytes, as given),
 * 0x02 the name, 0x03 the MAC address (6 bytes), 0x04 the SSL flag (1 byte).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define TAG_IP 0x01
#define TAG_NAME 0x02
#define TAG_MAC 0x03
#define TAG_SSL 0x04

/* API_ID values of com.alnolix.pclservice.API_ID */
enum {
    API_SERVER_STATUS = 1, API_OPEN_PRINTER, API_CLOSE_PRINTER, API_PRINT_TEXT, API_PRINT_BITMAP,
    API_STORE_LOGO, API_PRINT_LOGO, API_GET_PRINTER_STATUS, API_DO_TRANSACTION, API_DO_UPDATE,
    API_SEND_MESSAGE, API_RECEIVE_MESSAGE, API_BCR_ENABLE_SYMBOLOGIES, API_BCR_DISABLE_SYMBOLOGIES,
    API_MAX
};

#define MAX_DATA 512
#define MAX_LOGOS 16
#define MAX_MSGS 16
#define MAX_BRIDGES 8
#define MAX_PROFILES 8
#define MAX_SYMB 128

struct outcome { int called; unsigned char status; unsigned char data[MAX_DATA]; int len; };
struct message { unsigned char *data; int len; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int pcl_started, service_on, is_ip, is_ssl, llt, log_enabled;
    char serial_port[256];
    int printer_open;
    char font[64];
    struct { char name[9]; int size; } logos[MAX_LOGOS];
    int nlogos;
    time_t clock_offset;
    char tms_ip[64], tms_port[16], tms_id[64], tms_current[64];
    char tms_profiles[MAX_PROFILES][64];
    int nprofiles, tms_pending;
    struct message msgs[MAX_MSGS];
    int nmsgs;
    int bcr_open, bcr_timeout, bcr_scanning, bcr_reader_mode, bcr_good_beep, bcr_trigger,
        bcr_imager_mode, bcr_beep_freq, bcr_beep_duration, bcr_lighting, bcr_non_volatile;
    unsigned char bcr_symbologies[MAX_SYMB];
    char bcr_settings_version[64];
    struct { int port, direction, local; } bridges[MAX_BRIDGES];
    int nbridges;
    int exchange_wait, backlight_lock, clock_running;
    struct outcome last[API_MAX];
} st;

static const char TERMINAL_SERIAL[] = "4711084200";
static const char BCR_FIRMWARE[] = "BCR-SI 1.02";
/* Components file: one line per component, "<6-digit id><4-digit version> <name>" */
static const char COMPONENTS[] =
    "0026400102 SYSTEM\r\n"
    "8137000312 SPMCI\r\n"
    "8443200215 PCL\r\n";

static int running(void) { return st.service_on; }

static void set_status(JNIEnv *env, jbyteArray result, unsigned char status)
{
    if (result != NULL && (*env)->GetArrayLength(env, result) > 0) {
        jbyte b = (jbyte) status;
        (*env)->SetByteArrayRegion(env, result, 0, 1, &b);
    }
}

static void record(int api, unsigned char status, const void *data, int len)
{
    if (len > MAX_DATA) len = MAX_DATA;
    if (len < 0) len = 0;
    st.last[api].called = 1;
    st.last[api].status = status;
    if (len) memcpy(st.last[api].data, data, len);
    st.last[api].len = len;
}

/* Ends a call: writes the status to result and remembers it for getLastInfoC */
static jboolean answer(JNIEnv *env, jbyteArray result, int api, unsigned char status, const void *data, int len)
{
    set_status(env, result, status);
    if (api > 0) record(api, status, data, len);
    return JNI_TRUE;
}

static int property_int(JNIEnv *env, const char *name, int dflt)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    if (value == NULL) return dflt;
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    int v = dflt;
    if (strcmp(s, "disconnected") == 0) v = 0;
    else if (strcmp(s, "connected") == 0) v = 1;
    else if (*s) v = atoi(s);
    (*env)->ReleaseStringUTFChars(env, value, s);
    return v;
}

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t size)
{
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* ---- TLV of connect requests and announcements ---- */

static int tlv_put(unsigned char *out, int pos, int cap, int tag, const void *v, int len)
{
    if (len > 255 || pos + 2 + len > cap) return -1;
    out[pos] = (unsigned char) tag;
    out[pos + 1] = (unsigned char) len;
    memcpy(out + pos + 2, v, len);
    return pos + 2 + len;
}

static jboolean encode_connect(JNIEnv *env, jint ip, jbyteArray name, jint nameLen, jbyteArray mac, jint macLen,
                               jint ssl, jbyteArray encoded, jintArray encodedLen)
{
    if (name == NULL || mac == NULL || encoded == NULL || encodedLen == NULL) return JNI_FALSE;
    int cap = (*env)->GetArrayLength(env, encoded);
    if (nameLen > (*env)->GetArrayLength(env, name) || macLen > (*env)->GetArrayLength(env, mac)) return JNI_FALSE;
    unsigned char out[1024], ipb[4] = { (ip >> 24) & 0xFF, (ip >> 16) & 0xFF, (ip >> 8) & 0xFF, ip & 0xFF };
    unsigned char n[255], m[255], s = (unsigned char) ssl;
    if (nameLen > 255 || macLen > 255 || cap > (int) sizeof(out)) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, name, 0, nameLen, (jbyte *) n);
    (*env)->GetByteArrayRegion(env, mac, 0, macLen, (jbyte *) m);
    int pos = tlv_put(out, 0, cap, TAG_IP, ipb, 4);
    if (pos >= 0) pos = tlv_put(out, pos, cap, TAG_NAME, n, nameLen);
    if (pos >= 0) pos = tlv_put(out, pos, cap, TAG_MAC, m, macLen);
    if (pos >= 0) pos = tlv_put(out, pos, cap, TAG_SSL, &s, 1);
    if (pos < 0) return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, encoded, 0, pos, (jbyte *) out);
    jint len = pos;
    (*env)->SetIntArrayRegion(env, encodedLen, 0, 1, &len);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_SendConnectIpTerminals_encodeConnectRequestC(
    JNIEnv *env, jobject self, jint ourIp, jbyteArray name, jint nameLen, jbyteArray mac, jint macLen,
    jint sslEnable, jbyteArray encoded, jintArray encodedLen)
{
    return encode_connect(env, ourIp, name, nameLen, mac, macLen, sslEnable, encoded, encodedLen);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclservice_PclService_encodeConnectRequestC(
    JNIEnv *env, jobject self, jint ip, jbyteArray name, jbyteArray mac, jint macLen, jint conType,
    jbyteArray encoded, jintArray encodedLen)
{
    if (name == NULL) return JNI_FALSE;
    return encode_connect(env, ip, name, (*env)->GetArrayLength(env, name), mac, macLen, conType, encoded, encodedLen);
}

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclutilities_PclUtilities_decodeBroadcastNetworkResponseC(
    JNIEnv *env, jobject self, jbyteArray buf, jint bufSize, jbyteArray name, jint nameSize, jbyteArray mac, jint macSize)
{
    if (buf == NULL || name == NULL || mac == NULL || bufSize > (*env)->GetArrayLength(env, buf)) return JNI_FALSE;
    unsigned char *in = malloc(bufSize > 0 ? bufSize : 1);
    (*env)->GetByteArrayRegion(env, buf, 0, bufSize, (jbyte *) in);
    int found = 0, pos = 0;
    while (pos + 2 <= bufSize) {
        int tag = in[pos], len = in[pos + 1];
        if (pos + 2 + len > bufSize) { found = 0; break; }
        if (tag == TAG_NAME && len <= nameSize && len <= (*env)->GetArrayLength(env, name)) {
            (*env)->SetByteArrayRegion(env, name, 0, len, (jbyte *) in + pos + 2);
            found |= 1;
        } else if (tag == TAG_MAC && len == macSize && len <= (*env)->GetArrayLength(env, mac)) {
            (*env)->SetByteArrayRegion(env, mac, 0, len, (jbyte *) in + pos + 2);
            found |= 2;
        }
        pos += 2 + len;
    }
    free(in);
    return found == 3 && pos == bufSize ? JNI_TRUE : JNI_FALSE;
}

/* ---- link ---- */

#define SVC(name) Java_com_alnolix_pclservice_PclService_##name

JNIEXPORT void JNICALL SVC(StartPCLFromJNI)(JNIEnv *env, jobject self, jboolean logEnabled, jboolean lltEnabled, jstring serialPort)
{
    pthread_mutex_lock(&lock);
    st.pcl_started = 1;
    st.log_enabled = logEnabled;
    st.llt = lltEnabled;
    copy_jstring(env, serialPort, st.serial_port, sizeof(st.serial_port));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL SVC(StopPCLFromJNI)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    st.pcl_started = 0;
    st.serial_port[0] = 0;
    pthread_mutex_unlock(&lock);
}

static void terminal_reset(void)
{
    int i;
    st.printer_open = 0;
    st.bcr_open = 0;
    st.bcr_scanning = 0;
    for (i = 0; i < st.nmsgs; i++) free(st.msgs[i].data);
    st.nmsgs = 0;
    st.tms_pending = 0;
}

JNIEXPORT jstring JNICALL SVC(startServiceC)(JNIEnv *env, jobject self, jboolean logEnabled, jboolean isIp, jboolean isSsl)
{
    char text[96];
    pthread_mutex_lock(&lock);
    st.service_on = 1;
    st.is_ip = isIp;
    st.is_ssl = isSsl;
    st.log_enabled = logEnabled;
    memset(st.last, 0, sizeof(st.last));
    st.nbridges = 0;
    if (!st.clock_running) {
        /* the terminal's clock runs from 2000-01-01 00:00:00 until it is set */
        st.clock_offset = 946684800 - time(NULL);
        st.clock_running = 1;
    }
    snprintf(text, sizeof(text), "started link=%s%s", isIp ? "ip" : (st.serial_port[0] ? "serial" : "local"), isSsl ? "+ssl" : "");
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL SVC(stopServiceC)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    const char *text = st.service_on ? "stopped" : "not started";
    st.service_on = 0;
    terminal_reset();
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jboolean JNICALL SVC(stopPclC)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jboolean ret = running() ? JNI_TRUE : JNI_FALSE;
    st.service_on = 0;
    terminal_reset();
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jboolean JNICALL SVC(serverStatusC)(JNIEnv *env, jobject self, jbyteArray result)
{
    pthread_mutex_lock(&lock);
    jboolean ret = JNI_FALSE;
    if (running()) ret = answer(env, result, API_SERVER_STATUS, 0, NULL, 0);
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT void JNICALL SVC(enableLogC)(JNIEnv *env, jobject self, jboolean enable)
{
    st.log_enabled = enable;
}

JNIEXPORT jint JNICALL SVC(SetExchangeWaitTime1us)(JNIEnv *env, jobject self, jint t)
{
    if (t <= 0) return 0;
    st.exchange_wait = t;
    return 1;
}

static jint add_bridge(jint port, jint direction, int local)
{
    int i;
    jint ret;
    pthread_mutex_lock(&lock);
    for (i = 0; i < st.nbridges; i++)
        if (st.bridges[i].port == port && st.bridges[i].local == local) break;
    if (!running()) ret = -1;
    else if (port <= 0 || port > 65535 || direction < 0 || direction > 1) ret = -2;
    else if (i < st.nbridges) ret = -3;
    else if (st.nbridges == MAX_BRIDGES) ret = -4;
    else {
        st.bridges[st.nbridges].port = port;
        st.bridges[st.nbridges].direction = direction;
        st.bridges[st.nbridges].local = local;
        st.nbridges++;
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL SVC(AddDynamicBridge)(JNIEnv *env, jobject self, jint port, jint direction)
{
    return add_bridge(port, direction, 0);
}

JNIEXPORT jint JNICALL SVC(AddDynamicBridgeLocal)(JNIEnv *env, jobject self, jint port, jint direction)
{
    return add_bridge(port, direction, 1);
}

JNIEXPORT jboolean JNICALL SVC(getLastInfoC)(JNIEnv *env, jobject self, jlong api, jbyteArray response)
{
    pthread_mutex_lock(&lock);
    jboolean ret = JNI_FALSE;
    if (running() && api > 0 && api < API_MAX && st.last[api].called) {
        int cap = (*env)->GetArrayLength(env, response);
        int len = st.last[api].len + 1 < cap ? st.last[api].len + 1 : cap;
        unsigned char out[MAX_DATA + 1];
        out[0] = st.last[api].status;
        memcpy(out + 1, st.last[api].data, st.last[api].len);
        (*env)->SetByteArrayRegion(env, response, 0, len, (jbyte *) out);
        ret = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* ---- printer ---- */

#define BEGIN pthread_mutex_lock(&lock); jboolean ret = JNI_FALSE; if (running()) {
#define END } pthread_mutex_unlock(&lock); return ret;

JNIEXPORT jboolean JNICALL SVC(openPrinterC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    st.printer_open = 1;
    ret = answer(env, result, API_OPEN_PRINTER, 0, NULL, 0);
    END
}

JNIEXPORT jboolean JNICALL SVC(closePrinterC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    ret = answer(env, result, API_CLOSE_PRINTER, st.printer_open ? 0 : 1, NULL, 0);
    st.printer_open = 0;
    END
}

static int printer_ready(JNIEnv *env)
{
    return st.printer_open && property_int(env, "pclstandin.printer", 1);
}

JNIEXPORT jboolean JNICALL SVC(printTextC)(JNIEnv *env, jobject self, jbyteArray text, jbyteArray result)
{
    BEGIN
    unsigned char buf[MAX_DATA];
    int len = (*env)->GetArrayLength(env, text);
    if (len > MAX_DATA) len = MAX_DATA;
    (*env)->GetByteArrayRegion(env, text, 0, len, (jbyte *) buf);
    int n = 0;
    while (n < len && buf[n]) n++;
    ret = answer(env, result, API_PRINT_TEXT, printer_ready(env) ? 0 : 1, buf, n);
    END
}

/* A BMP is accepted when it starts with "BM" and holds the size that its header gives */
static int bmp_valid(const unsigned char *p, int size)
{
    if (p == NULL || size < 62 || p[0] != 'B' || p[1] != 'M') return 0;
    unsigned int file_size = p[2] | (p[3] << 8) | (p[4] << 16) | ((unsigned int) p[5] << 24);
    return file_size <= (unsigned int) size;
}

JNIEXPORT jboolean JNICALL SVC(printBitmapC)(JNIEnv *env, jobject self, jobject bmpBuf, jint size, jbyteArray result)
{
    BEGIN
    const unsigned char *p = (*env)->GetDirectBufferAddress(env, bmpBuf);
    unsigned char status = !bmp_valid(p, size) ? 2 : printer_ready(env) ? 0 : 1;
    ret = answer(env, result, API_PRINT_BITMAP, status, p, p ? (size < 62 ? size : 62) : 0);
    END
}

JNIEXPORT jboolean JNICALL SVC(storeLogoC)(JNIEnv *env, jobject self, jstring name, jint bitMode, jobject data, jint size, jbyteArray result)
{
    BEGIN
    char n[64];
    int i;
    copy_jstring(env, name, n, sizeof(n));
    const unsigned char *p = (*env)->GetDirectBufferAddress(env, data);
    for (i = 0; i < st.nlogos; i++)
        if (strcmp(st.logos[i].name, n) == 0) break;
    unsigned char status = 0;
    if (!bmp_valid(p, size) || strlen(n) > 8) status = 2;
    else if (i == MAX_LOGOS) status = 1;
    else {
        snprintf(st.logos[i].name, sizeof(st.logos[i].name), "%s", n);
        st.logos[i].size = size;
        if (i == st.nlogos) st.nlogos++;
    }
    ret = answer(env, result, API_STORE_LOGO, status, n, strlen(n));
    END
}

JNIEXPORT jboolean JNICALL SVC(printLogoC)(JNIEnv *env, jobject self, jstring name, jbyteArray result)
{
    BEGIN
    char n[64];
    int i;
    copy_jstring(env, name, n, sizeof(n));
    for (i = 0; i < st.nlogos; i++)
        if (strcmp(st.logos[i].name, n) == 0) break;
    ret = answer(env, result, API_PRINT_LOGO, i == st.nlogos ? 2 : printer_ready(env) ? 0 : 1, n, strlen(n));
    END
}

/* 0xFF while the printer is not open; else 0x40 printer not connected, 0x80 battery low */
JNIEXPORT jboolean JNICALL SVC(getPrinterStatusC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    unsigned char status = 0xFF;
    if (st.printer_open) {
        status = 0;
        if (!property_int(env, "pclstandin.printer", 1)) status |= 0x40;
        if (property_int(env, "pclstandin.battery", 100) < 20) status |= 0x80;
    }
    ret = answer(env, result, API_GET_PRINTER_STATUS, status, NULL, 0);
    END
}

JNIEXPORT jboolean JNICALL SVC(setPrinterFontC)(JNIEnv *env, jobject self, jbyteArray font, jbyteArray result)
{
    BEGIN
    int len = (*env)->GetArrayLength(env, font);
    if (len >= (int) sizeof(st.font)) len = sizeof(st.font) - 1;
    (*env)->GetByteArrayRegion(env, font, 0, len, (jbyte *) st.font);
    st.font[len] = 0;
    ret = answer(env, result, 0, strncmp(st.font, "/SYSTEM/", 8) == 0 ? 0 : 1, NULL, 0);
    END
}

/* ---- terminal facts and control ---- */

JNIEXPORT jboolean JNICALL SVC(getTerminalTimeC)(JNIEnv *env, jobject self, jbyteArray out)
{
    BEGIN
    time_t t = time(NULL) + st.clock_offset;
    struct tm tm;
    char text[16];
    gmtime_r(&t, &tm);
    strftime(text, sizeof(text), "%y%m%d%H%M%S", &tm);
    int len = (*env)->GetArrayLength(env, out);
    (*env)->SetByteArrayRegion(env, out, 0, len < 12 ? len : 12, (jbyte *) text);
    ret = JNI_TRUE;
    END
}

JNIEXPORT jboolean JNICALL SVC(setTerminalTimeC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    st.clock_offset = 0;
    ret = answer(env, result, 0, 0, NULL, 0);
    END
}

JNIEXPORT jboolean JNICALL SVC(getTerminalInfoC)(JNIEnv *env, jobject self, jbyteArray response)
{
    BEGIN
    /* serial number then product number, 4 bytes each, from the terminal's serial */
    unsigned long serial = strtoul(TERMINAL_SERIAL + 2, NULL, 10);
    unsigned long product = 0x0842;
    jbyte out[8] = { serial >> 24, serial >> 16, serial >> 8, serial, product >> 24, product >> 16, product >> 8, product };
    (*env)->SetByteArrayRegion(env, response, 0, 8, out);
    ret = JNI_TRUE;
    END
}

JNIEXPORT jboolean JNICALL SVC(getFullSerialNumberC)(JNIEnv *env, jobject self, jbyteArray out)
{
    BEGIN
    /* the serial is sent space padded to the buffer's length */
    int len = (*env)->GetArrayLength(env, out);
    jbyte *buf = malloc(len > 0 ? len : 1);
    memset(buf, ' ', len);
    int n = strlen(TERMINAL_SERIAL) < (size_t) len ? (int) strlen(TERMINAL_SERIAL) : len;
    memcpy(buf, TERMINAL_SERIAL, n);
    (*env)->SetByteArrayRegion(env, out, 0, len, buf);
    free(buf);
    ret = JNI_TRUE;
    END
}

JNIEXPORT jboolean JNICALL SVC(getTerminalComponentsC)(JNIEnv *env, jobject self, jstring path)
{
    BEGIN
    char p[1024];
    copy_jstring(env, path, p, sizeof(p));
    FILE *f = fopen(p, "w");
    if (f != NULL) {
        fputs(COMPONENTS, f);
        ret = fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
    }
    END
}

JNIEXPORT jboolean JNICALL SVC(resetTerminalC)(JNIEnv *env, jobject self, jint info)
{
    BEGIN
    terminal_reset();
    ret = JNI_TRUE;
    END
}

JNIEXPORT jboolean JNICALL SVC(powerOffTerminalC)(JNIEnv *env, jobject self, jint keepPrinterOn)
{
    BEGIN
    /* the terminal goes off: the PCL stops until the service is started again */
    terminal_reset();
    st.service_on = 0;
    ret = JNI_TRUE;
    END
}

JNIEXPORT jboolean JNICALL SVC(inputSimulC)(JNIEnv *env, jobject self, jbyteArray keys)
{
    BEGIN
    ret = keys != NULL && (*env)->GetArrayLength(env, keys) > 0 ? JNI_TRUE : JNI_FALSE;
    END
}

JNIEXPORT jboolean JNICALL SVC(launchM2OSShortcutC)(JNIEnv *env, jobject self, jbyteArray shortcut)
{
    BEGIN
    ret = shortcut != NULL && (*env)->GetArrayLength(env, shortcut) > 0 ? JNI_TRUE : JNI_FALSE;
    END
}

JNIEXPORT jboolean JNICALL SVC(setBacklightLockC)(JNIEnv *env, jobject self, jint isLocked, jbyteArray result)
{
    BEGIN
    st.backlight_lock = isLocked;
    ret = answer(env, result, 0, isLocked == 0 || isLocked == 1 ? 0 : 1, NULL, 0);
    END
}

JNIEXPORT jboolean JNICALL SVC(getBatteryLevelC)(JNIEnv *env, jobject self, jintArray level)
{
    BEGIN
    jint l = property_int(env, "pclstandin.battery", 100);
    (*env)->SetIntArrayRegion(env, level, 0, 1, &l);
    ret = JNI_TRUE;
    END
}

/* ---- payment ---- */

/* amount (8), currency (3), amount2 (8), currency2 (3) lead both layouts; the response code follows in TransactionOut */
#define AMOUNTS_LEN 22

static jboolean transaction(JNIEnv *env, jbyteArray in, jbyteArray out)
{
    unsigned char req[AMOUNTS_LEN], resp[AMOUNTS_LEN + 1];
    int i, approved = 0;
    if ((*env)->GetArrayLength(env, in) < AMOUNTS_LEN || (*env)->GetArrayLength(env, out) < AMOUNTS_LEN + 1) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, in, 0, AMOUNTS_LEN, (jbyte *) req);
    for (i = 0; i < 8; i++)
        if (req[i] >= '1' && req[i] <= '9') approved = 1;
    memcpy(resp, req, AMOUNTS_LEN);
    resp[AMOUNTS_LEN] = approved ? '0' : '7';
    (*env)->SetByteArrayRegion(env, out, 0, AMOUNTS_LEN + 1, (jbyte *) resp);
    record(API_DO_TRANSACTION, approved ? 0 : 1, resp, AMOUNTS_LEN + 1);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL SVC(doTransactionC)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out)
{
    BEGIN
    ret = transaction(env, in, out);
    END
}

JNIEXPORT jboolean JNICALL SVC(doTransactionExC)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out, jint appNumber,
                                                  jbyteArray inBuffer, jlong inBufferSize, jbyteArray outBuffer, jlongArray outBufferSize)
{
    BEGIN
    ret = transaction(env, in, out);
    if (ret) {
        /* the application answers with the data it was given */
        jlong n = 0;
        if (inBuffer != NULL) {
            n = inBufferSize < (*env)->GetArrayLength(env, inBuffer) ? inBufferSize : (*env)->GetArrayLength(env, inBuffer);
            if (n > (*env)->GetArrayLength(env, outBuffer)) n = (*env)->GetArrayLength(env, outBuffer);
            if (n < 0) n = 0;
            jbyte *tmp = malloc(n > 0 ? n : 1);
            (*env)->GetByteArrayRegion(env, inBuffer, 0, n, tmp);
            (*env)->SetByteArrayRegion(env, outBuffer, 0, n, tmp);
            free(tmp);
        }
        (*env)->SetLongArrayRegion(env, outBufferSize, 0, 1, &n);
    }
    END
}

/* ---- TMS ---- */

JNIEXPORT jboolean JNICALL SVC(doUpdateC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    int ok = st.tms_ip[0] != 0;
    if (ok) st.tms_pending = 1;
    ret = answer(env, result, API_DO_UPDATE, ok ? 0 : 1, st.tms_ip, strlen(st.tms_ip));
    END
}

JNIEXPORT jboolean JNICALL SVC(doTmsInstallC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    ret = answer(env, result, 0, st.tms_pending ? 0 : 1, NULL, 0);
    st.tms_pending = 0;
    END
}

JNIEXPORT jboolean JNICALL SVC(doTmsCancelC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    ret = answer(env, result, 0, st.tms_pending ? 0 : 1, NULL, 0);
    st.tms_pending = 0;
    END
}

JNIEXPORT jboolean JNICALL SVC(writeTmsParamC)(JNIEnv *env, jobject self, jstring ip, jstring port, jstring id, jstring profile, jbyteArray result)
{
    BEGIN
    int i;
    copy_jstring(env, ip, st.tms_ip, sizeof(st.tms_ip));
    copy_jstring(env, port, st.tms_port, sizeof(st.tms_port));
    copy_jstring(env, id, st.tms_id, sizeof(st.tms_id));
    copy_jstring(env, profile, st.tms_current, sizeof(st.tms_current));
    for (i = 0; i < st.nprofiles; i++)
        if (strcmp(st.tms_profiles[i], st.tms_current) == 0) break;
    if (i == st.nprofiles && st.nprofiles < MAX_PROFILES && st.tms_current[0])
        strcpy(st.tms_profiles[st.nprofiles++], st.tms_current);
    ret = answer(env, result, 0, 0, NULL, 0);
    END
}

static void append(JNIEnv *env, jobject sb, const char *s)
{
    if (sb == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, sb);
    jmethodID m = (*env)->GetMethodID(env, cls, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->CallObjectMethod(env, sb, m, (*env)->NewStringUTF(env, s));
}

JNIEXPORT jboolean JNICALL SVC(readTmsParamC)(JNIEnv *env, jobject self, jobject ip, jobject port, jobject id,
                                               jobjectArray profiles, jobject current, jbyteArray result)
{
    BEGIN
    int i, n = (*env)->GetArrayLength(env, profiles);
    append(env, ip, st.tms_ip);
    append(env, port, st.tms_port);
    append(env, id, st.tms_id);
    for (i = 0; i < st.nprofiles && i < n; i++)
        append(env, (*env)->GetObjectArrayElement(env, profiles, i), st.tms_profiles[i]);
    append(env, current, st.tms_current);
    ret = answer(env, result, 0, 0, NULL, 0);
    END
}

/* ---- messages: the terminal's application gives back what it was sent ---- */

JNIEXPORT jboolean JNICALL SVC(sendMessageC)(JNIEnv *env, jobject self, jbyteArray msg, jint size, jintArray sent)
{
    BEGIN
    if (size > 0 && size <= (*env)->GetArrayLength(env, msg) && st.nmsgs < MAX_MSGS) {
        unsigned char *copy = malloc(size);
        (*env)->GetByteArrayRegion(env, msg, 0, size, (jbyte *) copy);
        st.msgs[st.nmsgs].data = copy;
        st.msgs[st.nmsgs++].len = size;
        record(API_SEND_MESSAGE, 0, copy, size);
        (*env)->SetIntArrayRegion(env, sent, 0, 1, &size);
        ret = JNI_TRUE;
    }
    END
}

JNIEXPORT jboolean JNICALL SVC(receiveMessageC)(JNIEnv *env, jobject self, jbyteArray msg, jint size, jintArray received)
{
    BEGIN
    jint n = 0;
    if (st.nmsgs > 0) {
        n = st.msgs[0].len < size ? st.msgs[0].len : size;
        (*env)->SetByteArrayRegion(env, msg, 0, n, (jbyte *) st.msgs[0].data);
        record(API_RECEIVE_MESSAGE, 0, st.msgs[0].data, n);
        free(st.msgs[0].data);
        memmove(st.msgs, st.msgs + 1, (st.nmsgs - 1) * sizeof(st.msgs[0]));
        st.nmsgs--;
        ret = JNI_TRUE;
    }
    (*env)->SetIntArrayRegion(env, received, 0, 1, &n);
    END
}

JNIEXPORT jboolean JNICALL SVC(flushMessagesC)(JNIEnv *env, jobject self)
{
    BEGIN
    int i;
    for (i = 0; i < st.nmsgs; i++) free(st.msgs[i].data);
    st.nmsgs = 0;
    ret = JNI_TRUE;
    END
}

/* ---- barcode reader ---- */

JNIEXPORT jboolean JNICALL SVC(openBarcodeC)(JNIEnv *env, jobject self, jint timeout, jbyteArray result)
{
    BEGIN
    st.bcr_open = timeout > 0;
    if (st.bcr_open) st.bcr_timeout = timeout;
    ret = answer(env, result, 0, st.bcr_open ? 0 : 1, NULL, 0);
    END
}

JNIEXPORT jboolean JNICALL SVC(closeBarcodeC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    ret = answer(env, result, 0, st.bcr_open ? 0 : 1, NULL, 0);
    st.bcr_open = 0;
    st.bcr_scanning = 0;
    END
}

/* A reader setting: refused (status 1) while the reader is closed or when the value is out of range */
#define BCR_SET(name, field, lo, hi) \
JNIEXPORT jboolean JNICALL SVC(name)(JNIEnv *env, jobject self, jint value, jbyteArray result) \
{ \
    BEGIN \
    int ok = st.bcr_open && value >= (lo) && value <= (hi); \
    if (ok) st.field = value; \
    ret = answer(env, result, 0, ok ? 0 : 1, NULL, 0); \
    END \
}

BCR_SET(bcrSetReaderModeC, bcr_reader_mode, 0, 2)
BCR_SET(bcrSetGoodScanBeepC, bcr_good_beep, 0, 2)
BCR_SET(bcrEnableTriggerC, bcr_trigger, 0, 1)
BCR_SET(bcrSetImagerModeC, bcr_imager_mode, 0, 2)
BCR_SET(bcrSetLightingModeC, bcr_lighting, 0, 2)
BCR_SET(bcrSetNonVolatileModeC, bcr_non_volatile, 0, 1)

static jboolean bcr_scan(JNIEnv *env, jbyteArray result, int scanning)
{
    int ok = st.bcr_open;
    if (ok) st.bcr_scanning = scanning;
    return answer(env, result, 0, ok ? 0 : 1, NULL, 0);
}

JNIEXPORT jboolean JNICALL SVC(bcrStartScanC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    ret = bcr_scan(env, result, 1);
    END
}

JNIEXPORT jboolean JNICALL SVC(bcrStopScanC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    ret = bcr_scan(env, result, 0);
    END
}

JNIEXPORT jboolean JNICALL SVC(bcrSetBeepC)(JNIEnv *env, jobject self, jint freq, jint duration, jbyteArray result)
{
    BEGIN
    int ok = st.bcr_open && freq > 0 && duration > 0;
    if (ok) { st.bcr_beep_freq = freq; st.bcr_beep_duration = duration; }
    ret = answer(env, result, 0, ok ? 0 : 1, NULL, 0);
    END
}

JNIEXPORT jboolean JNICALL SVC(bcrSoftResetC)(JNIEnv *env, jobject self, jbyteArray result)
{
    BEGIN
    int ok = st.bcr_open;
    if (ok) {
        st.bcr_scanning = st.bcr_reader_mode = st.bcr_good_beep = st.bcr_trigger = 0;
        st.bcr_imager_mode = st.bcr_beep_freq = st.bcr_beep_duration = st.bcr_lighting = 0;
        memset(st.bcr_symbologies, 0, sizeof(st.bcr_symbologies));
    }
    ret = answer(env, result, 0, ok ? 0 : 1, NULL, 0);
    END
}

static jboolean symbologies(JNIEnv *env, jintArray arr, jint n, jbyteArray result, int api, int enable)
{
    unsigned char ids[MAX_SYMB];
    int i, ok = st.bcr_open && n > 0 && n <= MAX_SYMB && n <= (*env)->GetArrayLength(env, arr);
    if (ok) {
        jint v[MAX_SYMB];
        (*env)->GetIntArrayRegion(env, arr, 0, n, v);
        for (i = 0; i < n; i++) {
            if (v[i] <= 0 || v[i] >= MAX_SYMB) ok = 0;
            else ids[i] = (unsigned char) v[i];
        }
        if (ok)
            for (i = 0; i < n; i++) st.bcr_symbologies[ids[i]] = enable;
    }
    return answer(env, result, api, ok ? 0 : 1, ids, ok ? n : 0);
}

JNIEXPORT jboolean JNICALL SVC(bcrEnableSymbologiesC)(JNIEnv *env, jobject self, jintArray arr, jint n, jbyteArray result)
{
    BEGIN
    ret = symbologies(env, arr, n, result, API_BCR_ENABLE_SYMBOLOGIES, 1);
    END
}

JNIEXPORT jboolean JNICALL SVC(bcrDisableSymbologiesC)(JNIEnv *env, jobject self, jintArray arr, jint n, jbyteArray result)
{
    BEGIN
    ret = symbologies(env, arr, n, result, API_BCR_DISABLE_SYMBOLOGIES, 0);
    END
}

static jboolean give_text(JNIEnv *env, jbyteArray out, jint len, const char *text)
{
    int n = strlen(text) + 1;
    if (!st.bcr_open || len < n || (*env)->GetArrayLength(env, out) < n) return JNI_FALSE;
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) text);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL SVC(getFirmwareVersionC)(JNIEnv *env, jobject self, jbyteArray out, jint len)
{
    BEGIN
    ret = give_text(env, out, len, BCR_FIRMWARE);
    END
}

JNIEXPORT jboolean JNICALL SVC(bcrGetSettingsVersionC)(JNIEnv *env, jobject self, jbyteArray out, jint len)
{
    BEGIN
    ret = give_text(env, out, len, st.bcr_settings_version);
    END
}

JNIEXPORT jboolean JNICALL SVC(bcrSetSettingsVersionC)(JNIEnv *env, jobject self, jbyteArray version, jbyteArray result)
{
    BEGIN
    int len = (*env)->GetArrayLength(env, version), ok = st.bcr_open && len > 0 && len < (int) sizeof(st.bcr_settings_version);
    if (ok) {
        (*env)->GetByteArrayRegion(env, version, 0, len, (jbyte *) st.bcr_settings_version);
        st.bcr_settings_version[len] = 0;
    }
    ret = answer(env, result, 0, ok ? 0 : 1, NULL, 0);
    END
}
