/*
 * Keeps the running state of one web application: its connectors, compiled pages and objects,
 * media rows, users, sessions, admin logins, network listeners and task scheduler, along with the
 * settings passed to the long constructor. Every repository read goes through the connector named
 * palio. Each getter checks its HashMap while holding that map's lock, reads the row on a miss and
 * keeps the result only when the matching cache flag is set. dropCached removes entries after
 * repository changes, and the preload methods fill the maps in bulk. The constructor wires up the
 * connectors and registers the instance and its session sweep with PalioServer.
 */
package palio;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import palio.cluster.Cluster;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLPalioConnector;
import palio.pelements.PNamedElement;
import palio.pelements.PObject;
import palio.pelements.PSession;
import palio.pelements.PUser;

import torn.omea.framework.core.OmeaContext;

/**
 * Instancja jPALIO - jedna aplikacja WWW: konektory danych, moduły,
 * kanały logów i ustawienia wczytane z pliku XML instancji.
 */
public class Instance {

    /**
     * Per-thread request or task context. Scheduler.execute sets it before it runs a task object
     * and resets it to null in finally, so getCurrent returns null on any thread where nothing has
     * been set.
     */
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
    private final LinkedList startedListeners = new LinkedList();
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

    /**
     * Login mapped to the configured password string; only registerAdmin fills it and only isAdmin
     * reads it.
     */
    private final HashMap admins = new HashMap();
    /**
     * Not final: registerVersionSource may set it after construction, and it stays null until
     * then.
     */
    private OmeaContext versionSource;
    /**
     * Object id mapped to PObject. The map is also the lock for every read and write of it.
     */
    private final HashMap objects = new HashMap();
    /**
     * Page id mapped to PObject, locked like objects. dropCached empties the whole map whenever an
     * object changes.
     */
    private final HashMap pages = new HashMap();
    /**
     * Rebuilt from nothing on every dropCached, whatever the table.
     */
    private final ElementByCodeCache elementByCodeCache;
    /** Elementy (11 - użytkownicy) według typu i identyfikatora oraz typu i nazwy. */
    private final HashMap elements = new HashMap();
    /**
     * Session id mapped to PSession. Every access locks the map itself.
     */
    private final HashMap sessions = new HashMap();
    /**
     * Media id mapped to the whole MEDIA_SQL row.
     */
    private final HashMap media = new HashMap();
    /**
     * Stays null until setupCluster succeeds.
     */
    private Cluster cluster;
    private final Scheduler scheduler = new Scheduler(this);

    /**
     * Ends in "where " so that loadUser can append its own condition. The column order is the same
     * as the PUser constructor arguments row[0]..row[9].
     */
    private static final String USER_SQL = "select id, login, password, expire_date, expire_sessions, max_sessions,"
            + " session_timeout, last_login, last_wrong_login, status from p_users where ";
    /**
     * Column order matters: row[1] is the id, which preloadMedia uses as the map key.
     */
    private static final String MEDIA_SQL = "select file_name, id, last_updated, doc_size, content from p_media";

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
        // A null decimal separator falls back to "."; a null thousands separator stays null.
        this.currencyDecimal = currencyDecimal != null ? currencyDecimal : ".";
        this.currencyScale = currencyScale;
        this.restrictExceptions = restrictExceptions;
        // Built only after every field is assigned, and given the cacheCode flag.
        this.elementByCodeCache = new ElementByCodeCache(this, cacheCode);

        // najpierw wszystkie konektory poznają instancję, bo init() konektora klastra szuka pozostałych
        for (Iterator i = connectors.values().iterator(); i.hasNext();) {
            ((Connector) i.next()).setInstance(this);
        }
        for (Iterator i = connectors.values().iterator(); i.hasNext();) {
            ((Connector) i.next()).init();
        }
        // Registration happens only after every connector's init() has returned without an
        // exception.
        PalioServer.registerInstance(this);
        // The value 60000 matches the once-a-minute sweep described on removeExpiredSessions.
        PalioServer.registerMethod(this, "removeExpiredSessions", this, 60000);
    }

    public String getName() {
        return name;
    }

    /** Konektory instancji: nazwa -&gt; Connector. */
    public Map getConnectors() {
        // Read-only view of the live map. Calling put or remove on it throws
        // UnsupportedOperationException.
        return java.util.Collections.unmodifiableMap(connectors);
    }

    public Connector getConnector(final String connectorName) {
        return (Connector) connectors.get(connectorName);
    }

    /** Konektor repozytorium instancji (o nazwie palio): strony, obiekty i pliki. */
    public SQLPalioConnector getDataConnector() {
        // Returns null when no connector is named palio. A connector of another type causes a
        // ClassCastException here, which is why Scheduler checks instanceof before it calls this.
        return (SQLPalioConnector) getConnector("palio");
    }

    /** Konektor tabel systemowych: użytkownicy, role i sesje (ten sam, o nazwie palio). */
    public PalioConnectable getPalioConnector() {
        return (PalioConnectable) getConnector("palio");
    }

    public ElementByCodeCache getElementByCodeCache() {
        return elementByCodeCache;
    }

    /** Obiekt z tabeli p_objects. */
    public PObject getObject(final Long id) throws PalioException {
        return getElement(objects, "p_objects", id);
    }

    /** Strona z tabeli p_pages; strona z obiektem treści (body_id) ma treść tego obiektu. */
    public PObject getPage(final Long id) throws PalioException {
        return getElement(pages, "p_pages", id);
    }

    /** Źródło wierszy (id, code, body) tabeli elementów: strony biorą treść obiektu wskazanego przez body_id. */
    private static String elements(final String table) {
        // Other tables are used as they stand. For p_pages, a subquery aliased p_pages takes the
        // place of the table, so the callers' "where id = ?" and column lists still apply. For
        // example, a page with body_id 5 gets the body of object 5.
        return !"p_pages".equals(table) ? table : "(select p.id, p.code, case when p.body_id is null then p.body"
                + " else o.body end body from p_pages p left join p_objects o on o.id = p.body_id) p_pages";
    }

    private PObject getElement(final HashMap cache, final String table, final Long id) throws PalioException {
        // The lock is held through the database read, so two threads that miss the same id while
        // caching is on end up sharing one PObject. It also means loads from one table run one at
        // a time.
        synchronized (cache) {
            PObject element = (PObject) cache.get(id);
            if (element == null) {
                final Object[] row = getDataConnector().readLine(
                        "select code, body from " + elements(table) + " where id = ?", new Object[]{id});
                // Unlike getMedia and getUser, a missing row throws instead of returning null.
                if (row == null) {
                    throw new PalioException("No element " + id + " in " + table);
                }
                element = new PObject(id, (String) row[0], (String) row[1]);
                // When cacheCode is off, every call reads and builds a new PObject.
                if (cacheCode) {
                    cache.put(id, element);
                }
            }
            return element;
        }
    }

    /** Plik z tabeli p_media: nazwa, id, data zmiany, rozmiar i treść; trzymany w pamięci przy &lt;cache media&gt;. */
    public Object[] getMedia(final Long id) throws PalioException {
        synchronized (media) {
            Object[] row = (Object[]) media.get(id);
            // A missing id is not stored, so it is queried again on every call.
            if (row == null) {
                row = getDataConnector().readLine(MEDIA_SQL + " where id = ?", new Object[]{id});
                if (row != null && cacheMedia) {
                    media.put(id, row);
                }
            }
            return row;
        }
    }

    /** Użytkowników (typ 11) tylko przy &lt;cache user&gt;. */
    public void addToCache(final int type, final PNamedElement element, final Long id, final String name) {
        // Only users depend on cacheUser; every other type is always cached. For example, type 11,
        // id 42 and name "admin" are stored under the keys "11#42" and "11:admin".
        if (type == 11 && !cacheUser) {
            return;
        }
        synchronized (elements) {
            elements.put(type + "#" + id, element);
            elements.put(type + ":" + name, element);
        }
    }

    /** Użytkownik o danym loginie, z pamięci lub z repozytorium; null, gdy go nie ma. */
    public PUser getUser(final String login) throws PalioException {
        synchronized (elements) {
            final PUser user = (PUser) elements.get("11:" + login);
            // After a login change, the old name key can still point to the renamed user. The
            // equals check then fails and the user is reloaded by the new login.
            return user != null && user.getName().equals(login) ? user : loadUser("login = ?", login);
        }
    }

    public PUser getUser(final Long id) throws PalioException {
        synchronized (elements) {
            final PUser user = (PUser) elements.get("11#" + id);
            // The id key stays valid across renames, so there is no name check here.
            return user != null ? user : loadUser("id = ?", id);
        }
    }

    /** Wczytuje użytkownika z rolami; ten już wczytany (np. po zmianie loginu) zostaje jedynym obiektem. */
    private PUser loadUser(final String where, final Object key) throws PalioException {
        final Object[] row = getDataConnector().readLine(USER_SQL + where, new Object[]{key});
        if (row == null) {
            return null;
        }
        // Called while getUser holds the elements lock. When this id is already cached, that
        // object is kept and the row supplies only its id. It is then registered again under its
        // current name.
        PUser user = (PUser) elements.get("11#" + row[0]);
        if (user == null) {
            // The role rows (role_id, region_id) of this user are copied into a new LinkedList
            // that is handed to PUser.
            user = new PUser(this, (Long) row[0], (String) row[1], (byte[]) row[2], (java.util.Date) row[3],
                    (Long) row[4], (Long) row[5], (Long) row[6], (java.util.Date) row[7], (java.util.Date) row[8],
                    (String) row[9], new LinkedList(getDataConnector().read(
                            "select role_id, region_id from p_user_roles where user_id = ?", new Object[]{row[0]})));
        }
        // With cacheUser off this does nothing, so every lookup builds a new PUser.
        addToCache(11, user, user.getID(), user.getName());
        return user;
    }

    public PSession getSession(final Long id) {
        synchronized (sessions) {
            return (PSession) sessions.get(id);
        }
    }

    public void addSession(final PSession session) {
        synchronized (sessions) {
            sessions.put(session.getID(), session);
        }
    }

    public void removeSession(final Long id) {
        synchronized (sessions) {
            sessions.remove(id);
        }
    }

    /** Zamyka sesje, których czas minął (co minutę). */
    private void removeExpiredSessions() throws PalioException {
        final Object[] open;
        synchronized (sessions) {
            // Only a copy is taken under the lock. logout then runs outside it, so the map can
            // change during the loop without disturbing the iteration.
            open = sessions.values().toArray();
        }
        for (int i = 0; i < open.length; i++) {
            if (((PSession) open[i]).isExpired()) {
                ((PSession) open[i]).logout(true);
            }
        }
    }

    /** Czas sesji w minutach (&lt;session timeout&gt;), -1 gdy bez limitu. */
    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public boolean isSessionCookies() {
        return sessionCookies;
    }

    public boolean isSessionStaticIP() {
        return sessionStaticIP;
    }

    /** Nagłówek HTTP -&gt; kolumna P_SESSIONS (&lt;session&gt;&lt;header name column&gt;) lub null. */
    public HashMap getSessionHeaders() {
        return sessionHeaders;
    }

    public Cluster getCluster() {
        return cluster;
    }

    /** Kanały logów skonfigurowane w elementach &lt;logger&gt;. */
    HashMap getLoggers() {
        return loggers;
    }

    /** Sól sumy kontrolnej adresów (&lt;secure sid&gt;). */
    public String getSID() {
        return sid;
    }

    /** Algorytm skrótu haseł (&lt;secure algorithm&gt;). */
    public String getAlgorithm() {
        return algorithm;
    }

    public Locale getLocale() {
        // A new Locale is made on each call; a null language means the JVM default.
        return language != null ? new Locale(language) : Locale.getDefault();
    }

    public TimeZone getTimeZone() {
        return timezone != null ? TimeZone.getTimeZone(timezone) : TimeZone.getDefault();
    }

    /** Nowy obiekt formatu daty (&lt;date presentation&gt;), bo SimpleDateFormat nie jest bezpieczny wątkowo. */
    public DateFormat getDateFormat() {
        // Falls back to Utils.palioDateFormat when no pattern is configured, then sets the
        // instance's time zone on the new object.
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

    public boolean isAdmin(final String login, final String password) {
        // Returns false for a null password and for an unknown login, because get returns null and
        // "x".equals(null) is false.
        return password != null && password.equals(admins.get(login));
    }

    /** Uruchamia usługi sieciowe (&lt;listener&gt;, &lt;designer&gt;, &lt;writer&gt;): klasa z właściwości class,
     * konstruktor (Instance, Properties); błąd trafia do logu, a instancja działa dalej. */
    public void startListeners() {
        for (Iterator i = listeners.entrySet().iterator(); i.hasNext();) {
            // The key is the listener's name and the value holds its settings, including "class".
            final Map.Entry listener = (Map.Entry) i.next();
            final Properties properties = (Properties) listener.getValue();
            try {
                // The class needs a public constructor taking (Instance, Properties). Only objects
                // built without an exception are added to startedListeners.
                final Object started = Class.forName(properties.getProperty("class"))
                        .getConstructor(Instance.class, Properties.class).newInstance(this, properties);
                synchronized (startedListeners) {
                    startedListeners.add(started);
                }
            } catch (Exception | LinkageError e) {
                Logger.error(this, "Cannot start listener " + listener.getKey() + " (" + properties.getProperty("class")
                        + ")", e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }

    /** Harmonogram zadań instancji (P_TASKS). */
    public Scheduler getScheduler() {
        return scheduler;
    }

    /** Zatrzymuje harmonogram zadań i uruchomione usługi sieciowe, które mają metodę close(). */
    public void closeListeners() {
        // The scheduler stops first, then each started listener.
        scheduler.close();
        synchronized (startedListeners) {
            for (Iterator i = startedListeners.iterator(); i.hasNext();) {
                final Object listener = i.next();
                try {
                    // Listeners without a public no-argument close() throw NoSuchMethodException,
                    // which the next line ignores.
                    listener.getClass().getMethod("close").invoke(listener);
                } catch (NoSuchMethodException e) {
                } catch (Exception e) {
                    Logger.error(this, "Cannot close listener " + listener, e);
                }
            }
            // Cleared so that a second call does not close the same objects again.
            startedListeners.clear();
        }
    }

    public void registerVersionSource(final OmeaContext context) {
        versionSource = context;
    }

    /** Źródło wersji z &lt;versioner&gt;&lt;source&gt;: klient usługi palio.versioner-sql innego serwera; null bez niego. */
    public OmeaContext getVersionSource() {
        return versionSource;
    }

    /** Otwiera sesje zapisane w P_SESSIONS; instancja bez repozytorium nie ma sesji. */
    public void preloadSessions() throws PalioException {
        // No connector named palio means no sessions to load.
        if (getDataConnector() == null) {
            return;
        }
        for (Iterator i = getDataConnector().read("select id, session_key, user_id, client_ip from p_sessions", null)
                .iterator(); i.hasNext();) {
            final Object[] row = (Object[]) i.next();
            // A null user_id gives a session without a user. A non-null one goes through
            // getUser(Long), which may load and cache that user.
            new PSession(this, (Long) row[0], (String) row[1], row[2] != null ? getUser((Long) row[2]) : null,
                    (String) row[3]);
        }
    }

    /** Kompiluje wszystkie strony i obiekty. */
    public void preloadCode() throws PalioException {
        preload(objects, "p_objects");
        preload(pages, "p_pages");
    }

    private void preload(final HashMap cache, final String table) throws PalioException {
        // Fills the map no matter what cacheCode is set to.
        final List rows = getDataConnector().read("select id, code, body from " + elements(table), null);
        for (Iterator i = rows.iterator(); i.hasNext();) {
            final Object[] row = (Object[]) i.next();
            synchronized (cache) {
                // Locks for each row, so lookups can run between inserts.
                cache.put(row[0], new PObject((Long) row[0], (String) row[1], (String) row[2]));
            }
        }
    }

    public void preloadMedia() throws PalioException {
        for (Iterator i = getDataConnector().read(MEDIA_SQL, null).iterator(); i.hasNext();) {
            final Object[] row = (Object[]) i.next();
            synchronized (media) {
                // Keyed by row[1], the id column, which is the key getMedia uses.
                media.put(row[1], row);
            }
        }
    }

    /**
     * Zapomina element zmieniony w repozytorium (tabela p_objects, p_pages lub p_media): obiekt lub stronę
     * (z obiektem także strony) skompiluje, a plik przeczyta przy następnym użyciu; kody elementów czyta na nowo.
     */
    public void dropCached(final String table, final Long id) {
        // Table names are matched without regard to case, and any name other than p_objects or
        // p_pages selects the media map.
        final HashMap cache = "p_objects".equalsIgnoreCase(table) ? objects
                : "p_pages".equalsIgnoreCase(table) ? pages : media;
        synchronized (cache) {
            cache.remove(id);
        }
        // Pages can take their body from an object through body_id, so every page is dropped when
        // any object changes.
        if (cache == objects) {
            // strony z treścią tego obiektu skompilują ją na nowo
            synchronized (pages) {
                pages.clear();
            }
        }
        elementByCodeCache.clear();
    }

    public void setupCluster(final int port, final String password) {
        try {
            // Binds the port and starts the receiving thread. A bind failure is rethrown as
            // IllegalArgumentException that keeps the IOException as its cause.
            cluster = new Cluster(this, port, password);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open cluster port " + port, e);
        }
    }

    public void addClusterServer(final String host, final int port) {
        // Must come after setupCluster; until then cluster is null.
        cluster.addServer(host, port);
    }
}
