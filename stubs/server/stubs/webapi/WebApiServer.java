/*
 * Stand-in for the app's web API (its real server is not available here): a small HTTP server on
 * this machine that serves every endpoint the app's tasks call, from stubs/webapi-data.json and
 * what the app sends. Run: see README.
 */
package stubs.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WebApiServer {
    public static final int DEFAULT_PORT = 8089;

    private final JsonObject mData;
    private final JsonArray mAccounts;
    private final KeyPair mKeyPair;
    private final List<JsonObject> mFeedback = new ArrayList<JsonObject>();
    private final Map<String, String> mTrips = new LinkedHashMap<String, String>();
    private final Map<Long, String> mPushIds = new HashMap<Long, String>();
    private final AtomicLong mNextPushId = new AtomicLong(1);
    private HttpServer mServer;

    public WebApiServer(String dataFile) throws Exception {
        mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        mAccounts = mData.getAsJsonArray("Accounts");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mKeyPair = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        WebApiServer server = new WebApiServer(args.length > 0 ? args[0] : "stubs/webapi-data.json");
        server.start(DEFAULT_PORT);
        System.out.println("web API stand-in on http://localhost:" + DEFAULT_PORT + "/api");
    }

    /** Listens on the loopback address only. */
    public synchronized void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The decrypted text of each uploaded trip, by its record id. */
    public synchronized Map<String, String> getTrips() {
        return new LinkedHashMap<String, String>(mTrips);
    }

    public synchronized List<JsonObject> getFeedback() {
        return new ArrayList<JsonObject>(mFeedback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                route(exchange, path, body);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        if (path.equals("/api/upload")) {
            upload(exchange, body);
        } else if (path.startsWith("/api/")) {
            JsonObject request = body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            api(exchange, path.substring(5), method, request);
        } else if (path.equals("/portal/register")) {
            register(exchange, method, new String(body, StandardCharsets.UTF_8));
        } else if (path.startsWith("/portal/")) {
            send(exchange, 200, "text/html", "<html><body><p>Portal</p></body></html>");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private void api(HttpExchange exchange, String name, String method, JsonObject request) throws Exception {
        JsonObject answer = new JsonObject();
        switch (name) {
        case "settings":
            JsonObject settings = mData.getAsJsonObject("Settings");
            if (number(request, "SettingsVersion", -1) >= settings.get("Version").getAsInt()) {
                send(exchange, 304, null, null);
                return;
            }
            answer.addProperty("SettingsVersion", settings.get("Version").getAsInt());
            answer.add("Settings", settings.get("Settings"));
            answer.add("Preferences", settings.get("Preferences"));
            break;
        case "security":
            RSAPublicKey key = (RSAPublicKey) mKeyPair.getPublic();
            answer.addProperty("Exponent", base64(unsigned(key.getPublicExponent())));
            answer.addProperty("Modulus", base64(unsigned(key.getModulus())));
            break;
        case "login":
        case "login/customer":
            JsonObject account = findAccount("Login", text(request, "UserId"));
            if (account == null || !text(account, "Password").equals(text(request, "Password"))) {
                answer.addProperty("ErrorMsg", "Invalid username or password.");
            } else if (name.equals("login/customer") && !account.get("Customer").getAsBoolean()) {
                answer.addProperty("UserId", "12");
                answer.addProperty("ErrorMsg", "This login is not a customer account.");
            } else {
                answer.addProperty("UserId", text(account, "Id"));
            }
            break;
        case "oauth":
            oauth(method, request, answer);
            break;
        case "user":
            JsonObject user = findAccount("Id", text(request, "UserId"));
            if (user == null) {
                send(exchange, 404, "text/plain", "unknown user");
                return;
            }
            answer.addProperty("DisplayName", text(user, "DisplayName"));
            answer.add("Score", user.get("Score"));
            break;
        case "rss":
            if (!rss(exchange, request, answer)) {
                return;
            }
            break;
        case "push":
            send(exchange, 200, "text/plain", Long.toString(push(request)));
            return;
        case "feedback":
            mFeedback.add(request);
            send(exchange, 200, "application/json", "{}");
            return;
        default:
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        send(exchange, 200, "application/json", new Gson().toJson(answer));
    }

    /** POST logs in with a linked Facebook id; PUT links the id to the request's user. */
    private void oauth(String method, JsonObject request, JsonObject answer) {
        String oAuthId = text(request, "OAuthId");
        if (text(request, "Token").isEmpty()) {
            answer.addProperty("ErrorMsg", "Missing token.");
        } else if ("PUT".equals(method)) {
            JsonObject account = findAccount("Id", text(request, "UserId"));
            if (account == null) {
                answer.addProperty("ErrorMsg", "Unknown user.");
            } else {
                account.addProperty("FacebookId", oAuthId);
                answer.addProperty("UserId", text(account, "Id"));
            }
        } else {
            JsonObject account = findAccount("FacebookId", oAuthId);
            if (account == null) {
                answer.addProperty("UserId", "11");
                answer.addProperty("ErrorMsg", "This Facebook account is not linked.");
            } else {
                answer.addProperty("UserId", text(account, "Id"));
            }
        }
    }

    /** Answers the feed of the asked type, or 304 when the caller's hash is the current one. */
    private boolean rss(HttpExchange exchange, JsonObject request, JsonObject answer) throws Exception {
        String type = text(request, "RssType");
        JsonElement feed = mData.getAsJsonObject("Feeds").get(type);
        if (feed == null) {
            send(exchange, 400, "text/plain", "unknown feed " + type);
            return false;
        }
        String text = feed.getAsString();
        JsonObject account = findAccount("Id", text(request, "UserId"));
        text = text.replace("{DisplayName}", account == null ? "" : text(account, "DisplayName"));
        String hash = hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        if (hash.equals(text(request, "RssHash"))) {
            send(exchange, 304, null, null);
            return false;
        }
        answer.addProperty("RssFeed", text);
        answer.addProperty("RssHash", hash);
        answer.addProperty("RssFormat", type.equals("FAQ") ? "JSON" : "Html");
        return true;
    }

    /** Registers a push id and answers its number; unregistering answers 0. */
    private long push(JsonObject request) {
        if (request.has("UnRegister") && request.get("UnRegister").getAsBoolean()) {
            mPushIds.remove(number(request, "RegistrationId", 0));
            return 0;
        }
        long id = mNextPushId.getAndIncrement();
        mPushIds.put(id, text(request, "PushId"));
        return id;
    }

    /** Decrypts and unzips the uploaded trip, keeps its text and answers "complete". */
    private void upload(HttpExchange exchange, byte[] body) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
        byte[] file = parts.get("uploadedfile");
        if (file == null || parts.get("recordid") == null) {
            send(exchange, 400, "text/plain", "missing trip");
            return;
        }
        if (parts.containsKey("enc")) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
            byte[] aesKey = rsa.doFinal(unhex(new String(parts.get("enc"), StandardCharsets.UTF_8)));
            byte[] iv = rsa.doFinal(unhex(new String(parts.get("iv"), StandardCharsets.UTF_8)));
            file = aes(Cipher.DECRYPT_MODE, aesKey, iv, file);
        }
        String trip = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(file))), StandardCharsets.UTF_8);
        mTrips.put(new String(parts.get("recordid"), StandardCharsets.UTF_8), trip);
        send(exchange, 200, "text/html", "\"complete\"");
    }

    /**
     * GET shows the form; POST creates the account and sends the browser to the app scheme with
     * the new id. A "data" value (from the app's Facebook sign-in) links that Facebook id.
     */
    private void register(HttpExchange exchange, String method, String form) throws Exception {
        if (!"POST".equals(method)) {
            String query = exchange.getRequestURI().getRawQuery();
            String data = query == null ? "" : formValues(query).getOrDefault("data", "");
            send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/portal/register\">"
                    + "<input name=\"DisplayName\"/><input name=\"Login\"/><input name=\"Password\" type=\"password\"/>"
                    + "<input type=\"hidden\" name=\"data\" value=\"" + data + "\"/><input type=\"submit\"/></form></body></html>");
            return;
        }
        Map<String, String> values = formValues(form);
        if (values.getOrDefault("Login", "").isEmpty() || findAccount("Login", values.get("Login")) != null) {
            send(exchange, 400, "text/plain", "login missing or taken");
            return;
        }
        JsonObject account = new JsonObject();
        account.addProperty("Id", UUID.randomUUID().toString());
        account.addProperty("Login", values.get("Login"));
        account.addProperty("Password", values.getOrDefault("Password", ""));
        account.addProperty("DisplayName", values.getOrDefault("DisplayName", values.get("Login")));
        account.addProperty("Score", 0);
        account.addProperty("Customer", false);
        if (!values.getOrDefault("data", "").isEmpty()) {
            // fname|lname|email|username|dob|OAuthId|expiry|token, gzipped and AES encrypted
            String[] fields = decryptRegistrationData(values.get("data")).split("\\|", -1);
            account.addProperty("FacebookId", fields[5]);
        }
        mAccounts.add(account);
        exchange.getResponseHeaders().set("Location", mData.get("AppScheme").getAsString() + "://" + text(account, "Id"));
        send(exchange, 302, null, null);
    }

    private String decryptRegistrationData(String data) throws Exception {
        byte[] key = null, iv = null;
        for (JsonElement setting : mData.getAsJsonObject("Settings").getAsJsonArray("Settings")) {
            String name = text(setting.getAsJsonObject(), "Key");
            if (name.equals("sk")) {
                key = Base64.getDecoder().decode(text(setting.getAsJsonObject(), "Value"));
            } else if (name.equals("si")) {
                iv = Base64.getDecoder().decode(text(setting.getAsJsonObject(), "Value"));
            }
        }
        byte[] zipped = aes(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(data));
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8);
    }

    private JsonObject findAccount(String field, String value) {
        for (JsonElement element : mAccounts) {
            JsonObject account = element.getAsJsonObject();
            if (!value.isEmpty() && value.equalsIgnoreCase(text(account, field))) {
                return account;
            }
        }
        return null;
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Map<String, String> formValues(String form) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static long number(JsonObject object, String field, long fallback) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? fallback : value.getAsLong();
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String hex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
    }
}
