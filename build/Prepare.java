/*
 * Runs the Android build steps before compilation. main sets base and target first, and every
 * other method resolves its paths against them, so main has to run before anything else.
 * unpackClasses unzips the AAR archives and copies their jar contents into the class output
 * folders. It returns the main set's unpacked folders, and runAapt reads their res folders and
 * manifests. writeBinding parses each layout with the help of collect, viewType, bindingName and
 * camel, and writes the binding class as Java source text.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * The Android build steps that Maven has no plugin for, run before the compilers:
 * 1. the classes of each unpacked AAR go to target/classes (target/test-classes for test AARs);
 * 2. aapt makes R (the app's and each library's) and the resource file Robolectric loads;
 * 3. one view binding class per layout, as Android's build makes them;
 * 4. Robolectric's test_config.properties points at the manifest and the resource file.
 * Usage: java build/Prepare.java PROJECT_DIR
 */
public class Prepare {
    /**
     * This name is written into the generated bindings' package and R import, and into the
     * android_custom_package line of the test config.
     */
    static final String PACKAGE = "co.jarvis.seth";
    /**
     * Matched through getAttributeNS, which only finds android:id because writeBinding parses with
     * namespace awareness on.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static Path base, target;

    public static void main(String[] args) throws Exception {
        // The project folder must be the first argument; with no argument this line throws
        // ArrayIndexOutOfBoundsException.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        List<Path> aars = unpackClasses(target.resolve("aar"), target.resolve("classes"));
        // The returned list is dropped, so the res folders and packages of test AARs never reach
        // aapt.
        unpackClasses(target.resolve("aar-test"), target.resolve("test-classes"));
        runAapt(aars);
        // Dots become slashes, so the folder path matches the package that the generated sources
        // declare.
        Path out = target.resolve("generated-sources/bindings/" + PACKAGE.replace('.', '/') + "/databinding");
        Files.createDirectories(out);
        // Only the direct entries of this one folder are read, so qualified folders such as
        // layout-land get no bindings.
        try (Stream<Path> layouts = Files.list(base.resolve("src/main/res/layout"))) {
            // The paths are collected into a list first because writeBinding throws a checked
            // exception, which a stream lambda cannot pass on.
            for (Path layout : layouts.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                writeBinding(layout, out);
            }
        }
        // The file sits under test-classes, so it ends up on the test classpath at
        // com/android/tools/test_config.properties, where Robolectric looks for it.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Both paths are absolute because base was made absolute in main.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("app.ap_")
                + "\nandroid_custom_package=" + PACKAGE + "\n");
    }

    /** Each AAR is unzipped into a folder of its name; its classes.jar and libs go to into. */
    static List<Path> unpackClasses(Path aarDir, Path into) throws IOException {
        List<Path> aars = new ArrayList<>();
        // A missing folder yields an empty list, not an error.
        if (!Files.isDirectory(aarDir)) return aars;
        List<Path> files;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorting fixes the order. Later archives overwrite earlier ones' same-named class
            // entries, and the order also sets the order of the -S folders and extra packages.
            files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            // For example, foo-1.0.aar is unpacked into a sibling folder named foo-1.0.
            Path aar = aarDir.resolve(file.getFileName().toString().replace(".aar", ""));
            unzip(file, aar, true);
            aars.add(aar);
            // classes.jar is listed even when it is absent; the existence check below skips it.
            List<Path> jars = new ArrayList<>(List.of(aar.resolve("classes.jar")));
            if (Files.isDirectory(aar.resolve("libs"))) {
                try (Stream<Path> s = Files.list(aar.resolve("libs"))) {
                    s.forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                if (Files.exists(jar)) unzip(jar, into, false);
            }
        }
        return aars;
    }

    static void unzip(Path jar, Path into, boolean all) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Directory entries are skipped because createDirectories builds the parents. When
                // all is false, META-INF entries are dropped except .kotlin_module files, which
                // the Kotlin compiler reads for top-level declarations. So META-INF/MANIFEST.MF is
                // skipped, while META-INF/x.kotlin_module is kept.
                if (e.isDirectory() || (!all && e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
                Path to = into.resolve(e.getName());
                Files.createDirectories(to.getParent());
                // Files.copy reads only the current entry from the zip stream. REPLACE_EXISTING
                // lets a later jar overwrite an earlier one's file.
                Files.copy(zip, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Library res folders that declare ids with tags Debian's aapt rejects are left out; the app declares those ids. */
    static void runAapt(List<Path> aars) throws Exception {
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m writes R.java into package folders under -J, and -F writes the resource package that
        // the test config names. --auto-add-overlay lets later -S folders add resources that the
        // app's folder does not have.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rDir.toString(), "-F", target.resolve("app.ap_").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Assets are optional and are passed only when the folder exists.
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        List<String> packages = new ArrayList<>();
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            if (Files.isDirectory(res) && !declaresIdTags(res)) cmd.addAll(List.of("-S", res.toString()));
            Path rTxt = aar.resolve("R.txt");
            // A missing or empty R.txt means the library needs no R class. Otherwise its
            // AndroidManifest.xml must exist, or readString throws.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String manifest = Files.readString(aar.resolve("AndroidManifest.xml"));
                // A plain text search that takes the first package="..." in the manifest.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        // Packages are colon-joined, for example a.b:c.d, and aapt writes an R class for each of
        // them with the same ids.
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to the build log. A nonzero exit stops the build before
        // bindings and config are written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static boolean declaresIdTags(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // This covers every file in folders named values or values-qualifier, such as
            // values-v21. It is a text search for "<id ", so a form like <item type="id"> does not
            // match. A read failure escapes as UncheckedIOException.
            return s.filter(f -> f.getParent().getFileName().toString().startsWith("values"))
                    .anyMatch(f -> {
                        try {
                            return Files.readString(f).contains("<id ");
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
    }

    /** One field per view with an id, named in camelCase and typed by its tag; an include becomes its layout's binding. */
    static void writeBinding(Path layout, Path out) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(layout.toFile()).getDocumentElement();
        // For example, activity_main.xml gives ActivityMainBinding.
        String name = bindingName(layout.getFileName().toString().replace(".xml", ""));
        String rootType = viewType(root);
        StringBuilder fields = new StringBuilder(), ctorParams = new StringBuilder(), ctorBody = new StringBuilder(),
                finds = new StringBuilder(), args = new StringBuilder();
        List<Element> views = new ArrayList<>();
        collect(root, views);
        for (Element v : views) {
            // "@+id/tv_name" and "@id/tv_name" both become tv_name, whose field is tvName.
            String id = v.getAttributeNS(ANDROID, "id").replaceFirst("@\\+?id/", "");
            String field = camel(id), type;
            String find = "rootView.findViewById(R.id." + id + ")";
            if (v.getTagName().equals("include")) {
                type = bindingName(v.getAttribute("layout").replace("@layout/", ""));
                // An include's field is typed as the included layout's binding. That binding's
                // bind receives the view found by the include's id.
                find = type + ".bind(" + find + ")";
            } else {
                type = v == root ? rootType : viewType(v);
                // A root that has an id is not looked up; it is the cast rootView itself.
                if (v == root) find = "(" + type + ") rootView";
            }
            // All five builders append in the same order, so fields, constructor parameters and
            // bind's arguments line up one to one.
            fields.append("  public final ").append(type).append(' ').append(field).append(";\n");
            ctorParams.append(", ").append(type).append(' ').append(field);
            ctorBody.append("    this.").append(field).append(" = ").append(field).append(";\n");
            finds.append("    ").append(type).append(' ').append(field).append(" = ").append(find).append(";\n");
            args.append(", ").append(field);
        }
        // inflate always inflates without attaching and then calls addView itself. bind casts the
        // given view to the root's type, finds each field and calls the private constructor.
        String src = "package " + PACKAGE + ".databinding;\n\n"
                + "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n"
                + "import " + PACKAGE + ".R;\n\n"
                + "/** Generated by build/Prepare.java from layout/" + layout.getFileName() + ". */\n"
                + "public final class " + name + " {\n"
                + "  private final " + rootType + " rootView;\n" + fields
                + "\n  private " + name + "(" + rootType + " rootView" + ctorParams + ") {\n"
                + "    this.rootView = rootView;\n" + ctorBody + "  }\n\n"
                + "  public " + rootType + " getRoot() {\n    return rootView;\n  }\n\n"
                + "  public static " + name + " inflate(LayoutInflater inflater) {\n    return inflate(inflater, null, false);\n  }\n\n"
                + "  public static " + name + " inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n"
                + "    View root = inflater.inflate(R.layout." + layout.getFileName().toString().replace(".xml", "") + ", parent, false);\n"
                + "    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n"
                + "  public static " + name + " bind(View view) {\n"
                + "    " + rootType + " rootView = (" + rootType + ") view;\n" + finds
                + "    return new " + name + "(rootView" + args + ");\n  }\n}\n";
        // The file is overwritten on every run.
        Files.writeString(out.resolve(name + ".java"), src);
    }

    /**
     * Visits elements depth-first in document order. Elements without an id are still descended
     * into. Fragments are never collected, and an include's children are not visited.
     */
    static void collect(Element e, List<Element> views) {
        if (e.hasAttributeNS(ANDROID, "id") && !e.getTagName().equals("fragment")) views.add(e);
        if (e.getTagName().equals("include")) return;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) collect((Element) n, views);
        }
    }

    static String viewType(Element e) {
        String tag = e.getTagName();
        // A generic <view class="..."> tag is typed by its class attribute.
        if (tag.equals("view")) tag = e.getAttribute("class");
        // A dotted name such as a custom view's full class name is used as it stands. Other bare
        // names get android.view, android.webkit or, by default, android.widget.
        if (tag.contains(".")) return tag;
        if (List.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView").contains(tag)) return "android.view." + tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        return "android.widget." + tag;
    }

    static String bindingName(String layout) {
        String c = camel(layout);
        // An empty layout name makes charAt throw StringIndexOutOfBoundsException.
        return Character.toUpperCase(c.charAt(0)) + c.substring(1) + "Binding";
    }

    /**
     * Each underscore is dropped and the next character uppercased, while the first character is
     * kept. So tv_name gives tvName, a__b gives aB, and a trailing underscore vanishes.
     */
    static String camel(String s) {
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char ch : s.toCharArray()) {
            if (ch == '_') {
                up = true;
            } else {
                b.append(up ? Character.toUpperCase(ch) : ch);
                up = false;
            }
        }
        return b.toString();
    }
}
