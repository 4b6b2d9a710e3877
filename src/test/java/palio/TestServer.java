package palio;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import javax.xml.parsers.DocumentBuilderFactory;

import palio.compiler.PalioCompiler;
import palio.config.InstancesConfiguration;
import palio.connectors.SQLPalioConnector;

/** Starts PalioServer on instance XML files written to a temporary folder, as a user's configuration. */
public final class TestServer {

    /** The repository connector, on a copy of the example's HSQLDB repository made by start. */
    public static final String REPOSITORY = "<connector name='palio' url='jdbc:hsqldb:file:$DIR/db/repository'>"
            + "<property name='user' value='SA'/></connector>";

    /**
     * Every log4j message of this JVM collects here. Tests find the HTTP port and instance starts
     * by searching this text.
     */
    private static final StringWriter log = new StringWriter();

    static {
        org.apache.log4j.Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%p %m%n"), log));
    }

    /** @param instances pairs of instance name and the XML inside its &lt;instance&gt; element */
    public static File start(String... instances) throws Exception {
        return startWith("", instances);
    }

    /** @param settings more lines of palio.properties, such as "remotePort=5460\n" */
    public static File startWith(String settings, String... instances) throws Exception {
        File dir = Files.createTempDirectory("palio").toFile();
        new File(dir, "instances").mkdir();
        new File(dir, "db").mkdir();
        // The path is relative to the working directory. Each start copies its own database, so
        // changes made by one test class never reach another.
        Files.copy(new File("001_solvitix/config/db/repository.script").toPath(), new File(dir, "db/repository.script").toPath());
        // Settings are appended after the defaults.
        Files.writeString(new File(dir, "palio.properties").toPath(), "instances=instances\nlogs=logs\nport=0\n" + settings);
        // Instances must have an even length; an odd count fails on instances[i + 1].
        for (int i = 0; i < instances.length; i += 2) {
            Files.writeString(new File(dir, "instances/" + instances[i] + ".xml").toPath(),
                    "<instance>" + instances[i + 1].replace("$DIR", dir.getPath()) + "</instance>");
        }
        PalioServer.main(new String[]{new File(dir, "palio.properties").getPath()});
        return dir;
    }

    /**
     * Restarts an instance as a server restart does: its repository is shut down and read again from its files,
     * and the instance is started anew from its XML file.
     */
    public static Instance restart(File dir, String name) throws Exception {
        String opened = "Instance " + name + " opened";
        // With a limit of -1, split keeps trailing empty parts, so the count is always occurrences
        // plus one, even when the text ends the log. For example, two trailing occurrences give 3
        // parts. Counting before the restart lets only a new "opened" line end the wait.
        int starts = log().split(opened, -1).length;
        ((SQLPalioConnector) PalioServer.getInstance(name).getConnector("palio")).execute("SHUTDOWN", null);
        File file = new File(dir, "instances/" + name + ".xml");
        InstancesConfiguration.startInstanceFromDOM(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getDocumentElement(), name, file.getPath());
        // After ten seconds, the loop ends whether or not the instance opened.
        for (long end = System.currentTimeMillis() + 10000; log().split(opened, -1).length == starts
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
        }
        return PalioServer.getInstance(name);
    }

    /** A form POST to the HTTP front, as a login form sends it. */
    public static HttpResponse<String> post(String path, String form) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /** A TCP port free on this machine. */
    public static int freePort() throws IOException {
        // The socket is closed on return, so another process may take the port before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits until the server log contains the text. */
    public static String awaitLog(String text, long millis) throws InterruptedException {
        // The whole log is returned even when the text never appears, so callers must check it
        // themselves.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (log().contains(text)) {
                break;
            }
        }
        return log();
    }

    public static String log() {
        synchronized (log) {
            return log.toString();
        }
    }

    /**
     * After ten seconds, the instance is looked up even if it has not opened.
     */
    public static Instance instance(String name) throws InterruptedException {
        awaitLog("Instance " + name + " opened", 10000);
        return PalioServer.getInstance(name);
    }

    /** A GET to the HTTP front this JVM started, at a path and query such as "/run?_Instance=x". */
    public static HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path));
        // HttpRequest.Builder.headers rejects an empty array as well as an odd count, so headers
        // must come as name/value pairs and the call is skipped when none are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return send(request);
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static URI uri(String path) throws InterruptedException {
        // The port comes from the first such line in the log, because port=0 lets the server pick
        // any free port.
        Matcher port = Pattern.compile("HTTP front listening on port (\\d+)").matcher(awaitLog("HTTP front", 10000));
        org.junit.jupiter.api.Assertions.assertTrue(port.find(), "no HTTP front");
        return URI.create("http://127.0.0.1:" + port.group(1) + path);
    }

    /** Runs a script in a Current of the instance, as the front runs a page, and returns what it printed. */
    public static String run(Instance instance, String script) throws PalioException {
        StringWriter out = new StringWriter();
        Instance.setCurrent(new Current(instance, null, null, new PrintWriter(out), null, "scheduler"));
        PalioCompiler.execute(PalioCompiler.compileTag(script, false));
        return out.toString();
    }

    public static String read(File file) throws IOException {
        // A missing file reads as an empty string instead of throwing.
        return file.exists() ? Files.readString(file.toPath()) : "";
    }
}
