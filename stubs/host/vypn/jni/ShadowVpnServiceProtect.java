// Host stand-in for VpnService.protect(DatagramSocket): the real one reads the socket's descriptor
// through a member only Android's DatagramSocket has. This host has no VPN routes to keep the
// socket out of, so protecting always succeeds. The rest is Robolectric's ShadowVpnService.
package vypn.jni;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnServiceProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
