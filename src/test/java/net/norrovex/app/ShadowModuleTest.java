/*
 * Runs the Shadow module from JsHost against a real ss-server child process, which each test
 * starts on its own loopback port. The tests check the promises the module settles and the events
 * it emits to the recording JS side. Each test writes a JSON config naming that server and a SOCKS
 * port, then starts instances by numeric id. It waits through event() for onShadowLog and
 * onShadowStopped calls tagged "main". tearDown stops every instance before killing the server.
 */
package net.norrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rnhost.RecordingCatalystInstance.Call;
import testhost.JsHost;
import testhost.TestPromise;

/** Shadow runs libsslocal.so (stubs/native: ss-local) against an ss-server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ShadowModuleTest {
    private JsHost host;
    private ShadowModule shadow;
    private Process server;
    /**
     * JUnit builds a new test object for each test, so every test gets its own server port.
     */
    private final int serverPort = freePort();

    @Before
    public void setUp() throws IOException {
        host = new JsHost();
        // Pointing nativeLibraryDir here is how the module is given the host's ss-local. The
        // relative path resolves against the JVM's working directory.
        host.context.getApplicationInfo().nativeLibraryDir = new File("../stubs/native").getAbsolutePath();
        shadow = host.module("Shadow");
        // The password and cipher must match what config() writes, or ss-local cannot talk to this
        // server.
        server = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "" + serverPort, "-k", "pw",
                "-m", "chacha20-ietf-poly1305").start();
    }

    @After
    public void tearDown() {
        // Ends any instances a failing test left running before their server goes away.
        shadow.stopAll();
        server.destroyForcibly();
    }

    @Test
    public void startRelaysSocksAndLogsUntilStopped() throws Exception {
        int socksPort = freePort();
        TestPromise started = new TestPromise();
        shadow.start("main", 7, config(socksPort), "/nonexistent.acl", started);
        assertEquals(7, started.await(5000));
        event("onShadowLog", 7, "listening at");
        // The missing ACL file was skipped: ss-local, given one, logs "initializing acl".
        for (Call call : host.js.calls()) assertFalse(call.toString(), call.toString().contains("acl"));

        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        web.start();
        try {
            // Opening the connection through a SOCKS proxy on socksPort sends the request via
            // ss-local and ss-server, so reading "ok" shows the relay works end to end.
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + web.getAddress().getPort())
                    .openConnection(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
            assertEquals("ok", new String(conn.getInputStream().readAllBytes()));
        } finally {
            web.stop(0);
        }

        TestPromise stopped = new TestPromise();
        shadow.stop(7, stopped);
        stopped.await(5000);
        assertEquals(137, ((ReadableMap) event("onShadowStopped", 7, null).args.get(1)).getInt("exitCode"));
    }

    @Test
    public void stopAllEndsEveryProcessAndUnknownIdsResolve() throws Exception {
        for (int id = 1; id <= 2; id++) {
            TestPromise started = new TestPromise();
            shadow.start("main", id, config(freePort()), null, started);
            started.await(5000);
        }
        TestPromise unknown = new TestPromise();
        // No instance has id 99. await fails the test if this promise is rejected rather than
        // resolved.
        shadow.stop(99, unknown);
        unknown.await(1000);

        TestPromise all = new TestPromise();
        shadow.stopAll(all);
        all.await(5000);
        // Each wait scans all recorded calls, so the two events may have arrived in either order.
        event("onShadowStopped", 1, null);
        event("onShadowStopped", 2, null);
        assertEquals(1, (int) shadow.getSsVersion());
    }

    @Test
    public void restartingKeepsOnlyTheNewProcess() throws Exception {
        int socksPort = freePort();
        String config = config(socksPort);
        // Through the module: a second start under the same id stops the first.
        for (int i = 0; i < 2; i++) {
            TestPromise started = new TestPromise();
            shadow.start("main", 1, config, null, started);
            started.await(5000);
        }
        // Polls by connecting, running the main looper between tries, until the new process
        // listens on the shared port.
        JsHost.until(() -> listening(socksPort), 5000);
        TestPromise stopped = new TestPromise();
        shadow.stop(1, stopped);
        stopped.await(5000);
        // A closed port shows that no process from either start is still listening.
        assertFalse(listening(socksPort));

        // One instance started twice: the end of its first process does not stop the second.
        ShadowInstance instance = new ShadowInstance(host.context, "main", 2);
        try {
            instance.start(config, null);
            instance.start(config, null);
            JsHost.until(() -> listening(socksPort), 5000);
        } finally {
            instance.stop();
        }
    }

    @Test
    public void aProcessThatEndsByItselfSendsItsLastLogLines() throws Exception {
        File config = File.createTempFile("config", ".json");
        // With this cipher the process is expected to end by itself, while start still resolves.
        Files.writeString(config.toPath(), "{\"server\":\"127.0.0.1\",\"server_port\":" + serverPort
                + ",\"local_port\":" + freePort() + ",\"password\":\"pw\",\"method\":\"no-such-cipher\"}");
        TestPromise started = new TestPromise();
        shadow.start("main", 3, config.getPath(), null, started);
        started.await(5000);
        event("onShadowStopped", 3, null);
        event("onShadowLog", 3, "failed to initialize ciphers");
    }

    /**
     * A successful connection means something accepts on the port. Any IOException, such as a
     * refusal, counts as not listening.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Waits for an event of instance id, tagged "main", whose log (if given) holds the text. */
    private Call event(String name, int id, String log) throws InterruptedException {
        // Each recorded call is read as an event name followed by a payload map holding id and
        // tag. The log entry is read only when a text is given.
        Call call = host.js.await(c -> {
            ReadableMap p = (ReadableMap) c.args.get(1);
            return c.args.get(0).equals(name) && p.getInt("id") == id && "main".equals(p.getString("tag"))
                    && (log == null || p.getString("log").contains(log));
        }, 10000);
        assertNotNull(name + " " + id + " in " + host.js.calls(), call);
        return call;
    }

    private String config(int socksPort) throws IOException {
        File file = File.createTempFile("config", ".json");
        Files.writeString(file.toPath(), "{\"server\":\"127.0.0.1\",\"server_port\":" + serverPort
                + ",\"local_address\":\"127.0.0.1\",\"local_port\":" + socksPort
                + ",\"password\":\"pw\",\"method\":\"chacha20-ietf-poly1305\"}");
        return file.getPath();
    }

    private static int freePort() {
        // Binding port 0 takes a free port. The socket closes on return, so the port is only known
        // to have been free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
