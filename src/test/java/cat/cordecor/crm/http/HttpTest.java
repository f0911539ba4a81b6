/*
 * Tests HttpMethods and HttpImage against the test server and a local server that fails every
 * request. Only a 200 reply gives a body or a file. The second test records each request method,
 * showing that only GET is tried again.
 */
package cat.cordecor.crm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cat.cordecor.crm.CrmTestCase;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Only an HTTP 200 reply counts: anything else gives no body and no file, and frees its connection. */
public class HttpTest extends CrmTestCase {

    @Test
    public void replyOtherThanHttp200GivesNullAndNoFile() {
        // A file the server does not have gives no body.
        assertNull(HttpMethods.doGet(HttpManager.DOWNLOAD_URL + "cap.png", EMAIL, PASSWORD));
        assertFalse(HttpImage.download(HttpManager.DOWNLOAD_URL + "cap.png", "cap.png"));
        // A failed download leaves no local file.
        assertFalse(localFile("cap.png").exists());
        // A POST with no body is refused and gives null.
        assertNull(HttpMethods.doPost(HttpManager.REST_URL + "empresa", null, EMAIL, PASSWORD));
        // The refused replies gave their connections back: the next call still gets through.
        assertNotNull(HttpMethods.doGet(HttpManager.REST_URL + "usuari", EMAIL, PASSWORD));
    }

    @Test
    public void failedGetIsTriedTwiceButFailedPostOrPutIsSentOnce() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port on the loopback address.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            // The handler runs on the server's thread, hence the thread-safe list.
            received.add(ex.getRequestMethod());
            // Drains the request body, then replies 500 with no body (length -1).
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            String url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/comanda";
            assertNull(HttpMethods.doPost(url, "{\"total\":10}", EMAIL, PASSWORD));
            assertNull(HttpMethods.doPut(url, "{\"total\":10}", EMAIL, PASSWORD));
            assertNull(HttpMethods.doGet(url, EMAIL, PASSWORD));
            // GET appears twice, while POST and PUT appear once each.
            assertEquals(List.of("POST", "PUT", "GET", "GET"), received);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            failing.stop(0);
        }
    }
}
