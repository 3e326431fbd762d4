/*
 * Stand-in UPS device: its serial port, on a pseudo-terminal. Speaks the SHUT protocol (sync and
 * escape echoes, framed USB-style requests answered from the device model) and, for a modem on
 * the line, plain AT commands. Started from Java through upsdevice.UpsDevice.
 */
#define _GNU_SOURCE
#include "ups.h"

#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define ACK 0x06
#define NAK 0x15

static int master = -1, slave = -1;
static volatile int running;
static pthread_t thread;
static char slave_name[128], link_name[512];
static unsigned char inbuf[512];
static int inpos, inlen, pushed = -1;

/* next byte from the line, or -1 after timeout ms */
static int rd(int timeout)
{
	struct pollfd p = { master, POLLIN, 0 };
	int c;
	if (pushed >= 0) {
		c = pushed;
		pushed = -1;
		return c;
	}
	if (inpos < inlen)
		return inbuf[inpos++];
	if (poll(&p, 1, timeout) <= 0 || !(p.revents & POLLIN))
		return -1;
	inlen = read(master, inbuf, sizeof(inbuf));
	inpos = 0;
	if (inlen <= 0) {
		inlen = 0;
		usleep(timeout * 1000);
		return -1;
	}
	return inbuf[inpos++];
}

static void wr(const void *buf, int len)
{
	const unsigned char *p = buf;
	while (len > 0) {
		ssize_t n = write(master, p, len);
		if (n <= 0)
			return;
		p += n;
		len -= n;
	}
}

static void wr1(int c)
{
	unsigned char b = c;
	wr(&b, 1);
}

/* sends data as reply frames of up to 8 bytes, each acknowledged by the host */
static void send_frames(const unsigned char *data, int len)
{
	int off = 0;
	do {
		int n = len - off > 8 ? 8 : len - off, last = off + n >= len, tries;
		unsigned char f[11], x = 0;
		f[0] = 0x04 | (last ? 0x80 : 0);
		f[1] = (n << 4) | n;
		for (int i = 0; i < n; i++) {
			f[2 + i] = data[off + i];
			x ^= data[off + i];
		}
		f[2 + n] = x;
		for (tries = 0; tries < 3; tries++) {
			int a;
			wr(f, n + 3);
			a = rd(1000);
			if (a == ACK)
				break;
			if (a != NAK) {
				if (a >= 0)
					pushed = a;
				return;
			}
		}
		if (tries == 3)
			return;
		off += n;
	} while (off < len);
}

static int pending_set, set_len, set_expect;
static unsigned char set_buf[64];

static void request_frame(int token)
{
	unsigned char d[8], reply[4096], x = 0;
	int lb = rd(200), n, len = -1, rt, req, lo, hi, wlen;
	if (lb < 0)
		return;
	n = lb & 0x0F;
	if (n > 8 || ((lb >> 4) & 0x0F) < n) {
		wr1(NAK);
		return;
	}
	for (int i = 0; i <= n; i++) {
		int c = rd(200);
		if (c < 0)
			return;
		if (i < n) {
			d[i] = c;
			x ^= c;
		} else if (c != x) {
			wr1(NAK);
			return;
		}
	}
	if (pending_set) {	/* data of a SET_REPORT */
		if (set_len + n <= (int) sizeof(set_buf)) {
			memcpy(set_buf + set_len, d, n);
			set_len += n;
		}
		wr1(ACK);
		if ((token & 0x80) || set_len >= set_expect) {
			ups_set_feature(set_buf, set_len);
			pending_set = 0;
		}
		return;
	}
	if (n != 8) {
		wr1(NAK);
		return;
	}
	rt = d[0];
	req = d[1];
	lo = d[2];
	hi = d[3];
	wlen = d[6] | d[7] << 8;
	if (rt == 0x21 && req == 0x09) {	/* SET_REPORT: the report follows */
		pending_set = 1;
		set_len = 0;
		set_expect = wlen;
		wr1(ACK);
		return;
	}
	if (rt == 0x81 && req == 0x06 && hi == 0x21) {
		const unsigned char *h = ups_hid_descriptor(&len);
		memcpy(reply, h, len);
	} else if (rt == 0x81 && req == 0x06 && hi == 0x22) {
		const unsigned char *r = ups_report_descriptor(&len);
		memcpy(reply, r, len);
	} else if (rt == 0x80 && req == 0x06 && hi == 0x03) {	/* string descriptor, UTF-16LE */
		const char *s = ups_string(lo);
		if (s != NULL) {
			int k = strlen(s);
			len = 2 + 2 * k;
			reply[0] = len;
			reply[1] = 0x03;
			for (int i = 0; i < k; i++) {
				reply[2 + 2 * i] = s[i];
				reply[3 + 2 * i] = 0;
			}
		}
	} else if (rt == 0xA1 && req == 0x01) {	/* GET_REPORT */
		len = ups_get_feature(lo, reply, sizeof(reply));
	}
	if (len < 0) {
		wr1(NAK);
		return;
	}
	wr1(ACK);
	send_frames(reply, len < wlen ? len : wlen);
}

static void modem_line(int first)
{
	char line[128];
	int n = 0, c = first;
	while (c >= 0 && c != '\r' && n < (int) sizeof(line) - 1) {
		line[n++] = c;
		if (n == 3 && strncmp(line, "+++", 3) == 0)
			break;
		c = rd(1000);
	}
	line[n] = '\0';
	if (strcmp(line, "+++") == 0 || strncasecmp(line, "AT", 2) == 0) {
		if (strncasecmp(line, "ATD", 3) == 0)
			wr("\r\nCONNECT 2400\r\n", 16);
		else
			wr("\r\nOK\r\n", 6);
	} else if (n > 0) {
		wr("\r\nERROR\r\n", 9);
	}
}

static void *serve(void *arg)
{
	(void) arg;
	while (running) {
		int c = rd(200), n;
		switch (c) {
		case 0x16: case 0x17: case 0x18:	/* sync, sync light, sync off: echo */
			wr1(c);
			break;
		case 0x1B:	/* ESC, or ESC ^B <speed>: change of speed */
			n = rd(50);
			if (n == 0x02) {
				n = rd(50);
				wr1(n == '3' || n == '6' ? 0x2A : 0x21);
			} else {
				if (n >= 0)
					pushed = n;
				wr1(0x1B);
			}
			break;
		case 0x07:	/* ^G: speed the UPS can go to: 9600 */
			wr1(0x33);
			break;
		case 0x01: case 0x81:
			request_frame(c);
			break;
		case 'A': case 'a': case '+':
			modem_line(c);
			break;
		default:	/* init (0), stray acknowledgements, timeouts */
			break;
		}
	}
	return NULL;
}

/* opens the pseudo-terminal and starts serving it; returns the device path, or NULL */
static const char *serial_open(const char *link)
{
	struct termios t;
	if (master >= 0)
		goto linked;
	master = posix_openpt(O_RDWR | O_NOCTTY);
	if (master < 0 || grantpt(master) != 0 || unlockpt(master) != 0 || ptsname_r(master, slave_name, sizeof(slave_name)) != 0)
		goto fail;
	/* held open so that the line stays up between clients, and raw from the start */
	slave = open(slave_name, O_RDWR | O_NOCTTY);
	if (slave < 0 || tcgetattr(slave, &t) != 0)
		goto fail;
	cfmakeraw(&t);
	tcsetattr(slave, TCSANOW, &t);
	running = 1;
	if (pthread_create(&thread, NULL, serve, NULL) != 0) {
		running = 0;
		goto fail;
	}
linked:
	if (link != NULL && *link != '\0') {
		unlink(link);
		if (symlink(slave_name, link) != 0)
			return NULL;
		snprintf(link_name, sizeof(link_name), "%s", link);
	}
	return slave_name;
fail:
	if (slave >= 0)
		close(slave);
	if (master >= 0)
		close(master);
	master = slave = -1;
	return NULL;
}

static void serial_close(void)
{
	if (master < 0)
		return;
	running = 0;
	pthread_join(thread, NULL);
	close(slave);
	close(master);
	master = slave = -1;
	inpos = inlen = 0;
	pushed = -1;
	pending_set = 0;
	if (link_name[0] != '\0') {
		unlink(link_name);
		link_name[0] = '\0';
	}
}

JNIEXPORT jstring JNICALL Java_upsdevice_UpsDevice_openSerial(JNIEnv *env, jclass cls, jstring link)
{
	const char *l = link == NULL ? NULL : (*env)->GetStringUTFChars(env, link, NULL);
	const char *path = serial_open(l);
	if (l != NULL)
		(*env)->ReleaseStringUTFChars(env, link, l);
	if (path == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
		return NULL;
	}
	return (*env)->NewStringUTF(env, path);
}

JNIEXPORT void JNICALL Java_upsdevice_UpsDevice_closeSerial(JNIEnv *env, jclass cls)
{
	serial_close();
}
