package palio;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/** Starts PalioServer on instance XML files written to a temporary folder, as a user's configuration. */
public final class TestServer {

    private static final StringWriter log = new StringWriter();

    static {
        org.apache.log4j.Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%p %m%n"), log));
    }

    /** @param instances pairs of instance name and the XML inside its &lt;instance&gt; element */
    public static File start(String... instances) throws Exception {
        File dir = Files.createTempDirectory("palio").toFile();
        new File(dir, "instances").mkdir();
        Files.writeString(new File(dir, "palio.properties").toPath(), "instances=instances\nlogs=logs\n");
        for (int i = 0; i < instances.length; i += 2) {
            Files.writeString(new File(dir, "instances/" + instances[i] + ".xml").toPath(),
                    "<instance>" + instances[i + 1].replace("$DIR", dir.getPath()) + "</instance>");
        }
        PalioServer.main(new String[]{new File(dir, "palio.properties").getPath()});
        return dir;
    }

    /** Waits until the server log contains the text. */
    public static String awaitLog(String text, long millis) throws InterruptedException {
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

    public static Instance instance(String name) throws InterruptedException {
        awaitLog("Instance " + name + " opened", 10000);
        return PalioServer.getInstance(name);
    }

    public static String read(File file) throws IOException {
        return file.exists() ? Files.readString(file.toPath()) : "";
    }
}
