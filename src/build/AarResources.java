// Build pre-step (JDK only), run by exec-maven-plugin in generate-sources:
// unpacks the AARs, puts their classes on the class path, makes their res/ readable for Debian's
// aapt 1, runs aapt once (app R.java + resource apk), writes the library R classes with the app's
// final ids, and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs as a standalone program, and every setting arrives as a command-line argument read from
 * opts by key. If a key used with Paths.get is missing, Paths.get(null) throws a
 * NullPointerException.
 */
public class AarResources {
    static Map<String, String> opts = new HashMap<>();
    /**
     * Class-file major version of the running JVM, which is the feature release plus 44, so JDK 17
     * gives 61 and JDK 21 gives 65.
     */
    static final int JVM_MAJOR = Runtime.version().feature() + 44;
    /**
     * Number of class files whose major version copyClasses lowered, reported once after all AARs
     * are copied.
     */
    static int lowered;

    public static void main(String[] args) throws Exception {
        // Each argument has the form --key=value. The first two characters are dropped and the
        // text splits at the first '=', so --out=a=b stores key out with value a=b. An argument
        // without '=' makes substring throw.
        for (String a : args) {
            int i = a.indexOf('=');
            opts.put(a.substring(2, i), a.substring(i + 1));
        }
        Path work = Paths.get(opts.get("work"));
        List<Path> resDirs = new ArrayList<>();
        List<Path> unpackedMain = new ArrayList<>();
        // Main AARs come first and go into the classes directory, while test AARs go into
        // test-classes. Only the main AARs' res folders and unpacked directories go on to aapt and
        // writeLibraryR.
        for (String kind : new String[]{"aars", "test-aars"}) {
            Path classes = Paths.get(opts.get(kind.equals("aars") ? "classes" : "test-classes"));
            for (String aar : split(opts.get(kind))) {
                Path dir = unpack(Paths.get(aar), work.resolve("unpacked"));
                copyClasses(dir, classes);
                if (kind.equals("aars")) {
                    unpackedMain.add(dir);
                    Path res = dir.resolve("res");
                    // The rewritten copy goes to work/res/<unpacked directory name>, and the
                    // unpacked res folder itself is left as extracted.
                    if (Files.isDirectory(res)) resDirs.add(fixRes(res, work.resolve("res").resolve(dir.getFileName())));
                }
            }
        }
        if (lowered > 0) System.out.println("AarResources: lowered " + lowered + " class files to major version " + JVM_MAJOR);
        Path gen = Paths.get(opts.get("gen"));
        Files.createDirectories(gen);
        Path symbols = work.resolve("symbols");
        Files.createDirectories(symbols);
        // The app's own res directory is the first -S, and each library res directory follows in
        // the order the AARs were given. aapt writes R.java under gen, the resource apk to the apk
        // path and R.txt into the symbols directory.
        List<String> cmd = new ArrayList<>(List.of(opts.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", opts.get("manifest"), "-I", opts.get("framework"), "-J", gen.toString(),
                "-F", opts.get("apk"), "--output-text-symbols", symbols.toString(), "-S", opts.get("res")));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // Assets are optional, and the -A pair is added only when the assets path exists as a
        // directory.
        if (Files.isDirectory(Paths.get(opts.get("assets")))) { cmd.add("-A"); cmd.add(opts.get("assets")); }
        // inheritIO sends aapt's output to this process's console. A nonzero exit stops the build
        // before any library R class is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Must run after aapt, because it reads the R.txt that aapt just wrote.
        writeLibraryR(unpackedMain, symbols.resolve("R.txt"), gen);
        // The file is written under the test classes directory, so it lands on the test class
        // path. The manifest and apk paths are made absolute so they don't depend on the directory
        // the tests run from.
        Path cfg = Paths.get(opts.get("test-classes")).resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + abs(opts.get("manifest")) + "\n"
                + "android_resource_apk=" + abs(opts.get("apk")) + "\n"
                + "android_custom_package=" + opts.get("package") + "\n");
    }

    static String abs(String p) { return Paths.get(p).toAbsolutePath().toString(); }

    /**
     * Splits on the platform path separator (':' on Unix, ';' on Windows), drops blank pieces and
     * trims the rest. Null gives an empty list, and "a.aar: :b.aar" on Unix yields a.aar and
     * b.aar.
     */
    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        for (String x : s.split(File.pathSeparator)) if (!x.isBlank()) out.add(x.trim());
        return out;
    }

    static Path unpack(Path aar, Path root) throws IOException {
        // The target directory is the file name with a trailing .aar removed, so lib-1.0.aar
        // unpacks to root/lib-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = root.resolve(name);
        Path stamp = dir.resolve(".stamp");
        String mtime = String.valueOf(Files.getLastModifiedTime(aar).toMillis());
        // The stamp holds the AAR's modification time in milliseconds. When it matches, the
        // earlier unpack is reused and the archive is not read.
        if (Files.exists(stamp) && Files.readString(stamp).equals(mtime)) return dir;
        Files.createDirectories(dir);
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves the target directory, such as ../x, are
                // skipped.
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The stamp is written only after every entry is extracted, so an unpack that throws
        // midway is repeated on the next run.
        Files.writeString(stamp, mtime);
        return dir;
    }

    static void copyClasses(Path dir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { ds.forEach(jars::add); }
        for (Path jar : jars) {
            try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    // && binds tighter than ||, so directories are skipped, and META-INF entries
                    // are skipped unless they sit under META-INF/services.
                    if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")) continue;
                    Path out = classes.resolve(e.getName()).normalize();
                    if (!out.startsWith(classes)) continue;
                    Files.createDirectories(out.getParent());
                    byte[] b = z.readAllBytes();
                    // A class file starts with a 4-byte magic and a 2-byte minor version, so bytes
                    // 6 and 7 hold the big-endian major version. The length check keeps both
                    // indexes in range.
                    if (e.getName().endsWith(".class") && b.length > 8) {
                        int major = ((b[6] & 0xff) << 8) | (b[7] & 0xff);
                        // Only the header version changes. With JVM_MAJOR 61, a class at 65 gets
                        // bytes 0x00 and 0x3D, and every other byte is copied unchanged.
                        if (major > JVM_MAJOR) { b[6] = (byte) (JVM_MAJOR >> 8); b[7] = (byte) JVM_MAJOR; lowered++; }
                    }
                    Files.write(out, b);
                }
            }
        }
    }

    /**
     * Matches an empty id element, self-closed or with an empty closing tag, and captures its
     * name.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");

    /** Copies res/ with the three rewrites aapt 1 needs. */
    static Path fixRes(Path res, Path out) throws IOException {
        // Files.walk lists a directory before its contents, so each target directory exists before
        // files are copied into it.
        try (var walk = Files.walk(res)) {
            for (Path f : (Iterable<Path>) walk::iterator) {
                Path target = out.resolve(res.relativize(f).toString());
                if (Files.isDirectory(f)) { Files.createDirectories(target); continue; }
                // Files other than XML, such as images, are copied byte for byte.
                if (!f.toString().endsWith(".xml")) { Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING); continue; }
                String s = Files.readString(f, StandardCharsets.UTF_8);
                // Files in any values folder, including qualified ones like values-v21, get the id
                // and attr rewrites. All other XML gets the @id rewrite instead.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    // Example: <id name="row"/> becomes <item type="id" name="row"/>.
                    s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    // Only attr tags naming an android: attribute lose their format. The
                    // replacement is quoted so that a $ or backslash in the tag stays literal.
                    // Example: <attr name="android:gravity" format="enum"/> becomes <attr
                    // name="android:gravity"/>.
                    s = ATTR_TAG.matcher(s).replaceAll(r -> Matcher.quoteReplacement(r.group().contains("name=\"android:")
                            ? r.group().replaceAll("\\s+format=\"[^\"]*\"", "") : r.group()));
                } else {
                    // A quoted @id/ reference becomes @+id/, which lets aapt create the id even
                    // where no values file declares it.
                    s = s.replace("\"@id/", "\"@+id/");
                }
                Files.writeString(target, s, StandardCharsets.UTF_8);
            }
        }
        return out;
    }

    /** One R class per library package, holding that library's symbols with the app's final ids. */
    static void writeLibraryR(List<Path> aars, Path appSymbols, Path gen) throws IOException {
        // An R.txt line splits into type, resource type, name and value. For example "int id title
        // 0x7f0a0001" maps key "id title" to "int 0x7f0a0001", and lines with fewer than four
        // parts are ignored.
        Map<String, String> app = new HashMap<>();
        for (String line : Files.readAllLines(appSymbols)) {
            String[] t = line.split(" ", 4);
            if (t.length == 4) app.put(t[1] + " " + t[2], t[0] + " " + t[3]);
        }
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        for (Path dir : aars) {
            Path rtxt = dir.resolve("R.txt");
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0) continue;
            String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // Skipped when the manifest has no package attribute or names the app's own package,
            // whose R class aapt already wrote.
            if (!m.find() || m.group(1).equals(opts.get("package"))) continue;
            // AARs that share a package share one R class, and identical field lines collapse in
            // the TreeSet.
            var types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] t = line.split(" ", 4);
                if (t.length < 3) continue;
                String v = app.get(t[1] + " " + t[2]);
                // A library symbol missing from the app's R.txt is left out.
                if (v == null) continue;
                String[] tv = v.split(" ", 2);
                // Example: library line "int id title 0x7f0a0002" with app value "int 0x7f0a0005"
                // yields "public static final int title = 0x7f0a0005;".
                types.computeIfAbsent(t[1], k -> new TreeSet<>()).add("public static final " + tv[0] + " " + t[2] + " = " + tv[1] + ";");
            }
        }
        for (var e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String f : t.getValue()) sb.append("    ").append(f).append('\n');
                sb.append("  }\n");
            }
            sb.append("}\n");
            // The path follows the package, so a.b.lib goes to gen/a/b/lib/R.java.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }
}
