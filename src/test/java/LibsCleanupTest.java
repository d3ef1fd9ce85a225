/*
 * Tests the LibsCleanup command-line tool end to end. It lays out a fake installation under a
 * temporary folder, starts the tool as a separate JVM in a chosen working directory, and feeds a
 * one-line answer to its prompt. It then checks the exit code, the printed text and which files
 * remain. Runs within one test share the tree, so later runs see what earlier runs deleted or
 * kept.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibsCleanupTest {

    static final String JAR = "bonecp-0.7.0-custom-1.jar";
    // The copies that install() lays out, in three of the four lib/ folders.
    static final String[] COPIES = {"importd/lib/" + JAR, "released/lib/" + JAR, "server/WEB-INF/lib/" + JAR};
    /**
     * The minor version 2 here is expected to lose to the 5 in version.properties, which gives the
     * 1.5.3 the tests look for.
     */
    static final String PROPS = "branding=Acme\nscanapp.version.major=1\nscanapp.version.minor=2\nscanapp.version.patch=3\n";

    @TempDir
    Path root;

    record Run(int code, String out, String err) {
    }

    // Starts the tool as a user does, in dir, with answer on its standard input.
    static Run run(Path dir, String answer) throws Exception {
        // Resolves the folder or jar holding the compiled LibsCleanup, so the child JVM runs the
        // same classes as the test.
        String classes = new File(LibsCleanup.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classes, "LibsCleanup").directory(dir.toFile()).start();
        // Closing the stream after writing signals end of input, so the tool reads exactly this
        // answer.
        try (OutputStream in = p.getOutputStream()) {
            in.write(answer.getBytes());
        }
        String out = new String(p.getInputStream().readAllBytes());
        String err = new String(p.getErrorStream().readAllBytes());
        // Fails the test if the child has not exited within 30 seconds; exitValue() is only valid
        // once it has.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        return new Run(p.exitValue(), out, err);
    }

    void write(String file, String text) throws Exception {
        Files.createDirectories(root.resolve(file).getParent());
        Files.writeString(root.resolve(file), text);
    }

    boolean exists(String file) {
        return Files.exists(root.resolve(file));
    }

    // The COPIES beside other jars; returns the tools/ folder.
    Path install(String installationProps) throws Exception {
        write("tools/installation.properties", installationProps);
        // version.properties sits in the root, one folder above tools/.
        write("version.properties", "scanapp.version.minor=5\n");
        for (String file : COPIES) {
            write(file, "");
        }
        // Jars with other names, in the same folder and in a fourth lib folder, must survive,
        // showing that only the exact name is matched.
        write("importd/lib/other.jar", "");
        write("service-html/WEB-INF/lib/other.jar", "");
        return root.resolve("tools");
    }

    static void assertFailure(Run r, String message) {
        // Every failure path is expected to end with exit status 255 and a message on standard
        // error.
        assertEquals(255, r.code());
        assertTrue(r.err().contains("Execution failed: " + message), r.err());
    }

    @Test
    void listsAndDeletesTheExistingCopiesOnYes() throws Exception {
        Run r = run(install(PROPS), "y\n");

        assertEquals(0, r.code(), r.err());
        assertTrue(r.out().contains("Found Acme version 1.5.3 in \"../\""), r.out());
        assertTrue(r.out().contains("The following 3 files are going to be deleted"), r.out());
        for (String file : COPIES) {
            assertTrue(r.out().contains(file + " ... DONE"), r.out());
            assertTrue(!exists(file), file);
        }
        assertTrue(exists("importd/lib/other.jar") && exists("service-html/WEB-INF/lib/other.jar"));
    }

    @Test
    void refusalKeepsFilesAndNothingLeftStops() throws Exception {
        Path tools = install(PROPS);

        assertFailure(run(tools, "n\n"), "User aborted execution");
        for (String file : COPIES) {
            assertTrue(exists(file), file);
            // With the copies removed by hand there is nothing to match, so the next run must stop
            // even after a yes.
            Files.delete(root.resolve(file));
        }
        assertFailure(run(tools, "y\n"), "No files to delete, exiting.");
    }

    @Test
    void lookupsAndTheirErrors() throws Exception {
        // With install.dir set, running from root reports that absolute path instead of "../", and
        // an uppercase Y is accepted.
        install(PROPS + "install.dir=" + root + "\n");
        Run fromRoot = run(root, "Y\n");
        assertEquals(0, fromRoot.code(), fromRoot.err());
        assertTrue(fromRoot.out().contains("Found Acme version 1.5.3 in \"" + root + "\""), fromRoot.out());
        assertTrue(!exists("importd/lib/" + JAR));

        // A fresh folder with no installation.properties nearby fails at the first lookup.
        assertFailure(run(Files.createDirectories(root.resolve("away/empty")), "y\n"), "Cannot find \"installation.properties\" file.");

        write("tools/installation.properties", "install.dir=" + root.resolve("missing") + "\n");
        assertFailure(run(root, "y\n"), "Installation dir " + root.resolve("missing") + " does not exist");

        // install.dir still names the missing folder, yet the expected error concerns
        // version.properties, so that lookup fails first.
        Files.delete(root.resolve("version.properties"));
        assertFailure(run(root, "y\n"), "Cannot find \"version.properties\" file.");
    }
}
