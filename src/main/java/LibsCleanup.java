/*
 * Removes a bundled jar from the lib folders of an installation after the user confirms. main
 * loads installation.properties, looking in the working directory, then tools/, then ../tools/. It
 * merges in the version.properties one level above that file, and version values win on clashes.
 * do_upgrade resolves the install root and prints the detected version. It then passes fixed name
 * and subfolder lists to delete_files, which builds the candidate paths, keeps those that exist,
 * asks for confirmation on stdin and deletes each one. Any failure is raised as an exception,
 * which main reports before exiting with status -1.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;

public class LibsCleanup {

    static void do_upgrade(Map<String, String> props) throws IOException {
        final String[] FILES_TO_DELETE = {
                "bonecp-0.7.0-custom-1.jar"
        };
        final String[] DIRS_TO_DELETE_FROM = {
                "importd",
                "released",
                "server/WEB-INF",
                "service-html/WEB-INF",
        };

        String installPath = props.get("install.dir");
        if (installPath == null) {
            // Without install.dir, the root is the parent of the working directory, not of the
            // properties folder.
            installPath = "../";
        }

        File instRoot = new File(installPath);
        if (!instRoot.exists()) {
            throw new RuntimeException(String.format("Installation dir %s does not exist", instRoot.getAbsolutePath()));
        }

        System.out.printf("Found %s version %s.%s.%s in \"%s\"%n",
                props.get("branding") != null ? props.get("branding") : "application",
                props.get("scanapp.version.major"),
                props.get("scanapp.version.minor"),
                props.get("scanapp.version.patch"),
                installPath
        );

        delete_files(props, installPath, FILES_TO_DELETE, DIRS_TO_DELETE_FROM);
    }

    static void delete_files(Map<String, String> props, String installPath, String[] filenames, String[] subdirs) {
        List<File> filesToDelete = new ArrayList<>();
        for (String name : filenames) {
            for (String subdir : subdirs) {
                // Every name is paired with every subdir, so one name and four subdirs give four
                // candidates such as installPath/importd/lib/name.
                filesToDelete.add(new File(installPath + "/" + subdir + "/lib/" + name));
            }
        }
        filesToDelete = filesToDelete.stream().filter(File::exists).collect(Collectors.toList());

        if (filesToDelete.isEmpty()) {
            // An empty result throws rather than returns, so main still exits with -1 when nothing
            // was found.
            throw new RuntimeException("No files to delete, exiting.");
        }

        System.out.printf("The following %d files are going to be deleted: %n", filesToDelete.size());
        filesToDelete.forEach(file -> System.out.println("\t" + file.getAbsolutePath()));

        System.out.print("Are you sure (Y/[N])? ");
        Scanner scanner = new Scanner(System.in);
        // Any token other than y or Y aborts before anything is deleted; Scanner.next throws if
        // stdin ends first, and main reports that as well.
        if (!scanner.next().trim().equalsIgnoreCase("y")) {
            throw new RuntimeException("User aborted execution");
        }

        System.out.println("Deleting files...");
        filesToDelete.forEach(file -> {
            // A failed delete is only printed; the loop goes on and the exit status stays
            // unaffected.
            boolean success = file.delete();
            if (success) {
                System.out.printf("\t%s ... DONE%n", file.getAbsolutePath());
            } else {
                System.out.printf("\tFailed to delete %s%n", file.getAbsolutePath());
            }
        });

    }

    static Map<String, String> loadProps(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream is = Files.newInputStream(file.toPath())) {
            properties.load(is);
            // Converts to a plain String map with one entry per property name.
            return properties.stringPropertyNames().stream().collect(Collectors.toMap(n -> n, properties::getProperty));
        }
    }

    static Map<String, String> loadAllProperties() throws IOException {
        File root = new File("installation.properties");
        if (!root.exists()) {
            root = new File("tools/installation.properties");
            if (!root.exists()) {
                root = new File("../tools/installation.properties");
            }
            // This check sits outside the inner if, so it covers both fallback locations.
            if (!root.exists()) {
                throw new IOException("Cannot find \"installation.properties\" file.");
            }
        }
        // For the bare "installation.properties" the parent is null, and the File(File, String)
        // constructors below then resolve the child against the working directory.
        root = root.getParentFile();
        if (!new File(root, "../version.properties").exists()) {
            throw new RuntimeException("Cannot find \"version.properties\" file.");
        }

        // values from `version.properties` override those from `installation.properties`
        Map<String, String> props = loadProps(new File(root, "installation.properties"));
        props.putAll(loadProps(new File(root, "../version.properties")));

        return props;
    }

    public static void main(String[] args) {
        try {
            Map<String, String> props = loadAllProperties();

            do_upgrade(props);
        } catch (Exception e) {
            // Exceptions without a message get a stack trace instead, so the cause is still
            // visible.
            if (e.getMessage() != null) {
                System.err.println("Execution failed: " + e.getMessage());
            } else {
                System.err.println("Execution failed: ");
                //noinspection CallToPrintStackTrace
                e.printStackTrace();
            }
            //noinspection CallToSystemExit
            System.exit(-1);
        }
    }

}
