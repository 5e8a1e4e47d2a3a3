// Stand-in for the provider's XML-RPC user interface server: serves userInterface.* (UserInterface)
// over HTTPS on loopback at /user-xmlrpc-interface/userInterface, seeded from accounts.properties.
package userinterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

/**
 * Start with {@link #start(int)}, stop with {@link #stop()}. The certificate comes from the PKCS12
 * keystore that the build makes (system property userinterface.keystore, default
 * target/stub-tls.p12, password changeit). The other public methods read and set the state for tests.
 */
public class UserInterfaceServer {

    public static final String PATH = "/user-xmlrpc-interface/userInterface";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final UserInterface userInterface;
    private final XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() {
        @Override
        protected void logError(Throwable t) {
            System.err.println("userInterface: " + t);
        }
    };
    private HttpsServer https;
    private ExecutorService executor;

    public UserInterfaceServer() throws IOException, XmlRpcException {
        Properties data = new Properties();
        try (InputStream in = UserInterfaceServer.class.getResourceAsStream("accounts.properties")) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        userInterface = new UserInterface(data);
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        mapping.setRequestProcessorFactoryFactory(type -> request -> userInterface);
        mapping.addHandler("userInterface", UserInterface.class);
        xmlRpc.setHandlerMapping(mapping);
    }

    /** Serves on 127.0.0.1 at the given port (0: a free one) and returns the port. */
    public synchronized int start(int port) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(
                Paths.get(System.getProperty("userinterface.keystore", "target/stub-tls.p12")))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext(PATH, this::handle);
        executor = Executors.newFixedThreadPool(4);
        https.setExecutor(executor);
        https.start();
        return https.getAddress().getPort();
    }

    public synchronized void stop() {
        if (https != null) {
            https.stop(0);
            executor.shutdownNow();
            https = null;
        }
    }

    /** Hands the POST body to Apache XML-RPC and answers 200 with its response or fault. */
    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEncoding("UTF-8");
        try {
            xmlRpc.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() {
                    return response;
                }

                public void close() {
                }
            });
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, response.size());
            exchange.getResponseBody().write(response.toByteArray());
        } catch (XmlRpcException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    public List<UserInterface.Contact> getContacts(String username) {
        synchronized (userInterface) {
            return new ArrayList<>(account(username).contacts.values());
        }
    }

    public List<UserInterface.Message> getMessages(String username) {
        synchronized (userInterface) {
            return new ArrayList<>(account(username).messages.values());
        }
    }

    public String getAnswerMessage(String username) {
        synchronized (userInterface) {
            return account(username).answerMessage;
        }
    }

    public boolean isAnswerMessageEnabled(String username) {
        synchronized (userInterface) {
            return account(username).answerMessageEnabled;
        }
    }

    /** The media-proxy flag last stored for a SIP address, or null. */
    public Boolean getUseMediaProxy(String sipAddress) {
        synchronized (userInterface) {
            return userInterface.useMediaProxy.get(sipAddress);
        }
    }

    /** The notification token last stored for a SIP address, or null. */
    public UserInterface.PushToken getNotificationToken(String sipAddress) {
        synchronized (userInterface) {
            return userInterface.notificationTokens.get(sipAddress);
        }
    }

    /** Sets (or with null removes) a value of an account's getLoginCredentials result, e.g. ringingTimeout. */
    public void setAccountValue(String username, String key, String value) {
        synchronized (userInterface) {
            if (value == null) {
                account(username).values.remove(key);
            } else {
                account(username).values.put(key, value);
            }
        }
    }

    /** Whether getLoginCredentials lists the service contacts; a server may leave the list out. */
    public void setServiceContactsSent(boolean sent) {
        synchronized (userInterface) {
            userInterface.serviceContactsSent = sent;
        }
    }

    private UserInterface.Account account(String username) {
        UserInterface.Account a = userInterface.accounts.get(username);
        if (a == null) {
            throw new IllegalArgumentException("No account " + username);
        }
        return a;
    }

    /** Starts on the port in args[0] (default 8443), prints it and the accounts, and runs until killed. */
    public static void main(String[] args) throws Exception {
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
        UserInterfaceServer server = new UserInterfaceServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("userInterface stand-in: https://localhost:" + port + PATH);
        System.out.println("Domain to type at login: localhost:" + port);
        for (UserInterface.Account a : server.userInterface.accounts.values()) {
            System.out.println("Account: username " + a.username + ", password " + a.password
                    + ", SIP address " + String.join(", ", a.sipAddresses));
        }
    }
}
