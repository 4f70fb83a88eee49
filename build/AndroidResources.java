import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven: unpacks each AAR (its classes into the class folder, its resources
 * beside it), then has Debian's aapt make R for the app and every library and the compiled
 * resources that Robolectric reads.
 * Arguments: the AAR folder, the class folder, the test AAR folder (every AAR of the tests), the
 * test class folder, the R source folder, the resource apk to write.
 */
public class AndroidResources {

    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), classes = Paths.get(args[1]), testAars = Paths.get(args[2]), testClasses = Paths.get(args[3]);
        Path rDir = Paths.get(args[4]), apk = Paths.get(args[5]);
        Files.createDirectories(classes);
        Files.createDirectories(rDir);
        Files.createDirectories(apk.getParent());

        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        for (Path aar : aars(testAars)) {
            if (!Files.exists(aars.resolve(aar.getFileName()))) unpack(aar, testClasses);
        }
        for (Path aar : aars(aars)) {
            Path dir = unpack(aar, classes);
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find()) packages.add(m.group(1));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                rewriteIds(res);
                command.add("-S");
                command.add(res.toString());
            }
        }
        command.addAll(List.of("-A", "src/main/assets", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rDir.toString(), "--extra-packages", String.join(":", packages), "-F", apk.toString()));
        Process process = new ProcessBuilder(command).inheritIO().start();
        System.exit(process.waitFor());
    }

    private static List<Path> aars(Path folder) throws IOException {
        try (Stream<Path> list = Files.list(folder)) {
            return list.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Unzips the AAR beside itself and its classes and libraries into the class folder. */
    private static Path unpack(Path aar, Path classes) throws IOException {
        Path dir = aar.resolveSibling(aar.getFileName().toString().replace(".aar", ""));
        unzip(Files.newInputStream(aar), dir);
        Path jar = dir.resolve("classes.jar");
        if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            for (Path lib : Files.list(libs).filter(p -> p.toString().endsWith(".jar")).toList()) {
                unzip(Files.newInputStream(lib), classes);
            }
        }
        return dir;
    }

    private static void unzip(InputStream in, Path target) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class")) continue;
                Path out = target.resolve(name);
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 takes no {@code <id name="x"/>} in values files. */
    private static void rewriteIds(Path res) throws IOException {
        try (Stream<Path> walk = Files.walk(res)) {
            for (Path xml : walk.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(xml, StandardCharsets.UTF_8);
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) Files.writeString(xml, fixed, StandardCharsets.UTF_8);
            }
        }
    }
}
