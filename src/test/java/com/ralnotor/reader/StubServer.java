/*
 * Starts stubs/server.py as a child process for the length of a try-with-resources block, and
 * waits until its HTTP port accepts connections. It reads back what the server wrote to its data
 * folder: accounts.json and the files under statistics. Static helpers prepare inputs before a
 * server starts: publish builds content databases with stubs/cgdbc.py, and adFiles encodes ads
 * with stubs/AdFiles.java. The port is fixed, so each test closes one server before starting the
 * next.
 */
package com.ralnotor.reader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs the services' stand-in (stubs/server.py) on this machine, with its data in a folder of the test's. */
public class StubServer implements AutoCloseable {

    /**
     * Both the readiness probe and post connect to this port on the loopback address.
     */
    public static final int HTTP_PORT = 18080;

    private final Process process;
    public final File data;

    /** Starts the stand-in; options are more of its command line options. */
    public StubServer(File data, String... options) throws IOException, InterruptedException {
        this.data = data;
        List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/server.py", "--data", data.getPath()));
        command.addAll(Arrays.asList(options));
        // stdout and stderr are merged into server.log in the data folder, and that log is quoted
        // if startup fails.
        process = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
        // Polls up to 100 times, 100 ms apart, for about ten seconds in all. A probe socket that
        // connects is closed at once, and the constructor returns.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", HTTP_PORT)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // The process is stopped before throwing, because a constructor that throws leaves the
        // caller nothing to close.
        close();
        throw new IOException("stubs/server.py did not start: " + new String(Files.readAllBytes(new File(data, "server.log").toPath())));
    }

    /** Publishes the content source of stubs/content, with this home page, as databases in folder. */
    public static void publish(File folder, String homeHtml) throws IOException, InterruptedException {
        publish(folder, homeHtml, "mpr");
    }

    /** The same, with the database files named for another database, such as one the app does not bundle. */
    public static void publish(File folder, String homeHtml, String database) throws IOException, InterruptedException {
        // The fixed content is copied to a fresh temporary directory, so home.html can be replaced
        // without changing stubs/content.
        File source = Files.createTempDirectory("content").toFile();
        for (File file : new File("stubs/content").listFiles()) {
            Files.copy(file.toPath(), new File(source, file.getName()).toPath());
        }
        Files.write(new File(source, "home.html").toPath(), homeHtml.getBytes("UTF-8"));
        folder.mkdirs();
        // cgdbc.py reads mpr.json from the copy and writes databases into folder. Its output goes
        // to the test's console, and a nonzero exit becomes an IOException.
        if (new ProcessBuilder("python3", "stubs/cgdbc.py", new File(source, "mpr.json").getPath(), folder.getPath())
                .inheritIO().start().waitFor() != 0) {
            throw new IOException("stubs/cgdbc.py failed");
        }
        // cgdbc.py names its files mpr. For database "abc" they become abc.pdb, abc_strings.pdb
        // and abc_binaries.pdb; for the default "mpr" each file is renamed onto itself.
        for (String part : new String[] { "", "_strings", "_binaries" }) {
            new File(folder, "mpr" + part + ".pdb").renameTo(new File(folder, database + part + ".pdb"));
        }
    }

    /** Encodes the ad descriptions of a folder as ad files, with stubs/AdFiles.java. */
    public static void adFiles(File descriptions, File ads) throws IOException, InterruptedException {
        // Runs AdFiles.java as a single source file on the JVM that runs the tests, with
        // target/classes on the class path for the app's protobuf classes.
        String java = System.getProperty("java.home") + "/bin/java";
        if (new ProcessBuilder(java, "-cp", "target/classes", "stubs/AdFiles.java", descriptions.getPath(), ads.getPath())
                .inheritIO().start().waitFor() != 0) {
            throw new IOException("stubs/AdFiles.java failed");
        }
    }

    /** Posts a JSON body to the stand-in's HTTP service and returns the answer's status. */
    public int post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP_PORT + path).openConnection();
        connection.setDoOutput(true);
        // Writing to the output stream with setDoOutput true makes HttpURLConnection send a POST.
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        // getResponseCode returns error statuses such as 404 or 500 rather than throwing, so
        // callers can assert on them.
        return connection.getResponseCode();
    }

    /** The accounts the sign-in service keeps, as JSON. */
    public String accounts() throws IOException {
        File file = new File(data, "accounts.json");
        // Gives an empty JSON object while the service has not written the file.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "{}";
    }

    /** The statistics bodies the broker kept, oldest first. */
    public List<byte[]> statistics() throws IOException {
        List<byte[]> bodies = new ArrayList<byte[]>();
        // listFiles returns null until the statistics folder exists, and that case gives an empty
        // list.
        File[] files = new File(data, "statistics").listFiles();
        if (files != null) {
            // The order comes from the file names alone, so oldest-first holds only as far as
            // server.py names files in arrival order.
            Arrays.sort(files);
            for (File file : files) {
                bodies.add(Files.readAllBytes(file.toPath()));
            }
        }
        return bodies;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for exit means the next server does not start while this process is still
        // running.
        process.waitFor();
    }
}
