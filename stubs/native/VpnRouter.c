/* Stand-in for the packet engine library "VpnRouter" that System.loadLibrary loads.
   The real engine filters and routes the packets of the VPN's tunnel; this one routes nothing, it only
   blocks by the host asked for. nativeRoute waits up to timeoutMs for an IPv4 packet on the tunnel's
   descriptor and finds the host that it asks for: the Host line of an HTTP request over TCP, or the
   name of a DNS query over UDP port 53. When that host or a parent domain is on the block list
   (blocklist.txt beside this file, one host a line; the build gives its path as BLOCK_LIST), it writes
   "host/path" (the host alone for a DNS query), NUL-ended, into request (1280 bytes) and returns 2. Every other
   packet is dropped: 1. It returns 0 when none came, -1 when the descriptor failed. */
#define _GNU_SOURCE
#include <ctype.h>
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static char blockList[65536] = "\n"; /* the file's lines after a newline, so each host stands as "\nhost" */

static int isBlocked(const char *host)
{
	static int listRead = 0;
	const char *at, *domain;
	size_t n;
	FILE *f;

	if (!listRead && (f = fopen(BLOCK_LIST, "r")) != NULL) {
		fread(blockList + 1, 1, sizeof blockList - 2, f);
		fclose(f);
		listRead = 1;
	}
	for (domain = host; domain != NULL && *domain != '\0'; domain = strchr(domain, '.') ? strchr(domain, '.') + 1 : NULL) {
		n = strlen(domain);
		for (at = blockList; (at = strstr(at + 1, domain)) != NULL;)
			if (at[-1] == '\n' && (at[n] == '\n' || at[n] == '\r' || at[n] == '\0'))
				return 1;
	}
	return 0;
}

/* The host (lower case) and, for HTTP, the path that the IPv4 packet p of len bytes asks for; 1 if found. */
static int requestOf(const unsigned char *p, size_t len, char host[256], char path[1024])
{
	size_t ip = (p[0] & 15) * 4, at, n = 0;
	const unsigned char *l4 = p + ip;
	char text[1500];
	const char *line;

	host[0] = path[0] = '\0';
	if (p[9] == 17 && len >= ip + 8 + 12 && (l4[2] << 8 | l4[3]) == 53) {
		/* DNS query: the labels of the question's name, joined by dots */
		for (at = ip + 8 + 12; at < len && p[at] != 0 && at + 1 + p[at] <= len && n + p[at] + 1 < 256; at += 1 + p[at]) {
			if (n > 0)
				host[n++] = '.';
			memcpy(host + n, p + at + 1, p[at]);
			n += p[at];
		}
		host[n] = '\0';
	} else if (p[9] == 6 && len >= ip + 20 && len > ip + (l4[12] >> 4) * 4) {
		/* HTTP request: "METHOD path HTTP/1.x" and its Host line */
		n = len - ip - (l4[12] >> 4) * 4;
		n = n < sizeof text ? n : sizeof text - 1;
		memcpy(text, l4 + (l4[12] >> 4) * 4, n);
		text[n] = '\0';
		if ((line = strcasestr(text, "\r\nHost:")) == NULL || sscanf(line + 7, " %255[^:\r\n ]", host) != 1)
			return 0;
		sscanf(text, "%*s %1023s", path);
	}
	for (n = 0; host[n] != '\0'; n++)
		host[n] = tolower((unsigned char) host[n]);
	return host[0] != '\0';
}

JNIEXPORT jint JNICALL Java_com_syrarex_VpnRouterService_nativeRoute(JNIEnv *env, jclass clazz, jint fd, jint timeoutMs,
		jbyteArray request)
{
	/* bytes read and not yet routed: a TUN device gives one packet a read, while one read of the test
	   host's tunnel (a file) may hold several packets, taken here one a call */
	static unsigned char packets[65536];
	static size_t have = 0;
	char host[256], path[1024], url[1280];
	struct pollfd p;
	ssize_t n;
	size_t len;
	int blocked;

	(void) clazz;
	if (have == 0) {
		p.fd = fd;
		p.events = POLLIN;
		p.revents = 0;
		if (poll(&p, 1, timeoutMs) < 0 || (p.revents & POLLNVAL))
			return -1;
		if (!(p.revents & POLLIN))
			return 0;
		n = read(fd, packets, sizeof packets);
		if (n < 0)
			return -1;
		if (n == 0) {
			/* end of input (nothing written yet): wait out the time as a quiet tunnel would */
			usleep((useconds_t) timeoutMs * 1000);
			return 0;
		}
		have = (size_t) n;
	}
	len = have >= 20 ? (size_t) (packets[2] << 8 | packets[3]) : have;
	if (len < 20 || len > have)
		len = have; /* not a whole IPv4 packet: the rest is dropped */
	blocked = (packets[0] >> 4) == 4 && len >= 20 && requestOf(packets, len, host, path) && isBlocked(host);
	have -= len;
	memmove(packets, packets + len, have);
	if (!blocked)
		return 1;
	snprintf(url, sizeof url, "%s%s", host, path);
	(*env)->SetByteArrayRegion(env, request, 0, (jsize) strlen(url) + 1, (const jbyte *) url);
	return 2;
}
