package palio;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import palio.connectors.Connector;
import palio.connectors.SQLPalioConnector;
import palio.pelements.PObject;

import torn.omea.framework.core.OmeaContext;

/**
 * Instancja jPALIO - jedna aplikacja WWW: konektory danych, moduły,
 * kanały logów i ustawienia wczytane z pliku XML instancji.
 */
public class Instance {

    private static final ThreadLocal current = new ThreadLocal();

    public static Current getCurrent() {
        return (Current) current.get();
    }

    public static void setCurrent(final Current c) {
        current.set(c);
    }

    private final String name;
    private final HashMap connectors;
    private final HashMap modules;
    private final HashMap listeners;
    private final HashMap loggers;
    private final String language;
    private final String timezone;
    private final boolean cacheMedia, cacheCode, cacheRole, cacheUser;
    private final int runSecure;
    private final String runHost;
    private final int mediaSecure;
    private final String mediaHost;
    private final boolean redirectHTML;
    private final long sessionTimeout;
    private final boolean sessionCookies;
    private final boolean sessionStaticIP;
    private final HashMap sessionHeaders;
    private final boolean shared;
    private final Long defaultPageID;
    private final int maxAge;
    private final boolean pageStatistic;
    private final String sid;
    private final String algorithm;
    private final String datePresentation;
    private final String currencyThousand;
    private final String currencyDecimal;
    private final int currencyScale;
    private final boolean restrictExceptions;

    private final HashMap admins = new HashMap();
    private OmeaContext versionSource;
    private final HashMap objects = new HashMap();
    private final HashMap pages = new HashMap();
    private final ElementByCodeCache elementByCodeCache;

    public Instance(final String name, final HashMap connectors, final HashMap modules, final HashMap listeners,
            final HashMap loggers, final String language, final String timezone, final boolean cacheMedia,
            final boolean cacheCode, final boolean cacheRole, final boolean cacheUser, final int runSecure,
            final String runHost, final int mediaSecure, final String mediaHost, final boolean redirectHTML,
            final long sessionTimeout, final boolean sessionCookies, final boolean sessionStaticIP,
            final HashMap sessionHeaders, final boolean shared, final Long defaultPageID, final int maxAge,
            final boolean pageStatistic, final String sid, final String algorithm, final String datePresentation,
            final String currencyThousand, final String currencyDecimal, final int currencyScale,
            final boolean restrictExceptions) throws PalioException {
        this.name = name;
        this.connectors = connectors;
        this.modules = modules;
        this.listeners = listeners;
        this.loggers = loggers;
        this.language = language;
        this.timezone = timezone;
        this.cacheMedia = cacheMedia;
        this.cacheCode = cacheCode;
        this.cacheRole = cacheRole;
        this.cacheUser = cacheUser;
        this.runSecure = runSecure;
        this.runHost = runHost;
        this.mediaSecure = mediaSecure;
        this.mediaHost = mediaHost;
        this.redirectHTML = redirectHTML;
        this.sessionTimeout = sessionTimeout;
        this.sessionCookies = sessionCookies;
        this.sessionStaticIP = sessionStaticIP;
        this.sessionHeaders = sessionHeaders;
        this.shared = shared;
        this.defaultPageID = defaultPageID;
        this.maxAge = maxAge;
        this.pageStatistic = pageStatistic;
        this.sid = sid;
        this.algorithm = algorithm;
        this.datePresentation = datePresentation;
        this.currencyThousand = currencyThousand;
        this.currencyDecimal = currencyDecimal != null ? currencyDecimal : ".";
        this.currencyScale = currencyScale;
        this.restrictExceptions = restrictExceptions;
        this.elementByCodeCache = new ElementByCodeCache(this, cacheCode);

        // najpierw wszystkie konektory poznają instancję, bo init() konektora klastra szuka pozostałych
        for (Iterator i = connectors.values().iterator(); i.hasNext();) {
            ((Connector) i.next()).setInstance(this);
        }
        for (Iterator i = connectors.values().iterator(); i.hasNext();) {
            ((Connector) i.next()).init();
        }
        PalioServer.registerInstance(this);
    }

    public String getName() {
        return name;
    }

    public Connector getConnector(final String connectorName) {
        return (Connector) connectors.get(connectorName);
    }

    /** Konektor repozytorium instancji (o nazwie palio): strony, obiekty i pliki. */
    public SQLPalioConnector getDataConnector() {
        return (SQLPalioConnector) getConnector("palio");
    }

    public ElementByCodeCache getElementByCodeCache() {
        return elementByCodeCache;
    }

    /** Obiekt z tabeli p_objects. */
    public PObject getObject(final Long id) throws PalioException {
        return getElement(objects, "p_objects", id);
    }

    /** Strona z tabeli p_pages. */
    public PObject getPage(final Long id) throws PalioException {
        return getElement(pages, "p_pages", id);
    }

    private PObject getElement(final HashMap cache, final String table, final Long id) throws PalioException {
        synchronized (cache) {
            PObject element = (PObject) cache.get(id);
            if (element == null) {
                final Object[] row = getDataConnector().readLine("select code, body from " + table + " where id = ?",
                        new Object[]{id});
                if (row == null) {
                    throw new PalioException("No element " + id + " in " + table);
                }
                element = new PObject(id, (String) row[0], (String) row[1]);
                if (cacheCode) {
                    cache.put(id, element);
                }
            }
            return element;
        }
    }

    /** Kanały logów skonfigurowane w elementach &lt;logger&gt;. */
    HashMap getLoggers() {
        return loggers;
    }

    /** Sól sumy kontrolnej adresów (&lt;secure sid&gt;). */
    public String getSID() {
        return sid;
    }

    public Locale getLocale() {
        return language != null ? new Locale(language) : Locale.getDefault();
    }

    public TimeZone getTimeZone() {
        return timezone != null ? TimeZone.getTimeZone(timezone) : TimeZone.getDefault();
    }

    /** Nowy obiekt formatu daty (&lt;date presentation&gt;), bo SimpleDateFormat nie jest bezpieczny wątkowo. */
    public DateFormat getDateFormat() {
        final DateFormat format = new SimpleDateFormat(datePresentation != null ? datePresentation : Utils.palioDateFormat,
                getLocale());
        format.setTimeZone(getTimeZone());
        return format;
    }

    public int getCurrencyScale() {
        return currencyScale;
    }

    public String getCurrencyThousand() {
        return currencyThousand;
    }

    public String getCurrencyDecimal() {
        return currencyDecimal;
    }

    public Long getDefaultPageID() {
        return defaultPageID;
    }

    public int runSecure() {
        return runSecure;
    }

    public String runHost() {
        return runHost;
    }

    public int mediaSecure() {
        return mediaSecure;
    }

    public String mediaHost() {
        return mediaHost;
    }

    /** Administrator z konfiguracji (&lt;admin user password&gt;). */
    public void registerAdmin(final String login, final String password) {
        admins.put(login, password);
    }

    public void registerVersionSource(final OmeaContext context) {
        versionSource = context;
    }

    public void preloadSessions() throws PalioException {
    }

    public void preloadCode() throws PalioException {
    }

    public void preloadMedia() throws PalioException {
    }

    public void setupCluster(final int port, final String password) {
    }

    public void addClusterServer(final String host, final int port) {
    }
}
