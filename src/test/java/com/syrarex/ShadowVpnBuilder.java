package com.syrarex;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Test host's stand-in for the VPN device: the platform's VpnService.Builder.establish asks the
 * connectivity service for a TUN interface, which Robolectric lacks. This one hands back the read
 * side of a pipe, which the packet engine then polls like a quiet tunnel.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		return ParcelFileDescriptor.createPipe()[0];
	}
}
