/* Stand-in for the packet engine library "VpnRouter" that System.loadLibrary loads.
   The real engine routes the VPN's packets; this one only lets the library load and routes nothing. */
int vpn_router_stub_loaded(void) { return 1; }
