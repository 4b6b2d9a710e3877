package palio.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Ustawienia serwera z pliku properties: katalog instancji (instances),
 * katalog logów (logs), kodowanie odpowiedzi (charset), port HTTP (port) i port wywołań
 * zdalnych (remotePort). Ścieżki względne liczone są od katalogu pliku ustawień.
 */
public final class PalioConfig {

    private static final Properties settings = new Properties();

    private static File baseDir = new File(".");

    public static void load(final File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        baseDir = file.getAbsoluteFile().getParentFile();
    }

    private static File getDir(final String key) {
        final File dir = new File(settings.getProperty(key, key));
        return dir.isAbsolute() ? dir : new File(baseDir, dir.getPath());
    }

    public static File getInstancesDir() {
        return getDir("instances");
    }

    public static File getLogsDir() {
        return getDir("logs");
    }

    /** Port wejścia HTTP; -1, gdy serwer nie przyjmuje żądań HTTP. */
    public static int getPort() {
        return Integer.parseInt(settings.getProperty("port", "-1"));
    }

    /** Port wywołań konektorów zdalnych (remote://host:port/instancja); -1, gdy serwer ich nie przyjmuje. */
    public static int getRemotePort() {
        return Integer.parseInt(settings.getProperty("remotePort", "-1"));
    }

    public static String getCharset() {
        return settings.getProperty("charset", "UTF-8");
    }
}
