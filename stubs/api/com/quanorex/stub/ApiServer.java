package com.quanorex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's API server (APIHelper.API_BASE), which cannot be had: a small working
 * server on the JDK's HttpServer, holding everything in memory. It answers every endpoint the app
 * calls as {"meta":{"success":bool},"data":{...}}; a failure carries a title and a message, and a
 * request without a known bearer token gets HTTP 401. Distances and radii are in metres.
 * Delivery stand-ins: a password reset code and an invite to an address with no user are written
 * to the log (standard output) and kept for the tests to read.
 *
 * Run on its own: java com.quanorex.stub.ApiServer [port]; it prints the API_BASE to use.
 */
public class ApiServer {
    private static final String PATH = "/api/v1/";
    private static final String[] PROFILE_TEXT = {"first_name", "last_name", "email", "phone", "company", "title",
            "industry", "date_of_birth", "notes"};
    private static final String[] PROFILE_NUMBERS = {"radius", "snooze"};
    private static final String[] PROFILE_FLAGS = {"is_visible", "should_scan", "see_only_contacts", "should_get_notified"};
    private static final String[] CONNECTION_TEXT = {"notes", "last_seen", "last_interacted"};
    private static final String[] CONNECTION_FLAGS = {"should_notify_user", "block_notify_contact"};

    private final HttpServer server;
    private final String base;

    // State, guarded by this
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<Integer, String> passwords = new HashMap<>();
    private final Map<Integer, String> deviceTokens = new HashMap<>();
    private final Map<Integer, byte[]> photos = new HashMap<>();
    private final Map<String, Integer> apiTokens = new HashMap<>();
    private final Map<Integer, String> resetCodes = new HashMap<>();
    private final Set<String> invites = new HashSet<>();
    private final Map<String, JSONObject> connections = new HashMap<>();
    private final Set<String> blocks = new HashSet<>();
    private final List<String> addressInvites = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + PATH;
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API_BASE=" + apiServer.getBase());
    }

    /** The address to give the app as API_BASE */
    public String getBase() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every user, token, invite and contact */
    public synchronized void reset() {
        users.clear();
        passwords.clear();
        deviceTokens.clear();
        photos.clear();
        apiTokens.clear();
        resetCodes.clear();
        invites.clear();
        connections.clear();
        blocks.clear();
        addressInvites.clear();
        requests.clear();
    }

    /* What tests read: the log of requests and the state */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> getAddressInvites() {
        return new ArrayList<>(addressInvites);
    }

    public synchronized String getResetCode(int userId) {
        return resetCodes.get(userId);
    }

    public synchronized JSONObject getUser(int userId) {
        return users.get(userId);
    }

    public synchronized String getDeviceToken(int userId) {
        return deviceTokens.get(userId);
    }

    public synchronized boolean isInvited(int fromId, int toId) {
        return invites.contains(pair(fromId, toId));
    }

    public synchronized boolean isContact(int userId, int contactId) {
        return connections.containsKey(pair(userId, contactId));
    }

    public synchronized boolean isBlocked(int blockerId, int blockedId) {
        return blocks.contains(pair(blockerId, blockedId));
    }

    public synchronized boolean hasSession(int userId) {
        return apiTokens.containsValue(userId);
    }

    /* The work, shared by the endpoints and by tests that set up a state */
    public synchronized int createUser(String firstName, String lastName, String email, String phone, String password) {
        int id = nextId++;
        JSONObject user = new JSONObject();
        try {
            user.put("id", id);
            for (String key : PROFILE_TEXT) user.put(key, "");
            user.put("first_name", firstName).put("last_name", lastName).put("email", email).put("phone", phone);
            user.put("photo_url", "").put("latitude", 0.0).put("longitude", 0.0);
            user.put("radius", 500).put("snooze", 60);
            user.put("is_visible", 1).put("should_scan", 1).put("see_only_contacts", 0).put("should_get_notified", 1);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        users.put(id, user);
        passwords.put(id, password);
        return id;
    }

    public synchronized void setLocation(int userId, double latitude, double longitude) {
        try {
            users.get(userId).put("latitude", latitude).put("longitude", longitude);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An invite from one user to another, or the acceptance of the other's invite, which makes the
     * two contacts. Returns the message to show.
     */
    public synchronized String invite(int fromId, int toId) {
        if (isContact(fromId, toId)) return "You are already connected.";
        if (invites.remove(pair(toId, fromId))) {
            connect(fromId, toId);
            connect(toId, fromId);
            return "You are now connected with " + name(toId) + ".";
        }
        invites.add(pair(fromId, toId));
        return "Your invite to " + name(toId) + " was sent.";
    }

    private void connect(int userId, int contactId) {
        connections.put(pair(userId, contactId), newConnection(userId, contactId));
    }

    // A connection with empty fields, as a new contact or a pending invite has
    private static JSONObject newConnection(int userId, int contactId) {
        JSONObject connection = new JSONObject();
        try {
            connection.put("contact_id", contactId).put("user_id", userId);
            for (String key : CONNECTION_TEXT) connection.put(key, "");
            for (String key : CONNECTION_FLAGS) connection.put(key, 0);
            connection.put("created_at", new java.util.Date().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return connection;
    }

    private void disconnect(int userId, int otherId) {
        connections.remove(pair(userId, otherId));
        connections.remove(pair(otherId, userId));
        invites.remove(pair(userId, otherId));
        invites.remove(pair(otherId, userId));
    }

    private static String pair(int fromId, int toId) {
        return fromId + ">" + toId;
    }

    private String name(int userId) {
        JSONObject user = users.get(userId);
        return user.optString("first_name") + " " + user.optString("last_name");
    }

    private boolean blockedEitherWay(int userId, int otherId) {
        return blocks.contains(pair(userId, otherId)) || blocks.contains(pair(otherId, userId));
    }

    private Integer findUser(String email, String phone) {
        for (JSONObject user : users.values()) {
            if (!email.isEmpty() && email.equalsIgnoreCase(user.optString("email"))) return user.optInt("id");
            if (!phone.isEmpty() && phone.equals(user.optString("phone"))) return user.optInt("id");
        }
        return null;
    }

    private JSONObject userJson(int userId) throws JSONException {
        // A copy, so that a reply never changes with later requests
        return new JSONObject(users.get(userId).toString());
    }

    /* HTTP */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(boolean success, JSONObject data) throws JSONException {
        JSONObject reply = new JSONObject().put("meta", new JSONObject().put("success", success)).put("data", data);
        return new Reply(200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply success(String title, String message) throws JSONException {
        return json(true, new JSONObject().put("title", title).put("message", message));
    }

    private static Reply failure(String title, String message) throws JSONException {
        return json(false, new JSONObject().put("title", title).put("message", message));
    }

    private static final Reply UNAUTHORIZED = new Reply(401, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    private static final Reply NOT_FOUND = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            synchronized (this) {
                requests.add(method + " " + path);
                reply = path.startsWith(PATH) ? route(method, path.substring(PATH.length()), body, apiTokens.get(token)) : NOT_FOUND;
            }
        } catch (JSONException e) {
            reply = new Reply(400, "text/plain", ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private Reply route(String method, String path, JSONObject body, Integer caller) throws JSONException {
        String[] parts = path.split("/");
        switch (method + " " + path) {
            case "POST authenticate": return authenticate(body);
            case "POST register": return register(body);
            case "POST forgot": return forgot(body);
            case "POST password/reset": return resetPassword(body);
            case "GET terms": return new Reply(200, "text/plain", "Terms of use: be kind to the people you meet.".getBytes(StandardCharsets.UTF_8));
        }
        if (parts.length == 2 && parts[0].equals("photos") && method.equals("GET")) {
            byte[] photo = photos.get(Integer.parseInt(parts[1]));
            return photo != null ? new Reply(200, "image/jpeg", photo) : NOT_FOUND;
        }
        // Every other endpoint needs a known bearer token
        if (caller == null || !users.containsKey(caller)) return UNAUTHORIZED;
        switch (method + " " + path) {
            case "POST logout":
                apiTokens.values().removeIf(id -> id.equals(caller));
                return success("Logged out", "See you soon.");
            case "POST profile": return updateProfile(caller, body);
            case "DELETE profile/delete": return deleteAccount(caller);
            case "POST users/check": return checkUsers(caller, body);
            case "POST invite": return invite(caller, body);
            case "GET contacts": return contacts(caller);
            case "PUT location":
                setLocation(caller, number(body, "latitude"), number(body, "longitude"));
                return success("Location updated", "");
            case "GET users/nearby": return nearby(caller);
        }
        if (parts.length == 3 && parts[0].equals("contacts")) {
            int otherId = Integer.parseInt(parts[1]);
            switch (method + " " + parts[2]) {
                case "DELETE delete":
                    disconnect(caller, otherId);
                    return success("Removed", "The contact was removed.");
                case "POST block":
                    disconnect(caller, otherId);
                    blocks.add(pair(caller, otherId));
                    return success("Blocked", "This person can no longer find or invite you.");
                case "PUT update": return updateContact(caller, otherId, body);
            }
        }
        return NOT_FOUND;
    }

    private static String string(JSONObject body, String key) {
        return body.isNull(key) ? "" : body.optString(key, "");
    }

    private static double number(JSONObject body, String key) {
        return Double.parseDouble(body.optString(key, "0"));
    }

    private Reply authenticate(JSONObject body) throws JSONException {
        String apiToken = string(body, "api_token");
        Integer userId;
        if (!apiToken.isEmpty()) {
            userId = apiTokens.get(apiToken);
            if (userId == null) return failure("Session ended", "Please log in again.");
        } else {
            userId = findUser(string(body, "email"), string(body, "phone"));
            if (userId == null || !passwords.get(userId).equals(string(body, "password"))) {
                return failure("Login failed", "The email, phone or password is wrong.");
            }
            apiToken = UUID.randomUUID().toString();
            apiTokens.put(apiToken, userId);
        }
        if (!string(body, "device_token").isEmpty()) deviceTokens.put(userId, string(body, "device_token"));
        return json(true, new JSONObject().put("api_token", apiToken).put("user", userJson(userId)));
    }

    private Reply register(JSONObject body) throws JSONException {
        String phone = string(body, "phone");
        if (phone.isEmpty() || string(body, "password").isEmpty() || string(body, "first_name").isEmpty() ||
                string(body, "last_name").isEmpty()) {
            return failure("Registration failed", "Phone, password, first and last name are required.");
        }
        if (findUser(string(body, "email"), phone) != null) {
            return failure("Registration failed", "An account with this phone or email already exists.");
        }
        int id = createUser(string(body, "first_name"), string(body, "last_name"), string(body, "email"), phone,
                string(body, "password"));
        savePhoto(id, body);
        return success("Welcome", "Your account is ready.");
    }

    private void savePhoto(int userId, JSONObject body) throws JSONException {
        if (string(body, "photo").isEmpty()) return;
        photos.put(userId, Base64.getDecoder().decode(string(body, "photo")));
        users.get(userId).put("photo_url", base + "photos/" + userId);
    }

    private Reply forgot(JSONObject body) throws JSONException {
        Integer userId = findUser(string(body, "email"), string(body, "phone"));
        if (userId == null) return failure("Unknown account", "No account has this email or phone.");
        String code = String.format("%06d", random.nextInt(1000000));
        resetCodes.put(userId, code);
        System.out.println("[api] reset code for user " + userId + ": " + code);
        return success("Code sent", "A reset code is on its way.");
    }

    private Reply resetPassword(JSONObject body) throws JSONException {
        Integer userId = findUser(string(body, "email"), string(body, "phone"));
        if (userId == null || !string(body, "token").equals(resetCodes.get(userId)) || string(body, "password").isEmpty()) {
            return failure("Reset failed", "The reset code is wrong or the password is empty.");
        }
        resetCodes.remove(userId);
        passwords.put(userId, string(body, "password"));
        return success("Password changed", "You can now log in with your new password.");
    }

    private Reply updateProfile(int caller, JSONObject body) throws JSONException {
        Integer other = findUser(string(body, "email"), string(body, "phone"));
        if (other != null && other != caller) {
            return failure("Update failed", "Another account has this phone or email.");
        }
        JSONObject user = users.get(caller);
        for (String key : PROFILE_TEXT) if (body.has(key)) user.put(key, string(body, key));
        for (String key : PROFILE_NUMBERS) if (body.has(key)) user.put(key, number(body, key));
        for (String key : PROFILE_FLAGS) if (body.has(key)) user.put(key, (int) number(body, key) == 1 ? 1 : 0);
        if (!string(body, "password").isEmpty()) passwords.put(caller, string(body, "password"));
        savePhoto(caller, body);
        return json(true, new JSONObject().put("title", "Profile saved").put("message", "Your profile was updated.")
                .put("user", userJson(caller)));
    }

    private Reply deleteAccount(int caller) throws JSONException {
        for (int otherId : new ArrayList<>(users.keySet())) disconnect(caller, otherId);
        users.remove(caller);
        passwords.remove(caller);
        photos.remove(caller);
        apiTokens.values().removeIf(id -> id.equals(caller));
        return success("Account deleted", "Your account was removed.");
    }

    private Reply checkUsers(int caller, JSONObject body) throws JSONException {
        JSONObject existing = new JSONObject();
        for (String list : new String[] {"phones", "emails"}) {
            JSONArray addresses = body.optJSONArray(list);
            for (int i = 0; addresses != null && i < addresses.length(); i++) {
                String address = addresses.getString(i);
                Integer userId = list.equals("phones") ? findUser("", address) : findUser(address, "");
                if (userId == null || userId == caller || blockedEitherWay(caller, userId)) continue;
                boolean connected = isContact(caller, userId);
                existing.put(String.valueOf(userId), new JSONObject().put("user", userJson(userId))
                        .put("invite_sent", connected || isInvited(caller, userId))
                        .put("invite_received", connected || isInvited(userId, caller)));
            }
        }
        return json(true, new JSONObject().put("existing", existing));
    }

    private Reply invite(int caller, JSONObject body) throws JSONException {
        int id = body.optInt("id", 0);
        String email = string(body, "email");
        String phone = string(body, "phone");
        Integer userId = users.containsKey(id) ? Integer.valueOf(id) : findUser(email, phone);
        if (userId == null) {
            if (email.isEmpty() && phone.isEmpty()) return failure("Invite failed", "There is no one to invite.");
            String address = !email.isEmpty() ? email : phone;
            addressInvites.add(address);
            System.out.println("[api] invite from user " + caller + " to " + address);
            return success("Invite sent", "We will invite " + address + " to join.");
        }
        if (userId == caller) return failure("Invite failed", "You cannot invite yourself.");
        if (blockedEitherWay(caller, userId)) return failure("Invite failed", "This person cannot be invited.");
        return success("Invite", invite(caller, userId));
    }

    private JSONObject connection(int caller, int otherId) throws JSONException {
        JSONObject connection = connections.get(pair(caller, otherId));
        // A pending invite has no connection yet: it is shown with empty fields
        return connection != null ? new JSONObject(connection.toString()) : newConnection(caller, otherId);
    }

    private Reply contacts(int caller) throws JSONException {
        JSONArray contacts = new JSONArray();
        JSONArray pending = new JSONArray();
        for (int otherId : users.keySet()) {
            if (isContact(caller, otherId)) {
                contacts.put(new JSONObject().put("user", userJson(otherId)).put("connection", connection(caller, otherId)));
            } else if (isInvited(otherId, caller)) {
                pending.put(new JSONObject().put("user", userJson(otherId)).put("connection", connection(caller, otherId)));
            }
        }
        return json(true, new JSONObject().put("contacts", contacts).put("pending", pending));
    }

    private Reply updateContact(int caller, int otherId, JSONObject body) throws JSONException {
        JSONObject connection = connections.get(pair(caller, otherId));
        if (connection == null) return failure("Update failed", "This person is not a contact.");
        for (String key : CONNECTION_TEXT) if (body.has(key)) connection.put(key, string(body, key));
        for (String key : CONNECTION_FLAGS) if (body.has(key)) connection.put(key, (int) number(body, key) == 1 ? 1 : 0);
        return success("Contact updated", "");
    }

    private Reply nearby(int caller) throws JSONException {
        JSONObject me = users.get(caller);
        JSONArray contacts = new JSONArray();
        JSONArray others = new JSONArray();
        for (int otherId : users.keySet()) {
            JSONObject other = users.get(otherId);
            if (otherId == caller || other.optInt("is_visible") != 1 || blockedEitherWay(caller, otherId)) continue;
            long distance = Math.round(distance(me, other));
            if (distance > me.optDouble("radius")) continue;
            if (isContact(caller, otherId)) {
                contacts.put(new JSONObject().put("user", userJson(otherId)).put("connection", connection(caller, otherId))
                        .put("distance", distance));
            } else if (me.optInt("see_only_contacts") != 1) {
                others.put(new JSONObject().put("user", userJson(otherId)).put("invite_sent", isInvited(caller, otherId))
                        .put("invite_received", isInvited(otherId, caller)).put("distance", distance));
            }
        }
        return json(true, new JSONObject().put("contacts", contacts).put("users", others));
    }

    // Great-circle distance in metres
    private static double distance(JSONObject user1, JSONObject user2) {
        double latitude1 = Math.toRadians(user1.optDouble("latitude"));
        double latitude2 = Math.toRadians(user2.optDouble("latitude"));
        double deltaLongitude = Math.toRadians(user2.optDouble("longitude") - user1.optDouble("longitude"));
        double a = Math.pow(Math.sin((latitude2 - latitude1) / 2), 2) +
                Math.cos(latitude1) * Math.cos(latitude2) * Math.pow(Math.sin(deltaLongitude / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
