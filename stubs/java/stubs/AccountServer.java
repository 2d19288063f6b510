/*
 * Stand-in for the account server (https://carlocation.info/API.py), not part of the app: the JDK's HTTP server
 * on 127.0.0.1 answering the app's 11 GET commands as "STATUS:{DATA}" (JSON data double-braced), from users and
 * sessions kept in memory. A new user stays ActivationPending. validate-dongle stands for a validation that can't
 * be had here: it always answers that the dongle is not valid.
 * start() sets the system property "motorscan.api", the app's base address, to this server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {

    private static class User {
        String password, firstname = "", lastname = "", country = "", activation = "ActivationPending";
    }

    private static HttpServer server;
    private static String url;
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, String> sessions = new HashMap<>();
    private static final List<Map<String, String>> requests = new ArrayList<>();
    private static int sessionCount;

    /** Starts the server once, points the app at it and returns its base address. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/API.py", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    byte[] body = answer(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/API.py";
        }
        System.setProperty("motorscan.api", url);
        return url;
    }

    /** Forgets all users, sessions and requests. */
    public static synchronized void reset() {
        users.clear();
        sessions.clear();
        requests.clear();
    }

    /** Adds a user as if registered earlier, with the given activation status (e.g. "Activated", "NotActivated"). */
    public static synchronized void addUser(String email, String password, String activation) {
        User u = new User();
        u.password = password;
        u.activation = activation;
        users.put(email, u);
    }

    /** The requests received so far, each as its query parameters. */
    public static synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    public static synchronized int count(String command) {
        int n = 0;
        for (Map<String, String> r : requests) {
            if (command.equals(r.get("command"))) n++;
        }
        return n;
    }

    public static synchronized String password(String email) {
        return users.containsKey(email) ? users.get(email).password : null;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static synchronized String answer(Map<String, String> q) {
        requests.add(q);
        String command = String.valueOf(q.get("command"));
        String email = q.get("user");
        User user = email == null ? null : users.get(email);
        String sessionUser = q.get("session") == null ? null : sessions.get(q.get("session"));
        switch (command) {
            case "new-user":
                if (email == null || email.isEmpty() || !email.contains("@") || String.valueOf(q.get("password")).isEmpty())
                    return "ERROR:{Invalid e-mail or password}";
                if (user != null) return "ERROR:{AlreadyRegistered}";
                user = new User();
                user.password = q.get("password");
                user.firstname = String.valueOf(q.get("firstname"));
                user.lastname = String.valueOf(q.get("lastname"));
                user.country = String.valueOf(q.get("country"));
                users.put(email, user);
                return "OK:{Registered}";
            case "is-user-exist":
                return user != null ? "OK:{Exist}" : "OK:{NotExist}";
            case "login-user":
                if (user == null || !user.password.equals(q.get("password"))) return "ERROR:{Wrong e-mail or password}";
                String session = "session" + (++sessionCount) + "-" + Long.toHexString(System.nanoTime());
                sessions.put(session, email);
                return "OK:{" + session + "}";
            case "reset-user-password-email":
                return user != null ? "OK:{Sent}" : "ERROR:{Unknown user}";
            case "get-user-profile-all-keys":
                return sessionUser != null ? "OK:{" + profile(users.get(sessionUser)) + "}" : "ERROR:{Invalid session}";
            case "set-user-profile-all-keys":
                if (sessionUser == null) return "ERROR:{Invalid session}";
                user = users.get(sessionUser);
                user.firstname = String.valueOf(q.get("firstname"));
                user.lastname = String.valueOf(q.get("lastname"));
                user.country = String.valueOf(q.get("country"));
                return "OK:{" + profile(user) + "}";
            case "change-user-password":
                if (user == null || !user.password.equals(q.get("oldpassword"))) return "ERROR:{Wrong password}";
                user.password = q.get("newpassword");
                return "OK:{PasswordChanged}";
            case "get-account-activation-status":
                return user != null ? "OK:{" + user.activation + "}" : "ERROR:{Unknown user}";
            case "resend-account-activation-email":
                return user != null ? "OK:{Sent}" : "ERROR:{Unknown user}";
            case "validate-session":
                return sessionUser != null ? "OK:{Valid}" : "ERROR:{Invalid session}";
            case "validate-dongle":
                return "ERROR:{NotValid}";
            default:
                return "ERROR:{Unknown command}";
        }
    }

    private static String profile(User u) {
        return "{\"firstname\":" + quote(u.firstname) + ",\"lastname\":" + quote(u.lastname) + ",\"country\":" + quote(u.country) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
