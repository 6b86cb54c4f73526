/*
 * Reads the AAR list the build wrote to aar-paths.txt and sorts each AAR's entries three ways:
 * jars are unpacked into classes, res files go to a folder of their own, and the manifest's
 * package name is collected. Each AAR folder that got res files is added to one aapt command,
 * along with the joined package names. That command runs once, after every AAR has been handled,
 * and any non-zero exit fails the build.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin in generate-sources): Maven resolves the AndroidX AARs but
 * puts none on a class path. This unpacks each AAR's classes.jar and libs/*.jar into
 * target/classes, copies its res/ (rewriting aapt2's {@code <id name="x"/>} for aapt1), and runs
 * Debian's aapt over src/main/res and the AAR resources, which writes R for the app and for each
 * AAR package to target/generated-sources/r and the resource package to target/app.ap_.
 * Arguments: the target folder, then framework-res.apk.
 */
public class AarResources {

    /**
     * Group 1 is the first package attribute found anywhere in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Matches only the self-closing form with no other attributes, with optional spaces before
     * "/>".
     */
    private static final Pattern ID_ELEMENT = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        String frameworkRes = args[1];
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        // Trimmed so that a trailing newline adds no empty entry. An empty file means no AARs,
        // because of the check at the loop.
        String list = Files.readString(target.resolve("aar-paths.txt")).trim();
        // The app's own res folder comes first, and the AAR folders are appended after it in list
        // order.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes, "-S", "src/main/res"));
        StringBuilder packages = new StringBuilder();
        Files.createDirectories(classes);
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            // Only a trailing ".aar" is cut, so "core-1.0.aar" becomes "core-1.0". Two AARs with
            // the same file name would share one folder.
            String name = new File(aar).getName().replaceAll("\\.aar$", "");
            Path res = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String path = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Every jar unpacks into the same classes folder, so a class file that is
                    // already there is overwritten by the later jar.
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unjar(in, classes);
                        }
                    } else if (path.startsWith("res/")) {
                        Path out = res.resolve(path);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            if (path.startsWith("res/values") && path.endsWith(".xml")) {
                                String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                                // For example, <id name="x"/> becomes <item type="id" name="x"/>.
                                // Other values files are rewritten the same way.
                                Files.writeString(out, ID_ELEMENT.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>"));
                            } else {
                                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                            }
                        }
                    } else if (path.equals("AndroidManifest.xml")) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            Matcher m = PACKAGE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                            if (m.find()) {
                                // Names are joined with ':', as in "a.b:c.d". A manifest without a
                                // package attribute adds nothing.
                                packages.append(packages.length() == 0 ? "" : ":").append(m.group(1));
                            }
                        }
                    }
                }
            }
            // An AAR without any res entries gets no -S folder.
            if (Files.isDirectory(res.resolve("res"))) {
                command.add("-S");
                command.add(res.resolve("res").toString());
            }
        }
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        // The packages string is empty when no AAR manifest gave a package.
        command.addAll(List.of("--extra-packages", packages.toString(), "-J", r.toString(),
                "-F", target.resolve("app.ap_").toString()));
        // inheritIO sends aapt's output to the build log, and waitFor blocks until aapt exits.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed: " + String.join(" ", command));
        }
    }

    private static void unjar(InputStream jar, Path into) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            // Each jar carries its own manifest, so skipping it keeps those manifests out of
            // target/classes.
            if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) {
                continue;
            }
            Path out = into.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            // Files.copy reads only up to the end of the current entry, because ZipInputStream
            // signals end of input at each entry boundary.
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
