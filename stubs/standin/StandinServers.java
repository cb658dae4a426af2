/*
 * Stand-in for the project's remote servers (auth, cloud save, event collector, SNTP): starts the
 * loopback replacements in this folder on the ports the code's URLs imply (HTTPS 443, SNTP 123).
 * The code's host names reach 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file) and trust the
 * certificate through -Djavax.net.ssl.trustStore; the same PKCS12 file (-Dstandin.keyStore) holds
 * the servers' key. No project code is changed for it.
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandinServers {
    public static final AuthServer AUTH = new AuthServer();
    public static final CloudSaveServer CLOUD = new CloudSaveServer();
    public static final CollectorServer COLLECTOR = new CollectorServer();
    private static HttpsServer https;

    private StandinServers() {
    }

    /** Starts every stand-in once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (https != null) return;
        char[] password = System.getProperty("standin.password", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keyStore", "target/standin.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/users/", AUTH);
        server.createContext("/archives/", CLOUD);
        server.createContext("/track/", COLLECTOR);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-https");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        SntpServer.start(123);
        https = server;
    }
}
