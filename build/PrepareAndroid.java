/*
 * Unpacks each AAR listed in aars-main.txt and aars-test.txt, then runs aapt once over the app's
 * resources plus those of the main AARs. main calls unpack for the main list first. That pass also
 * collects each AAR's res folder and, for AARs with a non-empty R.txt, the package named in its
 * manifest. The test list is unpacked into test-classes without collecting either. The collected
 * lists become the extra -S folders and the --extra-packages value of the aapt command, so all
 * unpacking must finish before the command is built. A nonzero aapt exit code fails the build
 * step.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the AARs that Maven resolved (their
 * classes into the class folders, their resources beside them) and runs aapt to make R and
 * the resource package that Robolectric loads.
 * Arguments: project folder, build folder, framework-res.apk.
 */
public class PrepareAndroid {

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path build = Path.of(args[1]);
        String framework = args[2];
        // Only created here; nothing in this class writes into the native folder.
        Files.createDirectories(build.resolve("native"));

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Only the main pass collects resource folders and packages; passing null for both lists
        // makes unpack skip that step, so test AARs contribute classes alone.
        unpack(build, readList(build.resolve("aars-main.txt")), build.resolve("classes"), resDirs, packages);
        unpack(build, readList(build.resolve("aars-test.txt")), build.resolve("test-classes"), null, null);

        Path rDir = build.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m with -J writes the R sources into generated-sources/r, -F writes the resource package
        // app.ap_, and -I adds framework-res.apk as the base. The project's own res folder is
        // passed first and the AAR folders follow it; --auto-add-overlay lets those later folders
        // add resources the first one does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", framework, "-J", rDir.toString(), "-F", build.resolve("app.ap_").toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // The package names are joined with colons, e.g. two AARs give "a.b:c.d", and an R
            // class is generated for each of them.
            cmd.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output to the build's own console, and waitFor blocks until aapt
        // exits.
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    /**
     * A missing file yields an empty list, so that set of AARs is simply skipped. Text is split on
     * the platform path separator (':' on Unix, ';' on Windows) and blank pieces are dropped, so
     * an empty file also gives no paths.
     */
    private static List<String> readList(Path file) throws IOException {
        List<String> paths = new ArrayList<>();
        if (Files.exists(file)) {
            for (String path : Files.readString(file).trim().split(File.pathSeparator)) {
                if (!path.isEmpty()) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    private static void unpack(Path build, List<String> aars, Path classes, List<String> resDirs,
            List<String> packages) throws IOException {
        Files.createDirectories(classes);
        for (String aar : aars) {
            // The folder name is the AAR file name with .aar removed, e.g. /repo/x-1.0.aar unpacks
            // to build/aars/x-1.0; two AARs with the same file name share one folder.
            String name = Path.of(aar).getFileName().toString().replace(".aar", "");
            Path dir = build.resolve("aars").resolve(name);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String entryName = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // classes.jar and every jar under libs/ are expanded straight into the shared
                    // class folder, so a later AAR overwrites same-named classes from an earlier
                    // one.
                    if (entryName.equals("classes.jar") || (entryName.startsWith("libs/") && entryName.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            extractJar(in, classes);
                        }
                    } else if (entryName.startsWith("res/") || entryName.equals("AndroidManifest.xml")
                            || entryName.equals("R.txt")) {
                        // Resources, the manifest and R.txt are kept under the AAR's own folder;
                        // any other entry is dropped.
                        Path target = dir.resolve(entryName);
                        Files.createDirectories(target.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
            if (resDirs == null) {
                continue;
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // An absent or empty R.txt means the AAR lists no resources, so no R class is
            // requested for its package. The package is read from the manifest's package
            // attribute; a manifest without one adds nothing.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
    }

    /**
     * Copies each non-directory entry to the class folder under its entry path, skipping META-INF/
     * files. Each Files.copy reads the ZipInputStream only until the current entry ends.
     */
    private static void extractJar(InputStream jar, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                continue;
            }
            Path target = classes.resolve(entry.getName());
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
