// Host stand-in for the native library vypn_jni: under Robolectric this shadow takes
// WireGuardJni's native calls (the members the app calls) and hands them on to WgEngine.
package vypn.jni;

import expo.modules.nativehelper.wireguard.WireGuardJni;

import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WireGuardJni.class)
public class ShadowWireGuardJni {
    @Implementation
    protected static Map<String, String> nativeGenerateKeypair() {
        return WgEngine.generateKeypair();
    }

    @Implementation
    protected static long nativeCreateTunnel(String privateKey, String peerPublicKey, String presharedKey,
                                             String endpoint, int keepalive) {
        return WgEngine.createTunnel(privateKey, peerPublicKey, presharedKey, endpoint, keepalive);
    }

    @Implementation
    protected static void nativeDestroyTunnel(long tunnelId) {
        WgEngine.destroyTunnel(tunnelId);
    }

    @Implementation
    protected static byte[] nativeEncryptPacket(long tunnelId, byte[] packet) {
        return WgEngine.encryptPacket(tunnelId, packet);
    }

    @Implementation
    protected static byte[][] nativeDecryptPacket(long tunnelId, byte[] packet) {
        return WgEngine.decryptPacket(tunnelId, packet);
    }

    @Implementation
    protected static byte[] nativeInitiateHandshake(long tunnelId) {
        return WgEngine.initiateHandshake(tunnelId);
    }

    @Implementation
    protected static byte[] nativeUpdateTimers(long tunnelId) {
        return WgEngine.updateTimers(tunnelId);
    }

    @Implementation
    protected static boolean nativeIsExpired(long tunnelId) {
        return WgEngine.isExpired(tunnelId);
    }

    @Implementation
    protected static Map<String, Object> nativeGetStats(long tunnelId) {
        return WgEngine.getStats(tunnelId);
    }

    @Implementation
    protected static List<Map<String, Object>> nativeGetLogs(int level) {
        return WgEngine.getLogs(level);
    }

    @Implementation
    protected static void nativeSpeedtestStart(String configJson) {
        WgEngine.speedtestStart(configJson);
    }

    @Implementation
    protected static Map<String, Object> nativeSpeedtestGetProgress() {
        return WgEngine.speedtestGetProgress();
    }

    @Implementation
    protected static void nativeSpeedtestCancel() {
        WgEngine.speedtestCancel();
    }
}
