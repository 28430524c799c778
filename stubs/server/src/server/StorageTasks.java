/*
 * Stand-in for the file-vault service (controller API and storage API) that the app talks to.
 * Written only from the requests this app's own code sends and the replies it parses; it is a
 * small test replacement, not the real service.
 */
package server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * The storage API's tasks on a fileserver's files: ls, mkdir, mv, rm, Search, FileDownload and
 * FileUpload. Paths are normalized ("//" collapses, a trailing "/" goes); in replies a
 * FileInfo's Path is its parent folder with a leading and a trailing slash ("/", "/a/").
 * Reading needs any permission covering the path, changing needs ReadWrite.
 */
final class StorageTasks {

    private final StandInServer server;

    StorageTasks(StandInServer server) {
        this.server = server;
    }

    /** "/a/b" form of a path; null or empty is "/"; "." or ".." segments are refused (4008). */
    static String norm(String path) {
        if (path == null) {
            return "/";
        }
        StringBuilder b = new StringBuilder();
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) {
                continue;
            }
            checkName(seg);
            b.append('/').append(seg);
        }
        return b.length() == 0 ? "/" : b.toString();
    }

    static void checkName(String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0 || name.indexOf('\n') >= 0
                || name.indexOf('\r') >= 0) {
            throw new ApiError(4008, "Not a valid name: " + name);
        }
    }

    /** The parent folder of a normalized path, with a trailing slash: "/a/b" gives "/a/". */
    static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i) + "/";
    }

    static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String join(String folder, String name) {
        return folder.equals("/") ? "/" + name : folder + "/" + name;
    }

    /** Where a normalized path of a fileserver lives on disk. */
    Path resolve(Store.Fileserver fs, String path) {
        Path p = server.store.filesRoot(fs);
        for (String seg : path.split("/")) {
            if (!seg.isEmpty()) {
                p = p.resolve(seg);
            }
        }
        return p;
    }

    private Store.Fileserver fileserver(Req r, Store.Account a) {
        return server.visibleFileserver(r, a);
    }

    private static void allowed(Store.Fileserver fs, Store.Account a, String path, boolean write) {
        Store.Perm p = StandInServer.effective(fs, a.email, path);
        if (p == null) {
            throw new ApiError(5001, "No access to " + path);
        }
        if (write && !p.readWrite) {
            throw new ApiError(5001, "Read-only access to " + path);
        }
    }

    private Path folder(Store.Fileserver fs, String path) {
        Path dir = resolve(fs, path);
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiError(2003, "No folder " + path);
        }
        return dir;
    }

    private static void fileInfo(Reply x, Path f, String parent) throws IOException {
        boolean dir = Files.isDirectory(f, LinkOption.NOFOLLOW_LINKS);
        x.open("FileInfo")
                .el("Name", f.getFileName().toString())
                .el("Path", parent)
                .el("IsFolder", dir)
                .el("LastModifiedDstamp", Files.getLastModifiedTime(f, LinkOption.NOFOLLOW_LINKS).toMillis() / 1000L)
                .el("Size", dir ? 0L : Files.size(f))
                .close("FileInfo");
    }

    private static final Comparator<Path> FOLDERS_FIRST = Comparator
            .comparing((Path p) -> !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS))
            .thenComparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT))
            .thenComparing(p -> p.getFileName().toString());

    Reply ls(Req r) throws IOException {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = fileserver(r, a);
        String path = norm(r.opt("Path"));
        allowed(fs, a, path, false);
        Path dir = folder(fs, path);
        String parent = path.equals("/") ? "/" : path + "/";
        Reply x = Reply.ok("Listing of " + path).open("FileInfos");
        try (Stream<Path> s = Files.list(dir)) {
            for (Path f : s.sorted(FOLDERS_FIRST).toList()) {
                fileInfo(x, f, parent);
            }
        }
        return x.close("FileInfos");
    }

    Reply mkdir(Req r) throws IOException {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = fileserver(r, a);
        String path = norm(r.need("Path"));
        if (path.equals("/")) {
            throw new ApiError(4007, "The root folder exists already");
        }
        allowed(fs, a, path, true);
        folder(fs, norm(parentOf(path)));
        Path dir = resolve(fs, path);
        if (Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiError(4007, nameOf(path) + " exists already");
        }
        Files.createDirectory(dir);
        return Reply.ok("Folder created");
    }

    Reply mv(Req r) throws IOException {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = fileserver(r, a);
        String from = norm(r.need("OldPath"));
        String to = norm(r.need("NewPath"));
        if (from.equals("/") || to.equals("/")) {
            throw new ApiError(4008, "The root folder cannot be moved");
        }
        allowed(fs, a, from, true);
        allowed(fs, a, to, true);
        Path src = resolve(fs, from);
        if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiError(2003, "No file or folder " + from);
        }
        if (from.equals(to)) {
            return Reply.ok("Nothing to move");
        }
        if (to.startsWith(from + "/")) {
            throw new ApiError(4008, "A folder cannot be moved into itself");
        }
        folder(fs, norm(parentOf(to)));
        Path dst = resolve(fs, to);
        if (Files.exists(dst, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiError(4007, nameOf(to) + " exists already");
        }
        Files.move(src, dst);
        return Reply.ok("Moved");
    }

    Reply rm(Req r) throws IOException {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = fileserver(r, a);
        String path = norm(r.need("Path"));
        if (path.equals("/")) {
            throw new ApiError(4008, "The root folder cannot be removed");
        }
        allowed(fs, a, path, true);
        Path f = resolve(fs, path);
        if (!Files.exists(f, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiError(2003, "No file or folder " + path);
        }
        Store.deleteTree(f);
        return Reply.ok("Removed");
    }

    /** Names below Path (in all its folders) holding Pattern, ignoring case. */
    Reply search(Req r) throws IOException {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = fileserver(r, a);
        String path = norm(r.opt("Path"));
        String pattern = r.need("Pattern").toLowerCase(Locale.ROOT);
        allowed(fs, a, path, false);
        Path dir = folder(fs, path);
        List<Path> hits = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(p -> !p.equals(dir))
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).contains(pattern))
                    .forEach(hits::add);
        }
        hits.sort(Comparator.comparing((Path p) -> dir.relativize(p).toString().toLowerCase(Locale.ROOT)));
        Reply x = Reply.ok("Search results").open("FileInfos");
        for (Path p : hits) {
            String vaultPath = path;
            for (Path seg : dir.relativize(p)) {
                vaultPath = join(vaultPath, seg.toString());
            }
            fileInfo(x, p, parentOf(vaultPath));
        }
        return x.close("FileInfos");
    }

    /** Answers the file's bytes (errors: HTTP 404/403 with the XML reply). */
    Reply download(Req r) {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = fileserver(r, a);
        String path = norm(r.need("Path"));
        allowed(fs, a, path, false);
        Path f = resolve(fs, path);
        if (!Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiError(2003, "No file " + path);
        }
        return Reply.file(f);
    }

    /**
     * Stores each file part into Path. A name that exists already is not overwritten: that file
     * gets status 4007 (an invalid name 4008, a part cut short 4009) and the reply is status 999
     * with one Files/File (Path, Status, Message) per file; when all are stored, status 1.
     */
    Reply upload(Req r) throws IOException {
        Store.Account a = server.caller(r);
        Store.Fileserver fs = fileserver(r, a);
        String path = norm(r.opt("Path"));
        allowed(fs, a, path, true);
        Path dir = folder(fs, path);
        if (r.uploads.isEmpty()) {
            throw new ApiError(3001, "No file was sent (a part named file[] with a filename)");
        }
        record Result(String path, int status, String message) {
        }
        List<Result> results = new ArrayList<>();
        boolean allStored = true;
        for (Req.Upload u : r.uploads) {
            String name = u.fileName();
            String target = join(path, name);
            int status = 1;
            String message = "Stored";
            try {
                checkName(name);
                Path dst = dir.resolve(name);
                if (!u.complete()) {
                    status = 4009;
                    message = "The file ended before its closing boundary";
                } else if (Files.exists(dst, LinkOption.NOFOLLOW_LINKS)) {
                    status = 4007;
                    message = name + " exists already";
                } else {
                    Files.move(u.temp(), dst, StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (ApiError e) {
                status = e.status;
                message = e.getMessage();
            }
            allStored &= status == 1;
            results.add(new Result(target, status, message));
        }
        if (allStored) {
            return Reply.ok(results.size() == 1 ? "File uploaded" : results.size() + " files uploaded");
        }
        Reply x = Reply.status(999, "Not every file was stored").open("Files");
        for (Result res : results) {
            x.open("File").el("Path", res.path()).el("Status", res.status()).el("Message", res.message()).close("File");
        }
        return x.close("Files");
    }
}
