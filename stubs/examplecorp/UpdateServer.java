/*
 * Stand-in for the maker's update server (api.examplecorp.example and examplecorp.example), which can't be had
 * here. It holds one APK as a release and serves its signed metadata and its bytes over HTTPS on loopback, reached
 * through the JVM's https proxy settings: it answers CONNECT, then speaks TLS with a self-signed certificate for
 * both hosts. The metadata is signed with a key pair made at start, not the release key, so the app refuses it.
 */
package examplecorp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {
    public static final String FILENAME = "launcher-release.apk";
    /** What was served, one "host path -> status" line a request. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final String apkUrl;
    private final byte[] apk;
    private final byte[] metadata;
    private final String signature;
    private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final SSLContext tls;
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    /** Starts serving apk as release versionCode of packageName, and points this JVM's https proxy at it. */
    public UpdateServer(byte[] apk, int versionCode, String packageName) throws Exception {
        this.apk = apk;
        apkUrl = "https://examplecorp.example/launcher-store/" + versionCode + "/" + FILENAME;
        metadata = String.format("{\"schemaVersion\":\"1.0\",\"kind\":\"launcher-android-update\","
                + "\"signatureScheme\":\"ed25519-sha256-v1\",\"platform\":\"android\",\"arch\":\"universal\","
                + "\"packageName\":\"%s\",\"versionCode\":%d,\"minVersionCode\":1,\"size\":%d,\"filename\":\"%s\","
                + "\"url\":\"%s\",\"sha256\":\"%s\"}", packageName, versionCode, apk.length, FILENAME, apkUrl,
                HexFormat.of().formatHex(sha256(apk))).getBytes(StandardCharsets.UTF_8);
        PrivateKey signingKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(signingKey);
        signer.update(sha256(metadata));
        signature = HexFormat.of().formatHex(signer.sign());

        File store = File.createTempFile("update-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "server", "-dname", "CN=examplecorp.example", "-validity", "2",
                "-ext", "SAN=dns:api.examplecorp.example,dns:examplecorp.example", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(store.toPath())) { keys.load(in, "changeit".toCharArray()); }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        // Under Robolectric Conscrypt comes first, and SunJSSE beside it breaks TLS for the whole JVM.
        tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);

        Thread accept = new Thread(this::serve, "update-server");
        accept.setDaemon(true);
        accept.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(listener.getLocalPort()));
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private void serve() {
        while (!listener.isClosed()) {
            try (Socket plain = listener.accept()) {
                plain.setSoTimeout(15000);
                // The proxy request: CONNECT host:443, answered before TLS starts on the same socket.
                String host = readHead(plain).split(" ")[1].replaceFirst(":\\d+$", "");
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, 443, true)) {
                    secure.setUseClientMode(false);
                    String path = readHead(secure).split(" ")[1];
                    respond(secure.getOutputStream(), host, path);
                }
            } catch (IOException | RuntimeException ignored) {
                // A broken or closed connection ends only that exchange.
            }
        }
    }

    /** Reads a request's line and headers byte by byte, so that nothing after them is consumed; returns the line. */
    private static String readHead(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int next = in.read();
            if (next < 0) throw new IOException("Request ended early");
            head.append((char) next);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    private void respond(OutputStream out, String host, String path) throws IOException {
        byte[] body = new byte[0];
        String status = "404 Not Found", extra = "";
        if (host.equals("api.examplecorp.example") && path.equals("/apik/v1/launcher-version.php?platform=android")) {
            body = metadata;
            status = "200 OK";
            extra = "X-Manifest-Signature: " + signature + "\r\n";
        } else if (("https://" + host + path).equals(apkUrl)) {
            body = apk;
            status = "200 OK";
        }
        requests.add(host + path + " -> " + status);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n" + extra
                + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Stops serving and takes the proxy settings and the trusted factory back. */
    @Override public void close() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        listener.close();
    }
}
