// Stand-in for the dealer sign-in server: HTTPS requiring a client certificate. For a certificate issued by an
// accepted issuer, whose uid is the asked userLogin and is granted in its data, it answers the page with the
// validation text; otherwise a refusal. Runs and tests only; the run points the server's host name at this machine.
package stubs.signin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public final class SignInServer {

    static final String VALIDATION_TEXT = "RTOOLBOX-TOKEN-ACCESS-OK";

    static final List<String> ACCEPTED_ISSUERS = Arrays.asList("CN=Class 2 Authentication CA, O=Vectury",
            "CN=Class 2 Authentication CA - G2, O=Vectury");

    private final HttpsServer server;

    /**
     * @param serverKeyStore PKCS#12 with the server's key and chain
     * @param trustStore     PKCS#12 with the CA the client certificates must chain to
     * @param granted        the user logins granted access
     */
    public SignInServer(String host, int port, String serverKeyStore, String trustStore, char[] password, List<String> granted)
            throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(serverKeyStore, password), password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(trustStore, password));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(host, port), 20);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", exchange -> {
            HttpsExchange https = (HttpsExchange) exchange;
            String login = "";
            Matcher m = Pattern.compile("(?:^|&)userLogin=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            if (m.find()) {
                login = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
            }
            X509Certificate client = (X509Certificate) https.getSSLSession().getPeerCertificates()[0];
            boolean accepted = ACCEPTED_ISSUERS.contains(client.getIssuerX500Principal().toString())
                    && uid(client).equals(login) && granted.contains(login);
            byte[] body = (accepted ? "<html><body>" + VALIDATION_TEXT + "</body></html>"
                    : "<html><body>Access refused</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(accepted ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static String uid(X509Certificate certificate) {
        Matcher m = Pattern.compile("(?i)(?:^|,\\s*)(?:uid|0\\.9\\.2342\\.19200300\\.100\\.1\\.1)=([^,]*)")
                .matcher(certificate.getSubjectX500Principal().getName());
        return m.find() ? m.group(1).trim() : "";
    }

    private static KeyStore load(String file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            store.load(in, password);
        }
        return store;
    }

    public SignInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: certificate folder (make-certs.sh), granted logins (comma separated), [port, default 443]. */
    public static void main(String[] args) throws Exception {
        String dir = args[0];
        new SignInServer("127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 443, dir + "/server.p12",
                dir + "/truststore.p12", "changeit".toCharArray(), Arrays.asList(args[1].split(","))).start();
        System.out.println("Sign-in stand-in on https://127.0.0.1:" + (args.length > 2 ? args[2] : "443") + "/");
    }
}
