/*
 * Stand-in for the native library vypn_jni (not available here): a small WireGuard engine in Java
 * doing the real work (keys, Noise IK handshake, transport encryption, timers, stats, logs, speedtest)
 * with BouncyCastle. Robolectric's ShadowWireGuardJni hands WireGuardJni's native calls on to it.
 *
 * Protocol: Noise_IKpsk2_25519_ChaChaPoly_BLAKE2s as in the WireGuard whitepaper. No cookies (mac2 = 0).
 */
package vypn.jni;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.Blake2sDigest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc7748.X25519;

public final class WgEngine {
    private WgEngine() {}

    private static final byte[] CONSTRUCTION = "Noise_IKpsk2_25519_ChaChaPoly_BLAKE2s".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IDENTIFIER = "WireGuard v1 zx2c4 Jason@zx2c4.com".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LABEL_MAC1 = "mac1----".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] EMPTY = new byte[0];
    private static final int INIT_LEN = 148, RESP_LEN = 92, HEADER_LEN = 16, TAG_LEN = 16;
    private static final long REKEY_AFTER_TIME_MS = 120_000L, REKEY_TIMEOUT_MS = 5_000L, REJECT_AFTER_TIME_MS = 180_000L;
    private static final int WINDOW = 2048;
    private static final String[] LEVELS = {"trace", "debug", "info", "warn", "error"};

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Long, Tunnel> TUNNELS = new HashMap<>();
    private static long nextTunnelId = 1;
    private static long lastTaiNanos;

    // ---------------------------------------------------------------- state

    private static final class Tunnel {
        final long id;
        final byte[] priv, pub, peerPub, psk, ss, mac1Own, mac1Peer;
        final int keepaliveSeconds;
        Handshake pending;
        Session current, previous, next; // next = responder session awaiting its first packet
        byte[] lastTimestamp = new byte[12];
        long txBytes, rxBytes, lastHandshakeMs = -1, lastSentMs, lastReceivedMs;

        Tunnel(long id, byte[] priv, byte[] peerPub, byte[] psk, int keepaliveSeconds) {
            this.id = id;
            this.priv = priv;
            this.pub = publicOf(priv);
            this.peerPub = peerPub;
            this.psk = psk;
            this.ss = dh(priv, peerPub); // static-static DH, also rejects low-order peer keys
            this.mac1Own = hash(LABEL_MAC1, pub);
            this.mac1Peer = hash(LABEL_MAC1, peerPub);
            this.keepaliveSeconds = keepaliveSeconds;
        }
    }

    private static final class Handshake { int localIndex; byte[] ephPriv, chain, hash; long startedMs; }

    private static final class Session {
        final int localIndex, remoteIndex;
        final byte[] sendKey, recvKey;
        final long createdMs = System.currentTimeMillis();
        boolean initiator;
        long sendCounter;
        long top = -1;                          // highest counter received
        final long[] window = new long[WINDOW / 64];

        Session(int localIndex, int remoteIndex, byte[] sendKey, byte[] recvKey) {
            this.localIndex = localIndex;
            this.remoteIndex = remoteIndex;
            this.sendKey = sendKey;
            this.recvKey = recvKey;
        }

        boolean seen(long c) {
            if (c < 0) return true;
            if (c > top) return false;
            if (top - c >= WINDOW) return true;
            int bit = (int) (c % WINDOW);
            return (window[bit >>> 6] & (1L << (bit & 63))) != 0;
        }

        void mark(long c) {
            if (c > top) {
                if (c - top >= WINDOW) Arrays.fill(window, 0L);
                else for (long i = top + 1; i < c; i++) window[(int) (i % WINDOW) >>> 6] &= ~(1L << ((int) (i % WINDOW) & 63));
                top = c;
            }
            int bit = (int) (c % WINDOW);
            window[bit >>> 6] |= 1L << (bit & 63);
        }
    }

    // ---------------------------------------------------------------- keys and tunnels

    public static Map<String, String> generateKeypair() {
        byte[] priv = new byte[32];
        X25519.generatePrivateKey(RANDOM, priv);
        clamp(priv);
        Map<String, String> m = new HashMap<>();
        m.put("privateKey", Base64.getEncoder().encodeToString(priv));
        m.put("publicKey", Base64.getEncoder().encodeToString(publicOf(priv)));
        return m;
    }

    public static synchronized long createTunnel(String privateKeyB64, String peerPublicKeyB64,
                                                 String presharedKeyB64OrNullOrEmpty, String endpoint, int keepaliveSeconds) {
        byte[] priv = decodeKey(privateKeyB64), peer = decodeKey(peerPublicKeyB64);
        byte[] psk = presharedKeyB64OrNullOrEmpty == null || presharedKeyB64OrNullOrEmpty.isEmpty()
                ? new byte[32] : decodeKey(presharedKeyB64OrNullOrEmpty);
        clamp(priv);
        Tunnel t;
        try {
            t = new Tunnel(nextTunnelId, priv, peer, psk, keepaliveSeconds);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("[WG_ERROR:1002] invalid key");
        }
        long id = nextTunnelId++;
        TUNNELS.put(id, t);
        log(2, "vypn::tunnel", "tunnel " + id + " created (endpoint " + endpoint + ", keepalive " + keepaliveSeconds + "s)");
        return id;
    }

    public static synchronized void destroyTunnel(long id) {
        if (TUNNELS.remove(id) != null) log(2, "vypn::tunnel", "tunnel " + id + " destroyed");
    }

    // ---------------------------------------------------------------- handshake

    public static synchronized byte[] initiateHandshake(long id) {
        Tunnel t = tunnel(id);
        Handshake hs = new Handshake();
        hs.localIndex = RANDOM.nextInt();
        hs.startedMs = System.currentTimeMillis();
        hs.ephPriv = newPrivateKey();
        byte[] ephPub = publicOf(hs.ephPriv);
        byte[] c = hash(CONSTRUCTION);
        byte[] h = hash(hash(c, IDENTIFIER), t.peerPub);
        c = kdf(1, c, ephPub)[0];
        h = hash(h, ephPub);
        byte[][] ck = kdf(2, c, dh(hs.ephPriv, t.peerPub));
        c = ck[0];
        byte[] encStatic = aead(true, ck[1], 0, t.pub, h);
        h = hash(h, encStatic);
        ck = kdf(2, c, t.ss);
        c = ck[0];
        byte[] encTs = aead(true, ck[1], 0, tai64n(), h);
        h = hash(h, encTs);
        hs.chain = c;
        hs.hash = h;

        ByteBuffer b = le(INIT_LEN);
        b.putInt(1).putInt(hs.localIndex).put(ephPub).put(encStatic).put(encTs);
        byte[] msg = b.array();
        System.arraycopy(mac(t.mac1Peer, msg, 116), 0, msg, 116, 16);
        t.pending = hs;
        sent(t, msg);
        log(2, "vypn::handshake", "tunnel " + id + ": handshake initiation sent (index " + Integer.toUnsignedString(hs.localIndex) + ")");
        return msg;
    }

    public static synchronized byte[][] decryptPacket(long id, byte[] datagram) {
        Tunnel t = tunnel(id);
        try {
            if (datagram == null || datagram.length < 4) throw err(4001, "malformed packet: too short");
            ByteBuffer in = ByteBuffer.wrap(datagram).order(ByteOrder.LITTLE_ENDIAN);
            int type = in.getInt();
            byte[][] out;
            switch (type) {
                case 1: out = onInitiation(t, datagram, in); break;
                case 2: out = onResponse(t, datagram, in); break;
                case 4: out = onTransport(t, datagram, in); break;
                default: throw err(4001, "malformed packet: unknown type " + type);
            }
            t.rxBytes += datagram.length;
            t.lastReceivedMs = System.currentTimeMillis();
            return out;
        } catch (RuntimeException e) {
            log(3, "vypn::tunnel", "tunnel " + id + ": packet rejected: " + e.getMessage());
            throw e;
        }
    }

    private static byte[][] onInitiation(Tunnel t, byte[] msg, ByteBuffer in) {
        if (msg.length != INIT_LEN) throw err(4001, "malformed handshake initiation: " + msg.length + " bytes");
        if (!MessageDigest.isEqual(mac(t.mac1Own, msg, 116), Arrays.copyOfRange(msg, 116, 132)))
            throw err(1001, "invalid mac1");
        int remoteIndex = in.getInt();
        byte[] ephI = Arrays.copyOfRange(msg, 8, 40), encStatic = Arrays.copyOfRange(msg, 40, 88), encTs = Arrays.copyOfRange(msg, 88, 116);
        byte[] c = hash(CONSTRUCTION);
        byte[] h = hash(hash(c, IDENTIFIER), t.pub);
        c = kdf(1, c, ephI)[0];
        h = hash(h, ephI);
        byte[][] ck = kdf(2, c, dh(t.priv, ephI));
        c = ck[0];
        byte[] staticI = aead(false, ck[1], 0, encStatic, h);
        h = hash(h, encStatic);
        if (!MessageDigest.isEqual(staticI, t.peerPub)) throw err(1001, "unknown static key");
        ck = kdf(2, c, t.ss);
        c = ck[0];
        byte[] ts = aead(false, ck[1], 0, encTs, h);
        h = hash(h, encTs);
        if (Arrays.compareUnsigned(ts, t.lastTimestamp) <= 0) throw err(5001, "replayed handshake timestamp");
        log(2, "vypn::handshake", "tunnel " + t.id + ": handshake initiation received");

        // Response
        byte[] ephPriv = newPrivateKey(), ephR = publicOf(ephPriv);
        c = kdf(1, c, ephR)[0];
        h = hash(h, ephR);
        c = kdf(1, c, dh(ephPriv, ephI))[0];
        c = kdf(1, c, dh(ephPriv, staticI))[0];
        byte[][] ctk = kdf(3, c, t.psk);
        c = ctk[0];
        h = hash(h, ctk[1]);
        byte[] encEmpty = aead(true, ctk[2], 0, EMPTY, h);
        int localIndex = RANDOM.nextInt();
        ByteBuffer b = le(RESP_LEN);
        b.putInt(2).putInt(localIndex).putInt(remoteIndex).put(ephR).put(encEmpty);
        byte[] resp = b.array();
        System.arraycopy(mac(t.mac1Peer, resp, 60), 0, resp, 60, 16);

        byte[][] keys = kdf(2, c, EMPTY);
        t.lastTimestamp = ts;
        t.next = new Session(localIndex, remoteIndex, keys[1], keys[0]);
        t.lastHandshakeMs = System.currentTimeMillis();
        sent(t, resp);
        log(2, "vypn::handshake", "tunnel " + t.id + ": handshake response sent (index " + Integer.toUnsignedString(localIndex) + ")");
        return new byte[][] {EMPTY, resp};
    }

    private static byte[][] onResponse(Tunnel t, byte[] msg, ByteBuffer in) {
        if (msg.length != RESP_LEN) throw err(4001, "malformed handshake response: " + msg.length + " bytes");
        int remoteIndex = in.getInt(), receiver = in.getInt();
        Handshake hs = t.pending;
        if (hs == null || hs.localIndex != receiver) throw err(3001, "no pending handshake for receiver index " + Integer.toUnsignedString(receiver));
        if (!MessageDigest.isEqual(mac(t.mac1Own, msg, 60), Arrays.copyOfRange(msg, 60, 76)))
            throw err(1001, "invalid mac1");
        byte[] ephR = Arrays.copyOfRange(msg, 12, 44), encEmpty = Arrays.copyOfRange(msg, 44, 60);
        byte[] c = kdf(1, hs.chain, ephR)[0];
        byte[] h = hash(hs.hash, ephR);
        c = kdf(1, c, dh(hs.ephPriv, ephR))[0];
        c = kdf(1, c, dh(t.priv, ephR))[0];
        byte[][] ctk = kdf(3, c, t.psk);
        c = ctk[0];
        h = hash(h, ctk[1]);
        aead(false, ctk[2], 0, encEmpty, h);

        byte[][] keys = kdf(2, c, EMPTY);
        t.pending = null;
        t.previous = t.current;
        t.current = new Session(hs.localIndex, remoteIndex, keys[0], keys[1]);
        t.current.initiator = true;
        t.lastHandshakeMs = System.currentTimeMillis();
        log(2, "vypn::handshake", "tunnel " + t.id + ": handshake completed (initiator)");
        return new byte[][] {EMPTY, seal(t, t.current, EMPTY)};
    }

    // ---------------------------------------------------------------- transport

    private static byte[][] onTransport(Tunnel t, byte[] msg, ByteBuffer in) {
        if (msg.length < HEADER_LEN + TAG_LEN) throw err(4001, "malformed transport packet: " + msg.length + " bytes");
        int receiver = in.getInt();
        long counter = in.getLong();
        Session s = null;
        for (Session cand : new Session[] {t.current, t.next, t.previous})
            if (cand != null && cand.localIndex == receiver) { s = cand; break; }
        if (s == null) throw err(3001, "no session for receiver index " + Integer.toUnsignedString(receiver));
        if (s.seen(counter)) throw err(5001, "replayed counter " + Long.toUnsignedString(counter));
        byte[] plain = aead(false, s.recvKey, counter, Arrays.copyOfRange(msg, HEADER_LEN, msg.length), EMPTY);
        s.mark(counter);
        if (s == t.next) {
            t.previous = t.current;
            t.current = s;
            t.next = null;
            log(2, "vypn::handshake", "tunnel " + t.id + ": handshake completed (responder, session confirmed)");
        }
        if (plain.length == 0) {
            log(0, "vypn::tunnel", "tunnel " + t.id + ": keepalive received");
            return new byte[][] {EMPTY, EMPTY};
        }
        // Any decrypted packet is handed back, with its padding cut to the length in the IP
        // header. WireGuard also drops a packet whose inner source address lies outside the peer's
        // allowed IPs.
        return new byte[][] {trimPadding(plain), EMPTY};
    }

    public static synchronized byte[] encryptPacket(long id, byte[] ipPacket) {
        Tunnel t = tunnel(id);
        // Encrypts with the current session whatever its age or counter. WireGuard sends nothing
        // on keys older than Reject-After-Time (180 s) or past Reject-After-Messages.
        if (t.current == null) throw err(3001, "no session");
        return seal(t, t.current, ipPacket == null ? EMPTY : ipPacket);
    }

    private static byte[] seal(Tunnel t, Session s, byte[] payload) {
        long counter = s.sendCounter++;
        byte[] padded = Arrays.copyOf(payload, (payload.length + 15) & ~15);
        byte[] enc = aead(true, s.sendKey, counter, padded, EMPTY);
        ByteBuffer b = le(HEADER_LEN + enc.length);
        b.putInt(4).putInt(s.remoteIndex).putLong(counter).put(enc);
        byte[] msg = b.array();
        sent(t, msg);
        return msg;
    }

    private static byte[] trimPadding(byte[] p) {
        int len = p.length, version = (p[0] & 0xff) >>> 4;
        if (version == 4 && p.length >= 20) len = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        else if (version == 6 && p.length >= 40) len = (((p[4] & 0xff) << 8) | (p[5] & 0xff)) + 40;
        return len <= p.length ? Arrays.copyOf(p, len) : p;
    }

    // ---------------------------------------------------------------- timers and stats

    public static synchronized byte[] updateTimers(long id) {
        Tunnel t = tunnel(id);
        // While no session exists this returns null, even if an initiation went unanswered.
        // WireGuard resends the initiation after each Rekey-Timeout (5 s) until Rekey-Attempt-Time
        // (90 s) passes.
        if (t.current == null) return null;
        long now = System.currentTimeMillis();
        // The initiator rekeys an old session; a new initiation goes out once the last one had its time.
        if (t.current.initiator && now - t.current.createdMs >= REKEY_AFTER_TIME_MS
                && (t.pending == null || now - t.pending.startedMs >= REKEY_TIMEOUT_MS)) {
            log(2, "vypn::handshake", "tunnel " + id + ": session is due for rekey");
            return initiateHandshake(id);
        }
        // Only the persistent keepalive is sent. WireGuard also sends a passive keepalive when
        // data was received and nothing was sent back within Keepalive-Timeout (10 s), which has
        // no counterpart here.
        if (t.keepaliveSeconds <= 0) return null;
        if (now - t.lastSentMs < t.keepaliveSeconds * 1000L) return null;
        log(1, "vypn::tunnel", "tunnel " + id + ": sending keepalive");
        return seal(t, t.current, EMPTY);
    }

    public static synchronized boolean isExpired(long id) {
        Tunnel t = TUNNELS.get(id);
        // Counts from the last packet received, not from when the session's keys were made as
        // WireGuard's Reject-After-Time does. A tunnel that keeps receiving therefore never
        // expires here.
        return t != null && t.current != null && System.currentTimeMillis() - t.lastReceivedMs > REJECT_AFTER_TIME_MS;
    }

    public static synchronized Map<String, Object> getStats(long id) {
        Tunnel t = tunnel(id);
        Map<String, Object> m = new HashMap<>();
        m.put("txBytes", Long.valueOf(t.txBytes));
        m.put("rxBytes", Long.valueOf(t.rxBytes));
        m.put("handshakeAgeMs", Long.valueOf(t.lastHandshakeMs < 0 ? -1L : System.currentTimeMillis() - t.lastHandshakeMs));
        m.put("packetLoss", Float.valueOf(0f));
        return m;
    }

    private static void sent(Tunnel t, byte[] msg) {
        t.txBytes += msg.length;
        t.lastSentMs = System.currentTimeMillis();
    }

    private static Tunnel tunnel(long id) {
        Tunnel t = TUNNELS.get(id);
        if (t == null) throw err(1404, "tunnel " + id + " not found");
        return t;
    }

    private static RuntimeException err(int code, String text) { return new RuntimeException("[WG_ERROR:" + code + "] " + text); }

    // ---------------------------------------------------------------- logs

    private static final ArrayDeque<Map<String, Object>> LOGS = new ArrayDeque<>();

    private static void log(int level, String target, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("timestamp", Long.valueOf(System.currentTimeMillis()));
        e.put("level", LEVELS[level]);
        e.put("target", target);
        e.put("message", message);
        synchronized (LOGS) {
            if (LOGS.size() >= 500) LOGS.removeFirst();
            LOGS.addLast(e);
        }
    }

    public static List<Map<String, Object>> getLogs(int minLevel) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (LOGS) {
            for (Map<String, Object> e : LOGS)
                if (Arrays.asList(LEVELS).indexOf(e.get("level")) >= minLevel) out.add(new LinkedHashMap<>(e));
        }
        return out;
    }

    // ---------------------------------------------------------------- speedtest

    private static final Object SPEED_LOCK = new Object();
    private static Speed speed;

    private static final class Speed {
        final long startMs = System.currentTimeMillis();
        volatile long bytes, endMs;
        volatile boolean finished, cancelled;
        volatile String error;
        volatile HttpURLConnection conn;
        Thread thread;

        synchronized void finish(boolean cancel, String err) {
            if (finished) return;
            endMs = System.currentTimeMillis();
            cancelled = cancel;
            error = err;
            finished = true;
            if (err != null) log(4, "vypn::speedtest", "speedtest failed: " + err);
            else log(2, "vypn::speedtest", "speedtest " + (cancel ? "cancelled" : "finished") + ": " + bytes + " bytes in " + (endMs - startMs) + " ms");
        }
    }

    public static void speedtestStart(String configJson) {
        String json = configJson == null ? "" : configJson;
        Matcher um = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        Matcher dm = Pattern.compile("\"durationMs\"\\s*:\\s*(\\d+)").matcher(json);
        String url = um.find() ? um.group(1).replaceAll("\\\\(.)", "$1") : null;
        long durationMs = dm.find() ? Long.parseLong(dm.group(1)) : 10_000L;
        synchronized (SPEED_LOCK) {
            speedtestCancel();
            Speed s = new Speed();
            speed = s;
            if (url == null || url.isBlank()) {
                s.finish(false, "missing url");
                return;
            }
            log(2, "vypn::speedtest", "speedtest started: " + url + " for " + durationMs + " ms");
            s.thread = new Thread(() -> runSpeedtest(s, url, durationMs), "vypn-speedtest");
            s.thread.setDaemon(true);
            s.thread.start();
        }
    }

    private static void runSpeedtest(Speed s, String url, long durationMs) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            s.conn = c;
            c.setConnectTimeout(10_000);
            c.setReadTimeout((int) Math.max(1000, Math.min(durationMs, 15_000)));
            int status = c.getResponseCode();
            if (status >= 400) throw new IllegalStateException("HTTP " + status);
            byte[] buf = new byte[65536];
            try (InputStream in = c.getInputStream()) {
                int n;
                while (!s.finished && System.currentTimeMillis() - s.startMs < durationMs && (n = in.read(buf)) >= 0)
                    s.bytes += n;
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() - s.startMs < durationMs) throw e;
            }
            s.finish(false, null);
        } catch (Exception e) {
            if (!s.finished) s.finish(false, e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            HttpURLConnection c = s.conn;
            if (c != null) c.disconnect();
        }
    }

    public static Map<String, Object> speedtestGetProgress() {
        Speed s;
        synchronized (SPEED_LOCK) { s = speed; }
        if (s == null) return null;
        synchronized (s) {
            long elapsed = (s.finished ? s.endMs : System.currentTimeMillis()) - s.startMs;
            Map<String, Object> m = new HashMap<>();
            m.put("bytes", Long.valueOf(s.bytes));
            m.put("elapsedMs", Long.valueOf(elapsed));
            m.put("bitsPerSecond", Double.valueOf(elapsed > 0 ? s.bytes * 8000.0 / elapsed : 0.0));
            m.put("finished", Boolean.valueOf(s.finished));
            m.put("cancelled", Boolean.valueOf(s.cancelled));
            m.put("error", s.error);
            return m;
        }
    }

    public static void speedtestCancel() {
        synchronized (SPEED_LOCK) {
            Speed s = speed;
            if (s == null || s.finished) return;
            s.finish(true, null);
            HttpURLConnection c = s.conn;
            if (c != null) c.disconnect();
            if (s.thread != null) s.thread.interrupt();
        }
    }

    // ---------------------------------------------------------------- crypto primitives

    private static byte[] decodeKey(String b64) {
        try {
            byte[] k = Base64.getDecoder().decode(b64.trim());
            if (k.length == 32) return k;
        } catch (RuntimeException ignored) { /* reported below */ }
        throw new IllegalArgumentException("[WG_ERROR:1002] invalid key");
    }

    private static void clamp(byte[] k) {
        k[0] &= (byte) 0xF8;
        k[31] = (byte) ((k[31] & 0x7F) | 0x40);
    }

    private static byte[] newPrivateKey() {
        byte[] k = new byte[32];
        X25519.generatePrivateKey(RANDOM, k);
        clamp(k);
        return k;
    }

    private static byte[] publicOf(byte[] priv) {
        byte[] pub = new byte[32];
        X25519.generatePublicKey(priv, 0, pub, 0);
        return pub;
    }

    private static byte[] dh(byte[] priv, byte[] pub) {
        byte[] out = new byte[32];
        if (!X25519.calculateAgreement(priv, 0, pub, 0, out, 0)) throw err(1001, "invalid public key (zero shared secret)");
        return out;
    }

    /** HASH = BLAKE2s-256 over the concatenation of parts. */
    private static byte[] hash(byte[]... parts) {
        Blake2sDigest d = new Blake2sDigest(256);
        for (byte[] p : parts) d.update(p, 0, p.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    /** MAC = keyed BLAKE2s-128 over msg[0:len]. */
    private static byte[] mac(byte[] key, byte[] msg, int len) {
        Blake2sDigest d = new Blake2sDigest(key, 16, null, null);
        d.update(msg, 0, len);
        byte[] out = new byte[16];
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        HMac m = new HMac(new Blake2sDigest(256));
        m.init(new KeyParameter(key));
        for (byte[] p : parts) m.update(p, 0, p.length);
        byte[] out = new byte[32];
        m.doFinal(out, 0);
        return out;
    }

    /** KDF_n(key, input): n outputs of 32 bytes. */
    private static byte[][] kdf(int n, byte[] key, byte[] input) {
        byte[] t0 = hmac(key, input);
        byte[][] out = new byte[n][];
        byte[] prev = EMPTY;
        for (int i = 0; i < n; i++) prev = out[i] = hmac(t0, prev, new byte[] {(byte) (i + 1)});
        return out;
    }

    private static byte[] aead(boolean encrypt, byte[] key, long counter, byte[] data, byte[] ad) {
        byte[] nonce = new byte[12];
        ByteBuffer.wrap(nonce).order(ByteOrder.LITTLE_ENDIAN).putLong(4, counter);
        ChaCha20Poly1305 c = new ChaCha20Poly1305();
        c.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce, ad));
        byte[] out = new byte[c.getOutputSize(data.length)];
        try {
            int n = c.processBytes(data, 0, data.length, out, 0);
            c.doFinal(out, n);
            return out;
        } catch (InvalidCipherTextException | IllegalStateException e) {
            throw err(1001, "authentication failed (decryption)");
        }
    }

    /** TAI64N timestamp, strictly increasing within this process. */
    private static synchronized byte[] tai64n() {
        long nanos = Math.max(System.currentTimeMillis() * 1_000_000L, lastTaiNanos + 1);
        lastTaiNanos = nanos;
        ByteBuffer b = ByteBuffer.allocate(12); // big-endian
        b.putLong(0x400000000000000aL + nanos / 1_000_000_000L).putInt((int) (nanos % 1_000_000_000L));
        return b.array();
    }

    private static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }
}
