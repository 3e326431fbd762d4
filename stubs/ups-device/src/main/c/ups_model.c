/*
 * Stand-in UPS device: the model behind every interface. Values are those of a 1500 VA, 230 V UPS
 * on mains; writes of the shutdown/startup delays switch its output after the delay, a battery
 * test runs for a few seconds and then passes. The forced-reboot and schedule settings are held as
 * written: on mains the output comes back after the startup delay either way.
 */
#include "ups.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* report ids of the feature reports */
enum { R_STRINGS = 1, R_SUMMARY, R_BATTERY, R_STATUS, R_OFFDELAY, R_ONDELAY, R_INPUT, R_OUTPUT, R_POWER,
       R_TEST = 10, R_FLOW, R_OUTLET_OFF, R_OUTLET_ON, R_OUTLET_STATUS, R_SCHEDULE, R_REBOOT };

#define UNIT_VOLT 0x67, 0x21, 0xD1, 0xF0, 0x00
#define UNIT_AMPERE 0x67, 0x01, 0x00, 0x10, 0x00
#define UNIT_KELVIN 0x67, 0x01, 0x00, 0x01, 0x00
#define UNIT_HERTZ 0x66, 0x01, 0xF0
#define UNIT_SECOND 0x66, 0x01, 0x10
#define UNIT_NONE 0x65, 0x00, 0x55, 0x00
#define FEATURE_VAR 0xB1, 0x02
#define FEATURE_CONST 0xB1, 0x03
#define LOG_0_255 0x15, 0x00, 0x26, 0xFF, 0x00
#define LOG_0_32767 0x15, 0x00, 0x26, 0xFF, 0x7F
#define LOG_M1_32767 0x15, 0xFF, 0x26, 0xFF, 0x7F

static const unsigned char report_desc[] = {
	0x05, 0x84, 0x09, 0x04, 0xA1, 0x01,                 /* Power Device: UPS, application */
	  0x09, 0x24, 0xA1, 0x00,                           /* PowerSummary */
	    0x85, R_STRINGS, 0x75, 0x08, LOG_0_255, UNIT_NONE,
	    0x09, 0xFD, 0x09, 0xFE, 0x09, 0xFF, 0x95, 0x03, FEATURE_CONST,   /* iManufacturer, iProduct, iSerialNumber */
	    0x06, 0xFF, 0xFF, 0x09, 0xF0, 0x09, 0xF1, 0x09, 0xF3, 0x95, 0x03, FEATURE_CONST, /* iModel, iVersion, iPartNumber */
	    0x05, 0x84, 0x85, R_SUMMARY, 0x95, 0x01, 0x75, 0x10, LOG_0_32767,
	    0x09, 0x30, UNIT_VOLT, 0x55, 0x06, FEATURE_CONST,   /* Voltage (battery), 0.1 V */
	    0x09, 0x36, UNIT_KELVIN, 0x55, 0x00, FEATURE_CONST, /* Temperature, K */
	    0x09, 0x35, UNIT_NONE, 0x75, 0x08, 0x25, 0x64, FEATURE_CONST, /* PercentLoad */
	    0x05, 0x85, 0x85, R_BATTERY,
	    0x09, 0x66, FEATURE_CONST,                        /* RemainingCapacity, % */
	    0x09, 0x68, 0x75, 0x10, LOG_0_32767, UNIT_SECOND, FEATURE_CONST, /* RunTimeToEmpty, s */
	    0x09, 0x29, 0x75, 0x08, 0x25, 0x64, UNIT_NONE, FEATURE_VAR,      /* RemainingCapacityLimit, % */
	    0x05, 0x84, 0x09, 0x02, 0xA1, 0x02,               /* PresentStatus */
	      0x85, R_STATUS, 0x75, 0x01, 0x15, 0x00, 0x25, 0x01,
	      0x05, 0x85, 0x09, 0xD0, 0x09, 0x44, 0x09, 0x45, 0x09, 0x42, 0x09, 0x4B, 0x95, 0x05, FEATURE_CONST,
	      0x05, 0x84, 0x09, 0x61, 0x09, 0x69, 0x09, 0x65, 0x95, 0x03, FEATURE_CONST,
	    0xC0,
	    0x85, R_OFFDELAY, 0x95, 0x01, 0x75, 0x10, LOG_M1_32767, UNIT_SECOND,
	    0x09, 0x57, FEATURE_VAR,                          /* DelayBeforeShutdown, s */
	    0x85, R_ONDELAY, 0x09, 0x56, FEATURE_VAR,         /* DelayBeforeStartup, s */
	    0x85, R_SCHEDULE, 0x75, 0x08, 0x15, 0x00, 0x25, 0x01, UNIT_NONE,
	    0x06, 0xFF, 0xFF, 0x09, 0x48, FEATURE_VAR, 0x05, 0x84, /* Schedule_MGE */
	  0xC0,
	  0x09, 0x10, 0xA1, 0x00,                           /* BatterySystem */
	    0x85, R_TEST, 0x75, 0x08, 0x15, 0x00, 0x25, 0x06, UNIT_NONE,
	    0x09, 0x58, FEATURE_VAR,                          /* Test */
	  0xC0,
	  0x09, 0x1E, 0xA1, 0x00,                           /* Flow: nominal values */
	    0x85, R_FLOW, 0x75, 0x10, LOG_0_32767,
	    0x09, 0x40, UNIT_VOLT, 0x55, 0x07, FEATURE_CONST, /* ConfigVoltage, V */
	    0x09, 0x42, UNIT_HERTZ, 0x55, 0x0F, FEATURE_CONST, /* ConfigFrequency, 0.1 Hz */
	    UNIT_NONE,
	    0x09, 0x43, 0x09, 0x44, 0x95, 0x02, FEATURE_CONST, /* ConfigApparentPower VA, ConfigActivePower W */
	  0xC0,
	  0x09, 0x16, 0xA1, 0x00,                           /* PowerConverter */
	    0x09, 0x1A, 0xA1, 0x00,                         /* Input */
	      0x85, R_INPUT, 0x95, 0x01, 0x75, 0x10, LOG_0_32767,
	      0x09, 0x30, UNIT_VOLT, 0x55, 0x07, FEATURE_CONST, /* Voltage, V */
	      0x09, 0x32, UNIT_HERTZ, 0x55, 0x0F, FEATURE_CONST, /* Frequency, 0.1 Hz */
	    0xC0,
	    0x09, 0x1C, 0xA1, 0x00,                         /* Output */
	      0x85, R_OUTPUT,
	      0x09, 0x30, UNIT_VOLT, 0x55, 0x07, FEATURE_CONST,
	      0x09, 0x32, UNIT_HERTZ, 0x55, 0x0F, FEATURE_CONST,
	      0x85, R_POWER, UNIT_NONE,
	      0x09, 0x34, 0x09, 0x33, 0x95, 0x02, FEATURE_CONST, /* ActivePower W, ApparentPower VA */
	      0x09, 0x31, 0x95, 0x01, UNIT_AMPERE, 0x55, 0x0F, FEATURE_CONST, /* Current, 0.1 A */
	      0x85, R_REBOOT, 0x75, 0x08, 0x15, 0x00, 0x25, 0x01, UNIT_NONE,
	      0x06, 0xFF, 0xFF, 0x09, 0x44, FEATURE_VAR, 0x05, 0x84, /* ForcedReboot_MGE */
	    0xC0,
	  0xC0,
	  0x09, 0x18, 0xA1, 0x00,                           /* OutletSystem */
	    0x09, 0x20, 0xA1, 0x82,                         /* Outlet [2]: the switchable outlet */
	      0x85, R_OUTLET_OFF, 0x75, 0x10, LOG_M1_32767, UNIT_SECOND,
	      0x09, 0x57, FEATURE_VAR,
	      0x85, R_OUTLET_ON, 0x09, 0x56, FEATURE_VAR,
	      0x09, 0x02, 0xA1, 0x02,                       /* PresentStatus */
	        0x85, R_OUTLET_STATUS, 0x75, 0x01, 0x15, 0x00, 0x25, 0x01, UNIT_NONE,
	        0x09, 0x6B, 0x09, 0x6C, 0x95, 0x02, FEATURE_CONST, /* SwitchOnOff, Switchable */
	        0x95, 0x06, FEATURE_CONST,                  /* padding */
	      0xC0,
	    0xC0,
	  0xC0,
	0xC0
};

static unsigned char hid_desc[9] = { 0x09, 0x21, 0x10, 0x01, 0x00, 0x01, 0x22, 0, 0 };

static const char *strings[] = { NULL, "Stand-in Power", "Stand-in UPS 1500", "SU15000001", "SU 1500", "1.02", "SU1500-230" };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int output_on = 1, outlet_on = 1;
static long long off_at = -1, on_at = -1, outlet_off_at = -1, outlet_on_at = -1, test_done_at = -1;
static int test_result = 6;	/* 6: no test initiated */
static int capacity_limit = 10;
static int schedule, forced_reboot;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* applies the timers that have run out */
static void tick(long long now)
{
	if (off_at >= 0 && now >= off_at) { output_on = 0; outlet_on = 0; off_at = -1; }
	if (on_at >= 0 && now >= on_at) { output_on = 1; outlet_on = 1; on_at = -1; }
	if (outlet_off_at >= 0 && now >= outlet_off_at) { outlet_on = 0; outlet_off_at = -1; }
	if (outlet_on_at >= 0 && now >= outlet_on_at) { outlet_on = 1; outlet_on_at = -1; }
	if (test_done_at >= 0 && now >= test_done_at) { test_result = 1; test_done_at = -1; }
}

static int remaining(long long at, long long now)
{
	return at < 0 ? -1 : (int) ((at - now + 999) / 1000);
}

static long long deadline(int seconds, long long now)
{
	return seconds < 0 ? -1 : now + (long long) seconds * 1000;
}

static void put16(unsigned char *p, int v)
{
	p[0] = v & 0xFF;
	p[1] = (v >> 8) & 0xFF;
}

static int get16(const unsigned char *p)
{
	return (short) (p[0] | (p[1] << 8));
}

const unsigned char *ups_hid_descriptor(int *len)
{
	hid_desc[7] = sizeof(report_desc) & 0xFF;
	hid_desc[8] = sizeof(report_desc) >> 8;
	*len = sizeof(hid_desc);
	return hid_desc;
}

const unsigned char *ups_report_descriptor(int *len)
{
	*len = sizeof(report_desc);
	return report_desc;
}

const char *ups_string(int index)
{
	return index >= 1 && index <= 6 ? strings[index] : NULL;
}

int ups_unplugged(void)
{
	const char *v = getenv("UPS_STANDIN_UNPLUGGED");
	return v != NULL && *v != '\0' && strcmp(v, "0") != 0;
}

int ups_get_feature(int id, unsigned char *buf, int cap)
{
	unsigned char r[16] = { 0 };
	int n;
	long long now = now_ms();
	pthread_mutex_lock(&lock);
	tick(now);
	r[0] = id;
	switch (id) {
	case R_STRINGS: for (n = 1; n <= 6; n++) r[n] = n; n = 7; break;
	case R_SUMMARY: put16(r + 1, 273); put16(r + 3, 298); r[5] = output_on ? 35 : 0; n = 6; break;
	case R_BATTERY: r[1] = 100; put16(r + 2, 1800); r[4] = capacity_limit; n = 5; break;
	case R_STATUS:	/* ACPresent, Charging, Discharging, BelowRemainingCapLimit, NeedReplacement, Good, ShutdownImminent, Overload */
		r[1] = 0x01 | (output_on ? 0x20 : 0) | (off_at >= 0 ? 0x40 : 0); n = 2; break;
	case R_OFFDELAY: put16(r + 1, remaining(off_at, now)); n = 3; break;
	case R_ONDELAY: put16(r + 1, remaining(on_at, now)); n = 3; break;
	case R_INPUT: put16(r + 1, 230); put16(r + 3, 500); n = 5; break;
	case R_OUTPUT: put16(r + 1, output_on ? 230 : 0); put16(r + 3, output_on ? 500 : 0); n = 5; break;
	case R_POWER:
		put16(r + 1, output_on ? 420 : 0); put16(r + 3, output_on ? 525 : 0); put16(r + 5, output_on ? 23 : 0);
		n = 7; break;
	case R_TEST: r[1] = test_result; n = 2; break;
	case R_FLOW: put16(r + 1, 230); put16(r + 3, 500); put16(r + 5, 1500); put16(r + 7, 900); n = 9; break;
	case R_OUTLET_OFF: put16(r + 1, remaining(outlet_off_at, now)); n = 3; break;
	case R_OUTLET_ON: put16(r + 1, remaining(outlet_on_at, now)); n = 3; break;
	case R_OUTLET_STATUS: r[1] = (outlet_on && output_on ? 0x01 : 0) | 0x02; n = 2; break;
	case R_SCHEDULE: r[1] = schedule; n = 2; break;
	case R_REBOOT: r[1] = forced_reboot; n = 2; break;
	default: n = -1;
	}
	pthread_mutex_unlock(&lock);
	if (n < 0 || n > cap)
		return -1;
	memcpy(buf, r, n);
	return n;
}

int ups_set_feature(const unsigned char *buf, int len)
{
	int rc = len;
	long long now = now_ms();
	if (len < 2)
		return -1;
	pthread_mutex_lock(&lock);
	tick(now);
	switch (buf[0]) {
	case R_BATTERY: if (len >= 5) capacity_limit = buf[4]; else rc = -1; break;
	case R_OFFDELAY: if (len >= 3) off_at = deadline(get16(buf + 1), now); else rc = -1; break;
	case R_ONDELAY: if (len >= 3) on_at = deadline(get16(buf + 1), now); else rc = -1; break;
	case R_OUTLET_OFF: if (len >= 3) outlet_off_at = deadline(get16(buf + 1), now); else rc = -1; break;
	case R_OUTLET_ON: if (len >= 3) outlet_on_at = deadline(get16(buf + 1), now); else rc = -1; break;
	case R_SCHEDULE: schedule = buf[1]; break;
	case R_REBOOT: forced_reboot = buf[1]; break;
	case R_TEST:	/* 1 quick, 2 deep, 3 abort */
		if (buf[1] == 1 || buf[1] == 2) { test_result = 5; test_done_at = now + (buf[1] == 1 ? 2000 : 5000); }
		else if (buf[1] == 3) { if (test_done_at >= 0) test_result = 4; test_done_at = -1; }
		else rc = -1;
		break;
	default: rc = -1;	/* read-only report */
	}
	tick(now);
	pthread_mutex_unlock(&lock);
	return rc;
}

/* driver tags (HID constants): value as the driver scales it (tenths of V, Hz and degrees C) */
int ups_tag_value(int tag, long *value, const char **str)
{
	unsigned char r[8];
	*str = NULL;
	switch (tag) {
	case 60: *str = strings[1]; return 0;
	case 61: *str = strings[2]; return 0;
	case 62: *str = strings[3]; return 0;
	case 63: *str = strings[5]; return 0;
	case 135: *str = strings[4]; return 0;
	case 95: ups_get_feature(R_INPUT, r, 8); *value = get16(r + 1) * 10; return 0;
	case 27: ups_get_feature(R_INPUT, r, 8); *value = get16(r + 3); return 0;
	case 107: ups_get_feature(R_OUTPUT, r, 8); *value = get16(r + 1) * 10; return 0;
	case 48: ups_get_feature(R_OUTPUT, r, 8); *value = get16(r + 3); return 0;
	case 110: ups_get_feature(R_POWER, r, 8); *value = get16(r + 1); return 0;
	case 113: ups_get_feature(R_POWER, r, 8); *value = get16(r + 3); return 0;
	case 64: ups_get_feature(R_SUMMARY, r, 8); *value = r[5]; return 0;
	case 81: ups_get_feature(R_SUMMARY, r, 8); *value = (long) ((get16(r + 3) - 273.16) * 10); return 0;
	case 82: ups_get_feature(R_SUMMARY, r, 8); *value = get16(r + 1); return 0;
	case 3: ups_get_feature(R_TEST, r, 8); *value = r[1]; return 0;
	case 16: ups_get_feature(R_OUTLET_OFF, r, 8); *value = get16(r + 1); return 0;
	case 17: ups_get_feature(R_OUTLET_ON, r, 8); *value = get16(r + 1); return 0;
	case 18: ups_get_feature(R_OUTLET_STATUS, r, 8); *value = r[1] & 1; return 0;
	default: return 25;
	}
}

int ups_tag_set(int tag, long value)
{
	unsigned char r[3];
	int id = tag == 3 ? R_TEST : tag == 16 ? R_OUTLET_OFF : tag == 17 ? R_OUTLET_ON : 0;
	if (id == 0)
		return 25;
	r[0] = id;
	put16(r + 1, (int) value);
	return ups_set_feature(r, id == R_TEST ? 2 : 3) > 0 ? 0 : 49;
}

/* text-command interface: PI (protocol id) and Q1 (status line) */
int ups_text_command(const char *cmd, char *out, int cap)
{
	unsigned char s[8], o[8], p[8], b[8];
	int status;
	if (strncmp(cmd, "PI", 2) == 0)
		return snprintf(out, cap, "PI03\r");
	if (strncmp(cmd, "Q1", 2) != 0)
		return snprintf(out, cap, "%s\r", cmd);	/* unknown commands come back as they were sent */
	ups_get_feature(R_OUTPUT, o, 8);
	ups_get_feature(R_SUMMARY, s, 8);
	ups_get_feature(R_STATUS, p, 8);
	ups_get_feature(R_TEST, b, 8);
	/* bits: utility fail, battery low, boost/buck, UPS failed, standby type, test, shutdown active, beeper */
	status = (b[1] == 5 ? 0x04 : 0) | (p[1] & 0x40 ? 0x02 : 0) | 0x01;
	return snprintf(out, cap, "(%05.1f %05.1f %05.1f %03d %04.1f %4.2f %04.1f %d%d%d%d%d%d%d%d\r",
		230.0, 230.0, get16(o + 1) * 1.0, s[5], get16(o + 3) / 10.0, get16(s + 1) / 120.0, (get16(s + 3) - 273.16),
		status >> 7 & 1, status >> 6 & 1, status >> 5 & 1, status >> 4 & 1, status >> 3 & 1, status >> 2 & 1,
		status >> 1 & 1, status & 1);
}
