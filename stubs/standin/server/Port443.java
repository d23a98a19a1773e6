package standin.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The one HTTPS listener on 127.0.0.1:443 that the HTTPS stand-ins share (AppServer, ProbeServer,
 * PluginServer's kmc host): one self-signed certificate (server.p12) names all their hosts, and
 * each request goes to the stand-in of its Host header. Started once per JVM; a port
 * already taken counts as started by another copy of this class (each Robolectric sandbox loads
 * its own).
 */
class Port443 {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static HttpsServer server;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/standin/server/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Port443");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (AppServer.serves(host)) {
                AppServer.handle(exchange);
            } else if (String.valueOf(host).startsWith(PluginServer.KMC)) {
                PluginServer.handle(exchange);
            } else {
                ProbeServer.handle(exchange);
            }
        });
        server.start();
    }
}
