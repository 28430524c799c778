/*
 * Stand-in for the file-vault service (controller API and storage API) that the app talks to.
 * Written only from the requests this app's own code sends and the replies it parses; it is a
 * small test replacement, not the real service.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server: HTTPS (a self-signed certificate for localhost, made with keytool on the
 * first start) with the controller API at /controller and the storage API at /storage. Every task
 * is accepted at both paths, as a form POST, a GET query or a multipart POST. State lives in the
 * data folder (see {@link Store}).
 *
 * <p>Start: {@code java server.StandInServer <data folder> [port]} (port 443 by default), or in
 * process: {@code new StandInServer(dir).start()} ... {@code stop()}.
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 443;

    private final Path dataDir;
    private final int port;
    final Store store;
    /** One request at a time touches the data folder. */
    final Object lock = new Object();
    final ControllerTasks controller;
    final StorageTasks storage;
    private HttpsServer server;
    private ExecutorService pool;

    public StandInServer(Path dataDir) throws IOException {
        this(dataDir, DEFAULT_PORT);
    }

    /** port 0 picks a free port (see {@link #getPort()}). */
    public StandInServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir.toAbsolutePath();
        this.port = port;
        this.store = new Store(this.dataDir);
        this.controller = new ControllerTasks(this);
        this.storage = new StorageTasks(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java server.StandInServer <data folder> [port]");
            System.exit(2);
        }
        StandInServer s = new StandInServer(Path.of(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        SSLContext tls;
        try {
            KeyStore ks = Certs.serverKeyStore(dataDir);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, Certs.SERVER_STORE_PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up HTTPS", e);
        }
        HttpsServer s = HttpsServer.create(new InetSocketAddress(port), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/controller", this::handle);
        s.createContext("/storage", this::handle);
        s.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            send(ex, notFound());
        });
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.start();
        server = s;
        System.out.println("[stand-in] listening on https://localhost:" + getPort()
                + "/controller and /storage, data in " + dataDir);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            System.out.println("[stand-in] stopped");
        }
    }

    /** The port listened on (the chosen one when constructed with 0). */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    public Path getDataDir() {
        return dataDir;
    }

    /**
     * Makes a confirmed account (or completes an invited one) with its PKCS#12. saml marks it as
     * signing on through SAML; username is its name for SAML and HTTP basic credentials (null:
     * the email).
     */
    public void createAccount(String email, String password, String firstName, String lastName,
            boolean saml, String username) throws IOException {
        synchronized (lock) {
            if (!validEmail(email)) {
                throw new IllegalArgumentException("not an email address: " + email);
            }
            if (password == null || password.isEmpty()) {
                throw new IllegalArgumentException("a password is required");
            }
            Store.Account a = store.account(email);
            if (a != null && !"Invited".equals(a.state)) {
                throw new IllegalStateException("the account exists already: " + email);
            }
            if (a == null) {
                a = new Store.Account();
                a.email = email.trim();
            }
            a.firstName = firstName == null ? "" : firstName;
            a.lastName = lastName == null ? "" : lastName;
            a.state = "Existing";
            a.authMethod = saml ? "SAML" : "Password";
            a.username = username;
            a.setPassword(password);
            store.save(a);
            writeCertificate(a, password);
        }
    }

    /** Makes a fileserver owned by an existing account; returns its name (e.g. fs3). */
    public String createFileserver(String ownerEmail, String label, String type) throws IOException {
        synchronized (lock) {
            Store.Account a = store.account(ownerEmail);
            if (a == null) {
                throw new IllegalArgumentException("no account " + ownerEmail);
            }
            return store.createFileserver(a.email, label, type == null ? "Team Fileserver" : type).name;
        }
    }

    /** Sets a fileserver's BillingInfo/IsPaid; nothing over the network can. */
    public void setPaid(String fileserverName, boolean paid) {
        synchronized (lock) {
            Store.Fileserver fs = store.fileserver(fileserverName);
            if (fs == null) {
                throw new IllegalArgumentException("no fileserver " + fileserverName);
            }
            fs.paid = paid;
            store.save(fs);
        }
    }

    /** Ends every session of an account, so its next call gets 4004; returns how many ended. */
    public int expireTokens(String email) {
        synchronized (lock) {
            return store.expireTokens(email);
        }
    }

    /** Sets an account's state: Existing, Pending, Invited or ConfirmationExpired. */
    public void setAccountState(String email, String state) {
        synchronized (lock) {
            Store.Account a = store.account(email);
            if (a == null) {
                throw new IllegalArgumentException("no account " + email);
            }
            if (!state.matches("Existing|Pending|Invited|ConfirmationExpired")) {
                throw new IllegalArgumentException("unknown state " + state);
            }
            a.state = state;
            store.save(a);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        Req r = null;
        Reply reply;
        String task = "";
        try {
            r = Req.read(ex, store.tmpDir);
            task = r.opt("SAMLResponse") != null ? "SAML response" : r.task();
            synchronized (lock) {
                reply = dispatch(r);
            }
        } catch (ApiError e) {
            reply = Reply.status(e.status, e.getMessage());
            if (e.httpCode != 0) {
                reply.http = e.httpCode;
                reply.headers.put("WWW-Authenticate", "Basic realm=\"stand-in\"");
            } else if (task.equalsIgnoreCase("FileDownload")) {
                reply.http = e.status >= 2001 && e.status <= 2006 ? 404 : 403;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            reply = Reply.status(1001, "Internal error: " + e);
        } finally {
            if (r != null) {
                r.deleteTemps();
            }
        }
        System.out.println("[stand-in] " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                + " " + (task.isEmpty() ? "(no task)" : task) + " -> "
                + (reply.http != 200 ? "HTTP " + reply.http + ", " : "") + "status " + reply.status
                + (reply.status != 1 && reply.message != null && !reply.message.isEmpty() ? " (" + reply.message + ")" : ""));
        send(ex, reply);
    }

    private static Reply notFound() {
        Reply r = Reply.status(404, "Not found: use /controller or /storage");
        r.http = 404;
        return r;
    }

    private static void send(HttpExchange ex, Reply reply) {
        try {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", reply.contentType());
            h.set("Cache-Control", "no-store");
            reply.headers.forEach(h::set);
            if (reply.file != null) {
                long size = Files.size(reply.file);
                ex.sendResponseHeaders(reply.http, size == 0 ? -1 : size);
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(reply.file, out);
                }
            } else {
                byte[] b = reply.body();
                ex.sendResponseHeaders(reply.http, b.length == 0 ? -1 : b.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(b);
                }
            }
        } catch (IOException e) {
            System.out.println("[stand-in] reply not sent: " + e);
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(Req r) throws Exception {
        if (r.opt("SAMLResponse") != null) {
            return controller.samlFinish(r);
        }
        String task = r.task();
        if (task.isEmpty()) {
            throw new ApiError(3001, "The parameter Task is required");
        }
        String t = task.toLowerCase(Locale.ROOT);
        if (!t.equals("theftguardsuccess") && !t.equals("reportlost")) {
            theftCheck(r);
        }
        return switch (t) {
            case "logon" -> controller.logon(r);
            case "logout" -> controller.logout(r);
            case "checkaccountstatus" -> controller.checkAccountStatus(r);
            case "createaccount" -> controller.createAccount(r);
            case "forgotpassword" -> controller.forgotPassword(r);
            case "resendinvitemail" -> controller.resendInviteMail(r);
            case "resendconfirmationemail" -> controller.resendConfirmationEmail(r);
            case "getaccountinfo" -> controller.getAccountInfo(r);
            case "changeaccountinfo" -> controller.changeAccountInfo(r);
            case "changepassword" -> controller.changePassword(r);
            case "getfileservers" -> controller.getFileservers(r);
            case "getfileserverinfo" -> controller.getFileserverInfo(r);
            case "createfileserver" -> controller.createFileserver(r);
            case "removefileserver" -> controller.removeFileserver(r);
            case "getpermissions" -> controller.getPermissions(r);
            case "changeaccesssettings" -> controller.changeAccessSettings(r);
            case "inviteuser" -> controller.inviteUser(r);
            case "canceluser" -> controller.cancelUser(r);
            case "sendfilelink" -> controller.sendLink(r, false);
            case "sendfolderlink" -> controller.sendLink(r, true);
            case "getservicestatus" -> Reply.ok("The service is running");
            case "getdashboards" -> controller.getDashboards(r);
            case "getdashboardlocations" -> controller.getDashboardLocations(r);
            case "reportlost" -> controller.reportLost(r);
            case "theftguardsuccess" -> controller.theftGuardSuccess(r);
            case "ls" -> storage.ls(r);
            case "mkdir" -> storage.mkdir(r);
            case "mv" -> storage.mv(r);
            case "rm" -> storage.rm(r);
            case "search" -> storage.search(r);
            case "filedownload" -> storage.download(r);
            case "fileupload" -> storage.upload(r);
            default -> throw new ApiError(4001, "Unknown task " + task);
        };
    }

    // ------------------------------------------------------------------ who is asking

    /**
     * The account of a request: by its Token, or, with no Token, by an Authorization: Basic
     * header. Records the request's device (theft guard) for that account.
     */
    Store.Account caller(Req r) {
        Store.Account a;
        String token = r.opt("Token");
        String[] basic = r.basic();
        if (token != null) {
            String email = store.tokenOwner(token);
            a = email == null ? null : store.account(email);
            if (a == null) {
                throw new ApiError(4004, "The session token is unknown or has expired");
            }
        } else if (basic != null) {
            a = basicAccount(basic);
        } else {
            throw new ApiError(4004, "No session token was given");
        }
        if (!r.task().equalsIgnoreCase("ReportLost")) {
            touchDevice(a, r);
        }
        return a;
    }

    /** The account named by HTTP basic credentials (email or username, and password), else 401. */
    Store.Account basicAccount(String[] credentials) {
        Store.Account a = store.accountByLogin(credentials[0]);
        if (a == null || !a.checkPassword(credentials[1])) {
            throw ApiError.unauthorized("The user name or password of the basic credentials is wrong");
        }
        return a;
    }

    /** Records LocationID, LocationName, Lat, Long and the address of the request as a device. */
    void touchDevice(Store.Account a, Req r) {
        String id = r.opt("LocationID");
        if (id == null) {
            return;
        }
        Store.Device d = store.device(a.email, id);
        if (d == null) {
            d = new Store.Device();
            d.id = id;
        }
        seen(d, r, a.email);
        store.save(a.email, d);
    }

    static void seen(Store.Device d, Req r, String by) {
        String name = r.opt("LocationName");
        if (name != null) {
            d.name = name;
        }
        try {
            String lat = r.opt("Lat");
            String lon = r.opt("Long");
            if (lat != null && lon != null) {
                double la = Double.parseDouble(lat.trim());
                double lo = Double.parseDouble(lon.trim());
                d.lat = la;
                d.lon = lo;
            }
        } catch (NumberFormatException ignored) {
            // an unreadable position leaves the last one
        }
        d.ip = r.remoteIp();
        d.lastAccessed = System.currentTimeMillis() / 1000L;
        d.lastBy = by;
    }

    /** A request from a device reported lost and not yet wiped gets 4081 (its position is kept). */
    private void theftCheck(Req r) {
        String id = r.opt("LocationID");
        if (id == null) {
            return;
        }
        boolean stolen = false;
        for (Store.Account a : store.accounts()) {
            Store.Device d = store.device(a.email, id);
            if (d != null && d.stolen && !d.shredded) {
                seen(d, r, a.email);
                store.save(a.email, d);
                stolen = true;
            }
        }
        if (stolen) {
            throw new ApiError(4081, "This device has been reported lost");
        }
    }

    // ------------------------------------------------------------------ shared rules

    /** The fileserver named by FileserverName, if the account owns it or is a guest on it. */
    Store.Fileserver visibleFileserver(Req r, Store.Account a) {
        String name = r.need("FileserverName");
        Store.Fileserver fs = store.fileserver(name.trim());
        if (fs == null || !visible(fs, a.email)) {
            throw new ApiError(2002, "Fileserver " + name + " was not found");
        }
        return fs;
    }

    static boolean visible(Store.Fileserver fs, String email) {
        if (fs.isOwner(email)) {
            return true;
        }
        for (Store.Perm g : fs.guests) {
            if (g.email.equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The permission that rules path for email: the owner's, or the guest's deepest covering one,
     * as a copy, so that a caller changing that guest's entry still caps against what was held.
     */
    static Store.Perm effective(Store.Fileserver fs, String email, String path) {
        if (fs.isOwner(email)) {
            return Store.Perm.ownerOf(fs);
        }
        Store.Perm best = null;
        for (Store.Perm g : fs.guests) {
            if (g.email.equalsIgnoreCase(email) && covers(g.path, path)
                    && (best == null || g.path.length() > best.path.length())) {
                best = g;
            }
        }
        return best == null ? null : best.copy();
    }

    /** Whether the folder base is path or one of its parents (both normalized). */
    static boolean covers(String base, String path) {
        return base.equals("/") || path.equals(base) || path.startsWith(base + "/");
    }

    static boolean validEmail(String email) {
        return email != null && email.trim().matches("[^@\\s/\\\\]+@[^@\\s/\\\\]+\\.[^@\\s/\\\\]+");
    }

    /** https://host of the request (as the client addressed it). */
    String base(Req r) {
        String host = r.host();
        if (host == null) {
            int p = getPort();
            host = p == 443 ? "localhost" : "localhost:" + p;
        }
        return "https://" + host;
    }

    void writeCertificate(Store.Account a, String password) throws IOException {
        try {
            byte[] p12 = Certs.newAccountPkcs12(a.email, password, store.tmpDir);
            Files.createDirectories(store.accountDir(a.email));
            Files.write(store.certFile(a.email), p12);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot make the account's PKCS#12", e);
        }
    }

    /** The service would send mail; the stand-in prints it. */
    static void mail(String to, String subject, String body) {
        System.out.println("[stand-in mail] To: " + to + "\n[stand-in mail] Subject: " + subject
                + "\n[stand-in mail] " + body.replace("\n", "\n[stand-in mail] "));
    }
}
