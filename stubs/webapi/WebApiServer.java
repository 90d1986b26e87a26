/*
 * Stand-in for the site's web API (Consts.WebApi), which can't be had here: a small HTTPS server on
 * this machine for its two calls, setRegistrationIdForSetType and setUserConfigInfo. It keeps, per
 * userId, the parameters of the last whole request of each call, answers "[]" to a whole request
 * and an error body otherwise, and prints a line for each call. The app reaches it through its
 * unchanged https://www.keiba-app.example URLs by settings alone: stubs/hosts as jdk.net.hosts.file,
 * and the build's self-signed keystore, which the server loads from the trust-store settings.
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebApiServer {

    private static final String REGISTER_PATH = "/webapi/setRegistrationIdForSetType.js/webapi";
    private static final String SETTINGS_PATH = "/webapi/setUserConfigInfo.js/webapi";
    private static final String[] SETTINGS_PARAMS = {"userId", "eastWestDiv", "tob", "type1", "type2",
            "type3", "type4", "type5", "type6", "type7", "type8", "type9"};

    private final Map<String, Map<String, String>> mRegistrations = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> mSettings = new ConcurrentHashMap<>();
    private HttpsServer mServer;

    /** Starts on 127.0.0.1:443 with the key store named by javax.net.ssl.trustStore. */
    public void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext(REGISTER_PATH, new ApiHandler(mRegistrations, true));
        mServer.createContext(SETTINGS_PATH, new ApiHandler(mSettings, false));
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The parameters of the user's last whole registration request, or null. */
    public Map<String, String> getRegistration(String userId) {
        return mRegistrations.get(userId);
    }

    /** The parameters of the user's last whole settings request, or null. */
    public Map<String, String> getSettings(String userId) {
        return mSettings.get(userId);
    }

    private static class ApiHandler implements HttpHandler {

        private final Map<String, Map<String, String>> mStore;
        private final boolean mNeedsRegistrationId;

        ApiHandler(Map<String, Map<String, String>> store, boolean needsRegistrationId) {
            mStore = store;
            mNeedsRegistrationId = needsRegistrationId;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = parse(query);
            String error = check(params);
            String body;
            if (error == null) {
                mStore.put(params.get("userId"), params);
                body = "[]";
            } else {
                body = "{\"error\":\"" + error + "\"}";
            }
            System.out.println("webapi: " + exchange.getRequestURI().getPath() + "?" + query + " -> " + body);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        /** Returns what is wrong with the request, or null when it is whole. */
        private String check(Map<String, String> params) {
            for (String name : SETTINGS_PARAMS) {
                if (!params.containsKey(name)) {
                    return "missing " + name;
                }
            }
            if (mNeedsRegistrationId) {
                String registrationId = params.get("registrationId");
                if (registrationId == null || registrationId.isEmpty()) {
                    return "empty registrationId";
                }
            }
            for (int i = 1; i <= 9; i++) {
                String value = params.get("type" + i);
                if (!"1".equals(value) && !"2".equals(value)) {
                    return "bad type" + i;
                }
            }
            return null;
        }

        private static Map<String, String> parse(String query) {
            Map<String, String> params = new HashMap<>();
            if (query == null) {
                return params;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return params;
        }
    }
}
