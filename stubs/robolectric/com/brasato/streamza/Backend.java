/*
 * Stand-in for the app's backend (https://streamservice.example): a small HTTPS server on this
 * machine serving CheckSite from the sites data file backend/sites.json. surefire's argLine
 * points the host name at 127.0.0.1 and trusts the certificate that the build makes.
 */
package com.brasato.streamza;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {

    private Backend() {
    }

    /**
     * Starts the server once for this JVM; a server already bound to the port is kept.
     */
    public static synchronized void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/CheckSite", Backend::checkSite);
        server.start();
    }

    /**
     * Reads {"codes": [...]} and answers the site of the first known code with status "ok";
     * otherwise a status that isn't "ok". A body that isn't JSON is refused with 400.
     */
    private static void checkSite(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        int status = 200;
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray codes = request.optJSONArray("codes");
            reply.put("status", codes == null ? "no codes" : "unknown site");
            JSONArray sites = sites();
            for (int i = 0; codes != null && i < codes.length(); i++) {
                for (int j = 0; j < sites.length(); j++) {
                    JSONObject site = sites.getJSONObject(j);
                    if (site.getString("code").equals(codes.getString(i)) && !reply.has("site")) {
                        reply.put("status", "ok").put("site", site);
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONArray sites() throws IOException, JSONException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/sites.json")) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
