/* Stand-in for the packet engine library "VpnRouter" that System.loadLibrary loads.
   The real engine filters and routes the packets of the VPN's tunnel; this one routes nothing:
   nativeRoute waits up to timeoutMs for a packet on the tunnel's descriptor, reads it and drops it.
   It returns 1 when a packet was dropped, 0 when none came, -1 when the descriptor failed.
   JNI types are written out (JNIEnv* and jclass as pointers, jint as int32_t), so no jni.h is needed. */
#include <poll.h>
#include <stdint.h>
#include <unistd.h>

int32_t Java_com_syrarex_VpnRouterService_nativeRoute(void *env, void *clazz, int32_t fd, int32_t timeoutMs)
{
	unsigned char packet[32767];
	struct pollfd p;
	ssize_t n;

	(void) env;
	(void) clazz;
	p.fd = fd;
	p.events = POLLIN;
	p.revents = 0;
	if (poll(&p, 1, timeoutMs) < 0 || (p.revents & POLLNVAL))
		return -1;
	if (!(p.revents & POLLIN))
		return 0;
	n = read(fd, packet, sizeof packet);
	if (n > 0)
		return 1;
	if (n < 0)
		return -1;
	/* end of input (nothing written yet): wait out the time as a quiet tunnel would */
	usleep((useconds_t) timeoutMs * 1000);
	return 0;
}
