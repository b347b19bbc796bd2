import java.io.IOException;
import java.io.InputStream;
import java.nio.file.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven puts no AAR classes on the class path, so this unpacks each AAR that
 * maven-dependency-plugin copied into target/aar/{compile,test}: its classes.jar and libs/*.jar
 * into target/classes (compile scope) or target/test-classes (test scope), and its res/ into
 * target/aar/res for aapt (values files prefixed with the AAR's name). It also makes aapt's -J folder.
 */
public class AarTool {
    public static void main(String[] args) throws IOException {
        Path target = Paths.get(args[0]);
        Files.createDirectories(target.resolve("generated-sources/aapt"));
        Path res = target.resolve("aar/res");
        Files.createDirectories(res);
        unpackAll(target.resolve("aar/compile"), target.resolve("classes"), res);
        unpackAll(target.resolve("aar/test"), target.resolve("test-classes"), null);
    }

    static void unpackAll(Path dir, Path classes, Path res) throws IOException {
        if (!Files.isDirectory(dir)) return;
        Files.createDirectories(classes);
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(dir, "*.aar")) {
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replace(".aar", "");
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unzip(zip, classes);
                        } else if (res != null && n.startsWith("res/")) {
                            Path out = res.resolve(n.substring(4));
                            if (out.getParent().getFileName().toString().startsWith("values")) {
                                out = out.getParent().resolve(name + "-" + out.getFileName());
                            }
                            Files.createDirectories(out.getParent());
                            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static void unzip(InputStream jar, Path classes) throws IOException {
        ZipInputStream inner = new ZipInputStream(jar);
        for (ZipEntry e; (e = inner.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path out = classes.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(inner, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
