// Build step: expands each AAR in a folder (the support library, served as AARs only) so that
// javac, surefire and aapt can use it: classes.jar and libs/*.jar into a classes folder, res/ into
// <resDir>/<aar name>/res. Run by maven-antrun-plugin before compiling.
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ExpandAars {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) {
            return;
        }
        Path classes = Path.of(args[1]);
        for (File aar : aars) {
            String name = aar.getName().replace(".aar", "");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String path = entry.getName();
                    if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                        expandJar(zip.getInputStream(entry).readAllBytes(), classes);
                    } else if (args.length > 2 && path.startsWith("res/") && !entry.isDirectory()) {
                        copy(zip.getInputStream(entry), Path.of(args[2], name, path));
                    }
                }
            }
        }
    }

    private static void expandJar(byte[] jar, Path target) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().endsWith(".class")) {
                    copy(in, target.resolve(entry.getName()));
                }
            }
        }
    }

    private static void copy(InputStream in, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
