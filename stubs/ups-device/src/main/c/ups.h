/*
 * Stand-in UPS device: one UPS (1500 VA, 230 V) as its USB HID interface, its text-command USB
 * interface and its serial port (SHUT protocol) present it. Shared state of the device model.
 */
#ifndef UPS_H
#define UPS_H

#include <stddef.h>

#define UPS_VID 0x0463
#define UPS_PID 0xFFFF
#define UPS_TEXT_VID 0x0665
#define UPS_TEXT_PID 0x5161

/* HID class descriptor (9 bytes) and report descriptor */
const unsigned char *ups_hid_descriptor(int *len);
const unsigned char *ups_report_descriptor(int *len);
/* feature report id into buf (buf[0] = id); returns its length, or -1 for an unknown id */
int ups_get_feature(int id, unsigned char *buf, int cap);
/* writes a feature report (buf[0] = id); returns len, or -1 when refused */
int ups_set_feature(const unsigned char *buf, int len);
/* string by index (1..6), or NULL */
const char *ups_string(int index);
/* value of a driver tag (HID constant of the Windows driver); 0 ok, 25 not supported */
int ups_tag_value(int tag, long *value, const char **str);
int ups_tag_set(int tag, long value);
/* reply of the text-command interface (PI, Q1, ...) into out; returns its length */
int ups_text_command(const char *cmd, char *out, int cap);
/* 1 when no USB device should be seen (the setting UPS_STANDIN_UNPLUGGED) */
int ups_unplugged(void);

#endif
