/*
 * Checks the codes the network client reports for a non-JSON answer, a refused connection and no
 * active network. Each test first initializes the controller from the shipped config. It then
 * sends one request through a fresh synchronous client made by the factory.
 */
package com.milevio.network;

import android.content.Context;
import android.net.ConnectivityManager;

import com.milevio.engine.MileVioRunConfig;
import com.milevio.engine.controller.MileVioController;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The answers the client gives when the server's answer or the network fails. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    @Before
    public void setUp() {
        MileVioController.init(MileVioRunConfig.initFromXML(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anAnswerThatIsNotJsonIsAParseErrorWithTheRawText() throws Exception {
        // Port 0 lets the system choose a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The length 4 matches the four bytes of the body.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("busy".getBytes());
            exchange.close();
        });
        server.start();
        Response.Result result = send("http://localhost:" + server.getAddress().getPort() + "/api");
        server.stop(0);
        assertEquals(NetworkCode.PARSE_JSON_ERROR, result.getCode());
        // The unparsed body comes back under the data key.
        assertEquals("busy", result.getData().getString("data"));
    }

    @Test
    public void aRefusedConnectionIsAConnectionError() throws Exception {
        int port;
        // Binding and then closing a socket yields a port with no listener, so the connection is
        // refused, which the client reports as UNKNOWN_HOST_ERROR.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        assertEquals(NetworkCode.UNKNOWN_HOST_ERROR, send("http://localhost:" + port + "/api").getCode());
    }

    @Test
    public void noActiveNetworkIsNotAvailable() {
        Context context = RuntimeEnvironment.getApplication();
        // Removing the active network info makes the client report NETWORK_NOT_AVAILABLE.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(NetworkCode.NETWORK_NOT_AVAILABLE, send("http://localhost:1/api").getCode());
    }

    private static Response.Result send(String address) {
        Response.Result[] result = new Response.Result[1];
        MileVioRequest request = new MileVioRequest();
        request.setRequestAddress(address).setResponse(new Response() {
            @Override
            public void onResponse(Result answer) {
                result[0] = answer;
            }
        });
        NetworkClient client = NetworkClientFactory.newClient();
        // Synchronous mode makes the Response run before connect returns, so result[0] is already
        // set when it is read.
        client.setAsync(false);
        client.connect(request);
        return result[0];
    }
}
