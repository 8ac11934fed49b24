/*
 * Stand-in for the app's backend, which can't be had here: the five micro-services user, profile,
 * swap, messaging and firebase at https://api.example:8080/, on the JDK's HTTPS server, with their
 * state in memory. Its key is the JVM's default key store, which the build makes. Each call does
 * its real work on what the calls before it sent; the mail that sendNewPassword would send and the
 * push that send_message would send are printed or kept.
 */
package fr.galreto.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import fr.galreto.model.FeatureEnum;
import fr.galreto.model.SexEnum;
import fr.galreto.model.UserProfile;
import fr.galreto.model.UserSettings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class Backend {

    /** A user account with everything the five services keep for it. */
    public static class Account {
        public final long id;
        public final String email;
        String password;
        String token;
        public String firebaseToken;
        final UserProfile profile = new UserProfile();
        final UserSettings settings = new UserSettings();
        byte[] picture;
        Double latitude;
        Double longitude;
        final Set<Long> accepted = new HashSet<>();
        final Set<Long> refused = new HashSet<>();
        final Set<Long> friends = new HashSet<>();
        /** Messages sent to this user, which the real service would push through Firebase. */
        public final List<String> inbox = new ArrayList<>();

        Account(long id, String name, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
            profile.setName(name);
            profile.setPresentation("");
            profile.setAge(18);
            profile.setSex(SexEnum.MALE);
            profile.setFeatures(EnumSet.noneOf(FeatureEnum.class));
            settings.setDistance(100);
            settings.setFeatures(EnumSet.allOf(FeatureEnum.class));
            settings.setNotification((short) 1);
            settings.setVibrate((short) 0);
            settings.setAgeMin(18);
            settings.setAgeMax(75);
            settings.setWantedSex(SexEnum.FEMALE);
        }
    }

    /** An answer other than 200. */
    static class Failure extends Exception {
        final int status;

        Failure(int status) {
            this.status = status;
        }
    }

    private static HttpsServer server;
    private static final Map<String, Account> byEmail = new LinkedHashMap<>();
    private static final Map<Long, Account> byId = new HashMap<>();
    private static long lastId = 0;
    private static final Gson gson = new Gson();

    /** Starts the backend on 127.0.0.1:8080 once; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        } catch (BindException e) {
            return; // already started in this JVM by another class loader
        }
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", Backend::handle);
        server.start();
    }

    public static synchronized Account account(String email) {
        return byEmail.get(email);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] answer;
        try {
            Object result = serve(exchange, body);
            answer = result instanceof byte[] ? (byte[]) result
                    : (result instanceof String ? (String) result : gson.toJson(result)).getBytes(StandardCharsets.UTF_8);
        } catch (Failure f) {
            status = f.status;
            answer = new byte[0];
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Object serve(HttpExchange exchange, byte[] body) throws Failure {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String email = exchange.getRequestHeaders().getFirst("email");
        if (email == null) {
            email = query.get("email");
        }
        switch (path) {
            case "/user/create": {
                // Sign-up and sign-in post their fields as a form, never in the URL
                Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
                return create(form.get("name"), form.get("email"), form.get("password"));
            }
            case "/user/login": {
                Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
                Account account = byEmail.get(form.get("email"));
                if (account == null || !account.password.equals(form.get("password"))) {
                    throw new Failure(401);
                }
                account.token = UUID.randomUUID().toString();
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("id", account.id);
                user.put("name", account.profile.getName());
                user.put("token", account.token);
                return user;
            }
            case "/user/sendNewPassword": {
                Account account = byEmail.get(email);
                if (account == null) {
                    throw new Failure(404);
                }
                account.password = UUID.randomUUID().toString().substring(0, 8);
                System.out.println("Mail to " + email + ": your new password is " + account.password);
                return "";
            }
            case "/user/checkToken":
                return String.valueOf(signedIn(email, exchange) != null);
            default:
                break;
        }
        Account me = signedIn(email, exchange);
        if (me == null) {
            throw new Failure(401);
        }
        switch (path) {
            case "/user/logout":
                me.token = null;
                return "";
            case "/user/delete":
                byEmail.remove(me.email);
                byId.remove(me.id);
                for (Account other : byId.values()) {
                    other.accepted.remove(me.id);
                    other.refused.remove(me.id);
                    other.friends.remove(me.id);
                }
                return "";
            case "/profile/getProfile":
                return me.profile;
            case "/profile/saveProfile": {
                JsonObject json = json(body);
                me.profile.setName(json.get("name").getAsString());
                me.profile.setPresentation(json.get("presentation").getAsString());
                me.profile.setAge(json.get("age").getAsInt());
                me.profile.setSex(sex(json.get("sex")));
                me.profile.setFeatures(features(json.get("features")));
                return "";
            }
            case "/profile/uploadPicture":
                me.picture = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                return "";
            case "/profile/getPicture":
                return picture(me);
            case "/profile/getUserSettings":
                return me.settings;
            case "/profile/updateSettings": {
                JsonObject json = json(body);
                me.settings.setDistance(json.get("distance").getAsInt());
                me.settings.setFeatures(features(json.get("features")));
                me.settings.setNotification(json.get("notification").getAsShort());
                me.settings.setVibrate(json.get("vibrate").getAsShort());
                me.settings.setAgeMin(json.get("ageMin").getAsInt());
                me.settings.setAgeMax(json.get("ageMax").getAsInt());
                me.settings.setWantedSex(sex(json.get("wantedSex")));
                return "";
            }
            case "/profile/resetSearch":
                me.refused.clear();
                return "";
            case "/swap/getCandidates": {
                List<Map<String, Object>> candidates = new ArrayList<>();
                for (Account other : byId.values()) {
                    if (isCandidate(me, other)) {
                        candidates.add(candidate(other));
                    }
                }
                return candidates;
            }
            case "/swap/getCandidatePicture":
                return picture(other(query.get("candidateId")));
            case "/swap/refuseCandidate":
                me.refused.add(other(query.get("candidateId")).id);
                return "";
            case "/swap/acceptCandidate": {
                Account other = other(query.get("candidateId"));
                me.accepted.add(other.id);
                if (other.accepted.contains(me.id)) {
                    me.friends.add(other.id);
                    other.friends.add(me.id);
                }
                return "";
            }
            case "/swap/updateLocation": {
                JsonObject json = json(body);
                me.latitude = json.get("latitude").getAsDouble();
                me.longitude = json.get("longitude").getAsDouble();
                return "";
            }
            case "/swap/getFriendProfile":
                return candidate(friend(me, query.get("friendId")));
            case "/swap/unmatchFriend": {
                Account friend = friend(me, query.get("friendId"));
                me.friends.remove(friend.id);
                friend.friends.remove(me.id);
                return "";
            }
            case "/messaging/getFriends": {
                List<Map<String, Object>> friends = new ArrayList<>();
                for (Long id : me.friends) {
                    Map<String, Object> friend = new LinkedHashMap<>();
                    friend.put("id", id);
                    friend.put("name", byId.get(id).profile.getName());
                    friends.add(friend);
                }
                return friends;
            }
            case "/firebase/update_token":
                me.firebaseToken = query.get("token");
                return "";
            case "/firebase/send_message": {
                JsonObject json = json(body);
                Account friend = friend(me, json.get("recipientId").getAsString());
                friend.inbox.add(json.get("message").getAsString());
                return new JsonObject();
            }
            default:
                throw new Failure(404);
        }
    }

    private static Object create(String name, String email, String password) throws Failure {
        if (isEmpty(name) || isEmpty(email) || isEmpty(password) || byEmail.containsKey(email)) {
            throw new Failure(409);
        }
        Account account = new Account(++lastId, name, email, password);
        byEmail.put(email, account);
        byId.put(account.id, account);
        return "";
    }

    private static Account signedIn(String email, HttpExchange exchange) {
        Account account = email == null ? null : byEmail.get(email);
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        return account != null && account.token != null && account.token.equals(token) ? account : null;
    }

    /** The rules of the search: the caller's settings, against the other's profile and place. */
    private static boolean isCandidate(Account me, Account other) {
        UserSettings wanted = me.settings;
        UserProfile profile = other.profile;
        if (other == me || me.accepted.contains(other.id) || me.refused.contains(other.id)
                || me.friends.contains(other.id) || profile.getSex() != wanted.getWantedSex()
                || profile.getAge() < wanted.getAgeMin() || profile.getAge() > wanted.getAgeMax()) {
            return false;
        }
        Set<FeatureEnum> shared = EnumSet.noneOf(FeatureEnum.class);
        shared.addAll(profile.getFeatures());
        shared.retainAll(wanted.getFeatures());
        if (shared.isEmpty()) {
            return false;
        }
        return me.latitude == null || other.latitude == null
                || kilometres(me, other) <= wanted.getDistance();
    }

    /** Great-circle distance on a sphere of the Earth's mean radius. */
    private static double kilometres(Account a, Account b) {
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static Map<String, Object> candidate(Account account) {
        Map<String, Object> candidate = new LinkedHashMap<>();
        candidate.put("id", account.id);
        candidate.put("name", account.profile.getName());
        candidate.put("presentation", account.profile.getPresentation());
        return candidate;
    }

    private static Account other(String id) throws Failure {
        Account account = id == null ? null : byId.get(Long.valueOf(id));
        if (account == null) {
            throw new Failure(404);
        }
        return account;
    }

    private static Account friend(Account me, String id) throws Failure {
        Account friend = other(id);
        if (!me.friends.contains(friend.id)) {
            throw new Failure(404);
        }
        return friend;
    }

    private static byte[] picture(Account account) throws Failure {
        if (account.picture == null) {
            throw new Failure(404);
        }
        return account.picture;
    }

    /** The bodies the clients write are lenient JSON: features come as [WHEELCHAIR, OTHER]. */
    private static JsonObject json(byte[] body) throws Failure {
        try {
            return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(400);
        }
    }

    private static SexEnum sex(JsonElement id) throws Failure {
        for (SexEnum sex : SexEnum.values()) {
            if (sex.getSexId() == id.getAsInt()) {
                return sex;
            }
        }
        throw new Failure(400);
    }

    private static Set<FeatureEnum> features(JsonElement names) {
        Set<FeatureEnum> features = EnumSet.noneOf(FeatureEnum.class);
        for (JsonElement name : names.getAsJsonArray()) {
            features.add(FeatureEnum.valueOf(name.getAsString()));
        }
        return features;
    }

    /** The content of the multipart part named "file". */
    private static byte[] filePart(String contentType, byte[] body) throws Failure {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Failure(400);
        }
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int part = all.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : all.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : all.indexOf("\r\n--" + contentType.substring(at + 9), start);
        if (end < 0) {
            throw new Failure(400);
        }
        return Arrays.copyOfRange(body, start + 4, end);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
