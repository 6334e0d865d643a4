/*
 * Runs the Ant targets of build.xml against a temporary project folder. Each test writes its input
 * files there, loads build.xml into a fresh Project whose basedir points at that folder, runs one
 * target and checks the files it produced. divide splits the databases into raw resources.
 * update-r and update-manifest rewrite the generated sources and the manifest into target/scratch,
 * using the shortname from reader.json, and a missing shortname must stop both.
 */
package com.ralnotor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The targets of build.xml, run in Ant on a project folder the test makes. */
public class BuildTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String path, byte[] data) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Creates any missing parent folders, so a test can write a nested path in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private File write(String path, String text) throws IOException {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }

    private void runTarget(String target) {
        Project project = new Project();
        // basedir is a user property, so build.xml cannot override it, and every relative path in
        // the targets resolves inside the temporary folder.
        project.setUserProperty("basedir", folder.getRoot().getPath());
        // The tasks compiled into target/classes reach build.xml through tasks.classpath; the path
        // is relative to the directory the test runs in.
        project.setUserProperty("tasks.classpath", new File("target/classes").getAbsolutePath());
        // init must run before configureProject, so the built-in tasks and types are defined when
        // build.xml is parsed.
        project.init();
        // build.xml is read from the working directory, so the tests must run from the project
        // root.
        ProjectHelper.configureProject(project, new File("build.xml"));
        project.executeTarget(target);
    }

    @Test
    public void divideCutsEveryDatabaseIntoChunksAndCopiesTheDates() throws IOException {
        // 512 KiB plus 10 bytes: the first 524288 bytes fill mpr_0 and the last 10 go to mpr_1,
        // with no mpr_2.
        byte[] main = new byte[1024 * 512 + 10];
        // The one non-zero byte sits at offset 524288, the first byte of the second chunk.
        main[1024 * 512] = 7;
        write("databases/mpr.pdb", main);
        write("databases/mpr_strings.pdb", "strings");
        write("databases/mpr_binaries.pdb", "binaries");
        write("databases/mpr_extra.pdb", "extra");
        write("databases/if_modified_since.json", "{}");

        runTarget("divide");

        assertEquals(1024 * 512, new File(folder.getRoot(), "src/main/res/raw/mpr_0").length());
        assertEquals(10, new File(folder.getRoot(), "src/main/res/raw/mpr_1").length());
        assertEquals("strings", read("src/main/res/raw/mpr_strings_0"));
        assertEquals("binaries", read("src/main/res/raw/mpr_binaries_0"));
        assertEquals("extra", read("src/main/res/raw/mpr_extra_0"));
        // The JSON file is copied under its name without the extension.
        assertEquals("{}", read("src/main/res/raw/if_modified_since"));
        assertFalse(new File(folder.getRoot(), "src/main/res/raw/mpr_2").exists());
    }

    @Test
    public void updateRMovesRIntoReaderAndWritesTheProductClasses() throws IOException {
        write("target/generated-sources/r/com/ralnotor/reader/mpr/R.java",
                "package com.ralnotor.reader.mpr;\npublic final class R {\n}\n");
        // Shortname ABC appears in lowercase, as the package suffix abc, in the generated classes.
        write("src/main/assets/reader.json", "{\n  \"shortname\": \"ABC\",\n  \"type\": \"Free\"\n}\n");

        runTarget("update-r");

        assertEquals("package com.ralnotor.reader;\npublic final class R {\n}\n",
                read("target/scratch/com/ralnotor/reader/R.java"));
        assertEquals("package com.ralnotor.reader.abc;public class Reader extends com.ralnotor.reader.Reader{}",
                read("target/scratch/Reader.java"));
        assertEquals("package com.ralnotor.reader.abc;public class ImageProvider extends com.ralnotor.reader.ImageProvider{}",
                read("target/scratch/ImageProvider.java"));
        // The temporary file used while rewriting R.java must be gone afterwards.
        assertFalse(new File(folder.getRoot(), "target/scratch/R.java.tmp").exists());
    }

    @Test
    public void updateManifestRewritesThePackageAndKeepsClassNames() throws IOException {
        write("src/main/AndroidManifest.xml", "<manifest\n    package=\"com.ralnotor.reader.old\">\n"
                + "  <activity android:name=\"com.ralnotor.reader.old.Reader\" />\n</manifest>");
        write("src/main/assets/reader.json", "{\n  \"shortname\": \"ABC\"\n}\n");

        runTarget("update-manifest");

        assertEquals("<manifest\n    package=\"com.ralnotor.reader.abc\">\n"
                + "  <activity android:name=\"com.ralnotor.reader.old.Reader\" />\n</manifest>",
                read("target/scratch/AndroidManifest.xml"));
        // The source manifest stays unchanged; only the copy in target/scratch gets the new
        // package.
        assertEquals("<manifest\n    package=\"com.ralnotor.reader.old\">\n"
                + "  <activity android:name=\"com.ralnotor.reader.old.Reader\" />\n</manifest>",
                read("src/main/AndroidManifest.xml"));
    }

    @Test
    public void aDefinesFileWithoutAShortNameStopsTheBuild() throws IOException {
        write("target/generated-sources/r/com/ralnotor/reader/mpr/R.java", "package com.ralnotor.reader.mpr;\n");
        write("src/main/AndroidManifest.xml", "<manifest\n    package=\"com.ralnotor.reader.old\">\n</manifest>");
        write("src/main/assets/reader.json", "{\n  \"type\": \"Free\"\n}\n");
        // Each target runs on its own fresh Project, so each must stop the build by itself.
        for (String target : new String[] { "update-r", "update-manifest" }) {
            try {
                runTarget(target);
                fail(target + " went on without a short name");
            } catch (BuildException expected) {
            }
        }
    }
}
