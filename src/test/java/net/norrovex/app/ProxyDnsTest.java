package net.norrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.network.NetworkingModule;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rnhost.RecordingCatalystInstance.Call;
import testhost.JsHost;
import testhost.TestPromise;

/** JProxy and JDNS change the client that RN's NetworkingModule sends requests with. */
@RunWith(RobolectricTestRunner.class)
public class ProxyDnsTest {
    private JsHost host;
    private JProxyModule proxy;
    private ServerSocket peer;
    private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
    private int requestId;

    @Before
    public void setUp() throws Exception {
        host = new JsHost();
        proxy = host.module("JProxy");
        // Records the start of what each connection sends and answers it with an empty 200.
        peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!peer.isClosed()) {
                try (Socket s = peer.accept()) {
                    byte[] b = new byte[512];
                    seen.add(new String(b, 0, s.getInputStream().read(b), StandardCharsets.ISO_8859_1));
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    @Test
    public void networkingProxyIsHttpSocksOrDirect() throws Exception {
        setProxy("http://127.0.0.1:" + peer.getLocalPort());
        assertTrue(send("http://app.example.test/a").startsWith("GET http://app.example.test/a HTTP/1.1"));
        setProxy("socks5://127.0.0.1:" + peer.getLocalPort());
        assertEquals(5, send("http://app.example.test/b").charAt(0));
        setProxy(null);
        assertTrue(send("http://127.0.0.1:" + peer.getLocalPort() + "/c").startsWith("GET /c HTTP/1.1"));
    }

    @Test
    public void badProxyUrlIsRejected() {
        for (String url : new String[]{"http://bad host", "http://127.0.0.1"}) {
            TestPromise promise = new TestPromise();
            proxy.setNetworkingProxy(url, promise);
            promise.awaitRejected(5000);
        }
    }

    @Test
    public void networkingClientRefusesAnUntrustedCertificate() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "self-signed.p12");
        char[] password = "secret".toCharArray();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "server", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-keystore", store.getPath(), "-storepass", "secret", "-validity", "1").start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            seen.add(ex.getRequestURI().toString());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            seen.clear();
            Call done = complete("https://127.0.0.1:" + server.getAddress().getPort() + "/f");
            assertTrue(((ReadableArray) done.args.get(1)).getString(1).contains("certification path"));
            assertTrue(seen.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void webviewProxySetsAndResetsTheSystemProxy() throws Exception {
        assertTrue(proxy.isSupportedSync());
        TestPromise set = new TestPromise();
        proxy.setWebviewProxy("http://127.0.0.1:8118", set);
        set.await(5000);
        assertEquals("127.0.0.1:8118", System.getProperty("http.proxyHost") + ":" + System.getProperty("https.proxyPort"));
        TestPromise reset = new TestPromise();
        proxy.setWebviewProxy(null, reset);
        reset.await(5000);
        assertEquals("", System.getProperty("http.proxyHost") + System.getProperty("https.proxyPort"));
    }

    @Test
    public void updateEnvSetsTheVariable() throws Exception {
        JProxyModule.updateEnv("NORROVEX_TEST_VAR", "on");
        assertEquals("on", System.getenv("NORROVEX_TEST_VAR"));
    }

    @Test
    public void dnsServerResolvesUntilReset() throws Exception {
        // DNS over HTTPS (RFC 8484 GET): answers A queries with 127.0.0.1, AAAA with no records.
        HttpServer doh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        doh.createContext("/dns-query", ex -> {
            byte[] q = Base64.getUrlDecoder().decode(ex.getRequestURI().getQuery().substring(4));
            boolean a = q[q.length - 3] == 1;
            byte[] r = Arrays.copyOf(q, q.length + (a ? 16 : 0));
            r[2] = (byte) 0x81;
            r[3] = (byte) 0x80;
            if (a) {
                r[7] = 1;
                System.arraycopy(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1}, 0, r, q.length, 16);
            }
            ex.getResponseHeaders().add("Content-Type", "application/dns-message");
            ex.sendResponseHeaders(200, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        doh.start();
        try {
            JDNSModule dns = host.module("JDNS");
            TestPromise set = new TestPromise();
            dns.setDNSServer("http://127.0.0.1:" + doh.getAddress().getPort() + "/dns-query", set);
            set.await(5000);
            assertTrue(send("http://app.example.test:" + peer.getLocalPort() + "/d").startsWith("GET /d HTTP/1.1"));

            // The DNS-over-HTTPS client refuses names without a public suffix, system DNS knows localhost.
            TestPromise reset = new TestPromise();
            dns.setDNSServer(null, reset);
            reset.await(5000);
            assertTrue(send("http://localhost:" + peer.getLocalPort() + "/e").startsWith("GET /e HTTP/1.1"));
        } finally {
            doh.stop(0);
        }
    }

    private void setProxy(String url) {
        TestPromise promise = new TestPromise();
        proxy.setNetworkingProxy(url, promise);
        promise.await(5000);
    }

    /** Sends a GET through RN's NetworkingModule and returns what reached the peer, or "". */
    private String send(String url) throws Exception {
        seen.clear();
        complete(url);
        String first = seen.poll(1, TimeUnit.SECONDS);
        return first == null ? "" : first;
    }

    /** Sends a GET through RN's NetworkingModule and returns its didCompleteNetworkResponse event. */
    private Call complete(String url) throws InterruptedException {
        int id = ++requestId;
        new NetworkingModule(host.context).sendRequest("GET", url, id, new JavaOnlyArray(), null, "text", false, 5000, false);
        return host.js.await(c -> c.args.get(0).equals("didCompleteNetworkResponse")
                && ((ReadableArray) c.args.get(1)).getInt(0) == id, 10000);
    }
}
