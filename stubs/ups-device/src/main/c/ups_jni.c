/*
 * Stand-in UPS device: the driver entry points that the Java side loads, all answered by the
 * device model. brasanex.lib.LibUsb (HID reports), brasanex.lib.WinLibUsb (values by driver tag)
 * and monitor1.WindowsUSB (text commands).
 */
#include "ups.h"

#include <jni.h>
#include <string.h>

#define HID_HANDLE 0x4850L
#define TEXT_SERIAL "GASV07D00001"

static int hid_open;

static int matches(JNIEnv *env, jshortArray matchers, jint count, int vid, int pid)
{
	int found = 0;
	jsize n = matchers == NULL ? 0 : (*env)->GetArrayLength(env, matchers);
	jshort *m;
	if (n == 0)
		return 0;
	m = (*env)->GetShortArrayElements(env, matchers, NULL);
	for (int i = 0; i < count && 2 * i + 1 < n; i++) {
		int mv = m[2 * i] & 0xFFFF, mp = m[2 * i + 1] & 0xFFFF;
		if (mv == vid && (mp == 0xFFFF || mp == 0 || mp == pid))
			found = 1;
	}
	(*env)->ReleaseShortArrayElements(env, matchers, m, JNI_ABORT);
	return found;
}

static int hid_present(JNIEnv *env, jshortArray matchers, jint count)
{
	return !ups_unplugged() && matches(env, matchers, count, UPS_VID, UPS_PID);
}

static void set_string(JNIEnv *env, jobject obj, const char *setter, const char *value)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, c, setter, "(Ljava/lang/String;)V");
	if (m != NULL)
		(*env)->CallVoidMethod(env, obj, m, (*env)->NewStringUTF(env, value));
}

static int fill_device(JNIEnv *env, jobjectArray datas, jint size)
{
	jobject d;
	jmethodID m;
	if (size < 1 || datas == NULL || (*env)->GetArrayLength(env, datas) < 1)
		return 0;
	d = (*env)->GetObjectArrayElement(env, datas, 0);
	if (d == NULL)
		return 0;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, d), "setVendorId", "(I)V");
	if (m != NULL)
		(*env)->CallVoidMethod(env, d, m, (jint) UPS_VID);
	set_string(env, d, "setSerialNumber", ups_string(3));
	set_string(env, d, "setVendorName", ups_string(1));
	set_string(env, d, "setDeviceName", ups_string(2));
	set_string(env, d, "setDeviceDesc", "HID UPS");
	return 1;
}

/* the device at index among those of vendor vid (0: any) with the serial number (empty: any) */
static int hid_select(JNIEnv *env, jint vid, jint index, jstring serial)
{
	int ok = !ups_unplugged() && index == 0 && (vid == 0 || vid == UPS_VID);
	if (ok && serial != NULL) {
		const char *sn = (*env)->GetStringUTFChars(env, serial, NULL);
		ok = sn[0] == '\0' || strcmp(sn, ups_string(3)) == 0;
		(*env)->ReleaseStringUTFChars(env, serial, sn);
	}
	return ok;
}

static jint copy_out(JNIEnv *env, jbyteArray buf, jint cap, const void *src, int len)
{
	if (len > cap)
		len = cap;
	if (len > (*env)->GetArrayLength(env, buf))
		len = (*env)->GetArrayLength(env, buf);
	(*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *) src);
	return len;
}

/* ---- brasanex.lib.LibUsb ---- */

JNIEXPORT jlong JNICALL Java_brasanex_lib_LibUsb_open(JNIEnv *env, jobject self, jshortArray matchers, jint count)
{
	if (!hid_present(env, matchers, count))
		return 0;
	hid_open = 1;
	return HID_HANDLE;
}

JNIEXPORT jlong JNICALL Java_brasanex_lib_LibUsb_openUsb(JNIEnv *env, jobject self, jint vid, jint index, jstring serial,
	jshortArray matchers, jint count)
{
	if (!hid_present(env, matchers, count) || !hid_select(env, vid, index, serial))
		return 0;
	hid_open = 1;
	return HID_HANDLE;
}

JNIEXPORT void JNICALL Java_brasanex_lib_LibUsb_close(JNIEnv *env, jobject self, jlong handle)
{
	if (handle == HID_HANDLE)
		hid_open = 0;
}

static int valid(jlong handle)
{
	return handle == HID_HANDLE && hid_open && !ups_unplugged();
}

JNIEXPORT jshort JNICALL Java_brasanex_lib_LibUsb_getVendorId(JNIEnv *env, jobject self, jlong handle)
{
	return valid(handle) ? (jshort) UPS_VID : 0;
}

JNIEXPORT jshort JNICALL Java_brasanex_lib_LibUsb_getProductId(JNIEnv *env, jobject self, jlong handle)
{
	return valid(handle) ? (jshort) UPS_PID : 0;
}

JNIEXPORT jint JNICALL Java_brasanex_lib_LibUsb_getHidDesc(JNIEnv *env, jobject self, jlong handle, jbyteArray buf, jint len)
{
	int n;
	const unsigned char *d = ups_hid_descriptor(&n);
	return valid(handle) ? copy_out(env, buf, len, d, n) : -1;
}

JNIEXPORT jint JNICALL Java_brasanex_lib_LibUsb_getReportDesc(JNIEnv *env, jobject self, jlong handle, jbyteArray buf, jint len)
{
	int n;
	const unsigned char *d = ups_report_descriptor(&n);
	return valid(handle) ? copy_out(env, buf, len, d, n) : -1;
}

/* type 2: feature report */
JNIEXPORT jint JNICALL Java_brasanex_lib_LibUsb_getReport(JNIEnv *env, jobject self, jlong handle, jint type, jint id,
	jbyteArray buf, jint len)
{
	unsigned char r[64];
	int n;
	if (!valid(handle) || type != 2)
		return -1;
	n = ups_get_feature(id, r, sizeof(r));
	return n < 0 ? -1 : copy_out(env, buf, len, r, n);
}

JNIEXPORT jint JNICALL Java_brasanex_lib_LibUsb_setReport(JNIEnv *env, jobject self, jlong handle, jint type, jint id,
	jbyteArray buf, jint len)
{
	unsigned char r[64];
	if (!valid(handle) || type != 2 || len < 1 || len > (jint) sizeof(r) || len > (*env)->GetArrayLength(env, buf))
		return -1;
	(*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *) r);
	r[0] = id;
	return ups_set_feature(r, len);
}

JNIEXPORT jint JNICALL Java_brasanex_lib_LibUsb_getIndexString(JNIEnv *env, jobject self, jlong handle, jint index,
	jbyteArray buf, jint len)
{
	const char *s = ups_string(index);
	if (!valid(handle) || s == NULL)
		return -1;
	return copy_out(env, buf, len, s, strlen(s));
}

JNIEXPORT jint JNICALL Java_brasanex_lib_LibUsb_findUsb(JNIEnv *env, jobject self, jobjectArray datas, jint size,
	jshortArray matchers, jint count)
{
	return hid_present(env, matchers, count) ? fill_device(env, datas, size) : 0;
}

/* ---- brasanex.lib.WinLibUsb ---- */

static jint delay_ms;

JNIEXPORT jint JNICALL Java_brasanex_lib_WinLibUsb_findUsb(JNIEnv *env, jobject self, jobjectArray datas, jint size,
	jshortArray matchers, jint count)
{
	return hid_present(env, matchers, count) ? fill_device(env, datas, size) : 0;
}

JNIEXPORT jlong JNICALL Java_brasanex_lib_WinLibUsb_createHandle(JNIEnv *env, jobject self)
{
	return HID_HANDLE;
}

JNIEXPORT jint JNICALL Java_brasanex_lib_WinLibUsb_connect(JNIEnv *env, jobject self, jint vid, jint index, jstring serial,
	jlong handle)
{
	if (handle != HID_HANDLE || !hid_select(env, vid, index, serial))
		return 7;
	hid_open = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_brasanex_lib_WinLibUsb_disconnect(JNIEnv *env, jobject self, jlong handle)
{
	if (handle != HID_HANDLE)
		return 7;
	hid_open = 0;
	return 0;
}

JNIEXPORT jboolean JNICALL Java_brasanex_lib_WinLibUsb_expiredAllData(JNIEnv *env, jobject self, jlong handle)
{
	return valid(handle) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_brasanex_lib_WinLibUsb_getValue(JNIEnv *env, jobject self, jlong handle, jint tag, jobject data)
{
	long value = 0;
	const char *str;
	jclass c;
	int rc;
	if (!valid(handle))
		return 7;
	rc = ups_tag_value(tag, &value, &str);
	if (rc != 0)
		return rc;
	c = (*env)->GetObjectClass(env, data);
	if (str != NULL) {
		(*env)->SetIntField(env, data, (*env)->GetFieldID(env, c, "varType", "I"), 5);
		(*env)->SetObjectField(env, data, (*env)->GetFieldID(env, c, "str", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, str));
	} else {
		(*env)->SetIntField(env, data, (*env)->GetFieldID(env, c, "varType", "I"), 2);
		(*env)->SetLongField(env, data, (*env)->GetFieldID(env, c, "lValue", "J"), value);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_brasanex_lib_WinLibUsb_setValue(JNIEnv *env, jobject self, jlong handle, jint tag, jint value)
{
	return valid(handle) ? ups_tag_set(tag, value) : 7;
}

JNIEXPORT jint JNICALL Java_brasanex_lib_WinLibUsb_getString(JNIEnv *env, jobject self, jlong handle, jint index,
	jbyteArray buf, jint len)
{
	const char *s = ups_string(index);
	if (!valid(handle))
		return 7;
	return s == NULL ? -1 : copy_out(env, buf, len, s, strlen(s));
}

JNIEXPORT jint JNICALL Java_brasanex_lib_WinLibUsb_getDelay(JNIEnv *env, jobject self)
{
	return delay_ms;
}

JNIEXPORT void JNICALL Java_brasanex_lib_WinLibUsb_setDelay(JNIEnv *env, jobject self, jint value)
{
	delay_ms = value;
}

/* ---- monitor1.WindowsUSB: one text-command UPS, opened by the search; handle = index + 1 ---- */

static int text_found, text_open;

static int text_valid(jlong handle)
{
	return handle == 1 && text_open && !ups_unplugged();
}

JNIEXPORT void JNICALL Java_monitor1_WindowsUSB_Init(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_monitor1_WindowsUSB_Init2(JNIEnv *env, jobject self, jint version)
{
}

JNIEXPORT jint JNICALL Java_monitor1_WindowsUSB_searchUSBDevices(JNIEnv *env, jobject self)
{
	text_found = !ups_unplugged();
	text_open = text_found;
	return text_found;
}

JNIEXPORT jlong JNICALL Java_monitor1_WindowsUSB_getHandleByIndex(JNIEnv *env, jobject self, jint index)
{
	return index == 0 && text_open ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_monitor1_WindowsUSB_getVendorIdByIndex(JNIEnv *env, jobject self, jint index)
{
	return index == 0 && text_found ? UPS_TEXT_VID : 0;
}

JNIEXPORT jint JNICALL Java_monitor1_WindowsUSB_getProductIdByIndex(JNIEnv *env, jobject self, jint index)
{
	return index == 0 && text_found ? UPS_TEXT_PID : 0;
}

JNIEXPORT jstring JNICALL Java_monitor1_WindowsUSB_getSeviralNumByIndex(JNIEnv *env, jobject self, jint index)
{
	return index == 0 && text_found ? (*env)->NewStringUTF(env, TEXT_SERIAL) : NULL;
}

JNIEXPORT jint JNICALL Java_monitor1_WindowsUSB_getVendorIdByDev(JNIEnv *env, jobject self, jlong handle)
{
	return text_valid(handle) ? UPS_TEXT_VID : 0;
}

JNIEXPORT jint JNICALL Java_monitor1_WindowsUSB_getProductIdByDev(JNIEnv *env, jobject self, jlong handle)
{
	return text_valid(handle) ? UPS_TEXT_PID : 0;
}

JNIEXPORT jstring JNICALL Java_monitor1_WindowsUSB_getSeviralNumberByDev(JNIEnv *env, jobject self, jlong handle)
{
	return text_valid(handle) ? (*env)->NewStringUTF(env, TEXT_SERIAL) : NULL;
}

static int text_match(JNIEnv *env, jstring serial, jint pid, jint vid)
{
	int ok = !ups_unplugged() && pid == UPS_TEXT_PID && vid == UPS_TEXT_VID;
	if (ok && serial != NULL) {
		const char *sn = (*env)->GetStringUTFChars(env, serial, NULL);
		/* the serial number as found, or without its GASV07D prefix, or none */
		ok = sn[0] == '\0' || strcmp(sn, TEXT_SERIAL) == 0 || strcmp(sn, TEXT_SERIAL + 7) == 0;
		(*env)->ReleaseStringUTFChars(env, serial, sn);
	}
	return ok;
}

JNIEXPORT jlong JNICALL Java_monitor1_WindowsUSB_findDevice(JNIEnv *env, jobject self, jint pid, jint vid, jstring serial)
{
	if (!text_match(env, serial, pid, vid))
		return 0;
	text_found = text_open = 1;
	return 1;
}

JNIEXPORT jint JNICALL Java_monitor1_WindowsUSB_findUSBDevices(JNIEnv *env, jobject self, jstring serial, jint pid, jint vid,
	jint index)
{
	if (index != 0 || !text_match(env, serial, pid, vid))
		return 0;
	text_found = text_open = 1;
	return 1;
}

JNIEXPORT jstring JNICALL Java_monitor1_WindowsUSB_OrderUPS(JNIEnv *env, jobject self, jstring command, jint cmdLen,
	jint replyLen, jlong handle)
{
	char cmd[64], reply[128];
	const char *c;
	int n, len;
	if (!text_valid(handle) || command == NULL)
		return NULL;
	c = (*env)->GetStringUTFChars(env, command, NULL);
	len = cmdLen < (jint) sizeof(cmd) - 1 ? cmdLen : (jint) sizeof(cmd) - 1;
	if (len > (int) strlen(c))
		len = strlen(c);
	memcpy(cmd, c, len);
	cmd[len] = '\0';
	(*env)->ReleaseStringUTFChars(env, command, c);
	n = ups_text_command(cmd, reply, sizeof(reply));
	if (replyLen >= 0 && n > replyLen)
		n = replyLen;
	reply[n] = '\0';
	return (*env)->NewStringUTF(env, reply);
}

JNIEXPORT void JNICALL Java_monitor1_WindowsUSB_closeUSB(JNIEnv *env, jobject self, jlong handle)
{
	if (handle == 1)
		text_open = 0;
}

JNIEXPORT void JNICALL Java_monitor1_WindowsUSB_freeList(JNIEnv *env, jobject self)
{
	text_found = 0;
	text_open = 0;
}
