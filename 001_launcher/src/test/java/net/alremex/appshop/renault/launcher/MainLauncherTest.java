/*
 * Builds two small program jars in a temporary updates folder and runs the launcher's main against
 * them, then checks which one started and that a log file appeared. Each jar holds a StartJarUtils
 * and a MainApplicationImpl whose realMain2 stores its version plus the length of
 * StartJarUtils.initArgs in the started.version property. That one value therefore shows both
 * which jar ran and how many arguments reached it.
 */
package net.alremex.appshop.renault.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

class MainLauncherTest {

    /** A program jar whose start records its version in a system property. */
    private static void programJar(Path jar, String version, Path work) throws Exception {
        // Each version gets its own source folder under work, so the 1.9 and 1.10 builds never
        // overwrite each other's class files.
        Path sources = Files.createDirectories(work.resolve(version).resolve("net/alremex/appshop/renault/lsf/controller"));
        Files.write(sources.resolve("StartJarUtils.java"), ("package net.alremex.appshop.renault.lsf.controller;"
                + "public class StartJarUtils { public static String[] initArgs; public static java.nio.file.Path appInstallDir; }")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(sources.resolve("MainApplicationImpl.java"), ("package net.alremex.appshop.renault.lsf.controller;"
                + "public class MainApplicationImpl { public static void realMain2(String[] args) {"
                + " System.setProperty(\"started.version\", \"" + version + "\" + StartJarUtils.initArgs.length); } }")
                .getBytes(StandardCharsets.UTF_8));
        // This needs a JDK. Without -d, javac writes each class file beside its source, which is
        // where the jar loop reads it.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, compiler.run(null, null, null, sources.resolve("StartJarUtils.java").toString(),
                sources.resolve("MainApplicationImpl.java").toString()));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            for (String name : new String[] { "StartJarUtils", "MainApplicationImpl" }) {
                // Entry names follow the package path, so a class loader over the jar can find the
                // classes.
                out.putNextEntry(new JarEntry("net/alremex/appshop/renault/lsf/controller/" + name + ".class"));
                out.write(Files.readAllBytes(sources.resolve(name + ".class")));
                out.closeEntry();
            }
        }
    }

    @Test
    void startsTheNewestUpdateByVersionOrder_andLogsUnderTheDataDir() throws Exception {
        Path home = Files.createTempDirectory("launcher-home");
        // Both the updates folder and the expected log path sit under
        // home/.local/share/TestToolbox, built from these two properties.
        System.setProperty("user.home", home.toString());
        System.setProperty("version.toolbox", "TestToolbox");
        Path updates = Files.createDirectories(home.resolve(".local/share/TestToolbox/updates"));
        Path work = Files.createTempDirectory("launcher-work");
        programJar(updates.resolve("1.9.jar"), "1.9", work);
        programJar(updates.resolve("1.10.jar"), "1.10", work);
        // A file without the .jar suffix sits among the jars, and the run must still start a jar.
        try (OutputStream notAJar = Files.newOutputStream(updates.resolve("notes.txt"))) {
            notAJar.write(1);
        }

        MainLauncher.main(new String[] { "--arg" });

        // As plain strings, "1.9" sorts after "1.10". This value, "1.10" followed by the argument
        // count 1, shows that version order picked the newer jar and that it got one argument.
        assertEquals("1.101", System.getProperty("started.version"));
        assertTrue(Files.exists(home.resolve(".local/share/TestToolbox/logs_launcher/TestToolbox.log")));
    }
}
