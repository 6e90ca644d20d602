// Stand-in for the app's backend server, which can't be had: a small working replacement written
// from the app's calls (com.zalbeVio.http.ZalbeVioAPI and the raw GETs in Home and GalleryFragment).
// It keeps accounts, sessions, galleries and their members, videos with their files, thumbnails and
// MD5 fingerprints, notes, views, shared videos, sync state and push devices in a data folder.
// The mail it would send (confirmation, password reset, gallery invitations) is written to its log
// and to <data>/mail.log. Every new account is a FreeUser; only code among the tests changes that.
//
// Run: mvn -q test-compile exec:java -Dexec.args="8080 data"   (port, data folder)
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** The host the app's links name; mailed links use it so the app's deep links open them. */
    static final String LINK_HOST = "https://www.app-backend.example";

    public final Store store;
    private final HttpServer server;
    private final File mediaDir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "backend-data");
        BackendServer backend = new BackendServer(port, data);
        System.out.println("Backend stand-in at " + backend.url() + ", data in " + data.getAbsolutePath());
    }

    public BackendServer(int port, File dataDir) throws IOException {
        this.store = Store.open(dataDir);
        this.mediaDir = new File(dataDir, "media");
        mediaDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // Requests

    static class Request {
        String method;
        String path;
        Map<String, String> params = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Store.User user;
    }

    static class Reply extends RuntimeException {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    static Reply error(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", message);
        body.put("errors", Map.of("base", List.of(message)));
        return new Reply(status, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        String type = "application/json";
        try {
            Request request = parse(exchange);
            if (request.method.equals("GET") && request.path.startsWith("/media/")) {
                File file = new File(mediaDir, request.path.substring("/media/".length()));
                if (!file.isFile() || !file.getParentFile().equals(mediaDir)) throw error(404, "Not found");
                body = Files.readAllBytes(file.toPath());
                type = file.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
                status = 200;
            } else {
                Object result;
                synchronized (store) {
                    result = route(request);
                    store.save();
                }
                status = 200;
                body = json(result);
            }
        } catch (Reply reply) {
            status = reply.status;
            body = json(reply.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = json(error(500, String.valueOf(e)).body);
        }
        System.out.println("REQ " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static byte[] json(Object value) {
        return GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), request);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        request.user = store.authenticate(exchange.getRequestHeaders().getFirst("X-User-Email"),
                exchange.getRequestHeaders().getFirst("X-User-Token"));
        return request;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) {
                    request.files.put(name.group(1), content);
                } else {
                    request.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // Routes

    private Object route(Request r) {
        String m = r.method;
        String[] p = r.path.replaceAll("/+$", "").split("/");
        String path = r.path.replaceAll("/+$", "");
        switch (m + " " + path) {
            case "POST /api/v2/users": return signUp(r);
            case "POST /api/v2/users/sign_in": return signIn(r);
            case "POST /api/v2/users/social_sign_in": return socialSignIn(r);
            case "GET /api/v2/users/confirmation": return confirm(r);
            case "POST /api/v2/users/password": return forgotPassword(r);
            case "PUT /api/v2/users/password": return resetPassword(r);
            case "POST /api/v2/users/legacy_password": return legacyPassword(r);
            case "GET /api/v2/users/me": return profile(signedIn(r));
            case "PATCH /api/v2/users/me": return updateProfile(r);
            case "PUT /api/v2/users/me/password": return changePassword(r);
            case "DELETE /api/v2/users/sign_out": signedIn(r).token = Store.newToken(); return Map.of();
            case "POST /api/v2/users/me/badge/reset": signedIn(r).badge = 0; return Map.of();
            case "POST /api/v2/users/me/videos": return upload(r, store.personalGallery(paid(r)));
            case "POST /api/v2/devices": return registerDevice(r);
            case "POST /api/v2/sync": return sync(r);
            case "POST /api/v2/videos/multi_destroy": return multiDestroy(r);
            case "POST /api/v2/shared_videos": return sharedVideo(r);
        }
        if (p.length == 5 && p[3].equals("devices") && m.equals("DELETE")) {
            // The registration id names the device: sign-out's own sign_out may be handled first.
            store.devices.removeIf(d -> d.registrationId.equals(p[4]));
            return Map.of();
        }
        if (p.length == 6 && p[3].equals("galleries")) {
            Store.Gallery gallery = store.gallery(p[4]);
            if (gallery == null) throw error(404, "No such gallery");
            switch (m + " " + p[5]) {
                case "GET videos": return Map.of("videos", galleryVideos(r, member(r, gallery)));
                case "POST videos": return upload(r, contributor(r, gallery));
                case "GET hash_tags": return Map.of("hash_tags", hashTags(member(r, gallery), r.params.get("count")));
                case "POST share": return share(r, gallery);
                case "DELETE subscription": gallery.members.remove(signedIn(r).id); return Map.of();
            }
        }
        if (p.length >= 5 && p[3].equals("videos")) {
            Store.Video video = store.video(p[4]);
            if (video == null) throw error(404, "No such video");
            Store.Gallery gallery = store.gallery(video.galleryId);
            Store.User user = signedIn(r);
            switch (m + " " + (p.length == 6 ? p[5] : "")) {
                case "GET ":
                    if (p[2].equals("v1")) return videoJson(user, video);
                    break;
                case "DELETE ":
                    if (!deletable(user, gallery, video)) throw error(403, "You can't delete this video");
                    store.delete(video);
                    return Map.of();
                case "POST views": video.viewsCount++; return Map.of();
                case "PUT note":
                    if (!canAdmin(user, gallery)) throw error(403, "You can't edit these notes");
                    video.note = r.params.getOrDefault("note", "");
                    return videoJson(user, video);
            }
        }
        if (m.equals("GET") && p.length == 3 && (p[1].equals("s") || p[1].equals("v"))) {
            Store.Video video = p[1].equals("s") ? store.sharedVideo(p[2]) : store.video(p[2]);
            if (video == null) throw error(404, "No such video");
            return Map.of("attachment", mediaUrl(video.file), "description", video.description);
        }
        throw error(404, "No route for " + m + " " + r.path);
    }

    // Accounts

    private Store.User signedIn(Request r) {
        if (r.user == null) throw error(401, "You need to sign in first");
        return r.user;
    }

    private Store.User paid(Request r) {
        Store.User user = signedIn(r);
        if ("FreeUser".equals(user.type)) throw error(403, "Your plan has no gallery sync");
        return user;
    }

    private Object session(Store.User user) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("auth_token", user.token);
        body.put("user", profile(user));
        return body;
    }

    private static String required(Request r, String key, Map<String, List<String>> errors) {
        String value = r.params.getOrDefault(key, "").trim();
        if (value.isEmpty()) errors.computeIfAbsent(key, k -> new ArrayList<>()).add("can't be blank");
        return value;
    }

    private static void checkPassword(Request r, Map<String, List<String>> errors) {
        String password = required(r, "password", errors);
        if (!password.isEmpty() && password.length() < 6)
            errors.computeIfAbsent("password", k -> new ArrayList<>()).add("is too short (minimum is 6 characters)");
        if (!password.equals(r.params.getOrDefault("password_confirmation", "")))
            errors.computeIfAbsent("password_confirmation", k -> new ArrayList<>()).add("doesn't match Password");
    }

    private static void failOn(Map<String, List<String>> errors) {
        if (!errors.isEmpty()) throw new Reply(422, Map.of("errors", errors));
    }

    private Object signUp(Request r) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        String email = required(r, "email", errors).toLowerCase();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            errors.computeIfAbsent("email", k -> new ArrayList<>()).add("is invalid");
        if (store.userByEmail(email) != null)
            errors.computeIfAbsent("email", k -> new ArrayList<>()).add("has already been taken");
        checkPassword(r, errors);
        failOn(errors);
        Store.User user = store.createUser(email, r.params.get("password"),
                r.params.get("first_name"), r.params.get("last_name"));
        mailConfirmation(user);
        return session(user);
    }

    private void mailConfirmation(Store.User user) {
        user.confirmationToken = Store.newToken();
        store.mail(user.email, "Confirm your account",
                LINK_HOST + "/users/confirmation?confirmation_token=" + user.confirmationToken);
    }

    private Object signIn(Request r) {
        Store.User user = store.userByEmail(r.params.getOrDefault("email", "").trim().toLowerCase());
        if (user == null || !user.checkPassword(r.params.getOrDefault("password", ""))) {
            throw error(401, "Invalid email or password.");
        }
        return session(user);
    }

    private Object socialSignIn(Request r) {
        String provider = r.params.getOrDefault("provider", "");
        String uid = r.params.getOrDefault("uid", "");
        if (!List.of("facebook", "twitter", "google_oauth2").contains(provider) || uid.isEmpty()) {
            throw error(422, "Unknown account");
        }
        Store.User user = store.userBySocial(provider, uid);
        String email = r.params.get("email");
        if (user == null && email != null) user = store.userByEmail(email.toLowerCase());
        if (user == null) {
            String firstName = r.params.get("first_name");
            String lastName = r.params.get("last_name");
            String name = r.params.get("name");
            if (firstName == null && name != null) {
                firstName = name.contains(" ") ? name.substring(0, name.indexOf(' ')) : name;
                lastName = name.contains(" ") ? name.substring(name.indexOf(' ') + 1) : null;
            }
            user = store.createUser(email != null ? email.toLowerCase() : provider + "-" + uid + "@users.app-service.example",
                    null, firstName, lastName);
            user.screenName = r.params.get("screen_name");
            user.confirmed = true;
        }
        user.socialIds.put(provider, uid);
        return session(user);
    }

    private Object confirm(Request r) {
        Store.User user = store.userByToken(u -> u.confirmationToken, r.params.get("confirmation_token"));
        if (user == null) throw error(404, "Confirmation token is invalid");
        user.confirmed = true;
        user.confirmationToken = null;
        return Map.of();
    }

    private Object forgotPassword(Request r) {
        Store.User user = store.userByEmail(r.params.getOrDefault("email", "").trim().toLowerCase());
        if (user == null) throw error(404, "Email not found");
        user.resetPasswordToken = Store.newToken();
        store.mail(user.email, "Reset your password",
                LINK_HOST + "/users/password/edit?reset_password_token=" + user.resetPasswordToken);
        return Map.of();
    }

    private Object resetPassword(Request r) {
        Store.User user = store.userByToken(u -> u.resetPasswordToken, r.params.get("reset_password_token"));
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (user == null) errors.put("reset_password_token", List.of("is invalid"));
        checkPassword(r, errors);
        failOn(errors);
        user.setPassword(r.params.get("password"));
        user.resetPasswordToken = null;
        return Map.of();
    }

    private Object changePassword(Request r) {
        Store.User user = signedIn(r);
        Map<String, List<String>> errors = new LinkedHashMap<>();
        if (!user.checkPassword(r.params.getOrDefault("current_password", "")))
            errors.put("current_password", List.of("is invalid"));
        checkPassword(r, errors);
        failOn(errors);
        user.setPassword(r.params.get("password"));
        return Map.of();
    }

    /** An account of the old app: its uid and its e-mail or @handle buy a password reset token. */
    private Object legacyPassword(Request r) {
        String uid = r.params.getOrDefault("uid", "");
        String login = r.params.getOrDefault("login", "").trim().toLowerCase();
        for (Store.User user : store.users) {
            if (uid.equals(user.legacyUid) && (login.equals(user.email)
                    || (user.screenName != null && login.equals("@" + user.screenName.toLowerCase())))) {
                user.resetPasswordToken = Store.newToken();
                return Map.of("reset_password_token", user.resetPasswordToken);
            }
        }
        throw error(404, "No account has this id and login");
    }

    private Object updateProfile(Request r) {
        Store.User user = signedIn(r);
        String email = r.params.get("email");
        if (email != null) {
            email = email.trim().toLowerCase();
            Store.User other = store.userByEmail(email);
            if (other != null && other != user) throw error(422, "Email has already been taken");
            user.email = email;
        }
        for (String key : List.of("first_name", "last_name", "address", "city", "state", "zip", "phone", "screen_name", "country")) {
            if (r.params.containsKey(key)) user.details.put(key, r.params.get(key));
        }
        if (r.params.containsKey("screen_name")) user.screenName = r.params.get("screen_name");
        if (r.files.containsKey("avatar")) {
            user.avatar = saveMedia("avatar-" + user.id + "-" + System.nanoTime() + ".jpg", r.files.get("avatar"));
        }
        return profile(user);
    }

    private Object registerDevice(Request r) {
        Store.User user = signedIn(r);
        String registrationId = r.params.getOrDefault("registration_id", "");
        if (registrationId.isEmpty()) throw error(422, "No registration id");
        store.devices.removeIf(d -> d.registrationId.equals(registrationId));
        store.devices.add(new Store.Device(user.id, registrationId, r.params.get("platform")));
        return Map.of();
    }

    // Profile JSON

    Map<String, Object> profile(Store.User user) {
        Map<String, Object> json = userJson(user);
        for (String key : List.of("address", "phone", "zip", "city", "country", "state", "company_name", "company_url")) {
            json.put(key, user.details.get(key));
        }
        json.put("type", user.type);
        Map<String, List<Map<String, Object>>> mine = galleryGroups();
        Map<String, List<Map<String, Object>>> shared = galleryGroups();
        Map<String, Map<String, List<Map<String, Object>>>> corporations = new LinkedHashMap<>();
        for (Store.Gallery gallery : store.galleries) {
            boolean owner = gallery.ownerId == user.id;
            if (!isMember(user, gallery)) continue;
            Map<String, List<Map<String, Object>>> groups = gallery.corporation != null
                    ? corporations.computeIfAbsent(gallery.corporation, k -> galleryGroups())
                    : owner ? mine : shared;
            groups.get(gallery.tier + "_galleries").add(galleryJson(user, gallery));
        }
        json.put("my_galleries", named("My galleries", mine));
        json.put("shared_galleries", named("Shared galleries", shared));
        List<Object> corporationList = new ArrayList<>();
        corporations.forEach((name, groups) -> corporationList.add(named(name, groups)));
        json.put("corporation_galleries", corporationList);
        return json;
    }

    private static Map<String, List<Map<String, Object>>> galleryGroups() {
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (String tier : List.of("premium", "personal", "pro")) groups.put(tier + "_galleries", new ArrayList<>());
        return groups;
    }

    private static Map<String, Object> named(String name, Map<String, List<Map<String, Object>>> groups) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("name", name);
        json.putAll(groups);
        return json;
    }

    private Map<String, Object> userJson(Store.User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("first_name", user.details.get("first_name"));
        json.put("last_name", user.details.get("last_name"));
        json.put("screen_name", user.screenName);
        json.put("email", user.email);
        json.put("avatar", user.avatar == null ? null : mediaUrl(user.avatar));
        return json;
    }

    private Map<String, Object> galleryJson(Store.User user, Store.Gallery gallery) {
        List<Store.Video> videos = store.videosOf(gallery);
        long usedSize = videos.stream().mapToLong(v -> new File(mediaDir, v.file).length()).sum();
        Store.User owner = store.user(gallery.ownerId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", gallery.id);
        json.put("name", gallery.name);
        json.put("owner", owner == null ? null : owner.fullName());
        json.put("path", LINK_HOST + "/galleries/" + gallery.id);
        json.put("available_count", Math.max(0, gallery.totalCount - videos.size()));
        json.put("videos_count", videos.size());
        json.put("total_count", gallery.totalCount);
        json.put("used_size", usedSize);
        json.put("max_size", gallery.maxSize);
        json.put("type", gallery.tier.equals("personal") ? "PersonalGallery" : "ProGallery");
        json.put("is_shared", gallery.ownerId != user.id);
        json.put("can_admin", canAdmin(user, gallery));
        json.put("can_contribute", isMember(user, gallery) && !isFull(gallery));
        json.put("can_view", isMember(user, gallery));
        json.put("expiry_date", gallery.expiryDate == null ? null : Store.formatDate(gallery.expiryDate));
        return json;
    }

    // Galleries and videos

    private static boolean isMember(Store.User user, Store.Gallery gallery) {
        return gallery.ownerId == user.id || gallery.members.contains(user.id);
    }

    private boolean isFull(Store.Gallery gallery) {
        return store.videosOf(gallery).size() >= gallery.totalCount;
    }

    private static boolean canAdmin(Store.User user, Store.Gallery gallery) {
        return gallery != null && (gallery.ownerId == user.id || gallery.admins.contains(user.id));
    }

    private static boolean deletable(Store.User user, Store.Gallery gallery, Store.Video video) {
        return video.userId == user.id || canAdmin(user, gallery);
    }

    private Store.Gallery member(Request r, Store.Gallery gallery) {
        Store.User user = signedIn(r);
        if (!isMember(user, gallery)) throw error(403, "Not a member of this gallery");
        return gallery;
    }

    private Store.Gallery contributor(Request r, Store.Gallery gallery) {
        member(r, gallery);
        if (isFull(gallery)) throw error(422, "This gallery is full");
        return gallery;
    }

    /** sort_by recent (the default) or popular; filter user (data: user id) or tag (data: tag). */
    private List<Object> galleryVideos(Request r, Store.Gallery gallery) {
        String filter = r.params.getOrDefault("filter", "");
        String data = r.params.getOrDefault("data", "");
        List<Store.Video> videos = new ArrayList<>(store.videosOf(gallery));
        if (filter.equals("user")) {
            videos.removeIf(v -> !String.valueOf(v.userId).equals(data));
        } else if (filter.equals("tag") || (!data.isEmpty() && filter.isEmpty())) {
            videos.removeIf(v -> !v.hasTag(data));
        }
        Comparator<Store.Video> recent = Comparator.comparing(v -> v.createdAt);
        videos.sort("popular".equals(r.params.get("sort_by"))
                ? Comparator.<Store.Video>comparingLong(v -> v.viewsCount).thenComparing(recent).reversed()
                : recent.reversed());
        List<Object> json = new ArrayList<>();
        for (Store.Video video : videos) json.add(videoJson(r.user, video));
        return json;
    }

    private List<Object> hashTags(Store.Gallery gallery, String count) {
        Map<String, Integer> counts = new HashMap<>();
        for (Store.Video video : store.videosOf(gallery)) {
            for (String tag : video.hashTags) counts.merge(tag, 1, Integer::sum);
        }
        List<Object> json = new ArrayList<>();
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(count == null ? Long.MAX_VALUE : Long.parseLong(count))
                .forEach(e -> json.add(Map.of("name", e.getKey(), "count", e.getValue())));
        return json;
    }

    Map<String, Object> videoJson(Store.User user, Store.Video video) {
        Store.Gallery gallery = store.gallery(video.galleryId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", video.id);
        json.put("title", video.title);
        json.put("description", video.description);
        json.put("hash_tags", video.hashTags);
        json.put("latitude", video.latitude);
        json.put("longitude", video.longitude);
        json.put("duration", video.duration);
        json.put("can_admin", user != null && canAdmin(user, gallery));
        json.put("deletable", user != null && deletable(user, gallery, video));
        json.put("views_count", String.valueOf(video.viewsCount));
        Store.User uploader = store.user(video.userId);
        json.put("user", uploader == null ? Map.of() : userJson(uploader));
        json.put("attachment", mediaUrl(video.file));
        json.put("attachment_image", video.thumbnail == null ? null : mediaUrl(video.thumbnail));
        json.put("path", LINK_HOST + "/api/v1/videos/" + video.id);
        json.put("attachment_fingerprint", video.fingerprint);
        json.put("note", video.note);
        json.put("created_at", Store.formatDate(video.createdAt));
        return json;
    }

    private Object upload(Request r, Store.Gallery gallery) {
        byte[] attachment = r.files.get("attachment");
        if (attachment == null || attachment.length == 0) throw error(422, "No video attached");
        Store.Video video = newVideo(signedIn(r), attachment, r.params.getOrDefault("description", ""));
        video.galleryId = gallery.id;
        video.title = r.params.getOrDefault("title", "");
        for (String tag : r.params.getOrDefault("hash_tags", "").split("\\s+")) {
            if (!tag.isEmpty()) video.hashTags.add(tag.startsWith("#") || tag.startsWith("@") ? tag : "#" + tag);
        }
        video.latitude = Float.parseFloat(r.params.getOrDefault("latitude", "0"));
        video.longitude = Float.parseFloat(r.params.getOrDefault("longitude", "0"));
        store.videos.add(video);
        return videoJson(r.user, video);
    }

    private Store.Video newVideo(Store.User user, byte[] attachment, String description) {
        Store.Video video = new Store.Video();
        video.id = String.valueOf(store.nextId++);
        video.userId = user.id;
        video.description = description;
        video.createdAt = new Date();
        video.file = saveMedia("video-" + video.id + ".mp4", attachment);
        video.fingerprint = Media.md5(attachment);
        video.duration = Media.durationSeconds(attachment);
        video.thumbnail = Media.thumbnail(new File(mediaDir, video.file), new File(mediaDir, "video-" + video.id + ".jpg"));
        return video;
    }

    private Object sharedVideo(Request r) {
        byte[] attachment = r.files.get("attachment");
        if (attachment == null || attachment.length == 0) throw error(422, "No video attached");
        Store.Video video = newVideo(signedIn(r), attachment, r.params.getOrDefault("description", ""));
        store.sharedVideos.add(video);
        return Map.of("path", url() + "/s/" + video.id);
    }

    private Object share(Request r, Store.Gallery gallery) {
        Store.User user = signedIn(r);
        if (!canAdmin(user, gallery)) throw error(403, "You can't share this gallery");
        List<String> invalid = new ArrayList<>();
        String[] emails = r.params.getOrDefault("emails", "").split("\\s*,\\s*");
        for (String email : emails) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) invalid.add(email);
        }
        if (!invalid.isEmpty() || emails.length == 0) throw error(422, "Invalid e-mail addresses: " + String.join(", ", invalid));
        for (String email : emails) {
            Store.User invitee = store.userByEmail(email.toLowerCase());
            if (invitee != null) {
                if (!isMember(invitee, gallery)) gallery.members.add(invitee.id);
            } else {
                gallery.invitations.add(email.toLowerCase());
            }
            store.mail(email, user.fullName() + " shared the gallery " + gallery.name + " with you",
                    r.params.getOrDefault("message", "") + "\n" + LINK_HOST + "/galleries/" + gallery.id);
        }
        return Map.of();
    }

    // Sync of the personal gallery with a device

    private Object sync(Request r) {
        Store.User user = paid(r);
        Store.Gallery gallery = store.personalGallery(user);
        List<String> deviceShas = new ArrayList<>();
        for (String sha : r.params.getOrDefault("shas", "").split("\\|")) if (!sha.isEmpty()) deviceShas.add(sha);
        List<String> remove = new ArrayList<>();
        List<String> upload = new ArrayList<>();
        List<Object> add = new ArrayList<>();
        List<String> serverShas = new ArrayList<>();
        for (Store.Video video : store.videosOf(gallery)) serverShas.add(video.fingerprint);
        for (String sha : deviceShas) {
            if (gallery.deletedFingerprints.contains(sha)) remove.add(sha);
            else if (!serverShas.contains(sha)) upload.add(sha);
        }
        for (Store.Video video : store.videosOf(gallery)) {
            if (!deviceShas.contains(video.fingerprint)) {
                add.add(Map.of("url", mediaUrl(video.file), "sha", video.fingerprint, "created_at", Store.formatDate(video.createdAt)));
            }
        }
        return Map.of("remove", remove, "upload", upload, "add", add);
    }

    private Object multiDestroy(Request r) {
        Store.Gallery gallery = store.personalGallery(paid(r));
        List<String> shas = Arrays.asList(r.params.getOrDefault("shas", "").split("\\|"));
        for (Store.Video video : new ArrayList<>(store.videosOf(gallery))) {
            if (shas.contains(video.fingerprint)) store.delete(video);
        }
        return Map.of();
    }

    // Media

    private String saveMedia(String name, byte[] content) {
        try {
            Files.write(new File(mediaDir, name).toPath(), content);
        } catch (IOException e) {
            throw error(500, "Could not keep the file");
        }
        return name;
    }

    private String mediaUrl(String name) {
        return url() + "/media/" + name;
    }
}
