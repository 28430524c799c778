/*
 * Stand-in for the file-vault service (controller API and storage API) that the app talks to.
 * Written only from the requests this app's own code sends and the replies it parses; it is a
 * small test replacement, not the real service.
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * All state, kept as plain files in the data folder:
 * <pre>
 * https-localhost.p12                 the HTTPS key and certificate (made with keytool)
 * server.properties                   nextFileserver (the number of the next fs name)
 * tokens.properties                   token = account email
 * accounts/&lt;url-encoded email&gt;/account.properties   names, state, auth method, password hash, policy
 * accounts/&lt;url-encoded email&gt;/tunnel.p12          the account's PKCS#12, locked with its password
 * accounts/&lt;url-encoded email&gt;/devices.properties   theft-guard devices (&lt;LocationID&gt;.&lt;field&gt;)
 * fileservers/&lt;name&gt;/fileserver.properties          label, type, owner, flags, guest permissions
 * fileservers/&lt;name&gt;/files/                         the fileserver's files and folders
 * tmp/                                                 uploads in progress
 * </pre>
 * Nothing is cached: every call reads the files, so an edit of the folder shows at once.
 * Callers hold the server's lock.
 */
final class Store {

    static final SecureRandom RANDOM = new SecureRandom();

    final Path root;
    final Path accountsDir;
    final Path fileserversDir;
    final Path tmpDir;

    Store(Path root) throws IOException {
        this.root = root;
        this.accountsDir = root.resolve("accounts");
        this.fileserversDir = root.resolve("fileservers");
        this.tmpDir = root.resolve("tmp");
        Files.createDirectories(accountsDir);
        Files.createDirectories(fileserversDir);
        Files.createDirectories(tmpDir);
        try (Stream<Path> old = Files.list(tmpDir)) {
            for (Path p : old.toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    // ------------------------------------------------------------------ accounts

    static final class Account {
        String email;
        String firstName = "";
        String lastName = "";
        /** Existing, Pending, Invited or ConfirmationExpired (the values CheckAccountStatus gives). */
        String state = "Existing";
        /** Password or SAML. */
        String authMethod = "Password";
        /** The name for HTTP basic and SAML credentials; the email unless set otherwise. */
        String username;
        String salt = "";
        String hash = "";
        String language = "en";
        boolean trial = false;
        int idleLogoutMinutes = 30;
        boolean allowLocalCache = true;
        boolean allowVaultRemoval = true;
        boolean allowOpenWith = true;
        boolean allowRememberMe = true;

        boolean hasPassword() {
            return !hash.isEmpty();
        }

        boolean checkPassword(String password) {
            return hasPassword() && password != null
                    && MessageDigest.isEqual(hash.getBytes(StandardCharsets.US_ASCII),
                            hashOf(salt, password).getBytes(StandardCharsets.US_ASCII));
        }

        void setPassword(String password) {
            byte[] s = new byte[16];
            RANDOM.nextBytes(s);
            salt = HexFormat.of().formatHex(s);
            hash = hashOf(salt, password);
        }

        boolean isSaml() {
            return "SAML".equalsIgnoreCase(authMethod);
        }

        String username() {
            return username == null || username.isBlank() ? email : username;
        }

        private static String hashOf(String salt, String password) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(salt.getBytes(StandardCharsets.UTF_8));
                md.update(password.getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(md.digest());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    Path accountDir(String email) {
        return accountsDir.resolve(URLEncoder.encode(email.trim().toLowerCase(Locale.ROOT), StandardCharsets.UTF_8));
    }

    Path certFile(String email) {
        return accountDir(email).resolve("tunnel.p12");
    }

    Account account(String email) {
        if (email == null || email.isBlank()) {
            return null;
        }
        Path f = accountDir(email).resolve("account.properties");
        if (!Files.isRegularFile(f)) {
            return null;
        }
        Properties p = load(f);
        Account a = new Account();
        a.email = p.getProperty("email", email.trim());
        a.firstName = p.getProperty("firstName", "");
        a.lastName = p.getProperty("lastName", "");
        a.state = p.getProperty("state", "Existing");
        a.authMethod = p.getProperty("authMethod", "Password");
        a.username = p.getProperty("username");
        a.salt = p.getProperty("passwordSalt", "");
        a.hash = p.getProperty("passwordHash", "");
        a.language = p.getProperty("language", "en");
        a.trial = Boolean.parseBoolean(p.getProperty("isTrial", "false"));
        a.idleLogoutMinutes = Integer.parseInt(p.getProperty("idleLogoutTimer", "30").trim());
        a.allowLocalCache = Boolean.parseBoolean(p.getProperty("allowLocalCache", "true"));
        a.allowVaultRemoval = Boolean.parseBoolean(p.getProperty("allowVaultRemoval", "true"));
        a.allowOpenWith = Boolean.parseBoolean(p.getProperty("allowOpenWith", "true"));
        a.allowRememberMe = Boolean.parseBoolean(p.getProperty("allowRememberMe", "true"));
        return a;
    }

    void save(Account a) {
        Properties p = new Properties();
        p.setProperty("email", a.email);
        p.setProperty("firstName", a.firstName);
        p.setProperty("lastName", a.lastName);
        p.setProperty("state", a.state);
        p.setProperty("authMethod", a.authMethod);
        if (a.username != null) {
            p.setProperty("username", a.username);
        }
        p.setProperty("passwordSalt", a.salt);
        p.setProperty("passwordHash", a.hash);
        p.setProperty("language", a.language);
        p.setProperty("isTrial", Boolean.toString(a.trial));
        p.setProperty("idleLogoutTimer", Integer.toString(a.idleLogoutMinutes));
        p.setProperty("allowLocalCache", Boolean.toString(a.allowLocalCache));
        p.setProperty("allowVaultRemoval", Boolean.toString(a.allowVaultRemoval));
        p.setProperty("allowOpenWith", Boolean.toString(a.allowOpenWith));
        p.setProperty("allowRememberMe", Boolean.toString(a.allowRememberMe));
        store(accountDir(a.email).resolve("account.properties"), p, "account " + a.email);
    }

    List<Account> accounts() {
        List<Account> list = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(accountsDir)) {
            for (Path d : dirs.sorted().toList()) {
                Account a = account(URLDecoder.decode(d.getFileName().toString(), StandardCharsets.UTF_8));
                if (a != null) {
                    list.add(a);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The account whose email or username is login. */
    Account accountByLogin(String login) {
        if (login == null || login.isBlank()) {
            return null;
        }
        Account a = account(login);
        if (a != null) {
            return a;
        }
        for (Account b : accounts()) {
            if (b.username != null && b.username.equalsIgnoreCase(login.trim())) {
                return b;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ tokens

    String newToken(String email) {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        Path f = root.resolve("tokens.properties");
        Properties p = load(f);
        p.setProperty(token, email.toLowerCase(Locale.ROOT));
        store(f, p, "token = account email");
        return token;
    }

    String tokenOwner(String token) {
        return token == null ? null : load(root.resolve("tokens.properties")).getProperty(token.trim());
    }

    boolean endToken(String token) {
        Path f = root.resolve("tokens.properties");
        Properties p = load(f);
        if (token == null || p.remove(token.trim()) == null) {
            return false;
        }
        store(f, p, "token = account email");
        return true;
    }

    int expireTokens(String email) {
        Path f = root.resolve("tokens.properties");
        Properties p = load(f);
        int n = 0;
        for (String t : new ArrayList<>(p.stringPropertyNames())) {
            if (p.getProperty(t).equalsIgnoreCase(email.trim())) {
                p.remove(t);
                n++;
            }
        }
        store(f, p, "token = account email");
        return n;
    }

    // ------------------------------------------------------------------ devices (theft guard)

    static final class Device {
        String id;
        String name = "";
        String ip = "";
        String lastBy = "";
        long lastAccessed;
        double lat;
        double lon;
        boolean stolen;
        boolean shredded;
    }

    List<Device> devices(String email) {
        Properties p = load(accountDir(email).resolve("devices.properties"));
        TreeSet<String> ids = new TreeSet<>();
        for (String k : p.stringPropertyNames()) {
            int dot = k.lastIndexOf('.');
            if (dot > 0) {
                ids.add(k.substring(0, dot));
            }
        }
        List<Device> list = new ArrayList<>();
        for (String key : ids) {
            Device d = new Device();
            d.id = URLDecoder.decode(key, StandardCharsets.UTF_8);
            d.name = p.getProperty(key + ".name", "");
            d.ip = p.getProperty(key + ".ip", "");
            d.lastBy = p.getProperty(key + ".lastAccessedBy", "");
            d.lastAccessed = Long.parseLong(p.getProperty(key + ".lastAccessed", "0"));
            d.lat = Double.parseDouble(p.getProperty(key + ".latitude", "0"));
            d.lon = Double.parseDouble(p.getProperty(key + ".longitude", "0"));
            d.stolen = Boolean.parseBoolean(p.getProperty(key + ".stolen", "false"));
            d.shredded = Boolean.parseBoolean(p.getProperty(key + ".shredded", "false"));
            list.add(d);
        }
        list.sort(Comparator.comparingLong((Device d) -> d.lastAccessed).reversed());
        return list;
    }

    Device device(String email, String id) {
        for (Device d : devices(email)) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        return null;
    }

    void save(String email, Device d) {
        Path f = accountDir(email).resolve("devices.properties");
        Properties p = load(f);
        String key = URLEncoder.encode(d.id, StandardCharsets.UTF_8);
        p.setProperty(key + ".name", d.name);
        p.setProperty(key + ".ip", d.ip);
        p.setProperty(key + ".lastAccessedBy", d.lastBy);
        p.setProperty(key + ".lastAccessed", Long.toString(d.lastAccessed));
        p.setProperty(key + ".latitude", Double.toString(d.lat));
        p.setProperty(key + ".longitude", Double.toString(d.lon));
        p.setProperty(key + ".stolen", Boolean.toString(d.stolen));
        p.setProperty(key + ".shredded", Boolean.toString(d.shredded));
        store(f, p, "theft-guard devices of " + email);
    }

    // ------------------------------------------------------------------ fileservers

    /** One user's rights on one path of a fileserver (a guest's; the owner's are implicit). */
    static final class Perm {
        String email;
        String path = "/";
        boolean readWrite;
        boolean allowInvite;
        boolean openEmail2Folder;
        boolean allowFolderLink;
        boolean allowWidget;
        boolean owner;

        static Perm ownerOf(Fileserver fs) {
            Perm p = new Perm();
            p.email = fs.owner;
            p.readWrite = p.allowInvite = p.openEmail2Folder = p.allowFolderLink = p.allowWidget = true;
            p.owner = true;
            return p;
        }

        Perm copy() {
            Perm p = new Perm();
            p.email = email;
            p.path = path;
            p.readWrite = readWrite;
            p.allowInvite = allowInvite;
            p.openEmail2Folder = openEmail2Folder;
            p.allowFolderLink = allowFolderLink;
            p.allowWidget = allowWidget;
            p.owner = owner;
            return p;
        }
    }

    static final class Fileserver {
        String name;
        String label;
        String type;
        String owner;
        boolean openEmail2Folder;
        boolean paid;
        final List<Perm> guests = new ArrayList<>();

        boolean isOwner(String email) {
            return owner.equalsIgnoreCase(email);
        }
    }

    Fileserver fileserver(String name) {
        if (name == null || name.isBlank() || !name.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        Path f = fileserversDir.resolve(name).resolve("fileserver.properties");
        if (!Files.isRegularFile(f)) {
            return null;
        }
        Properties p = load(f);
        Fileserver fs = new Fileserver();
        fs.name = name;
        fs.label = p.getProperty("label", name);
        fs.type = p.getProperty("type", "Team Fileserver");
        fs.owner = p.getProperty("owner", "");
        fs.openEmail2Folder = Boolean.parseBoolean(p.getProperty("openEmail2Folder", "false"));
        fs.paid = Boolean.parseBoolean(p.getProperty("paid", "false"));
        for (int i = 0; p.getProperty("guest." + i + ".email") != null; i++) {
            String k = "guest." + i + ".";
            Perm g = new Perm();
            g.email = p.getProperty(k + "email");
            g.path = p.getProperty(k + "path", "/");
            g.readWrite = "ReadWrite".equalsIgnoreCase(p.getProperty(k + "access", "ReadOnly"));
            g.allowInvite = Boolean.parseBoolean(p.getProperty(k + "allowInvite", "false"));
            g.openEmail2Folder = Boolean.parseBoolean(p.getProperty(k + "openEmail2Folder", "false"));
            g.allowFolderLink = Boolean.parseBoolean(p.getProperty(k + "allowFolderLink", "false"));
            g.allowWidget = Boolean.parseBoolean(p.getProperty(k + "allowWidget", "false"));
            fs.guests.add(g);
        }
        return fs;
    }

    void save(Fileserver fs) {
        Properties p = new Properties();
        p.setProperty("label", fs.label);
        p.setProperty("type", fs.type);
        p.setProperty("owner", fs.owner);
        p.setProperty("openEmail2Folder", Boolean.toString(fs.openEmail2Folder));
        p.setProperty("paid", Boolean.toString(fs.paid));
        for (int i = 0; i < fs.guests.size(); i++) {
            Perm g = fs.guests.get(i);
            String k = "guest." + i + ".";
            p.setProperty(k + "email", g.email);
            p.setProperty(k + "path", g.path);
            p.setProperty(k + "access", g.readWrite ? "ReadWrite" : "ReadOnly");
            p.setProperty(k + "allowInvite", Boolean.toString(g.allowInvite));
            p.setProperty(k + "openEmail2Folder", Boolean.toString(g.openEmail2Folder));
            p.setProperty(k + "allowFolderLink", Boolean.toString(g.allowFolderLink));
            p.setProperty(k + "allowWidget", Boolean.toString(g.allowWidget));
        }
        store(fileserversDir.resolve(fs.name).resolve("fileserver.properties"), p, "fileserver " + fs.name);
    }

    List<Fileserver> fileservers() {
        List<Fileserver> list = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(fileserversDir)) {
            for (Path d : dirs.toList()) {
                Fileserver fs = fileserver(d.getFileName().toString());
                if (fs != null) {
                    list.add(fs);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        list.sort(Comparator.comparingInt((Fileserver f) -> number(f.name)).thenComparing(f -> f.name));
        return list;
    }

    Fileserver createFileserver(String owner, String label, String type) throws IOException {
        Path f = root.resolve("server.properties");
        Properties sp = load(f);
        int n = Integer.parseInt(sp.getProperty("nextFileserver", "1"));
        while (Files.exists(fileserversDir.resolve("fs" + n))) {
            n++;
        }
        sp.setProperty("nextFileserver", Integer.toString(n + 1));
        store(f, sp, "stand-in server counters");
        Fileserver fs = new Fileserver();
        fs.name = "fs" + n;
        fs.label = label;
        fs.type = type;
        fs.owner = owner;
        Files.createDirectories(filesRoot(fs));
        save(fs);
        return fs;
    }

    void delete(Fileserver fs) throws IOException {
        deleteTree(fileserversDir.resolve(fs.name));
    }

    Path filesRoot(Fileserver fs) {
        return fileserversDir.resolve(fs.name).resolve("files");
    }

    private static int number(String name) {
        try {
            return name.startsWith("fs") ? Integer.parseInt(name.substring(2)) : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    // ------------------------------------------------------------------ files

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(p)) {
            for (Path q : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(q);
            }
        }
    }

    static Properties load(Path f) {
        Properties p = new Properties();
        if (Files.isRegularFile(f)) {
            try (InputStream in = Files.newInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + f, e);
            }
        }
        return p;
    }

    static void store(Path f, Properties p, String comment) {
        try {
            Files.createDirectories(f.getParent());
            Path tmp = f.resolveSibling(f.getFileName() + ".new");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, comment);
            }
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
    }
}
