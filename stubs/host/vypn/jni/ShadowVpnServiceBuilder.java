// Host stand-in for the VPN TUN device: under Robolectric, VpnService.Builder.establish() gives
// the app one end of a loopback TCP connection as its interface descriptor; a test reads the IP
// packets the app writes and writes packets for the app to read through the other end, device().
package vypn.jni;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static SocketChannel appSide;
    private static SocketChannel deviceSide;

    @RealObject private VpnService.Builder builder;

    /** The test's end of the last interface established. */
    public static synchronized SocketChannel device() {
        return deviceSide;
    }

    // The real String forms parse with InetAddress.parseNumericAddress, which only Android has.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws Exception {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws Exception {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws Exception {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        synchronized (ShadowVpnServiceBuilder.class) {
            try (ServerSocketChannel server = ServerSocketChannel.open()) {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                deviceSide = SocketChannel.open(server.getLocalAddress());
                appSide = server.accept();
            }
            Field fd = appSide.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return new ParcelFileDescriptor((FileDescriptor) fd.get(appSide));
        }
    }
}
