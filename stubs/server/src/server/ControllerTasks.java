/*
 * Stand-in for the file-vault service (controller API and storage API) that the app talks to.
 * Written only from the requests this app's own code sends and the replies it parses; it is a
 * small test replacement, not the real service.
 */
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/** The controller's tasks: sessions, accounts, fileservers, guests, links and theft guard. */
final class ControllerTasks {

    private static final String DEFAULT_TYPE = "Team Fileserver";
    private static final long SAML_LIFETIME_MS = 5 * 60 * 1000L;

    private record SamlPending(String email, String relayState, long expires) {
    }

    private final StandInServer server;
    private final Store store;
    /** SAMLResponse value -> who it was issued to; each is used once. */
    private final Map<String, SamlPending> samlPending = new HashMap<>();

    ControllerTasks(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    // ------------------------------------------------------------------ sessions

    /**
     * Email (or Account) and Password; with neither, the Authorization: Basic header; with
     * AuthMethod=Saml, the first step of the SAML exchange. The first logon of an invited account
     * sets its password and accepts the invitation.
     */
    Reply logon(Req r) throws IOException {
        if ("Saml".equalsIgnoreCase(r.opt("AuthMethod"))) {
            return samlStart(r);
        }
        String email = r.opt("Email");
        String login = email != null ? email : r.opt("Account");
        Store.Account a;
        if (login != null) {
            String password = r.need("Password");
            a = store.accountByLogin(login.trim());
            if (a == null) {
                throw new ApiError(2001, "No account was found for " + login);
            }
            if ("Invited".equals(a.state) && !a.hasPassword()) {
                a.state = "Existing";
                a.setPassword(password);
                store.save(a);
                server.writeCertificate(a, password);
                System.out.println("[stand-in] " + a.email + " accepted the invitation");
            } else {
                checkActive(a);
                if (email != null && a.isSaml()) {
                    throw new ApiError(5001, "This account signs on through SAML");
                }
                if (!a.checkPassword(password)) {
                    throw new ApiError(4002, "The password is wrong");
                }
            }
            if (!Files.isRegularFile(store.certFile(a.email))) {
                server.writeCertificate(a, password);
            }
        } else {
            String[] basic = r.basic();
            if (basic == null) {
                throw new ApiError(3001, "The parameters Email and Password are required");
            }
            a = server.basicAccount(basic);
            checkActive(a);
        }
        String token = store.newToken(a.email);
        server.touchDevice(a, r);
        return logonReply(a, token, "Logged on");
    }

    private static void checkActive(Store.Account a) {
        if (!"Existing".equals(a.state)) {
            throw new ApiError(4005, "The account is not active (" + a.state + ")");
        }
    }

    private Reply logonReply(Store.Account a, String token, String message) {
        return Reply.ok(message)
                .el("Token", token)
                .open("AccountInfo")
                .el("FirstName", a.firstName)
                .el("LastName", a.lastName)
                .el("Email", a.email)
                .el("Language", a.language)
                .el("IsTrial", a.trial)
                .close("AccountInfo")
                .open("MobileDeviceControlSettings")
                .el("IdleLogoutTimer", a.idleLogoutMinutes)
                .el("AllowLocalCache", a.allowLocalCache)
                .el("AllowVaultRemoval", a.allowVaultRemoval)
                .el("AllowOpenWith", a.allowOpenWith)
                .el("AllowRememberMe", a.allowRememberMe)
                .close("MobileDeviceControlSettings");
    }

    /**
     * SAML, step 1: a GET with AuthMethod=Saml, Task=Logon, Email and HTTP basic credentials (the
     * account's username and password; without them 401 asks for them). Answers an HTML page
     * whose form "hiddenform" posts SAMLResponse and RelayState back to the controller.
     */
    private Reply samlStart(Req r) {
        String email = r.need("Email");
        Store.Account a = store.account(email);
        if (a == null) {
            throw new ApiError(2001, "No account was found for " + email);
        }
        if (!a.isSaml()) {
            throw new ApiError(5001, "This account does not sign on through SAML");
        }
        String[] basic = r.basic();
        if (basic == null || !basic[0].equalsIgnoreCase(a.username()) || !a.checkPassword(basic[1])) {
            throw ApiError.unauthorized("SAML sign-on needs the account's user name and password");
        }
        checkActive(a);
        long now = System.currentTimeMillis();
        samlPending.values().removeIf(p -> p.expires() < now);
        byte[] b = new byte[48];
        Store.RANDOM.nextBytes(b);
        String samlResponse = Base64.getEncoder().encodeToString(b);
        byte[] rs = new byte[16];
        Store.RANDOM.nextBytes(rs);
        String relayState = HexFormat.of().formatHex(rs);
        samlPending.put(samlResponse, new SamlPending(a.email, relayState, now + SAML_LIFETIME_MS));
        String action = server.base(r) + "/controller?AuthMethod=Saml&Task=Logon";
        return Reply.html("<!DOCTYPE html>\n<html><head><title>Signing on</title></head>"
                + "<body onload=\"document.forms[0].submit()\">"
                + "<form name=\"hiddenform\" method=\"post\" action=\"" + Reply.esc(action) + "\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + Reply.esc(samlResponse) + "\"/>"
                + "<input type=\"hidden\" name=\"RelayState\" value=\"" + Reply.esc(relayState) + "\"/>"
                + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript>"
                + "</form></body></html>\n");
    }

    /** SAML, step 2: the form's SAMLResponse and RelayState come back; answers the Logon XML. */
    Reply samlFinish(Req r) {
        SamlPending p = samlPending.remove(r.need("SAMLResponse").trim());
        if (p == null || p.expires() < System.currentTimeMillis()
                || !p.relayState().equals(r.opt("RelayState"))) {
            throw new ApiError(4010, "The SAML response is unknown, used or expired");
        }
        Store.Account a = store.account(p.email());
        if (a == null) {
            throw new ApiError(2001, "No account was found for " + p.email());
        }
        checkActive(a);
        String token = store.newToken(a.email);
        server.touchDevice(a, r);
        return logonReply(a, token, "Logged on");
    }

    Reply logout(Req r) {
        if (!store.endToken(r.opt("Token"))) {
            throw new ApiError(4004, "The session token is unknown or has expired");
        }
        return Reply.ok("Logged out");
    }

    // ------------------------------------------------------------------ accounts

    Reply checkAccountStatus(Req r) {
        String email = r.need("Email").trim();
        if (!StandInServer.validEmail(email)) {
            throw new ApiError(4003, "Not a valid email address: " + email);
        }
        Store.Account a = store.account(email);
        return Reply.ok("Account status")
                .el("AccountStatus", a == null ? "New" : a.state)
                .el("AuthMethod", a != null && a.isSaml() ? "SAML" : "Password");
    }

    /** Makes the account (or completes an invited one), its fileservers, and logs it on. */
    Reply createAccount(Req r) throws IOException {
        String email = r.need("Email").trim();
        if (!StandInServer.validEmail(email)) {
            throw new ApiError(4003, "Not a valid email address: " + email);
        }
        String password = r.need("Password");
        Store.Account a = store.account(email);
        if (a != null && !"Invited".equals(a.state)) {
            throw new ApiError(4007, "An account for " + email + " exists already");
        }
        if (a == null) {
            a = new Store.Account();
            a.email = email;
        }
        a.firstName = trimmed(r.opt("FirstName"));
        a.lastName = trimmed(r.opt("LastName"));
        a.state = "Existing";
        a.authMethod = "Password";
        a.setPassword(password);
        store.save(a);
        server.writeCertificate(a, password);
        List<String> labels = r.values("FileserverLabels[]");
        List<String> types = r.values("FileserverTypes[]");
        List<String> made = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i).trim();
            if (!label.isEmpty()) {
                String type = i < types.size() && !types.get(i).isBlank() ? types.get(i).trim() : DEFAULT_TYPE;
                made.add(store.createFileserver(a.email, label, type).name + " (" + label + ")");
            }
        }
        StandInServer.mail(a.email, "Welcome", "Your account was created."
                + (made.isEmpty() ? "" : "\nFileservers: " + String.join(", ", made)));
        String token = store.newToken(a.email);
        server.touchDevice(a, r);
        return logonReply(a, token, "Account created");
    }

    Reply forgotPassword(Req r) {
        Store.Account a = existing(r.need("Email"));
        StandInServer.mail(a.email, "Password reset",
                "Someone asked to reset the password of this account. (The stand-in sends no reset link.)");
        return Reply.ok("Password reset mail sent");
    }

    Reply resendInviteMail(Req r) {
        Store.Account a = existing(r.need("Email"));
        StandInServer.mail(a.email, "Your invitation", "You were invited; sign on with this email address.");
        return Reply.ok("Invitation mail sent");
    }

    Reply resendConfirmationEmail(Req r) {
        Store.Account a = existing(r.need("Email"));
        if ("ConfirmationExpired".equals(a.state)) {
            a.state = "Pending";
            store.save(a);
        }
        StandInServer.mail(a.email, "Confirm your account", "Please confirm your account.");
        return Reply.ok("Confirmation mail sent");
    }

    private Store.Account existing(String email) {
        Store.Account a = store.account(email.trim());
        if (a == null) {
            throw new ApiError(2001, "No account was found for " + email);
        }
        return a;
    }

    Reply getAccountInfo(Req r) {
        Store.Account a = server.caller(r);
        return accountInfo(a, r.flag("ExtendedInfo", false), "Account info");
    }

    Reply changeAccountInfo(Req r) {
        Store.Account a = server.caller(r);
        String first = r.get("FirstName");
        String last = r.get("LastName");
        if (first == null && last == null) {
            throw new ApiError(3001, "The parameters FirstName and LastName are required");
        }
        if (first != null) {
            a.firstName = first.trim();
        }
        if (last != null) {
            a.lastName = last.trim();
        }
        store.save(a);
        return accountInfo(a, r.flag("ExtendedInfo", false), "Account changed");
    }

    private Reply accountInfo(Store.Account a, boolean extended, String message) {
        Reply x = Reply.ok(message)
                .open("AccountInfo")
                .el("FirstName", a.firstName)
                .el("LastName", a.lastName)
                .el("Email", a.email)
                .close("AccountInfo");
        if (extended) {
            x.open("ServerInfo").el("Username", a.username());
            Path cert = store.certFile(a.email);
            if (Files.isRegularFile(cert)) {
                try {
                    x.el("SSLTunnelCert", Base64.getEncoder().encodeToString(Files.readAllBytes(cert)));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            x.close("ServerInfo");
        }
        return x;
    }

    /** OldPassword must match (else 4002); the PKCS#12 is re-locked with NewPassword. */
    Reply changePassword(Req r) throws Exception {
        Store.Account a = server.caller(r);
        String oldPassword = r.need("OldPassword");
        String newPassword = r.need("NewPassword");
        if (!a.checkPassword(oldPassword)) {
            throw new ApiError(4002, "The old password is wrong");
        }
        Path cert = store.certFile(a.email);
        if (Files.isRegularFile(cert)) {
            Files.write(cert, Certs.relock(Files.readAllBytes(cert), oldPassword, newPassword));
        } else {
            server.writeCertificate(a, newPassword);
        }
        a.setPassword(newPassword);
        store.save(a);
        return Reply.ok("Password changed");
    }

    // ------------------------------------------------------------------ fileservers

    Reply getFileservers(Req r) {
        Store.Account a = server.caller(r);
        Reply x = Reply.ok("Fileservers").open("Fileservers");
        for (Store.Fileserver fs : store.fileservers()) {
            if (StandInServer.visible(fs, a.email)) {
                fileserverXml(x, fs, r);
            }
        }
        return x.close("Fileservers");
    }

    Reply getFileserverInfo(Req r) {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = server.visibleFileserver(r, a);
        Reply x = Reply.ok("Fileserver info").open("Fileservers");
        fileserverXml(x, fs, r);
        return x.close("Fileservers");
    }

    Reply createFileserver(Req r) throws IOException {
        Store.Account a = server.caller(r);
        String label = r.need("FileserverLabel").trim();
        String type = r.opt("Type");
        Store.Fileserver fs = store.createFileserver(a.email, label, type == null ? DEFAULT_TYPE : type.trim());
        Reply x = Reply.ok("Fileserver created").open("Fileservers");
        fileserverXml(x, fs, r);
        return x.close("Fileservers");
    }

    Reply removeFileserver(Req r) throws IOException {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = server.visibleFileserver(r, a);
        if (!fs.isOwner(a.email)) {
            throw new ApiError(5001, "Only the owner can remove a fileserver");
        }
        store.delete(fs);
        return Reply.ok("Fileserver removed");
    }

    private void fileserverXml(Reply x, Store.Fileserver fs, Req r) {
        x.open("Fileserver")
                .el("Name", fs.name)
                .el("Label", fs.label)
                .el("Type", fs.type)
                .el("OwnerEmail", fs.owner)
                .el("OpenEmail2Folder", fs.openEmail2Folder)
                .el("StorageApiUrl", server.base(r) + "/storage")
                .open("BillingInfo").el("IsPaid", fs.paid).close("BillingInfo")
                .close("Fileserver");
    }

    // ------------------------------------------------------------------ permissions and guests

    /**
     * The permissions of Email (all users when it is missing) that bear on Path: those on Path,
     * on its parents or below it. Asking for someone else's needs the owner or an invite right.
     */
    Reply getPermissions(Req r) {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = server.visibleFileserver(r, a);
        String path = StorageTasks.norm(r.opt("Path"));
        String email = r.opt("Email");
        Store.Perm mine = StandInServer.effective(fs, a.email, "/");
        boolean manager = mine != null && mine.allowInvite;
        if (email != null && !email.trim().equalsIgnoreCase(a.email) && !manager) {
            throw new ApiError(5001, "Only the owner or a guest who may invite can see others' permissions");
        }
        List<Store.Perm> all = new ArrayList<>();
        all.add(Store.Perm.ownerOf(fs));
        all.addAll(fs.guests);
        Reply x = Reply.ok("Permissions").open("Permissions");
        for (Store.Perm p : all) {
            boolean who = email != null ? p.email.equalsIgnoreCase(email.trim())
                    : manager || p.email.equalsIgnoreCase(a.email);
            if (who && (StandInServer.covers(p.path, path) || StandInServer.covers(path, p.path))) {
                permissionXml(x, p);
            }
        }
        return x.close("Permissions");
    }

    private void permissionXml(Reply x, Store.Perm p) {
        Store.Account who = store.account(p.email);
        x.open("Permission")
                .el("Firstname", who == null ? "" : who.firstName)
                .el("Lastname", who == null ? "" : who.lastName)
                .el("Email", who == null ? p.email : who.email)
                .el("Status", p.owner ? "Admin" : "Guest")
                .el("Path", p.path)
                .el("Access", p.readWrite ? "ReadWrite" : "ReadOnly")
                .el("AllowInvite", p.allowInvite)
                .el("AllowFolderLink", p.allowFolderLink)
                .el("AllowWidget", p.allowWidget)
                .el("AllowTransferOwner", p.owner)
                .el("AllowChangeSettings", p.owner)
                .el("AllowEmail2Folder", p.openEmail2Folder)
                .close("Permission");
    }

    /**
     * GlobalOpenEmail2Folder (changing it needs the owner), and for each Email[] the guest's
     * Access[], AllowInvite[], OpenEmail2Folder[], AllowFolderLink[], AllowWidget[]. Changing a
     * guest needs the owner or an invite right, and a guest cannot grant more than they hold.
     * The owner's own Email[] is accepted and left as it is: only the global flag applies to the
     * owner. A guest changing their own entry (GuestActivity) keeps at most what they held.
     */
    Reply changeAccessSettings(Req r) {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = server.visibleFileserver(r, a);
        boolean owner = fs.isOwner(a.email);
        Store.Perm mine = StandInServer.effective(fs, a.email, "/");
        String global = r.opt("GlobalOpenEmail2Folder");
        List<String> emails = r.values("Email[]");
        if (global == null && emails.isEmpty()) {
            throw new ApiError(3001, "The parameter GlobalOpenEmail2Folder or Email[] is required");
        }
        if (global != null) {
            boolean v = Boolean.parseBoolean(global.trim());
            if (v != fs.openEmail2Folder) {
                if (!owner) {
                    throw new ApiError(5001, "Only the owner can change the fileserver's settings");
                }
                fs.openEmail2Folder = v;
            }
        }
        for (int i = 0; i < emails.size(); i++) {
            String email = emails.get(i).trim();
            if (fs.isOwner(email)) {
                if (owner) {
                    continue;
                }
                throw new ApiError(5001, "The owner's rights cannot be changed");
            }
            if (!owner && (mine == null || !mine.allowInvite)) {
                throw new ApiError(5001, "Changing a guest needs the owner or an invite right");
            }
            List<Store.Perm> targets = new ArrayList<>();
            for (Store.Perm g : fs.guests) {
                if (g.email.equalsIgnoreCase(email)) {
                    targets.add(g);
                }
            }
            if (targets.isEmpty()) {
                throw new ApiError(2005, email + " is not a guest of this fileserver");
            }
            String access = at(r.values("Access[]"), i);
            for (Store.Perm g : targets) {
                if (access != null) {
                    g.readWrite = readWrite(access);
                }
                g.allowInvite = flag(r.values("AllowInvite[]"), i, g.allowInvite);
                g.openEmail2Folder = flag(r.values("OpenEmail2Folder[]"), i, g.openEmail2Folder);
                g.allowFolderLink = flag(r.values("AllowFolderLink[]"), i, g.allowFolderLink);
                g.allowWidget = flag(r.values("AllowWidget[]"), i, g.allowWidget);
                if (!owner) {
                    capTo(g, mine);
                }
            }
        }
        store.save(fs);
        return Reply.ok("Access settings changed");
    }

    /**
     * Emails (separated by commas, semicolons or spaces) get a permission on "/" with Access,
     * AllowInvite, OpenEmail2Folder, AllowFolderLink and AllowWidget. Unknown emails become
     * invited accounts. The invitation mail is printed.
     */
    Reply inviteUser(Req r) {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = server.visibleFileserver(r, a);
        Store.Perm mine = StandInServer.effective(fs, a.email, "/");
        if (mine == null || !mine.allowInvite) {
            throw new ApiError(5001, "Inviting needs the owner or an invite right");
        }
        List<String> emails = emailList(r.need("Emails"));
        for (String e : emails) {
            if (fs.isOwner(e)) {
                throw new ApiError(5001, e + " owns this fileserver");
            }
        }
        String access = r.opt("Access");
        boolean rw = access == null || readWrite(access);
        String message = r.opt("Message");
        for (String email : emails) {
            Store.Account guest = store.account(email);
            if (guest == null) {
                guest = new Store.Account();
                guest.email = email;
                guest.state = "Invited";
                store.save(guest);
            }
            Store.Perm g = null;
            for (Store.Perm p : fs.guests) {
                if (p.email.equalsIgnoreCase(email) && p.path.equals("/")) {
                    g = p;
                }
            }
            if (g == null) {
                g = new Store.Perm();
                g.email = guest.email;
                fs.guests.add(g);
            }
            g.path = "/";
            g.readWrite = rw;
            g.allowInvite = r.flag("AllowInvite", false);
            g.openEmail2Folder = r.flag("OpenEmail2Folder", false);
            g.allowFolderLink = r.flag("AllowFolderLink", false);
            g.allowWidget = r.flag("AllowWidget", false);
            if (!mine.owner) {
                capTo(g, mine);
            }
            StandInServer.mail(guest.email, a.email + " shares \"" + fs.label + "\" with you",
                    (message == null ? "" : message + "\n") + "Access: " + (g.readWrite ? "ReadWrite" : "ReadOnly")
                            + ("Invited".equals(guest.state) ? "\nSign on with this email address to accept." : ""));
        }
        store.save(fs);
        return Reply.ok("Invited " + emails.size() + " user(s)");
    }

    /** Removes Email's permissions: the owner removes anyone, a guest only themself. */
    Reply cancelUser(Req r) {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = server.visibleFileserver(r, a);
        String email = r.need("Email").trim();
        if (fs.isOwner(email)) {
            throw new ApiError(5001, "The owner cannot be removed");
        }
        if (!fs.isOwner(a.email) && !email.equalsIgnoreCase(a.email)) {
            throw new ApiError(5001, "Only the owner can remove other guests");
        }
        if (!fs.guests.removeIf(g -> g.email.equalsIgnoreCase(email))) {
            throw new ApiError(2005, email + " is not a guest of this fileserver");
        }
        store.save(fs);
        return Reply.ok("Guest removed");
    }

    /** SendFileLink / SendFolderLink: the path must exist as a file / folder; the mail is printed. */
    Reply sendLink(Req r, boolean folder) {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = server.visibleFileserver(r, a);
        String path = StorageTasks.norm(r.need("Path"));
        Path f = server.storage.resolve(fs, path);
        if (folder ? !Files.isDirectory(f) : !Files.isRegularFile(f)) {
            throw new ApiError(2003, (folder ? "No folder " : "No file ") + path);
        }
        Store.Perm p = StandInServer.effective(fs, a.email, path);
        if (p == null || (folder && !p.allowFolderLink)) {
            throw new ApiError(5001, "No right to share " + path);
        }
        List<String> emails = emailList(r.need("Emails"));
        String link = server.base(r) + "/storage?Task=" + (folder ? "SendFolderLink" : "SendFileLink")
                + "&FileserverName=" + fs.name + "&Path=" + path;
        StringBuilder body = new StringBuilder();
        if (r.opt("Message") != null) {
            body.append(r.opt("Message")).append('\n');
        }
        body.append(a.email).append(" shares ").append(path).append(" (").append(link).append(')');
        for (String k : new String[] {"ExpiryDays", "Access", "ShowSubDirs", "Notify", "ExpiryDownloads"}) {
            if (r.opt(k) != null) {
                body.append('\n').append(k).append(": ").append(r.opt(k));
            }
        }
        if (r.opt("AccessPassword") != null) {
            body.append("\nThe link is protected by a password.");
        }
        String subject = r.opt("Subject") != null ? r.opt("Subject") : a.email + " shared a " + (folder ? "folder" : "file");
        for (String e : emails) {
            StandInServer.mail(e, subject, body.toString());
        }
        return Reply.ok("Link sent");
    }

    // ------------------------------------------------------------------ theft guard

    Reply getDashboards(Req r) {
        Store.Account a = server.caller(r);
        Reply x = Reply.ok("Dashboards").open("Dashboards");
        for (Store.Device d : store.devices(a.email)) {
            x.open("Dashboard")
                    .el("Name", d.name)
                    .el("LocationID", d.id)
                    .el("Stolen", d.stolen)
                    .el("LastAccessed", d.lastAccessed)
                    .el("LastAccessedBy", d.lastBy)
                    .el("LastAccessedIp", d.ip)
                    .el("Shredded", d.shredded)
                    .close("Dashboard");
        }
        return x.close("Dashboards");
    }

    Reply getDashboardLocations(Req r) {
        Store.Account a = server.caller(r);
        List<String> ids = r.values("Locations[]");
        if (ids.isEmpty()) {
            throw new ApiError(3001, "The parameter Locations[] is required");
        }
        Reply x = Reply.ok("Locations").open("Locations");
        for (String id : ids) {
            Store.Device d = device(a, id);
            x.open("Location")
                    .el("LocationID", d.id)
                    .el("City", "")
                    .el("Latitude", d.lat)
                    .el("Longitude", d.lon)
                    .close("Location");
        }
        return x.close("Locations");
    }

    private Store.Device device(Store.Account a, String id) {
        Store.Device d = store.device(a.email, id);
        if (d == null) {
            throw new ApiError(2004, "No device " + id + " in this account");
        }
        return d;
    }

    /** LocationID names a device of the account; it is marked stolen. */
    Reply reportLost(Req r) {
        Store.Account a = server.caller(r);
        String id = r.need("LocationID");
        Store.Device d = device(a, id);
        d.stolen = true;
        d.shredded = false;
        store.save(a.email, d);
        return Reply.ok("Device reported lost");
    }

    /** No token: the wiped device (the request's LocationID) is marked shredded where it was stolen. */
    Reply theftGuardSuccess(Req r) {
        String id = r.need("LocationID");
        boolean known = false;
        for (Store.Account a : store.accounts()) {
            Store.Device d = store.device(a.email, id);
            if (d != null) {
                known = true;
                if (d.stolen && !d.shredded) {
                    d.shredded = true;
                    StandInServer.seen(d, r, a.email);
                    store.save(a.email, d);
                }
            }
        }
        if (!known) {
            throw new ApiError(2004, "No device " + id);
        }
        return Reply.ok("Device wiped");
    }

    // ------------------------------------------------------------------ helpers

    private static boolean readWrite(String access) {
        if (access.trim().equalsIgnoreCase("ReadWrite")) {
            return true;
        }
        if (access.trim().equalsIgnoreCase("ReadOnly")) {
            return false;
        }
        throw new ApiError(4009, "Access must be ReadWrite or ReadOnly, not " + access);
    }

    private static void capTo(Store.Perm g, Store.Perm limit) {
        g.readWrite &= limit.readWrite;
        g.allowInvite &= limit.allowInvite;
        g.openEmail2Folder &= limit.openEmail2Folder;
        g.allowFolderLink &= limit.allowFolderLink;
        g.allowWidget &= limit.allowWidget;
    }

    private static String at(List<String> list, int i) {
        return i < list.size() && !list.get(i).isBlank() ? list.get(i) : null;
    }

    private static boolean flag(List<String> list, int i, boolean dflt) {
        String v = at(list, i);
        return v == null ? dflt : Boolean.parseBoolean(v.trim());
    }

    private static List<String> emailList(String s) {
        List<String> list = new ArrayList<>();
        for (String e : s.split("[,;\\s]+")) {
            if (e.isEmpty()) {
                continue;
            }
            if (!StandInServer.validEmail(e)) {
                throw new ApiError(4003, "Not a valid email address: " + e);
            }
            list.add(e);
        }
        if (list.isEmpty()) {
            throw new ApiError(3001, "The parameter Emails is required");
        }
        return list;
    }

    private static String trimmed(String s) {
        return s == null ? "" : s.trim();
    }
}
