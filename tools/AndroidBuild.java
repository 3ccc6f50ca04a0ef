import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * The Android steps Maven lacks, run from the project root in generate-sources (after
 * dependency:copy-dependencies put the AARs in target/aar and target/aar-test):
 * 1. each AAR's classes.jar and libs/*.jar are unzipped into target/classes (test-only ones into
 *    target/test-classes), so every later plugin has them on its class path;
 * 2. each AAR's res/ is copied, rewritten so Debian's aapt1 (API 29 framework) links it;
 * 3. aapt links src/main/res first, then the libraries' res, the assets (src/main/assets, and each
 *    folder of src/main/assets-src packed as extensions/NAME.xpi) and the manifest into
 *    target/resources.ap_ and writes its symbols to target/R.txt (its R.java stays in target/aapt, out
 *    of the sources: ours is hand-written);
 * 4. the build fails if online/torravo/mobile/R.java's ids differ from aapt's;
 * 5. each library gets its R class, compiled into target/classes, with aapt's final ids;
 * 6. Robolectric's test_config.properties points at the resources and the manifest.
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final Path T = Path.of("target").toAbsolutePath(), MANIFEST = Path.of("src/main/AndroidManifest.xml").toAbsolutePath();
    static Set<String> frameworkAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        for (String line : run(List.of("aapt", "dump", "resources", FRAMEWORK)).split("\n")) {
            Matcher m = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+):").matcher(line);
            if (m.find()) frameworkAttrs.add(m.group(1));
        }
        List<String> link = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-crunch",
                "-M", MANIFEST.toString(), "-I", FRAMEWORK, "-F", T.resolve("resources.ap_").toString(),
                "--output-text-symbols", T.toString(), "-J", T.resolve("aapt").toString(), "-S", "src/main/res"));
        link.addAll(List.of("-A", assets().toString()));
        Map<String, List<String>> libraryR = new TreeMap<>(); // package -> its R.txt lines
        for (Path aar : list(T.resolve("aar-test"))) unzipClasses(aar, T.resolve("test-classes"));
        for (Path aar : list(T.resolve("aar"))) {
            unzipClasses(aar, T.resolve("classes"));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                Path res = T.resolve("res").resolve(aar.getFileName().toString());
                if (copyRes(zip, res)) link.addAll(List.of("-S", res.toString()));
                ZipEntry rTxt = zip.getEntry("R.txt");
                Matcher pkg = Pattern.compile("package=\"([\\w.]+)\"").matcher(read(zip, "AndroidManifest.xml"));
                if (rTxt != null && rTxt.getSize() != 0 && pkg.find()
                        && !Files.exists(Path.of("src/main/java", pkg.group(1).replace('.', '/'), "R.java")))
                    libraryR.put(pkg.group(1), read(zip, "R.txt").lines().toList());
            }
        }
        Files.createDirectories(T.resolve("aapt"));
        run(link);

        Map<String, String> ids = new HashMap<>(); // "type name" -> final value, from aapt's R.txt
        for (String line : Files.readAllLines(T.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            ids.put(p[1] + " " + p[2], p[3]);
        }
        checkAppR(ids);
        List<File> sources = new ArrayList<>();
        for (var e : libraryR.entrySet()) sources.add(writeR(e.getKey(), e.getValue(), ids));
        var javac = ToolProvider.getSystemJavaCompiler();
        try (var files = javac.getStandardFileManager(null, null, null)) {
            if (!javac.getTask(null, files, null, List.of("-d", T.resolve("classes").toString(), "-nowarn", "--release", "17"),
                    null, files.getJavaFileObjectsFromFiles(sources)).call())
                throw new IllegalStateException("library R classes did not compile");
        }

        Path config = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + T.resolve("resources.ap_") + "\nandroid_merged_manifest="
                + MANIFEST + "\nandroid_custom_package=online.torravo.mobile\n");
    }

    /** target/assets: src/main/assets plus each src/main/assets-src/NAME zipped to extensions/NAME.xpi. */
    static Path assets() throws IOException {
        Path in = Path.of("src/main/assets"), out = T.resolve("assets");
        if (Files.isDirectory(in))
            try (Stream<Path> s = Files.walk(in)) {
                for (Path f : s.filter(Files::isRegularFile).toList()) {
                    Path to = out.resolve(in.relativize(f).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        for (Path addon : list(Path.of("src/main/assets-src"))) {
            Path xpi = out.resolve("extensions/" + addon.getFileName() + ".xpi");
            Files.createDirectories(xpi.getParent());
            try (Stream<Path> s = Files.walk(addon); ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(xpi))) {
                for (Path f : s.filter(Files::isRegularFile).sorted().toList()) {
                    zip.putNextEntry(new ZipEntry(addon.relativize(f).toString()));
                    Files.copy(f, zip);
                }
            }
        }
        Files.createDirectories(out);
        return out;
    }

    /** Unzips the AAR's classes.jar and libs/*.jar into {@code dir}. */
    static void unzipClasses(Path aar, Path dir) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry jar : Collections.list(zip.entries())) {
                if (!jar.getName().equals("classes.jar") && !jar.getName().matches("libs/[^/]+\\.jar")) continue;
                ZipInputStream in = new ZipInputStream(zip.getInputStream(jar));
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    if (e.isDirectory()) continue;
                    Path out = dir.resolve(e.getName());
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Copies the AAR's res/ into {@code dir} with the rewrites aapt1 needs; false if it has none. */
    static boolean copyRes(ZipFile zip, Path dir) throws IOException {
        List<? extends ZipEntry> entries = Collections.list(zip.entries()).stream()
                .filter(e -> !e.isDirectory() && e.getName().startsWith("res/")
                        && !e.getName().matches("res/[^/]*-v(3\\d|[4-9]\\d)/.*")) // folders for API > 29
                .toList();
        Map<String, String> macros = new HashMap<>(); // <macro name="m">v</macro>, inlined where used
        for (ZipEntry e : entries)
            if (e.getName().startsWith("res/values")) {
                Matcher m = Pattern.compile("<macro name=\"(\\w+)\">([^<]*)</macro>").matcher(read(zip, e.getName()));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        for (ZipEntry e : entries) {
            Path out = dir.resolve(e.getName().substring(4));
            Files.createDirectories(out.getParent());
            if (!e.getName().endsWith(".xml")) {
                Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String x = read(zip, e.getName());
            x = replace(x, "@(?:[\\w.]+:)?macro/(\\w+)", m -> macros.get(m.group(1)));
            if (e.getName().startsWith("res/values")) {
                x = x.replaceAll("<macro name=\"\\w+\">[^<]*</macro>", "")
                        .replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>")
                        .replaceAll("<dimen name=\"(\\w+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                x = replace(x, "<attr (format=\"[^\"]*\" )?name=\"android:(\\w+)\"( format=\"[^\"]*\")?\\s*/>",
                        m -> frameworkAttrs.contains(m.group(2)) ? "<attr name=\"android:" + m.group(2) + "\"/>" : "");
                x = replace(x, "<item name=\"android:(\\w+)\">[^<]*</item>",
                        m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
            } else {
                x = x.replace("=\"@id/", "=\"@+id/");
                x = replace(x, "\\s+android:(\\w+)=\"[^\"]*\"", m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "");
            }
            Files.writeString(out, x);
        }
        return !entries.isEmpty();
    }

    /** Fails the build when an id of the hand-written online/torravo/mobile/R.java differs from aapt's. */
    static void checkAppR(Map<String, String> ids) throws IOException {
        List<String> wrong = new ArrayList<>();
        String type = null;
        for (String line : Files.readAllLines(Path.of("src/main/java/online/torravo/mobile/R.java"))) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line), f = Pattern.compile("int (\\w+) = (\\d+);").matcher(line);
            if (c.find()) type = c.group(1);
            if (f.find() && !String.valueOf(Long.decode(ids.getOrDefault(type + " " + f.group(1), "0"))).equals(f.group(2)))
                wrong.add("R." + type + "." + f.group(1) + " = " + f.group(2) + " but aapt gave " + ids.get(type + " " + f.group(1)));
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("R.java ids differ from aapt's R.txt:\n" + String.join("\n", wrong));
    }

    /**
     * Writes the R class of {@code pkg} from the library's own R.txt with aapt's final ids (0 for a
     * resource aapt did not link, e.g. one only in v31+ folders). Styleable arrays keep framework
     * attrs at their ids, are re-sorted by id, and their index fields follow.
     */
    static File writeR(String pkg, List<String> rTxt, Map<String, String> ids) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (int i = 0; i < rTxt.size(); i++) {
            String[] p = rTxt.get(i).split(" ", 4);
            StringBuilder body = classes.computeIfAbsent(p[1], k -> new StringBuilder());
            if (!p[0].equals("int[]")) {
                body.append("public static final int ").append(p[2]).append('=').append(ids.getOrDefault(p[1] + " " + p[2], "0")).append(";\n");
                continue;
            }
            // A styleable; its index lines follow it and name its attrs.
            long[] id = Arrays.stream(p[3].replaceAll("[{} ]", "").split(",")).filter(s -> !s.isEmpty()).mapToLong(Long::decode).toArray();
            List<String[]> index = new ArrayList<>();
            while (i + 1 < rTxt.size() && rTxt.get(i + 1).startsWith("int styleable " + p[2] + "_")) index.add(rTxt.get(++i).split(" ", 4));
            for (String[] q : index) {
                int k = Integer.parseInt(q[3]);
                if (id[k] == 0 || id[k] >= 0x7f000000L) id[k] = Long.decode(ids.getOrDefault("attr " + q[2].substring(p[2].length() + 1), "0"));
            }
            Integer[] byId = IntStream.range(0, id.length).boxed().sorted(Comparator.comparingLong(k -> id[k])).toArray(Integer[]::new);
            int[] at = new int[id.length]; // old index -> index in the sorted array
            for (int k = 0; k < at.length; k++) at[byId[k]] = k;
            body.append("public static final int[] ").append(p[2]).append(Arrays.stream(byId).map(k -> "0x" + Long.toHexString(id[k]))
                    .collect(Collectors.joining(",", "={", "};\n")));
            for (String[] q : index) body.append("public static final int ").append(q[2]).append('=').append(at[Integer.parseInt(q[3])]).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        classes.forEach((type, body) -> java.append("public static final class ").append(type).append(" {\n").append(body).append("}\n"));
        Path out = T.resolve("r-src").resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.append("}\n"));
        return out.toFile();
    }

    static String replace(String s, String regex, java.util.function.Function<MatchResult, String> f) {
        return Pattern.compile(regex).matcher(s).replaceAll(m -> Matcher.quoteReplacement(f.apply(m)));
    }

    static String read(ZipFile zip, String name) throws IOException {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().toList(); }
    }

    static String run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
        return out;
    }
}
