// Build helper, run by Maven (exec-maven-plugin, phase generate-sources) as a single-file Java program:
//   java build/BuildHelper.java <basedir> <target dir> <aapt> <framework-res.apk> <excludes>
// It does what Maven cannot do for an Android app:
// 1. puts the AARs' classes (classes.jar and libs/*.jar) into target/classes (test-only AARs into
//    target/test-classes); target/aars-runtime.txt and aars-test.txt list them (maven-dependency-plugin);
// 2. copies each AAR's res and rewrites that copy so that Debian's aapt (v1, framework API 29) links it;
// 3. pins the ids of src/main/java/capture/app/R.java (and of the editor SDK module's R$*.java files
//    that SDK_R_PINS names) for every resource that src/main/res or stubs/res defines
//    (target/generated-res/pins/res/values/public.xml, given to aapt first), but attrs (aapt v1 wants
//    attr as the first type, 0x7f01, which R.java gives anim), anims and styleables;
// 4. runs aapt into target/resources.ap_ (app res first, then the editor SDK's stubs/res, then the
//    libraries, dependents first);
// 5. writes the R classes from aapt's R.txt (capture.app, com.comoyo.capture and the editor SDK's modules
//    with every symbol, each library's package with its own symbols) and compiles them into target/classes;
// 6. writes com/android/tools/test_config.properties (read by Robolectric) into target/test-classes;
// 7. links the sources of src/main/java that are in the build (all but the pom's build.excludes) into
//    target/generated-sources/main, the source root that Kotlin and javac compile (neither can exclude
//    files from one root only, and the Kotlin plugin cannot exclude at all); an entry "!glob" brings
//    the files it matches back in from an excluded part; the same for src/test/java
//    into target/generated-test-sources/test, so that the tests of a part out of the build are out too.

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class BuildHelper {

    /**
     * These packages get an R class holding every symbol of aapt's R.txt, not only their own. The
     * first one is also the package written to the Robolectric test config.
     */
    static final String[] APP_R_PACKAGES = {"capture.app", "com.comoyo.capture"};
    // the editor SDK's modules (src/main/java/ly) whose R classes its files use; their resources stand in stubs/res
    static final String[] SDK_R_PACKAGES = {"ly.img.android", "ly.img.android.headless",
            "ly.img.android.pesdk.assets.frame.basic", "ly.img.android.pesdk.assets.overlay.basic",
            "ly.img.android.pesdk.assets.sticker.emoticons", "ly.img.android.pesdk.assets.sticker.shapes",
            "ly.img.android.pesdk.backend.sticker_smart", "ly.img.android.pesdk.backend.text_design", "ly.img.android.pesdk.ui",
            "ly.img.android.pesdk.ui.adjustment",
            "ly.img.android.pesdk.ui.audio_composition", "ly.img.android.pesdk.ui.brush", "ly.img.android.pesdk.ui.filter",
            "ly.img.android.pesdk.ui.focus", "ly.img.android.pesdk.ui.frame", "ly.img.android.pesdk.ui.giphy_sticker",
            "ly.img.android.pesdk.ui.overlay", "ly.img.android.pesdk.ui.sticker", "ly.img.android.pesdk.ui.text",
            "ly.img.android.pesdk.ui.text_design", "ly.img.android.pesdk.ui.transform",
            "ly.img.android.pesdk.ui.video_composition", "ly.img.android.pesdk.ui.video_library",
            "ly.img.android.pesdk.ui.video_trim", "ly.img.android.pesdk_mobile_ui_sprite_duration"};
    // an SDK module's R classes in the first commit (out of the build: the generated R repeats them); their ids are pinned
    static final String SDK_R_PINS = "src/main/java/ly/img/android/pesdk_mobile_ui_sprite_duration/R$%s.java";
    /**
     * The format given to a declare-styleable attr renamed from "android:x" to "android_x", so
     * that the local attr accepts any of these kinds of value.
     */
    static final String ANY_FORMAT = "reference|color|dimension|float|integer|string|boolean|fraction";

    /**
     * Absolute paths from the first two arguments, set at the start of main before any other
     * method runs; linkSources reads base to print paths relative to it.
     */
    static Path base, target;

    /**
     * One runtime AAR: name is its file name without ".aar", dir is its unpacked copy under
     * target/aar, and pkg is its manifest's package, left null when the manifest is missing or has
     * none.
     */
    static class Lib {
        String name, pkg;
        Path dir;
    }

    /**
     * Steps run in a fixed order. AARs are unpacked before their res is read, and every library's
     * macros are collected before any library is rewritten, so one library may use another's
     * macro. Pins are written before aapt reads them, and R classes come only from the R.txt that
     * aapt has just written.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        String aapt = args[2], frameworkRes = args[3];
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        List<Path> runtimeAars = readList(target.resolve("aars-runtime.txt"));
        List<Path> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists is dropped from the test list, so it is unpacked only once, into
        // target/classes, with its res.
        testAars.removeAll(runtimeAars);

        Path aarDir = target.resolve("aar");
        // Cleared first so that res of an AAR no longer listed, or of a variant deleted on an
        // earlier run, cannot linger.
        deleteTree(aarDir);
        List<Lib> libs = new ArrayList<>();
        for (Path aar : runtimeAars) {
            libs.add(unpack(aar, classes, aarDir));
        }
        for (Path aar : testAars) {
            // Test-only AARs get no aarDir: only their jars are unpacked, and they take no part in
            // resource linking or R generation.
            unpack(aar, testClasses, null);
        }

        Set<String> frameworkAttrs = frameworkAttrs(aapt, frameworkRes);
        Map<String, String> macros = new HashMap<>();
        for (Lib lib : libs) {
            collectMacros(lib.dir.resolve("res"), macros);
        }
        // Filled in library order, after each library is rewritten, so only attrs of libraries
        // listed earlier are turned into references, never a library's own.
        Set<String> definedAttrs = new HashSet<>(); // attrs the libraries before define with a format
        for (Lib lib : libs) {
            rewriteLibraryRes(lib.dir.resolve("res"), frameworkAttrs, macros, definedAttrs);
        }

        Path appRes = base.resolve("src/main/res"), sdkRes = base.resolve("stubs/res");
        Path pins = target.resolve("generated-res/pins");
        deleteTree(pins);
        // The app's R.java, then the SDK module's R$id, R$layout and R$string files, read by
        // writePins in this order.
        List<Path> givenRs = new ArrayList<>(List.of(base.resolve("src/main/java/capture/app/R.java")));
        for (String type : new String[] {"id", "layout", "string"}) {
            givenRs.add(base.resolve(String.format(SDK_R_PINS, type)));
        }
        writePins(givenRs, List.of(appRes, sdkRes), pins);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        Path rTxtDir = target.resolve("aapt");
        Path aaptJava = rTxtDir.resolve("java");
        Files.createDirectories(aaptJava);
        // --output-text-symbols makes aapt write the R.txt that writeRClasses reads; the pins' res
        // directory is always the first -S.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay", "--no-crunch",
                "-M", manifest.toString(), "-I", frameworkRes, "-F", apk.toString(),
                "--output-text-symbols", rTxtDir.toString(), "-m", "-J", aaptJava.toString(),
                "-S", pins.resolve("res").toString()));
        // Only existing directories are passed, app res before the SDK stubs.
        for (Path res : List.of(appRes, sdkRes)) {
            if (Files.isDirectory(res)) {
                cmd.addAll(List.of("-S", res.toString()));
            }
        }
        // Libraries follow in the order of aars-runtime.txt, after the app and SDK res.
        for (Lib lib : libs) {
            if (Files.isDirectory(lib.dir.resolve("res"))) {
                cmd.addAll(List.of("-S", lib.dir.resolve("res").toString()));
            }
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        // run throws when aapt exits non-zero, which stops the helper before R classes, test
        // config or source views are written.
        run(cmd);

        Path rSources = target.resolve("generated-sources/r");
        // Cleared so that the R.java of a package no longer present does not stay behind; the R
        // classes compile into target/classes next to the unpacked AAR classes.
        deleteTree(rSources);
        List<Path> rFiles = writeRClasses(rTxtDir.resolve("R.txt"), libs, rSources);
        compile(rFiles, classes);

        // Points at the source manifest and at the resources.ap_ just built, and names capture.app
        // as the package of R.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", manifest.toString());
        p.setProperty("android_resource_apk", apk.toString());
        p.setProperty("android_custom_package", APP_R_PACKAGES[0]);
        try (Writer w = Files.newBufferedWriter(config)) {
            p.store(w, "Written by build/BuildHelper.java for Robolectric");
        }

        List<PathMatcher> excludes = new ArrayList<>(), reincludes = new ArrayList<>();
        for (String glob : args[4].split("[,\\s]+")) {
            if (glob.startsWith("!")) { // "!glob" brings matching files of an excluded part back in
                reincludes.add(FileSystems.getDefault().getPathMatcher("glob:" + glob.substring(1)));
            } else if (!glob.isEmpty()) {
                excludes.add(FileSystems.getDefault().getPathMatcher("glob:" + glob));
            }
        }
        // Both views use the same globs, so excluding a part of main also drops its tests.
        linkSources(base.resolve("src/main/java"), target.resolve("generated-sources/main"), excludes, reincludes);
        linkSources(base.resolve("src/test/java"), target.resolve("generated-test-sources/test"), excludes, reincludes);
    }

    // ---- AARs

    static List<Path> readList(Path file) throws IOException {
        // The file holds one classpath-style line; a missing file yields an empty list. On Unix,
        // for example, "a.aar:b.aar" gives two paths in that order.
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) {
            return out;
        }
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) {
                out.add(Paths.get(s.trim()));
            }
        }
        return out;
    }

    /**
     * Extracts the jars' classes into classesDir. Only when aarDir is given does it also copy
     * res/, R.txt and AndroidManifest.xml into aarDir/<name>; other entries are ignored.
     */
    static Lib unpack(Path aar, Path classesDir, Path aarDir) throws IOException {
        Lib lib = new Lib();
        lib.name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        if (aarDir != null) {
            lib.dir = aarDir.resolve(lib.name);
            Files.createDirectories(lib.dir);
        }
        // the old support library (listed after androidx) repeats a few androidx classes: androidx's copies win
        String path = aar.toString().replace(File.separatorChar, '/');
        // Decided from the AAR's repository path, for example
        // ".../com/android/support/appcompat-v7/...".
        boolean oldSupport = path.contains("/com/android/support/") || path.contains("/android/arch/");
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        // With oldSupport set, class files already extracted are kept; for any
                        // other AAR, a later jar overwrites an earlier one's file of the same
                        // name.
                        unzipJar(in, classesDir, oldSupport);
                    }
                } else if (lib.dir != null && (n.startsWith("res/") || n.equals("R.txt")
                        || n.equals("AndroidManifest.xml"))) {
                    Path out = lib.dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // The package comes from a regex on the raw manifest text, not an XML parse; the first
        // package="..." wins.
        if (lib.dir != null && Files.exists(lib.dir.resolve("AndroidManifest.xml"))) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.dir.resolve("AndroidManifest.xml")));
            if (m.find()) {
                lib.pkg = m.group(1);
            }
        }
        return lib;
    }

    /**
     * The stream is left open because it belongs to the caller's ZipFile entry. Jar manifests,
     * signature files and module-info.class are skipped, since every jar brings its own and they
     * would overwrite one another in the shared directory.
     */
    static void unzipJar(InputStream jar, Path dir, boolean keepExisting) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
                continue;
            }
            // An entry whose normalized path falls outside dir, such as "../x", is skipped.
            Path out = dir.resolve(n).normalize();
            // && binds tighter than ||: an entry is skipped when it escapes dir, or when
            // keepExisting is set and the file already exists.
            if (!out.startsWith(dir) || keepExisting && Files.exists(out)) {
                continue;
            }
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- resource rewrites (library copies only)

    static Set<String> frameworkAttrs(String aapt, String frameworkRes) throws Exception {
        // Keeps the attr names whose spec flags have bit 0x40000000 set. A line "spec resource
        // 0x01010000 android:attr/foo: flags=0x40000000" adds "foo", without the prefix that
        // callers strip with substring(8).
        Set<String> attrs = new HashSet<>();
        Pattern p = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+): flags=0x(\\w+)");
        for (String line : output(List.of(aapt, "dump", "resources", frameworkRes)).split("\n")) {
            Matcher m = p.matcher(line);
            if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) {
                attrs.add(m.group(1));
            }
        }
        return attrs;
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return List.of();
        }
        try (Stream<Path> s = Files.walk(res)) {
            // Sorted so that files are scanned and rewritten in the same order on every run.
            return s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
    }

    static boolean isValues(Path f) {
        // Matches "values" and qualified forms such as "values-night" or "values-v21".
        return f.getParent().getFileName().toString().matches("values(-.*)?");
    }

    /**
     * Only values files whose text contains "<macro" are parsed. A name defined by two libraries
     * keeps the later library's value.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws Exception {
        for (Path f : xmlFiles(res)) {
            if (isValues(f) && Files.readString(f).contains("<macro")) {
                Document d = parse(f);
                for (Element e : children(d.getDocumentElement(), "macro")) {
                    macros.put(e.getAttribute("name"), e.getTextContent().trim());
                }
            }
        }
    }

    /**
     * Called only for the unpacked library copies, never for the app's or the SDK's res.
     */
    static void rewriteLibraryRes(Path res, Set<String> frameworkAttrs, Map<String, String> macros,
            Set<String> definedAttrs) throws Exception {
        if (!Files.isDirectory(res)) {
            return;
        }
        // API 30+ variants use framework resources that API 29's framework-res lacks
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path d : dirs) {
                // "values-v31" and "layout-land-v30" are deleted, "values-v29" is kept.
                // Directories go before files are listed, so deleted variants are never parsed.
                Matcher m = Pattern.compile("-v(\\d+)(-|$)").matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) >= 30) {
                    deleteTree(d);
                }
            }
        }
        Set<String> ownAttrs = new HashSet<>();
        for (Path f : xmlFiles(res)) {
            Document d = parse(f);
            // Values files get the element rewrites; every other XML file (layouts, drawables and
            // so on) gets the attribute rewrites of rewriteFile.
            boolean changed = isValues(f) ? rewriteValues(d, frameworkAttrs, macros, definedAttrs, ownAttrs)
                    : rewriteFile(d.getDocumentElement(), frameworkAttrs, macros);
            if (changed) {
                // Only changed files are written back; untouched files keep their bytes.
                write(d, f);
            }
        }
        // ownAttrs joins definedAttrs only after all of this library's files are done, so two
        // files of one library that define the same attr both keep their format.
        definedAttrs.addAll(ownAttrs);
    }

    static boolean rewriteValues(Document d, Set<String> frameworkAttrs, Map<String, String> macros,
            Set<String> definedAttrs, Set<String> ownAttrs) {
        // Returns whether the document changed. ownAttrs collects the attrs this library defines
        // with a format, both at top level and inside declare-styleable.
        boolean changed = false;
        Element root = d.getDocumentElement();
        // children returns a copy, so elements can be removed or replaced under root inside this
        // loop.
        for (Element e : children(root, null)) {
            String tag = e.getTagName();
            if (tag.equals("macro")) { // aapt v1 has no macros: they are substituted inline
                root.removeChild(e);
                changed = true;
            } else if (tag.equals("id")) { // <id name="x"/>
                changed = true;
                // <id name="x"/> becomes <item type="id" name="x"/>, keeping any text.
                root.replaceChild(item(d, e, "id"), e);
            } else if (tag.equals("dimen") && e.getTextContent().trim().matches("[-\\d.]+%?")) { // fractions, floats
                changed = true;
                Element item = item(d, e, "dimen");
                if (!e.getTextContent().trim().endsWith("%")) {
                    item.setAttribute("format", "float");
                }
                root.replaceChild(item, e);
            } else if (tag.equals("attr") && hasFormat(e)) {
                ownAttrs.add(e.getAttribute("name"));
            } else if (tag.equals("declare-styleable")) {
                for (Element a : children(e, "attr")) {
                    String name = a.getAttribute("name");
                    if (!name.startsWith("android:")) {
                        // The new attr has only a name, so the format, enum and flag children are
                        // dropped and the earlier library's definition applies.
                        if (hasFormat(a) && definedAttrs.contains(name)) { // defined by an earlier library: a reference
                            Element ref = d.createElement("attr");
                            ref.setAttribute("name", name);
                            e.replaceChild(ref, a);
                            changed = true;
                        } else if (hasFormat(a)) {
                            ownAttrs.add(name);
                        }
                        continue;
                    }
                    // substring(8) strips "android:". An "android:foo" that framework-res lacks
                    // becomes a local attr "android_foo" with ANY_FORMAT.
                    if (!frameworkAttrs.contains(name.substring(8))) { // unknown to API 29: a local attr
                        a.setAttribute("name", "android_" + name.substring(8));
                        a.setAttribute("format", ANY_FORMAT);
                        changed = true;
                    } else if (a.hasAttribute("format")) { // no format on a framework attr
                        a.removeAttribute("format");
                        changed = true;
                    }
                }
            }
            // Runs for every top-level element, so a style's <item name="android:foo"> is removed
            // when framework-res has no foo.
            for (Element i : children(e, "item")) { // style items of attrs unknown to API 29
                String name = i.getAttribute("name");
                if (name.startsWith("android:") && !frameworkAttrs.contains(name.substring(8))) {
                    e.removeChild(i);
                    changed = true;
                }
            }
            // The |= keeps the flag set once any step has changed something.
            changed |= substituteMacros(e, macros);
        }
        return changed;
    }

    static boolean hasFormat(Element attr) {
        // An enum or flag child counts as a format as much as the format attribute does.
        return attr.hasAttribute("format") || !children(attr, "enum").isEmpty() || !children(attr, "flag").isEmpty();
    }

    static Element item(Document d, Element e, String type) {
        // Copies name, optional format and text into a new <item type="...">; the caller swaps it
        // in for the original element.
        Element item = d.createElement("item");
        item.setAttribute("type", type);
        item.setAttribute("name", e.getAttribute("name"));
        if (e.hasAttribute("format")) {
            item.setAttribute("format", e.getAttribute("format"));
        }
        item.setTextContent(e.getTextContent());
        return item;
    }

    static boolean substituteMacros(Node n, Map<String, String> macros) {
        boolean changed = false;
        // Replaces each text node whose trimmed value starts with "@macro/" by the macro's
        // resolved value; whitespace around it is not kept.
        if (n.getNodeType() == Node.TEXT_NODE) {
            String s = n.getNodeValue().trim();
            if (s.startsWith("@macro/")) {
                n.setNodeValue(macro(s, macros));
                return true;
            }
            return false;
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            changed |= substituteMacros(c, macros);
        }
        return changed;
    }

    static String macro(String ref, Map<String, String> macros) {
        // Follows a chain: "@macro/a" -> "@macro/b" -> "8dp" gives "8dp". The walk stops after 10
        // steps, and a name not in the map throws. 7 is the length of "@macro/".
        for (int i = 0; i < 10 && ref.startsWith("@macro/"); i++) {
            String v = macros.get(ref.substring(7));
            if (v == null) {
                throw new IllegalStateException("Unknown macro " + ref);
            }
            ref = v;
        }
        return ref;
    }

    static boolean rewriteFile(Element e, Set<String> frameworkAttrs, Map<String, String> macros) {
        // Recurses through every element. Attributes are read by their raw qualified name, which
        // works because parse is not namespace aware.
        boolean changed = false;
        NamedNodeMap attrs = e.getAttributes();
        // Iterates from the end because removeAttribute shrinks the live NamedNodeMap; going
        // forward would skip the attribute after each removed one.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            String name = a.getName(), value = a.getValue();
            if (name.startsWith("android:") && !frameworkAttrs.contains(name.substring(8))) {
                e.removeAttribute(name); // an attribute unknown to API 29
                changed = true;
            } else if (value.startsWith("@id/")) { // "@id/" -> "@+id/"
                a.setValue("@+id/" + value.substring(4));
                changed = true;
            } else if (value.startsWith("@macro/")) {
                a.setValue(macro(value, macros));
                changed = true;
            }
        }
        for (Element c : children(e, null)) {
            changed |= rewriteFile(c, frameworkAttrs, macros);
        }
        return changed;
    }

    // ---- ids pinned from the given R files

    static void writePins(List<Path> givenRs, List<Path> resDirs, Path pins) throws Exception {
        // The first pass maps every resource the res dirs define, by type and by R field name. The
        // second reads the given R files and writes a <public> entry for each field whose resource
        // is defined, so aapt gives it the same id again.
        Map<String, Map<String, String>> defined = new HashMap<>(); // type -> R field name -> resource name
        Set<String> valueIds = new HashSet<>();
        // Every "@+id/name" in any XML file, values or not, defines an id.
        Pattern newId = Pattern.compile("@\\+id/([\\w.]+)");
        for (Path res : resDirs) {
            for (Path f : xmlFiles(res)) {
                String dir = f.getParent().getFileName().toString();
                // The type is the directory name up to its first "-"; "drawable-hdpi" gives
                // "drawable".
                String type = dir.split("-")[0];
                if (type.equals("values")) {
                    for (Element e : children(parse(f).getDocumentElement(), null)) {
                        String tag = e.getTagName(), name = e.getAttribute("name");
                        if (tag.equals("declare-styleable")) {
                            for (Element a : children(e, "attr")) {
                                // Unlike hasFormat, any child node, even whitespace, counts here.
                                if (a.hasAttribute("format") || a.hasChildNodes()) {
                                    define(defined, "attr", a.getAttribute("name"));
                                }
                            }
                            continue;
                        }
                        // <item type="dimen"> gives "dimen", <string-array> and <integer-array>
                        // give "array", and <string> gives "string".
                        String t = tag.equals("item") ? e.getAttribute("type")
                                : tag.endsWith("-array") ? "array" : tag;
                        if (!t.isEmpty() && !t.equals("public") && !t.equals("eat-comment") && !t.equals("skip")) {
                            define(defined, t, name);
                            if (t.equals("id")) {
                                valueIds.add(name);
                            }
                        }
                    }
                } else {
                    // The file name up to its first dot: "main.xml" in layout-land defines layout
                    // "main".
                    define(defined, type, f.getFileName().toString().replaceAll("\\..*$", ""));
                }
                Matcher m = newId.matcher(Files.readString(f));
                while (m.find()) {
                    define(defined, "id", m.group(1));
                }
            }
            if (Files.isDirectory(res)) { // file resources that are not XML (drawables, fonts, raw)
                try (Stream<Path> s = Files.walk(res, 2)) {
                    for (Path f : s.filter(Files::isRegularFile).filter(f -> !f.toString().endsWith(".xml"))
                            .collect(Collectors.toList())) {
                        define(defined, f.getParent().getFileName().toString().split("-")[0],
                                f.getFileName().toString().replaceAll("\\..*$", ""));
                    }
                }
            }
        }

        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by build/BuildHelper.java: ids of src/main/java/capture/app/R.java -->\n<resources>\n");
        StringBuilder ids = new StringBuilder();
        String type = null;
        // Matches both "class id {" inside an R.java and "class R$id {" in a separate R$id.java.
        // type then stays set for the fields that follow, across files too.
        Pattern cls = Pattern.compile("class (?:R\\$)?(\\w+) \\{");
        // Accepts hex or decimal values, optionally without final.
        Pattern field = Pattern.compile("static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        int count = 0;
        for (Path givenR : givenRs) {
            for (String line : Files.readAllLines(givenR)) {
                Matcher c = cls.matcher(line), f = field.matcher(line);
                if (c.find()) {
                    type = c.group(1);
                } else if (f.find() && type != null && !type.equals("styleable")) {
                    String name = defined.getOrDefault(type, Map.of()).get(f.group(1));
                    // The type byte is (id >> 16) & 0xff. For 0x7f010003 it is 1, so only an attr
                    // may be pinned there; an anim at that id, or an attr at 0x7f020000, is left
                    // out.
                    long id = f.group(2).startsWith("0x") ? Long.parseLong(f.group(2).substring(2), 16) : Long.parseLong(f.group(2));
                    // aapt v1 wants attr as the first type (0x7f01....): a pin that disagrees is left out
                    if (name != null && type.equals("attr") == ((id >> 16 & 0xff) == 1)) {
                        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                        // Ids that no values file declares get an <item type="id"> too; these are
                        // written after all <public> entries.
                        if (type.equals("id") && !valueIds.contains(name)) {
                            ids.append(String.format("  <item type=\"id\" name=\"%s\"/>\n", name));
                        }
                        count++;
                    }
                }
            }
        }
        pub.append(ids).append("</resources>\n");
        Path out = pins.resolve("res/values/public.xml");
        Files.createDirectories(out.getParent());
        Files.writeString(out, pub);
        System.out.println("BuildHelper: " + count + " resource ids pinned from " + givenRs.size() + " R files");
    }

    static void define(Map<String, Map<String, String>> defined, String type, String name) {
        // R field names replace dots with underscores, so "Theme.App" is stored under key
        // "Theme_App", with its real name as the value.
        defined.computeIfAbsent(type, k -> new HashMap<>()).put(name.replace('.', '_'), name);
    }

    // ---- R classes

    static List<Path> writeRClasses(Path rTxt, List<Lib> libs, Path out) throws IOException {
        // R.txt lines have four space-separated parts, such as "int id title 0x7f0b0001" or "int[]
        // styleable Foo { 0x..., 0x... }". The limit of 4 keeps an array's braces and commas in
        // one value. Lines of any other shape are skipped.
        Map<String, String> all = new LinkedHashMap<>(); // "type name" -> full R.txt line
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) {
                all.put(p[1] + " " + p[2], line);
            }
        }
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (String pkg : APP_R_PACKAGES) {
            // All app and SDK packages share this same keySet object; the identity test below uses
            // that to tell them from a library's set.
            byPackage.put(pkg, all.keySet());
        }
        for (String pkg : SDK_R_PACKAGES) {
            byPackage.put(pkg, all.keySet());
        }
        for (Lib lib : libs) {
            Path libR = lib.dir.resolve("R.txt");
            // A library is skipped when it has no package or no R.txt, or when its package already
            // gets every symbol. Two libraries with one package share a set, so their symbols
            // merge.
            if (lib.pkg == null || !Files.exists(libR) || byPackage.containsKey(lib.pkg) && byPackage.get(lib.pkg) == all.keySet()) {
                continue;
            }
            Set<String> keys = byPackage.computeIfAbsent(lib.pkg, k -> new LinkedHashSet<>());
            for (String line : Files.readAllLines(libR)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) {
                    keys.add(p[1] + " " + p[2]);
                }
            }
        }
        List<Path> files = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            // Happens only for a library package whose R.txt has no four-part line.
            if (e.getValue().isEmpty()) {
                continue;
            }
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : e.getValue()) {
                String line = all.get(key);
                String[] k = key.split(" ");
                String decl;
                if (line != null) {
                    String[] p = line.split(" ", 4);
                    decl = p[0].equals("int[]") ? "public static final int[] " + p[2] + " = " + p[3] + ";"
                            : "public static final int " + p[2] + " = " + p[3] + ";";
                } else { // defined only in a dropped variant
                    // Key "styleable Foo" gives "int[] Foo = {};", "styleable Foo_bar" gives "int
                    // Foo_bar = 0;", and any other type gets 0.
                    decl = "public static final int" + (k[0].equals("styleable") && !k[1].contains("_") ? "[] " + k[1] + " = {};" : " " + k[1] + " = 0;");
                }
                // The TreeMap sorts the nested classes by type name, as byPackage sorts the
                // packages.
                types.computeIfAbsent(k[0], t -> new StringBuilder()).append("        ").append(decl).append('\n');
            }
            StringBuilder src = new StringBuilder("// Written by build/BuildHelper.java from aapt's R.txt.\npackage " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                src.append("    public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("    }\n");
            }
            src.append("}\n");
            Path f = out.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src);
            files.add(f);
        }
        return files;
    }

    static void compile(List<Path> sources, Path classes) throws IOException {
        // Uses the JDK's in-process compiler, so the helper needs a JDK, not a bare runtime; if
        // any R file does not compile, the helper stops.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            List<String> options = List.of("-d", classes.toString(), "-proc:none", "-nowarn", "--release", "17");
            if (!javac.getTask(null, fm, null, options, null, fm.getJavaFileObjectsFromPaths(sources)).call()) {
                throw new IllegalStateException("R classes did not compile");
            }
        }
    }

    // ---- the sources in the build

    static void linkSources(Path src, Path view, List<PathMatcher> excludes, List<PathMatcher> reincludes) throws IOException {
        // The view is rebuilt on every run. deleteTree removes the links themselves, not their
        // targets, since Files.walk does not follow symbolic links by default.
        deleteTree(view);
        Files.createDirectories(view);
        if (!Files.isDirectory(src)) {
            return;
        }
        List<Path> included;
        try (Stream<Path> s = Files.walk(src)) {
            // A file stays in when no exclude matches it, or when a "!" glob matches it even
            // though an exclude does.
            included = s.filter(f -> f.toString().endsWith(".java") || f.toString().endsWith(".kt"))
                    .map(src::relativize)
                    .filter(rel -> excludes.stream().noneMatch(m -> m.matches(rel)) || reincludes.stream().anyMatch(m -> m.matches(rel)))
                    .collect(Collectors.toList());
        }
        for (Path rel : included) {
            Files.createDirectories(view.resolve(rel).getParent());
            // Each link points at the absolute source file, so edits show through without another
            // run; added or removed files need a new run.
            Files.createSymbolicLink(view.resolve(rel), src.resolve(rel));
        }
        System.out.println("BuildHelper: " + included.size() + " source files of " + base.relativize(src) + " in the build");
    }

    // ---- small helpers

    static Document parse(Path f) throws Exception {
        // With namespace awareness off, "android:foo" stays a plain attribute name and getTagName
        // returns names as written.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(false);
        return dbf.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path f) throws Exception {
        // Overwrites the file with the whole document in UTF-8.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
    }

    static List<Element> children(Element e, String tag) {
        // A snapshot of the direct element children, all of them when tag is null; callers may
        // therefore change the tree while looping over it.
        List<Element> out = new ArrayList<>();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element && (tag == null || ((Element) c).getTagName().equals(tag))) {
                out.add((Element) c);
            }
        }
        return out;
    }

    static String output(List<String> cmd) throws Exception {
        // stderr is merged into stdout and read fully before waitFor, so a chatty process cannot
        // stall on a full pipe, and its messages end up in the exception when it exits non-zero.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
        }
        return out;
    }

    static void run(List<String> cmd) throws Exception {
        String out = output(cmd);
        if (!out.isBlank()) {
            System.out.println(out);
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts "a/b" before "a", so each directory is empty by the time it is
            // deleted; a missing path does nothing.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(f);
            }
        }
    }
}
