// Part of the backend stand-in (see BackendServer): its data, kept as JSON in <data>/store.json.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Store {

    public List<User> users = new ArrayList<>();
    public List<Gallery> galleries = new ArrayList<>();
    public List<Video> videos = new ArrayList<>();
    public List<Video> sharedVideos = new ArrayList<>();
    public List<Device> devices = new ArrayList<>();
    public List<String> mails = new ArrayList<>();
    public long nextId = 1;
    private transient File dir;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class User {
        public long id;
        public String email;
        public String type = "FreeUser";
        public String token;
        public String screenName;
        public String avatar;
        public String legacyUid;
        public boolean confirmed;
        public String confirmationToken;
        public String resetPasswordToken;
        public int badge;
        public Map<String, String> details = new HashMap<>();
        public Map<String, String> socialIds = new HashMap<>();
        private String salt;
        private String passwordHash;

        public void setPassword(String password) {
            salt = newToken();
            passwordHash = hash(salt + password);
        }

        public boolean checkPassword(String password) {
            return passwordHash != null && passwordHash.equals(hash(salt + password));
        }

        public String fullName() {
            String first = details.getOrDefault("first_name", null);
            String last = details.getOrDefault("last_name", null);
            return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        }
    }

    public static class Gallery {
        public String id;
        public String name;
        public long ownerId;
        /** premium, personal or pro */
        public String tier;
        /** The corporation the gallery belongs to, or null. */
        public String corporation;
        public List<Long> members = new ArrayList<>();
        public List<Long> admins = new ArrayList<>();
        public List<String> invitations = new ArrayList<>();
        public List<String> deletedFingerprints = new ArrayList<>();
        public long totalCount = 100;
        public long maxSize = 1L << 30;
        public Date expiryDate;

        public Gallery(String id, String name, long ownerId, String tier) {
            this.id = id;
            this.name = name;
            this.ownerId = ownerId;
            this.tier = tier;
        }
    }

    public static class Video {
        public String id;
        public String galleryId;
        public long userId;
        public String title = "";
        public String description = "";
        public List<String> hashTags = new ArrayList<>();
        public float latitude;
        public float longitude;
        public String duration;
        public long viewsCount;
        public String file;
        public String thumbnail;
        public String fingerprint;
        public String note = "";
        public Date createdAt;

        boolean hasTag(String tag) {
            for (String own : hashTags) {
                if (own.equalsIgnoreCase(tag) || own.substring(1).equalsIgnoreCase(tag)) return true;
            }
            return false;
        }
    }

    public static class Device {
        public long userId;
        public String registrationId;
        public String platform;

        Device(long userId, String registrationId, String platform) {
            this.userId = userId;
            this.registrationId = registrationId;
            this.platform = platform;
        }
    }

    static Store open(File dir) throws IOException {
        dir.mkdirs();
        File file = new File(dir, "store.json");
        Store store = file.exists()
                ? GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Store.class)
                : new Store();
        store.dir = dir;
        return store;
    }

    void save() {
        try {
            Files.write(new File(dir, "store.json").toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(date);
    }

    /** A new FreeUser, made a member of the galleries its e-mail was invited to. */
    public synchronized User createUser(String email, String password, String firstName, String lastName) {
        User user = new User();
        user.id = nextId++;
        user.email = email;
        user.token = newToken();
        if (password != null) user.setPassword(password);
        user.details.put("first_name", firstName);
        user.details.put("last_name", lastName);
        users.add(user);
        for (Gallery gallery : galleries) {
            if (gallery.invitations.remove(email)) gallery.members.add(user.id);
        }
        save();
        return user;
    }

    User authenticate(String email, String token) {
        User user = email == null ? null : userByEmail(email.toLowerCase());
        return user != null && token != null && token.equals(user.token) ? user : null;
    }

    public User userByEmail(String email) {
        for (User user : users) if (user.email.equals(email)) return user;
        return null;
    }

    User userBySocial(String provider, String uid) {
        for (User user : users) if (uid.equals(user.socialIds.get(provider))) return user;
        return null;
    }

    User userByToken(Function<User, String> field, String token) {
        if (token == null || token.isEmpty()) return null;
        for (User user : users) if (token.equals(field.apply(user))) return user;
        return null;
    }

    User user(long id) {
        for (User user : users) if (user.id == id) return user;
        return null;
    }

    Gallery gallery(String id) {
        for (Gallery gallery : galleries) if (gallery.id.equals(id)) return gallery;
        return null;
    }

    Video video(String id) {
        for (Video video : videos) if (video.id.equals(id)) return video;
        return null;
    }

    Video sharedVideo(String id) {
        for (Video video : sharedVideos) if (video.id.equals(id)) return video;
        return null;
    }

    List<Video> videosOf(Gallery gallery) {
        List<Video> list = new ArrayList<>();
        for (Video video : videos) if (video.galleryId.equals(gallery.id)) list.add(video);
        return list;
    }

    Gallery personalGallery(User user) {
        for (Gallery gallery : galleries) {
            if (gallery.ownerId == user.id && gallery.tier.equals("personal")) return gallery;
        }
        throw BackendServer.error(404, "You have no personal gallery");
    }

    void delete(Video video) {
        videos.remove(video);
        gallery(video.galleryId).deletedFingerprints.add(video.fingerprint);
        new File(new File(dir, "media"), video.file).delete();
        if (video.thumbnail != null) new File(new File(dir, "media"), video.thumbnail).delete();
    }

    /** Mail is not sent: it is written to the log and to mail.log, where a run reads its links. */
    void mail(String to, String subject, String body) {
        String mail = "To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n";
        mails.add(mail);
        System.out.println("MAIL " + mail);
        try {
            Files.write(new File(dir, "mail.log").toPath(), (mail + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
