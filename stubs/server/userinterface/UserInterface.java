// Stand-in for the provider's XML-RPC user interface server: the handler "userInterface" (called as
// userInterface.<method>) and the state it keeps. Served by UserInterfaceServer.
package userinterface;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Every public method is an XML-RPC method; each takes the one struct of strings the app sends and
 * first checks its hex-encoded username and password. All state is guarded by this object's lock.
 */
public class UserInterface {

    public record Contact(int id, String name, String address, String quickDial, String imageUrl, String info) {}

    public record Message(String id, String sender, String text, boolean read, String mediaUrl, String mediaAddress,
            Date timestamp) {}

    public record PushToken(String token, String os, String productionBuild) {}

    static final class Account {
        final String username;
        final String password;
        final List<String> sipAddresses;
        /** The getLoginCredentials values, as text; INT_VALUES are sent as ints. */
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<Integer, Contact> contacts = new LinkedHashMap<>();
        final Map<String, Message> messages = new LinkedHashMap<>();
        String answerMessage;
        boolean answerMessageEnabled;

        Account(String username, String password, List<String> sipAddresses) {
            this.username = username;
            this.password = password;
            this.sipAddresses = sipAddresses;
        }
    }

    static final Set<String> INT_VALUES = Set.of("saveCallEnabled", "enableSrtp", "limitBandwidthLevel1",
            "limitBandwidthLevel2", "limitBandwidthLevel3", "locationChangedUpdateLimit");
    static final int AUTHENTICATION_FAILED = 1;
    static final int BAD_REQUEST = 2;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Map<String, Object>> serviceContacts = new ArrayList<>();
    /** By SIP address. */
    final Map<String, Boolean> useMediaProxy = new HashMap<>();
    /** By SIP address. */
    final Map<String, PushToken> notificationTokens = new HashMap<>();
    boolean serviceContactsSent = true;
    private int nextId = 1;

    /** Seeds the state from the data file's properties (see accounts.properties). */
    UserInterface(Properties data) {
        for (int n = 1; data.getProperty("service." + n + ".address") != null; n++) {
            serviceContacts.add(struct(contact(data, "service." + n + ".", 0)));
        }
        for (String username : data.getProperty("accounts").split(",")) {
            String p = username + ".";
            Account a = new Account(username, data.getProperty(p + "password"),
                    Arrays.asList(data.getProperty(p + "sipAddresses").split(",")));
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith(p + "login.")) {
                    a.values.put(key.substring(p.length() + 6), data.getProperty(key));
                }
            }
            a.answerMessage = data.getProperty(p + "answerMessage", "");
            a.answerMessageEnabled = "1".equals(data.getProperty(p + "answerMessageEnabled"));
            for (int n = 1; data.getProperty(p + "contact." + n + ".address") != null; n++) {
                Contact c = contact(data, p + "contact." + n + ".", nextId++);
                a.contacts.put(c.id(), c);
            }
            for (int n = 1; data.getProperty(p + "message." + n + ".text") != null; n++) {
                String m = p + "message." + n + ".";
                String id = String.valueOf(nextId++);
                a.messages.put(id, new Message(id, data.getProperty(m + "sender"), data.getProperty(m + "text"),
                        "1".equals(data.getProperty(m + "read")), data.getProperty(m + "mediaUrl"),
                        data.getProperty(m + "mediaAddress"),
                        Date.from(Instant.parse(data.getProperty(m + "timestamp")))));
            }
            accounts.put(username, a);
        }
    }

    public synchronized Map<String, Object> getLoginCredentials(Map<String, Object> p) throws XmlRpcException {
        Account a = account(p);
        String sipAddress = a.sipAddresses.contains(p.get("currentSipAddress"))
                ? (String) p.get("currentSipAddress") : a.sipAddresses.get(0);
        if ("1".equals(a.values.get("mediaProxyEnabled")) && p.get("useMediaProxy") != null) {
            useMediaProxy.put(sipAddress, "1".equals(p.get("useMediaProxy")));
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, String> e : a.values.entrySet()) {
            result.put(e.getKey(), INT_VALUES.contains(e.getKey()) ? Integer.valueOf(e.getValue()) : e.getValue());
        }
        result.put("sipAddress", sipAddress);
        if (useMediaProxy.containsKey(sipAddress)) {
            result.put("useMediaProxy", useMediaProxy.get(sipAddress) ? "1" : "0");
        }
        if (serviceContactsSent) {
            result.put("serviceContacts", serviceContacts.toArray());
        }
        result.put("userContacts", a.contacts.values().stream().map(UserInterface::struct).toArray());
        return result;
    }

    public synchronized Map<String, Object> setNotificationToken(Map<String, Object> p) throws XmlRpcException {
        Account a = account(p);
        notificationTokens.put(ownSipAddress(a, required(p, "currentSipAddress")),
                new PushToken(required(p, "notificationToken"), (String) p.get("os"), (String) p.get("productionBuild")));
        return ok();
    }

    public synchronized Map<String, Object> getAllMessages(Map<String, Object> p) throws XmlRpcException {
        Account a = account(p);
        Map<String, Object> result = new HashMap<>();
        result.put("answeringMessageEnabled", a.answerMessageEnabled ? "1" : "0");
        result.put("answeringMessage", URLEncoder.encode(a.answerMessage, StandardCharsets.UTF_8));
        for (Message m : a.messages.values()) {
            Map<String, Object> s = new HashMap<>();
            s.put("messageId", m.id());
            s.put("isRead", m.read() ? 1 : 0);
            s.put("text", URLEncoder.encode(m.text(), StandardCharsets.UTF_8));
            s.put("timestamp", m.timestamp());
            putIfSet(s, "sender", m.sender());
            putIfSet(s, "mediaUrl", m.mediaUrl());
            putIfSet(s, "mediaAddress", m.mediaAddress());
            result.put(m.id(), s);
        }
        return result;
    }

    public synchronized Map<String, Object> updateMessage(Map<String, Object> p) throws XmlRpcException {
        Account a = account(p);
        Message m = a.messages.get(required(p, "messageId"));
        if (m == null) {
            throw new XmlRpcException(BAD_REQUEST, "No such message: " + p.get("messageId"));
        }
        switch (required(p, "action")) {
            case "markAsRead" -> a.messages.put(m.id(), new Message(m.id(), m.sender(), m.text(), true, m.mediaUrl(),
                    m.mediaAddress(), m.timestamp()));
            case "delete" -> a.messages.remove(m.id());
            default -> throw new XmlRpcException(BAD_REQUEST, "Unknown action: " + p.get("action"));
        }
        return ok();
    }

    public synchronized Map<String, Object> addEditContact(Map<String, Object> p) throws XmlRpcException {
        Account a = account(p);
        Contact old = p.containsKey("contact_id") ? ownContact(a, p) : new Contact(nextId++, "", "", "", "", "");
        Contact c = new Contact(old.id(), given(p, "contact_name", old.name()), given(p, "contact_address", old.address()),
                given(p, "contact_quickDial", old.quickDial()), given(p, "contact_imageUrl", old.imageUrl()),
                given(p, "contact_info", old.info()));
        a.contacts.put(c.id(), c);
        return Map.of("contact_id", String.valueOf(c.id()));
    }

    public synchronized Map<String, Object> deleteContact(Map<String, Object> p) throws XmlRpcException {
        Account a = account(p);
        a.contacts.remove(ownContact(a, p).id());
        return ok();
    }

    public synchronized Map<String, Object> setAnswerMessage(Map<String, Object> p) throws XmlRpcException {
        Account a = account(p);
        try {
            a.answerMessage = URLDecoder.decode(required(p, "answerMessage"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new XmlRpcException(BAD_REQUEST, "Bad answerMessage: " + e.getMessage());
        }
        a.answerMessageEnabled = "1".equals(required(p, "answerMessageEnabled"));
        return ok();
    }

    public synchronized Map<String, Object> setUseMediaProxy(Map<String, Object> p) throws XmlRpcException {
        Account a = account(p);
        String sipAddress = p.containsKey("currentSipAddress")
                ? ownSipAddress(a, required(p, "currentSipAddress")) : a.sipAddresses.get(0);
        String use = required(p, "useMediaProxy");
        if (!"1".equals(a.values.get("mediaProxyEnabled"))) {
            return Map.of("result", "NOT_ALLOWED");
        }
        useMediaProxy.put(sipAddress, "1".equals(use));
        return ok();
    }

    /** The account whose username and password the call carries, else an authentication fault. */
    private Account account(Map<String, Object> p) throws XmlRpcException {
        Account a = accounts.get(decode(p.get("username")));
        if (a == null || !a.password.equals(decode(p.get("password")))) {
            throw new XmlRpcException(AUTHENTICATION_FAILED, "Authentication failed");
        }
        return a;
    }

    /** Three hex digits a char; null when the text is not in that form. */
    static String decode(Object encoded) {
        if (!(encoded instanceof String s) || s.length() % 3 != 0) {
            return null;
        }
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < s.length(); i += 3) {
            int c = 0;
            for (int j = i; j < i + 3; j++) {
                int digit = Character.digit(s.charAt(j), 16);
                if (digit < 0) {
                    return null;
                }
                c = c * 16 + digit;
            }
            plain.append((char) c);
        }
        return plain.toString();
    }

    private static String required(Map<String, Object> p, String key) throws XmlRpcException {
        if (!(p.get(key) instanceof String value)) {
            throw new XmlRpcException(BAD_REQUEST, "Missing parameter: " + key);
        }
        return value;
    }

    private static String ownSipAddress(Account a, String sipAddress) throws XmlRpcException {
        if (!a.sipAddresses.contains(sipAddress)) {
            throw new XmlRpcException(BAD_REQUEST, "Not a SIP address of this account: " + sipAddress);
        }
        return sipAddress;
    }

    private static Contact ownContact(Account a, Map<String, Object> p) throws XmlRpcException {
        String id = required(p, "contact_id");
        Contact c = id.matches("\\d{1,9}") ? a.contacts.get(Integer.valueOf(id)) : null;
        if (c == null) {
            throw new XmlRpcException(BAD_REQUEST, "No such contact: " + id);
        }
        return c;
    }

    private static String given(Map<String, Object> p, String key, String old) {
        return p.get(key) instanceof String value ? value : old;
    }

    private static Contact contact(Properties data, String prefix, int id) {
        return new Contact(id, data.getProperty(prefix + "name", ""), data.getProperty(prefix + "address"),
                data.getProperty(prefix + "quickDial", ""), data.getProperty(prefix + "imageUrl", ""),
                data.getProperty(prefix + "info", ""));
    }

    /** A contact as the login result carries it; service contacts have no id. */
    private static Map<String, Object> struct(Contact c) {
        Map<String, Object> s = new HashMap<>();
        if (c.id() > 0) {
            s.put("id", c.id());
        }
        s.put("name", c.name());
        s.put("address", c.address());
        s.put("quickDial", c.quickDial());
        s.put("imageUrl", c.imageUrl());
        s.put("info", c.info());
        return s;
    }

    private static void putIfSet(Map<String, Object> s, String key, String value) {
        if (value != null) {
            s.put(key, value);
        }
    }

    private static Map<String, Object> ok() {
        return Map.of("result", "OK");
    }
}
