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
 * The one HTTPS listener on 127.0.0.1:443 that the HTTPS stand-ins share (AppServer, ProbeServer):
 * each handshake gets the certificate named by its server name (SNI), each request goes to the
 * stand-in of its Host header. Started once per JVM; a port already taken counts as started by
 * another copy of this class (each Robolectric sandbox loads its own).
 */
class Port443 {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static HttpsServer server;

    static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        add(keys, "stubs/standin/server/app-server.p12", "app");
        add(keys, "stubs/standin/server/probe/probe.p12", "probe");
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
            if (AppServer.serves(exchange.getRequestHeaders().getFirst("Host"))) {
                AppServer.handle(exchange);
            } else {
                ProbeServer.handle(exchange);
            }
        });
        server.start();
    }

    private static void add(KeyStore keys, String file, String alias) throws Exception {
        KeyStore one = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            one.load(in, PASSWORD);
        }
        keys.setKeyEntry(alias, one.getKey(alias, PASSWORD), PASSWORD, one.getCertificateChain(alias));
    }
}
