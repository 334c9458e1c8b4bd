/*
 * Tests HttpPostClient.post against a loopback JDK HttpServer whose handler records the request
 * method, headers and body and replies "denied" with a configurable status. start binds the server
 * and redirects System.out into a buffer, so each test can check both what reached the server and
 * what post printed. stop restores System.out and stops the server.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

public class HttpPostClientTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private HttpServer server;
    private String uri;
    /**
     * Volatile because the handler writes these fields on the server's thread and the test thread
     * reads them after post returns.
     */
    private volatile int replyCode = 200;
    private volatile String method;
    private volatile Headers headers;
    private volatile byte[] body;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
            byte[] reply = "denied".getBytes();
            exchange.sendResponseHeaders(replyCode, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
        // Autoflush makes println output visible in the buffer before the assertions read it.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void stop() {
        System.setOut(stdout);
        server.stop(0);
    }

    @Test
    public void postsUtf8BodyWithBasicAuthAndReportsSuccess() {
        HttpPostClient.post(uri, "user", "pass", "name=J\u00fcrgen");

        assertEquals("POST", method);
        assertEquals("Basic dXNlcjpwYXNz", headers.getFirst("Authorization"));
        assertNull(headers.getFirst("Expect"));
        assertArrayEquals("name=J\u00fcrgen".getBytes(StandardCharsets.UTF_8), body);
        assertTrue(out.toString().contains("POST request succeeded!"));
    }

    @Test
    public void reportsNon200ReplyWithItsBodyAndSendsNoAuthWithoutPassword() {
        // A non-200 status such as 201 is still expected to be reported as a failure.
        replyCode = 201;
        HttpPostClient.post(uri, "user", "", "x");

        assertNull(headers.getFirst("Authorization"));
        assertTrue(out.toString().contains("POST request failed with error code: 201"));
        assertTrue(out.toString().contains("Error response: denied"));
    }

    @Test
    public void swallowsRefusedConnection() throws Exception {
        int port;
        // Binding and immediately closing frees a port with nothing listening, so the connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        HttpPostClient.post("http://127.0.0.1:" + port + "/", "user", "pass", "x");

        // Passes only if post neither throws nor prints a success or failure line.
        assertFalse(out.toString().contains("POST request"));
    }

    @Test
    public void closesItsConnectionAfterSuccess() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> HttpPostClient.post("http://127.0.0.1:" + socket.getLocalPort() + "/", "", "", "x")).start();
            Socket conn = socket.accept();
            conn.setSoTimeout(9000);
            conn.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
            // readAllBytes returns only when the client closes its side; otherwise the 9000 ms
            // timeout throws and fails the test.
            conn.getInputStream().readAllBytes();
        }
    }
}
