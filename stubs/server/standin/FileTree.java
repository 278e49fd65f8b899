// Stand-in for the cloud service, for local runs and tests (not part of the app).
// The file service: an in-memory tree of every user's files, seeded from data/accounts.json and
// data/files.json. Listings, moves (rename, trash, restore), deletes and favorites work on it, and
// every reply is built from it. A path is "user-<userId>/<rel>"; the trash is the folder "trash"
// in a user's home.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class FileTree {
    static final String DIR_MIME = "inode/directory";
    /** Drawer section numbers the app keeps in "x-files-api-category". */
    private static final Map<String, Integer> SECTION = Map.of("API", 1, "WebComputation", 2, "Form", 3,
            "PublishedPage", 6, "ScheduledTask", 7, "Report", 8, "Template", 9);

    static final class Node {
        String uuid, owner, rel, name, mimeType, category, status, content, trashedFrom;
        long size;
        Instant created, modified, accessed, expires;
        final Set<String> favoriteOf = new HashSet<>();
        final Set<String> sharedWith = new HashSet<>();

        boolean dir() { return DIR_MIME.equals(mimeType); }
        boolean inTrash() { return rel != null && rel.startsWith("trash/"); }
        String path() { return rel == null ? null : "user-" + owner + "/" + rel; }
    }

    /** A reply of the file service: HTTP status and the JSON value to send. */
    static final class Result {
        final int status;
        final Object body;
        Result(int status, Object body) { this.status = status; this.body = body; }
        static Result error(int status, String message) { return new Result(status, Map.of("errorMsg", message)); }
    }

    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final Map<String, Object> mimeTypes;
    private final List<Node> nodes = new ArrayList<>();

    @SuppressWarnings("unchecked")
    FileTree(Path dataDir) throws IOException {
        Map<String, Object> accounts = (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("accounts.json")));
        for (Object u : (List<Object>) accounts.get("users")) {
            Map<String, Object> user = (Map<String, Object>) u;
            users.put(Json.str(user, "userId", null), user);
        }
        Map<String, Object> files = (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("files.json")));
        mimeTypes = (Map<String, Object>) files.get("mimeTypes");
        for (Object f : (List<Object>) files.get("files")) {
            Map<String, Object> m = (Map<String, Object>) f;
            Node n = Boolean.TRUE.equals(m.get("dir")) ? mkdirs(Json.str(m, "owner", null), Json.str(m, "path", null))
                    : add(Json.str(m, "owner", null), Json.str(m, "path", null), Json.str(m, "mime", null));
            if (n.rel == null) n.name = Json.str(m, "name", n.uuid);
            n.category = Json.str(m, "category", null);
            n.status = Json.str(m, "status", null);
            n.trashedFrom = Json.str(m, "trashedFrom", null);
            n.content = Json.str(m, "content", null);
            n.size = n.content != null ? n.content.getBytes(StandardCharsets.UTF_8).length : Long.parseLong(Json.str(m, "size", "0"));
            n.created = Instant.parse(Json.str(m, "created", "2024-01-15T09:00:00Z"));
            n.modified = Instant.parse(Json.str(m, "modified", n.created.toString()));
            n.accessed = Instant.parse(Json.str(m, "accessed", n.modified.toString()));
            if (m.get("expires") != null) n.expires = Instant.parse(Json.str(m, "expires", null));
            if (Boolean.TRUE.equals(m.get("favorite"))) n.favoriteOf.add(n.owner);
            if (m.get("sharedWith") != null) for (Object s : (List<Object>) m.get("sharedWith")) n.sharedWith.add(s.toString());
        }
        for (String userId : users.keySet()) mkdirs(userId, "trash");
    }

    // ---- lookups ----

    synchronized Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users.values())
            if (Json.str(u, "email", "").equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    /** By uuid or id (the two are the same here), or by a full "user-<id>/<rel>" path. */
    synchronized Node find(String key) {
        for (Node n : nodes)
            if (n.uuid.equals(key) || key.equals(n.path())) return n;
        return null;
    }

    synchronized Node at(String owner, String rel) {
        for (Node n : nodes)
            if (n.owner.equals(owner) && rel.equals(n.rel)) return n;
        return null;
    }

    private List<Node> children(String owner, String dirRel, boolean deep) {
        List<Node> out = new ArrayList<>();
        String prefix = dirRel.isEmpty() ? "" : dirRel + "/";
        for (Node n : nodes)
            if (n.owner.equals(owner) && n.rel != null && n.rel.startsWith(prefix) && !n.rel.equals(dirRel)
                    && (deep || n.rel.indexOf('/', prefix.length()) < 0)) out.add(n);
        return out;
    }

    /** The owner, or a user the file or one of its folders is shared with. */
    synchronized boolean canSee(Node n, String viewer) {
        if (n.owner.equals(viewer)) return true;
        for (String rel = n.rel; rel != null && !rel.isEmpty(); rel = parent(rel)) {
            Node d = rel.equals(n.rel) ? n : at(n.owner, rel);
            if (d != null && d.sharedWith.contains(viewer)) return true;
        }
        return n.rel == null && n.sharedWith.contains(viewer);
    }

    private static String parent(String rel) {
        int slash = rel.lastIndexOf('/');
        return slash < 0 ? "" : rel.substring(0, slash);
    }

    private static String last(String rel) {
        return rel.substring(rel.lastIndexOf('/') + 1);
    }

    // ---- listing ----

    /**
     * The files a listing query selects, read generically from its parameters: path (a folder's
     * children with "/*" or a bare folder, all below it with "/**", the home with "user-<id>/" or an
     * empty rest; an empty path gives the unnamed objects), category, favorites, sharedWithMe,
     * sharedByMe, recent, trash (each also as category=Favorite, SharedWithYou, SharedByYou, Recent);
     * sort=lastAccessed|lastModified|created (newest first) or name, "-" reverses, and sort alone
     * gives the recent files; limit=N; "fields" is accepted and every member is always sent.
     */
    synchronized Result list(String viewer, Map<String, String> query) {
        Map<String, String> q = new LinkedHashMap<>(query);
        String cat = q.getOrDefault("category", "").toLowerCase(Locale.ROOT);
        if (cat.matches("favou?rites?|recent|sharedwith(me|you)|sharedby(me|you)")) { // sections asked for as a category
            q.remove("category");
            q.put(cat.startsWith("fav") ? "favorites" : cat.equals("recent") ? "recent" : cat.startsWith("sharedwith") ? "sharedWithMe" : "sharedByMe", "true");
        }
        if (q.containsKey("sort") && !q.containsKey("path") && !q.containsKey("category") && q.keySet().stream().noneMatch(
                k -> k.matches("favorites?|shared(With|By)(Me|You)|recent|trash"))) q.put("recent", "true"); // e.g. sort=lastAccessed alone
        List<Node> out = new ArrayList<>();
        Comparator<Node> order = Comparator.comparing((Node n) -> !n.dir()).thenComparing(n -> n.name.toLowerCase(Locale.ROOT));
        if (q.containsKey("path")) {
            String p = q.get("path").trim();
            if (p.isEmpty()) {
                for (Node n : nodes) if (n.owner.equals(viewer) && n.rel == null) out.add(n);
            } else {
                if (p.startsWith("/")) p = p.substring(1);
                String owner = viewer;
                if (p.startsWith("user-")) {
                    int slash = p.indexOf('/');
                    owner = p.substring(5, slash < 0 ? p.length() : slash);
                    p = slash < 0 ? "" : p.substring(slash + 1);
                }
                boolean deep = p.equals("**") || p.endsWith("/**");
                if (deep) p = p.substring(0, p.length() - 2);
                else if (p.equals("*") || p.endsWith("/*")) p = p.substring(0, p.length() - 1);
                while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
                Node target = p.isEmpty() ? null : at(owner, p);
                if (!p.isEmpty() && target == null) return Result.error(404, "No file or folder at user-" + owner + "/" + p);
                if (p.isEmpty() ? !owner.equals(viewer) : !canSee(target, viewer))
                    return Result.error(403, "Not shared with you: user-" + owner + "/" + p);
                if (target != null && !target.dir()) out.add(target);
                else out.addAll(children(owner, p, deep));
            }
        } else if (q.containsKey("category")) {
            for (Node n : nodes)
                if (n.owner.equals(viewer) && !n.inTrash() && q.get("category").equalsIgnoreCase(n.category)) out.add(n);
        } else if (isTrue(q, "favorites") || isTrue(q, "favorite")) {
            for (Node n : nodes) if (n.favoriteOf.contains(viewer) && !n.inTrash() && canSee(n, viewer)) out.add(n);
        } else if (isTrue(q, "sharedWithMe") || isTrue(q, "sharedWithYou")) {
            for (Node n : nodes) if (!n.owner.equals(viewer) && n.sharedWith.contains(viewer) && !n.inTrash()) out.add(n);
        } else if (isTrue(q, "sharedByMe") || isTrue(q, "sharedByYou")) {
            for (Node n : nodes) if (n.owner.equals(viewer) && !n.sharedWith.isEmpty() && !n.inTrash()) out.add(n);
        } else if (isTrue(q, "recent")) {
            for (Node n : nodes) if (n.owner.equals(viewer) && !n.dir() && !n.inTrash()) out.add(n);
            order = Comparator.comparing((Node n) -> n.accessed).reversed();
        } else if (isTrue(q, "trash")) {
            out.addAll(children(viewer, "trash", false));
        } else {
            out.addAll(children(viewer, "", false));
        }
        String sort = q.getOrDefault("sort", "");
        if (sort.matches("-?(lastAccessed|lastModified|created)")) // newest first ("-" for oldest first)
            order = Comparator.comparing((Node n) -> sort.endsWith("lastAccessed") ? n.accessed : sort.endsWith("lastModified") ? n.modified : n.created).reversed();
        else if (sort.matches("-?name")) order = Comparator.comparing((Node n) -> n.name.toLowerCase(Locale.ROOT));
        if (sort.startsWith("-")) order = order.reversed();
        out.sort(order);
        if (q.containsKey("limit") && q.get("limit").matches("\\d+") && out.size() > Integer.parseInt(q.get("limit")))
            out = out.subList(0, Integer.parseInt(q.get("limit")));
        List<Object> files = new ArrayList<>();
        for (Node n : out) files.add(json(n, viewer));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("files", files);
        return new Result(200, body);
    }

    private static boolean isTrue(Map<String, String> q, String key) {
        return q.containsKey(key) && !q.get(key).equalsIgnoreCase("false");
    }

    /** One file with the members the app's listing parser reads. */
    synchronized Map<String, Object> json(Node n, String viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uuid", n.uuid);
        m.put("id", n.uuid);
        m.put("name", n.name);
        if (n.rel != null) m.put("path", n.path());
        m.put("mimeType", n.mimeType);
        m.put("type", n.dir() ? "dir" : "file");
        if (n.category != null && SECTION.containsKey(n.category)) m.put("x-files-api-category", SECTION.get(n.category));
        if (n.category != null) m.put("category", n.category);
        m.put("owner", Json.str(users.getOrDefault(n.owner, Map.of()), "email", n.owner));
        m.put("ownerUUID", n.owner);
        m.put("created", n.created.toString());
        m.put("lastModified", n.modified.toString());
        m.put("lastAccessed", n.accessed.toString());
        m.put("fileSize", n.dir() ? 0 : n.size);
        m.put("fileHashMD5", n.dir() ? null : md5(n.content != null ? n.content : n.uuid));
        m.put("isFavorite", n.favoriteOf.contains(viewer));
        m.put("isExpired", n.expires != null && n.expires.isBefore(Instant.now()));
        m.put("expirationTS", n.expires == null ? null : n.expires.toString());
        m.put("isInTrash", n.inTrash());
        if (n.status != null) m.put("status", n.status);
        m.put("properties", new LinkedHashMap<>());
        Map<String, Object> permissions = new LinkedHashMap<>();
        permissions.put("read", true);
        permissions.put("write", n.owner.equals(viewer));
        m.put("permissions", permissions);
        return m;
    }

    private static String md5(String text) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- changes ----

    /** A file (with missing folders above it); mime is a key of the data's mimeTypes table or a type itself. */
    synchronized Node add(String owner, String rel, String mime) {
        if (rel != null && at(owner, rel) != null) throw new IllegalArgumentException("exists: user-" + owner + "/" + rel);
        if (rel != null && rel.contains("/")) mkdirs(owner, parent(rel));
        Node n = new Node();
        n.owner = owner;
        n.rel = rel;
        n.name = rel == null ? null : last(rel);
        String ext = rel != null && rel.contains(".") ? rel.substring(rel.lastIndexOf('.') + 1) : "";
        String key = mime != null ? mime : ext;
        n.mimeType = mimeTypes.containsKey(key) ? mimeTypes.get(key).toString()
                : key.contains("/") ? key : "application/octet-stream";
        n.uuid = UUID.nameUUIDFromBytes((owner + "/" + (rel == null ? nodes.size() : rel)).getBytes(StandardCharsets.UTF_8)).toString();
        if (find(n.uuid) != null) n.uuid = UUID.randomUUID().toString();
        if (n.name == null) n.name = n.uuid;
        n.created = n.modified = n.accessed = Instant.now();
        nodes.add(n);
        return n;
    }

    private Node mkdirs(String owner, String rel) {
        Node n = at(owner, rel);
        if (n != null) return n;
        return add(owner, rel, DIR_MIME);
    }

    /** "Untitled-N.nb" in the home, N the smallest free number. */
    synchronized Node newNotebook(String owner) {
        int k = 1;
        while (at(owner, "Untitled-" + k + ".nb") != null) k++;
        return add(owner, "Untitled-" + k + ".nb", "nb");
    }

    /**
     * PUT files/<id>/path?path=<target>. The target is "user-<id>/<rel>" for a rename or move,
     * "user-<id>/trash/<the file's own path>" for a move to the trash (kept flat: trash/<name>), and
     * "user-<id>/<the file's own path>" for a restore of a file in the trash (back to where it came
     * from). 409 when the target name is taken.
     */
    synchronized Result move(Node n, String viewer, String target) {
        if (!n.owner.equals(viewer)) return Result.error(403, "Only the owner can move " + n.name + ".");
        if (n.rel == null) return Result.error(400, "An unnamed object has no path.");
        List<String> segs = new ArrayList<>(List.of(target.replaceAll("^/+|/+$", "").split("/+")));
        if (segs.get(0).equals("user-" + n.owner)) segs.remove(0);
        boolean restoreForm = false;
        if (segs.size() > 1 && segs.get(0).equals("trash") && segs.get(1).startsWith("user-")) segs.remove(1);
        else if (!segs.isEmpty() && segs.get(0).startsWith("user-")) { segs.remove(0); restoreForm = true; }
        String rel = String.join("/", segs);
        if (rel.isEmpty() || segs.contains("..") || segs.contains(".")) return Result.error(400, "Bad target path: " + target);
        boolean restore = n.inTrash() && (rel.equals(n.rel) && restoreForm || !rel.startsWith("trash/"));
        if (restore && rel.equals(n.rel)) rel = n.trashedFrom != null ? n.trashedFrom : rel.substring("trash/".length());
        boolean toTrash = !n.inTrash() && rel.startsWith("trash/");
        if (toTrash) rel = "trash/" + last(rel);
        if (rel.equals(n.rel)) return new Result(200, json(n, viewer));
        if (at(n.owner, rel) != null) return Result.error(409, "File " + last(rel) + " already exists.");
        if (n.dir() && rel.startsWith(n.rel + "/")) return Result.error(400, "A folder cannot go into itself.");
        String parent = parent(rel);
        Node p = parent.isEmpty() ? null : at(n.owner, parent);
        if (p != null && !p.dir()) return Result.error(400, parent + " is not a folder.");
        if (p == null && !parent.isEmpty()) {
            if (!restore && !toTrash) return Result.error(404, "Folder " + parent + " does not exist.");
            mkdirs(n.owner, parent);
        }
        String old = n.rel;
        for (Node d : children(n.owner, old, true)) d.rel = rel + d.rel.substring(old.length());
        n.trashedFrom = toTrash ? old : null;
        n.rel = rel;
        n.name = last(rel);
        n.modified = Instant.now();
        return new Result(200, json(n, viewer));
    }

    /** DELETE files/<id>: for good, only for a file in the trash (with all below it). */
    synchronized Result delete(Node n, String viewer) {
        if (!n.owner.equals(viewer)) return Result.error(403, "Only the owner can delete " + n.name + ".");
        if (!n.inTrash()) return Result.error(400, n.name + " is not in the trash; move it to the trash first.");
        List<Node> gone = new ArrayList<>(children(n.owner, n.rel, true));
        gone.add(n);
        nodes.removeAll(gone);
        return new Result(200, Map.of("deleted", n.uuid));
    }

    synchronized Result favorite(Node n, String viewer, boolean on) {
        if (!canSee(n, viewer)) return Result.error(403, n.name + " is not shared with you.");
        if (on) n.favoriteOf.add(viewer); else n.favoriteOf.remove(viewer);
        return new Result(200, json(n, viewer));
    }

    synchronized void touch(Node n) {
        n.accessed = Instant.now();
    }
}
