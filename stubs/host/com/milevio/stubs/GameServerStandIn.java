/*
 * Stand-in for the game's server: a small HTTPS server on loopback for POST /api/server/update_order and
 * /api/server/check_update_version. It decodes form field "a" the way the app encodes it (Base64, AES with
 * the key of stubs/gavesec.properties, JSON {"sign","data"}, URL-encoded JSON params), checks the sign against
 * the digest of data plus the app key it is given, and answers {"ret":0,"data":{the params it received}},
 * or {"ret":-5} (NetworkCode.PARAMS_ERROR) when the sign or the payload is bad. Its TLS key pair is the one the
 * build makes and the tests' JVM trusts (javax.net.ssl.keyStore and trustStore).
 */
package com.milevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServerStandIn implements HttpHandler {

    private static final String PARAMS_ERROR = "{\"ret\":-5}";

    private final String appKey;
    private final HttpsServer server;

    /** The params of each request it accepted, oldest first. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();

    public GameServerStandIn(String appKey) throws IOException, GeneralSecurityException {
        this.appKey = appKey;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/server/update_order", this);
        server.createContext("/api/server/check_update_version", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer = answer(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String answer(String form) {
        try {
            String field = null;
            for (String pair : form.split("&")) {
                if (pair.startsWith("a=")) {
                    field = URLDecoder.decode(pair.substring(2), UTF_8);
                }
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(System.getProperty("gavesec.key").getBytes(UTF_8), "AES"));
            JSONObject wrapped = new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(field)), UTF_8));
            String data = wrapped.getString("data");
            byte[] digest = MessageDigest.getInstance("MD5").digest((data + appKey).getBytes(UTF_8));
            if (!String.format("%032x", new BigInteger(1, digest)).equals(wrapped.getString("sign"))) {
                return PARAMS_ERROR;
            }
            JSONObject params = new JSONObject(URLDecoder.decode(data, UTF_8));
            received.add(params);
            return new JSONObject().put("ret", 0).put("data", params).toString();
        } catch (Exception e) {
            return PARAMS_ERROR;
        }
    }
}
