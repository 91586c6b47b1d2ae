/*
 * Stand-in for the shop's download server (shop.example and img.shop.example): a small HTTPS file
 * server on this machine, port 443, serving the files of one folder with their Content-Length and
 * 404 for a missing file. Its certificate, for both names, is stubs/shop.p12 (password changeit).
 * The JVM reaches it through settings alone: -Djdk.net.hosts.file=stubs/hosts maps both names to
 * this machine and -Djavax.net.ssl.trustStore=stubs/shop.p12 trusts the certificate.
 * Alone, from the project's root: java stubs/shop/DownloadServer.java FOLDER
 */
package shop;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DownloadServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static HttpsServer start(Path folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/shop.p12"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("Serving " + args[0] + " on https://shop.example/ and https://img.shop.example/");
    }
}
