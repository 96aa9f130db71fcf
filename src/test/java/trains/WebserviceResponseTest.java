/*
 * Runs a JDK HttpServer on a free loopback port with three paths and sends a WebserviceResponse to
 * each, using one OkHttpClient and the same params. It then checks the parsed data, the error code
 * and the raw body. The /json handler keeps the request body in posted so the test can see how the
 * params were form-encoded. tearDown stops the server without delay after each test.
 */
package trains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WebserviceResponse against a server on 127.0.0.1: a JSON answer, no answer, and an answer that is not JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebserviceResponseTest {

    private HttpServer server;
    private String posted;

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, so the declared length
        // matches what is written.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void jsonIsReadAndNoAnswerOrAnotherBodyBecomeErrors() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/json", exchange -> {
            posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, "{\"data\":{\"k\":\"9515\"}}");
        });
        // the connection closes without an answer
        server.createContext("/none", HttpExchange::close);
        server.createContext("/html", exchange -> reply(exchange, "<html>busy</html>"));
        server.start();
        OkHttpClient client = new OkHttpClient();
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "u1");
        // A key with a null value checks that such entries are dropped from the posted form.
        params.put("n", null);

        // The request completes inside the constructor, so the error and data can be read on the
        // next line.
        WebserviceResponse json = new WebserviceResponse(client, url("/json"), params);
        assertNull(json.getError());
        assertEquals("9515", json.getData().getString("k"));
        // the entry without a value is left out of the form
        assertEquals("uid=u1", posted);

        WebserviceResponse none = new WebserviceResponse(client, url("/none"), params);
        assertEquals("NO_RESPONSE", none.getError());
        assertNull(none.getData());

        WebserviceResponse html = new WebserviceResponse(client, url("/html"), params);
        assertEquals("INVALID_RESPONSE", html.getError());
        // On an answer that is not JSON, the raw body is kept for the caller.
        assertEquals("<html>busy</html>", html.getResponseBody());
    }
}
