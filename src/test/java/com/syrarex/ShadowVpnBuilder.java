/*
 * Stands in for VpnService.Builder under Robolectric so a VPN service can bring its tunnel up on
 * the JVM: the address and route calls only return the builder for chaining, and establish opens a
 * fresh pipe.
 */
package com.syrarex;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * Test host's stand-in for the VPN device. The platform's VpnService.Builder parses addresses with
 * a libcore call the JVM lacks and asks the connectivity service for a TUN interface, which
 * Robolectric lacks: here the address and the route are taken as given and establish hands back the
 * read side of a pipe, which the packet engine polls like a tunnel. Its writing end stays in tunnel,
 * where a test writes IPv4 packets as apps' traffic arrives.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

	/**
	 * Null until establish runs; each establish replaces it, so a test writes to the tunnel of the
	 * latest call.
	 */
	public static ParcelFileDescriptor.AutoCloseOutputStream tunnel;

	@RealObject
	private VpnService.Builder realBuilder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return realBuilder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		// createPipe gives the read end at index 0 and the write end at index 1.
		ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
		tunnel = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
		return pipe[0];
	}
}
