/*
 * Stand-in for the SDK's back-end servers, which can't be had: not the real service, a plain
 * program that lets the SDK run. The HTTP endpoints the SDK calls run on the JDK's HttpServer and
 * the virtual goods transaction server on netty-socketio, both on 127.0.0.1 at free ports. Replies
 * are worked out from what was sent (users, tokens, scores, counts, goods); only the tournaments are
 * plain fixed data, as the server owns them. close() stops both servers.
 */
package standin;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackEnd implements AutoCloseable {

    /** One request as the stand-in received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /** A player, found by the device id it logs in from. */
    public static final class User {
        public final String id;
        public final String deviceId;
        public final String analyticsId;
        public final long createdAt = System.currentTimeMillis() / 1000L;
        public final Set<String> tokens = new HashSet<String>();
        public final Set<String> expiredTokens = new HashSet<String>();
        public final Map<String, String> push = new HashMap<String, String>();
        public String nickname;

        User(String id, String deviceId, String analyticsId) {
            this.id = id;
            this.deviceId = deviceId;
            this.analyticsId = analyticsId;
        }
    }

    /** A submitted match result. */
    public static final class Score {
        public final String userId;
        public final String tournamentId;
        public final String matchId;
        public final long score;
        public boolean prizeConsumed;

        Score(String userId, String tournamentId, String matchId, long score) {
            this.userId = userId;
            this.tournamentId = tournamentId;
            this.matchId = matchId;
            this.score = score;
        }
    }

    /** A goods query the client has not yet consumed: its id and the scores whose prizes it offered. */
    private static final class Transaction {
        final String id;
        final List<Score> scores = new ArrayList<Score>();

        Transaction(String id) {
            this.id = id;
        }
    }

    private static final Pattern GAME_PATH = Pattern.compile("/(api|challenge|cdn)/v1/games(?:/([^/]+)(/.*)?)?");

    public final String gameId;
    public final String gameSecret;
    public final String baseUrl;
    public final String transactionUrl;

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    public final List<JSONObject> analyticsEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final Map<String, User> usersByDevice = new LinkedHashMap<String, User>();
    public final List<Score> scores = new ArrayList<Score>();
    /** The tournaments the server runs; replace them to serve others. */
    public volatile JSONArray tournaments;

    private final Map<String, int[]> mFailures = new HashMap<String, int[]>();
    /** Per client session, its open transaction. */
    private final Map<String, Transaction> mOpenTransactions = new HashMap<String, Transaction>();
    private final HttpServer mHttpServer;
    private final SocketIOServer mTransactionServer;
    private int mNextId;

    public BackEnd(String gameId, String gameSecret) throws IOException {
        this.gameId = gameId;
        this.gameSecret = gameSecret;

        mHttpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttpServer.createContext("/", this::handle);
        mHttpServer.start();
        baseUrl = "http://127.0.0.1:" + mHttpServer.getAddress().getPort();
        tournaments = defaultTournaments(System.currentTimeMillis() / 1000L);

        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(freePort());
        configuration.setBossThreads(1);
        configuration.setWorkerThreads(1);
        configuration.setAuthorizationListener(data -> new AuthorizationResult(
                findUser(data.getSingleUrlParam("authuser"), data.getSingleUrlParam("authtoken"),
                        data.getSingleUrlParam("authgame")) != null));
        mTransactionServer = new SocketIOServer(configuration);
        mTransactionServer.addEventListener("query", Map.class, (client, data, ack) -> query(client));
        mTransactionServer.addEventListener("consume", Map.class, (client, data, ack) -> consume(client, (String) data.get("transactionId")));
        mTransactionServer.addEventListener("end", Map.class, (client, data, ack) -> client.disconnect());
        mTransactionServer.start();
        transactionUrl = "http://127.0.0.1:" + configuration.getPort();
    }

    /** The URLs the SDK's environment takes, in useDebugServers' order (the last is the analytics id). */
    public String[] debugServers() {
        return new String[] { baseUrl + "/sdk/", baseUrl + "/api/v1", baseUrl + "/api/v1", baseUrl + "/challenge/v1",
                baseUrl + "/cdn/v1", transactionUrl, "UA-standin" };
    }

    /** The next count requests whose path ends with pathEnd get the given HTTP status. */
    public synchronized void failNext(String pathEnd, int count, int status) {
        mFailures.put(pathEnd, new int[] { count, status });
    }

    /** Tokens issued so far stop working; the SDK has to renew them. */
    public synchronized void expireTokens() {
        for (User user : usersByDevice.values()) {
            user.expiredTokens.addAll(user.tokens);
            user.tokens.clear();
        }
    }

    public List<Request> requestsTo(String pathEnd) {
        List<Request> result = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.endsWith(pathEnd)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    @Override
    public void close() {
        mTransactionServer.stop();
        mHttpServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new TreeMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
        }
        requests.add(new Request(exchange.getRequestMethod(), path, params));

        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            Integer failure = failure(path);
            if (failure != null) {
                status = failure;
                body = new byte[0];
            } else if (path.startsWith("/images/")) {
                type = "image/png";
                try (InputStream in = BackEnd.class.getResourceAsStream("placeholder.png")) {
                    body = in.readAllBytes();
                }
            } else if (path.startsWith("/sdk")) {
                type = "text/html";
                body = ("<html><body><h1>Tournaments</h1><script>grantooHostInterface.message('sdkAction=loaded');"
                        + "</script></body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/analytics/track")) {
                track(params);
                body = new JSONObject().put("success", true).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject reply = reply(path, params);
                if (reply == null) {
                    status = 404;
                    body = new byte[0];
                } else {
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Integer failure(String path) {
        for (Map.Entry<String, int[]> entry : mFailures.entrySet()) {
            if (path.endsWith(entry.getKey()) && entry.getValue()[0] > 0) {
                entry.getValue()[0]--;
                return entry.getValue()[1];
            }
        }
        return null;
    }

    private synchronized JSONObject reply(String path, Map<String, String> params) throws JSONException {
        Matcher matcher = GAME_PATH.matcher(path);
        if (!matcher.matches()) {
            return null;
        }
        if (matcher.group(2) == null) {
            return renewToken(params);
        }
        String action = (matcher.group(3) == null) ? "" : matcher.group(3);
        if (!gameId.equals(matcher.group(2))) {
            return error("INVALID_GAME");
        }
        if (action.equals("/login")) {
            return login(params);
        }
        if (action.equals("/dynamic_information")) {
            return dynamicData(params.get("checksum"));
        }
        if (action.equals("/tournaments/presence")) {
            return success(tournaments);
        }
        User user = findUser(params.get("authuser"), params.get("authtoken"), params.get("authgame"));
        if (user == null) {
            return error("INVALID_TOKEN");
        }
        if (action.endsWith("/devices")) {
            putPush(user, params.get("push_token"), params.get("push_provider"), params.get("push_version"));
            return success(new JSONObject(user.push));
        }
        if (action.endsWith("/submit_score")) {
            return submitScore(user, params);
        }
        if (action.equals("/groups/count")) {
            return challengeCounts(user, new JSONArray(params.get("glist")));
        }
        return null;
    }

    private JSONObject login(Map<String, String> params) throws JSONException {
        if (!gameSecret.equals(params.get("secret"))) {
            return error("INVALID_SECRET");
        }
        String deviceId = params.get("deviceID");
        JSONObject login = new JSONObject(params.get("login"));
        User user = usersByDevice.get(deviceId);
        if (user == null) {
            String analyticsId = params.containsKey("analyticsID") ? params.get("analyticsID") : "a" + (++mNextId);
            user = new User("u" + (++mNextId), deviceId, analyticsId);
            user.nickname = "Player " + mNextId;
            usersByDevice.put(deviceId, user);
        }
        if (login.has("nickname")) {
            user.nickname = login.getString("nickname");
        }
        JSONObject pushInfo = new JSONObject(params.get("pushInfo"));
        if (pushInfo.has("pushToken")) {
            putPush(user, pushInfo.getString("pushToken"), pushInfo.getString("pushProvider"), pushInfo.getString("pushVersion"));
        }
        String token = "tk" + (++mNextId);
        user.tokens.add(token);

        JSONObject userJson = new JSONObject()
                .put("id", user.id)
                .put("analyticsId", user.analyticsId)
                .put("userType", login.optString("provider", "android"))
                .put("createdAt", String.valueOf(user.createdAt))
                .put("countryCode", "unknown")
                .put("analyticsProperties", new JSONObject().put("userType", login.optString("provider", "android")))
                .put("nickname", user.nickname)
                .put("avatarURL", baseUrl + "/images/avatar.png");
        return success(new JSONObject().put("user", userJson).put("playerToken", token));
    }

    private JSONObject renewToken(Map<String, String> params) throws JSONException {
        if (!gameId.equals(params.get("gid")) || !gameSecret.equals(params.get("secret"))) {
            return error("INVALID_SECRET");
        }
        for (User user : usersByDevice.values()) {
            String oldToken = params.get("oldToken");
            if (user.id.equals(params.get("pid")) && (user.tokens.contains(oldToken) || user.expiredTokens.contains(oldToken))) {
                String token = "tk" + (++mNextId);
                user.tokens.add(token);
                return success(new JSONObject().put("token", token));
            }
        }
        return error("INVALID_USER");
    }

    private JSONObject submitScore(User user, Map<String, String> params) throws JSONException {
        Score score = new Score(user.id, params.get("tournamentID"), params.get("matchID"), Long.parseLong(params.get("score")));
        scores.add(score);
        int rank = 1;
        for (Score other : scores) {
            if (other.tournamentId.equals(score.tournamentId) && other.score > score.score) {
                rank++;
            }
        }
        return success(new JSONObject().put("matchID", score.matchId).put("score", score.score).put("rank", rank));
    }

    /** A group's count is the number of this player's matches in it; group "0" counts them all. */
    private JSONObject challengeCounts(User user, JSONArray groups) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            String group = groups.getString(i);
            int count = 0;
            for (Score score : scores) {
                if (score.userId.equals(user.id) && (group.equals("0") || group.equals(score.tournamentId))) {
                    count++;
                }
            }
            result.put(new JSONObject().put("id", group).put("count", count));
        }
        return success(result);
    }

    /** The whole data when the client's checksum is not the current one, else only the checksum. */
    private JSONObject dynamicData(String checksum) throws JSONException {
        String[] servers = debugServers();
        JSONObject data = new JSONObject()
                .put("OnlineSdkUrl", dataValue("string", servers[0]))
                .put("FuelApiUrl", dataValue("string", servers[1]))
                .put("TournamentApiUrl", dataValue("string", servers[2]))
                .put("ChallengeApiUrl", dataValue("string", servers[3]))
                .put("CdnApiUrl", dataValue("string", servers[4]))
                .put("TransactionApiUrl", dataValue("string", servers[5]))
                .put("AnalyticsApiUrl", dataValue("string", baseUrl + "/analytics"))
                .put("LoadingScreenPortrait", dataValue("image", baseUrl + "/images/loading_portrait.png"))
                .put("LoadingScreenLandscape", dataValue("image", baseUrl + "/images/loading_landscape.png"));
        String current = md5(data.toString());
        JSONObject result = new JSONObject().put("checksum", current);
        if (!current.equals(checksum)) {
            result.put("data", data);
        }
        return success(result);
    }

    private void track(Map<String, String> params) throws JSONException {
        String data = new String(Base64.getDecoder().decode(params.get("data")), StandardCharsets.UTF_8);
        JSONArray events = new JSONObject(data).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            analyticsEvents.add(events.getJSONObject(i));
        }
    }

    private void query(SocketIOClient client) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Map<String, Object>> goods = new ArrayList<Map<String, Object>>();
        synchronized (this) {
            User user = transactionUser(client);
            Transaction transaction = new Transaction("tx" + (++mNextId));
            for (Score score : scores) {
                if (score.userId.equals(user.id) && !score.prizeConsumed) {
                    transaction.scores.add(score);
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("goodsId", "prize-" + score.matchId);
                    item.put("tournamentId", score.tournamentId);
                    item.put("quantity", 1);
                    goods.add(item);
                }
            }
            mOpenTransactions.put(client.getSessionId().toString(), transaction);
            result.put("transactionId", transaction.id);
        }
        result.put("goods", goods);
        client.sendEvent("goods", reply(true, result));
    }

    /** Succeeds when the transaction is this client's open one and its goods are still unclaimed. */
    private void consume(SocketIOClient client, String transactionId) {
        boolean consumed = false;
        synchronized (this) {
            Transaction transaction = mOpenTransactions.remove(client.getSessionId().toString());
            if (transaction != null && transaction.id.equals(transactionId)) {
                consumed = true;
                for (Score score : transaction.scores) {
                    consumed &= !score.prizeConsumed;
                    score.prizeConsumed = true;
                }
            }
        }
        client.sendEvent("consume", reply(consumed, Collections.<String, Object>singletonMap("transactionId", transactionId)));
    }

    private User transactionUser(SocketIOClient client) {
        return findUser(client.getHandshakeData().getSingleUrlParam("authuser"),
                client.getHandshakeData().getSingleUrlParam("authtoken"), client.getHandshakeData().getSingleUrlParam("authgame"));
    }

    private synchronized User findUser(String userId, String token, String game) {
        if (gameId.equals(game)) {
            for (User user : usersByDevice.values()) {
                if (user.id.equals(userId) && user.tokens.contains(token)) {
                    return user;
                }
            }
        }
        return null;
    }

    private static void putPush(User user, String token, String provider, String version) {
        user.push.clear();
        if (token != null) {
            user.push.put("pushToken", token);
            user.push.put("pushProvider", provider);
            user.push.put("pushVersion", version);
        }
    }

    private static Map<String, Object> reply(boolean success, Map<String, Object> result) {
        Map<String, Object> reply = new HashMap<String, Object>();
        reply.put("success", success);
        reply.put("result", result);
        return reply;
    }

    private static JSONObject success(Object result) throws JSONException {
        return new JSONObject().put("success", true).put("result", result);
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("success", false).put("errorcode", code);
    }

    private static JSONObject dataValue(String type, String value) throws JSONException {
        return new JSONObject().put("dataType", type).put("dataValue", value);
    }

    /** A running tournament, the next one, and one for another country; dates are epoch seconds. */
    private JSONArray defaultTournaments(long now) {
        long day = 24L * 60L * 60L;
        try {
            return new JSONArray()
                    .put(tournament("t-weekly", "Weekly Cup", now - day, now + 2 * day, "US", "CA", "GB"))
                    .put(tournament("t-next", "Next Cup", now + 3 * day, now + 10 * day, "US")
                            .put("notifications", new JSONObject().put("tournamentStart", "The Next Cup has begun")))
                    .put(tournament("t-paris", "Coupe de Paris", now - day, now + day, "FR"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject tournament(String id, String name, long start, long end, String... countries) throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("campaignName", name + " campaign")
                .put("sponsorName", "Stand-in")
                .put("startDate", String.valueOf(start))
                .put("endDate", String.valueOf(end))
                .put("sdkLogo", baseUrl + "/images/logo.png")
                .put("countries", new JSONArray(java.util.Arrays.asList(countries)));
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                params.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
