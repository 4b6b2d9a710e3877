/*
 * Finds instance configuration files in a directory that is set once, derives an instance name
 * from a file name, and builds a running Instance from a DOM element. setInstancesDir must be
 * called before getAllFiles, which reads the stored directory without a null check.
 * startInstanceFromDOM reads the session, cache, URL, locale, date, currency, page, exceptions and
 * secure settings and the connector, listener, designer, writer, module and logger elements. It
 * then constructs the Instance, applies the preload, admin, versioner and cluster features in that
 * order, starts listeners and reloads the scheduler. Any failure is logged inside the runnable and
 * never reaches the caller.
 */
package palio.config;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.Connector;
import palio.services.portal.agents.VersionerMetaData;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.utils.Threads;

public class InstancesConfiguration {

    /**
     * Null until setInstancesDir runs; getAllFiles dereferences it, so it must not be called
     * before the directory is set.
     */
    private static File instancesDir = null;

    public static void setInstancesDir(final File file) {
        // These checks run only when assertions are enabled: the path may not exist yet, but if it
        // exists it must be a directory.
        assert file != null && (!file.exists() || file.isDirectory());
        // The directory is meant to be assigned once; a second call trips this assertion rather
        // than silently replacing the first value.
        assert instancesDir == null;
        instancesDir = file;
        Logger.info("Setting instances directory to: " + instancesDir);
    }

    public static File[] getAllFiles() {
        // A missing directory is not an error here: it is logged as a warning and yields an empty
        // array, so callers start no instances.
        if(!instancesDir.exists()) {
            Logger.warn("Instances directory does not exist: " + instancesDir);
            return new File[0];
        }
        return instancesDir.listFiles(new FileFilter() {
            public boolean accept(final File pathname) {
                // String.matches tests the whole name and is case-sensitive, so "shop.xml" is
                // accepted while "shop.xml.bak" and "SHOP.XML" are rejected.
                return pathname.getName().matches(".*\\.xml");
            }
        });
    }

    /**
     * Strips a short extension and otherwise keeps the name unchanged: for "shop.xml" the length
     * is 8 and lastDot is 4, none of the checks below fire, and "shop" is returned. "data.backup"
     * has lastDot 4 < 11 - 5, so the whole name is kept.
     */
    public static String getDefaultInstanceName(final File configFile) {
        final String path = configFile.getName();
        final int length = path.length();
        final int lastDot = path.lastIndexOf('.');
        // name has no .
        if(lastDot == -1) {
            return path;
        }
        // name starts with its only .
        if(lastDot == 0) {
            return path;
        }
        // extension longer than four characters
        if(lastDot < length - 5) {
            // Boundary example: "abc.html" has length 8 and lastDot 3, and 3 < 3 is false, so a
            // four-character extension is still removed.
            return path;
        }
        // name ends with .
        if(lastDot == length - 1) {
            return path;
        }
        return path.substring(0, lastDot);
    }

    public static void startInstanceFromDOM(final Element instance, final String instanceName, final String sourceDescription) {
        // The name passed here labels the loader with the instance name, and everything below runs
        // inside the Runnable, so errors surface only through Logger.
        Threads.startAsynchronous("jPALIO - Instance loader, name: " + instanceName, false, new Runnable() {
            public void run() {
                try {

                    // Only the presence of a shared element matters; its attributes and content
                    // are not read.
                    boolean shared = ConfigurationUtils.getElement(instance, "shared") != null;

                    // read session elements
                    final Element sessionTmp = ConfigurationUtils.getElement(instance, "session");
                    // The returned array is indexed in the same order as the requested names, so
                    // session[0] is timeout, session[1] cookies and session[2] staticIP.
                    final String[] session = ConfigurationUtils.getAttributes(sessionTmp, new String[]{
                        "timeout", "cookies", "staticIP"
                    });
                    // -1 stands for no configured timeout; a non-numeric value throws
                    // NumberFormatException, which the outer catch logs, and the instance is then
                    // not created.
                    final long sessionTimeOut = ConfigurationUtils.isFilled(session[0]) ?
                        Long.parseLong(session[0]) : -1L;
                    // Cookies and static IP both default to false when their attribute is empty,
                    // and otherwise follow ConfigurationUtils.parseBoolean.
                    final boolean sessionCookies = (ConfigurationUtils.isFilled(session[1])) && ConfigurationUtils.parseBoolean(session[1]);
                    final boolean sessionStaticIP = (ConfigurationUtils.isFilled(session[2])) ?
                        ConfigurationUtils.parseBoolean(session[2]) : false;
                    // headers stays null when getElements returns null; otherwise it maps each
                    // header name to its column attribute, and a repeated name keeps the last one.
                    HashMap headers = null;
                    Iterator headersTmp = ConfigurationUtils.getElements(sessionTmp, "header");
                    if(headersTmp != null) {
                        headers = new HashMap();
                        while(headersTmp.hasNext()) {
                            final Element header = (Element) headersTmp.next();
                            headers.put(header.getAttribute("name"), header.getAttribute("column"));
                        }
                    }

                    // read cache elements
                    final String[] cache = ConfigurationUtils.getAttributes(ConfigurationUtils.getElement(instance,
                            "cache"), new String[]{
                            "media", "source", "code", "role", "user"
                        });
                    // Each cache flag defaults to true and changes only when its attribute is
                    // filled; Boolean.valueOf gives true only for "true" in any letter case, so
                    // "yes" turns caching off.
                    boolean cacheMedia = true;
                    boolean cacheCode = true;
                    boolean cacheRole = true;
                    boolean cacheUser = true;
                    if(ConfigurationUtils.isFilled(cache[0])) {
                        cacheMedia = Boolean.valueOf(cache[0]).booleanValue();
                    }
                    if(ConfigurationUtils.isFilled(cache[1])) {
                        cacheCode = Boolean.valueOf(cache[1]).booleanValue();
                    }
                    if(ConfigurationUtils.isFilled(cache[2])) {
                        cacheCode = Boolean.valueOf(cache[2]).booleanValue();
                    }
                    if(ConfigurationUtils.isFilled(cache[3])) {
                        cacheRole = Boolean.valueOf(cache[3]).booleanValue();
                    }
                    if(ConfigurationUtils.isFilled(cache[4])) {
                        cacheUser = Boolean.valueOf(cache[4]).booleanValue();
                    }

                    // Read URL elements
                    final String URL[] = ConfigurationUtils.getAttributes(ConfigurationUtils.getElement(instance,
                            "URL"), new String[]{
                            "runSecure", "runHost", "mediaSecure", "mediaHost", "redirectHTML"
                        });

                    // Read standard data elements
                    final String[] locale = ConfigurationUtils.getAttributes(ConfigurationUtils.getElement(instance,
                            "locale"), new String[]{"language", "timezone"});
                    final String[] date = ConfigurationUtils.getAttributes(ConfigurationUtils.getElement(instance,
                            "date"), new String[]{"presentation"});
                    final String[] currency = ConfigurationUtils.getAttributes(ConfigurationUtils.getElement(instance,
                            "currency"), new String[]{"thousand", "decimal", "scale"});
                    // Currency scale defaults to 2 decimal places when the attribute is empty.
                    final int scale = ConfigurationUtils.isFilled(currency[2]) ? Integer.parseInt(currency[2]) : 2;

                    // read page settings
                    final String[] page = ConfigurationUtils.getAttributes(ConfigurationUtils.getElement(instance,
                            "page"), new String[]{"default", "max-age", "statistic"});
                    // Without attributes the default page id is 1, max-age is 3 and page
                    // statistics are off.
                    final Long defId = ConfigurationUtils.isFilled(page[0]) ? new Long(page[0]) : new Long(1L);
                    final int maxAge = ConfigurationUtils.isFilled(page[1]) ? Integer.parseInt(page[1]) : 3;
                    final boolean pageStatistic = (ConfigurationUtils.isFilled(page[2])) && Boolean.valueOf(page[2]).booleanValue();

                    // read exceptions settings
                    final String[] exceptions = ConfigurationUtils.getAttributes(ConfigurationUtils.getElement(instance,
                            "exceptions"), new String[]{"restrict"});
                    // Exception restriction is enabled only by an explicit "true".
                    final boolean restrictExceptions = (ConfigurationUtils.isFilled(exceptions[0])) && Boolean.valueOf(exceptions[0]).booleanValue();

                    // read secure element
                    final String[] secure = ConfigurationUtils.getAttributes(ConfigurationUtils.getElement(instance,
                            "secure"), new String[]{"sid", "algorithm"});

                    // Process connectors
                    final HashMap connectors = new HashMap();
                    // Connectors are keyed by their name attribute; a later connector with the
                    // same name replaces the earlier one in the map.
                    final Iterator connectorsTmp = ConfigurationUtils.getElements(instance, "connector");
                    if(connectorsTmp != null) {
                        while(connectorsTmp.hasNext()) {
                            final Element connectorTmp = (Element) connectorsTmp.next();
                            final String[] connectorTmpA = ConfigurationUtils.getAttributes(connectorTmp, new String[]{
                                "class", "name", "url", "refresh", "traceRead", "traceWrite", "traceExecute"
                            });
                            Class connectorClass = null;
                            // With no class attribute, connectorClass stays null and that null is
                            // handed to Connector.getConnector.
                            if(ConfigurationUtils.isFilled(connectorTmpA[0])) {
                                try {
                                    // The class name is tried as given first, then with the
                                    // palio.connectors prefix, so class="Foo" resolves to
                                    // palio.connectors.Foo when no top-level Foo exists. If both
                                    // lookups fail, the thrown PalioException carries the first
                                    // lookup's exception.
                                    connectorClass = Class.forName(connectorTmpA[0]);
                                }// if connector not found try search in palio.connectors package
                                catch(final ClassNotFoundException e) {
                                    try {
                                        connectorClass = Class.forName("palio.connectors." + connectorTmpA[0]);
                                    }// if it is not there neither just throw exception
                                    catch(final ClassNotFoundException ee) {
                                        throw new PalioException(connectorTmpA[0] + " not found.", e);
                                    }
                                }
                            }
                            // create connector object
                            connectors.put(connectorTmpA[1], Connector.getConnector(connectorClass, connectorTmpA[1],
                                    connectorTmpA[2], ConfigurationUtils.getProperties(connectorTmp),
                                    ConfigurationUtils.isFilled(connectorTmpA[3]) ? Integer.parseInt(connectorTmpA[3]) : 0,
                                    ConfigurationUtils.isFilled(connectorTmpA[4]) && Boolean.valueOf(connectorTmpA[4]).booleanValue(),
                                    ConfigurationUtils.isFilled(connectorTmpA[5]) && Boolean.valueOf(connectorTmpA[5]).booleanValue(),
                                    ConfigurationUtils.isFilled(connectorTmpA[6]) && Boolean.valueOf(connectorTmpA[6]).booleanValue()));
                        }
                    }
                    // Process listeners
                    final HashMap listeners = new HashMap();
                    // Listeners, designers and writers share one map keyed by name, filled in that
                    // order, so a designer or writer reusing a listener's name replaces it.
                    final Iterator listenersTmp = ConfigurationUtils.getElements(instance, "listener");
                    if(listenersTmp != null) {
                        while(listenersTmp.hasNext()) {
                            final Element listenerTmp = (Element) listenersTmp.next();
                            // create listener object
                            listeners.put(listenerTmp.getAttribute("name"), ConfigurationUtils.createPropertiesForService(listenerTmp, null));
                        }
                    }
                    // Designers differ from plain listeners only in the service class passed to
                    // createPropertiesForService; listeners pass null there.
                    final Iterator designersTmp = ConfigurationUtils.getElements(instance, "designer");
                    if(designersTmp != null) {
                        while(designersTmp.hasNext()) {
                            final Element designerTmp = (Element) designersTmp.next();
                            // create listener object
                            listeners.put(designerTmp.getAttribute("name"), ConfigurationUtils.createPropertiesForService(
                                    designerTmp, "palio.listeners.DesignerService"));
                        }
                    }
                    // Writers are stored the same way with palio.listeners.WriterService as their
                    // service class.
                    final Iterator writersTmp = ConfigurationUtils.getElements(instance, "writer");
                    if(writersTmp != null) {
                        while(writersTmp.hasNext()) {
                            final Element writerTmp = (Element) writersTmp.next();
                            // create writer object
                            listeners.put(writerTmp.getAttribute("name"), ConfigurationUtils.createPropertiesForService(
                                    writerTmp, "palio.listeners.WriterService"));
                        }
                    }
                    // Process modules
                    final HashMap modules = new HashMap();
                    // Each module is kept as its raw Properties under its name attribute.
                    final Iterator modulesTmp = ConfigurationUtils.getElements(instance, "module");
                    if(modulesTmp != null) {
                        while(modulesTmp.hasNext()) {
                            final Element moduleTmp = (Element) modulesTmp.next();
                            modules.put(moduleTmp.getAttribute("name"), ConfigurationUtils.getProperties(moduleTmp));
                        }
                    }
                    // Process loggers
                    final HashMap loggers = new HashMap();
                    final Iterator loggersTmp = ConfigurationUtils.getElements(instance, "logger");
                    if(loggersTmp != null) {
                        while(loggersTmp.hasNext()) {
                            final Element loggerTmp = (Element) loggersTmp.next();
                            final String[] loggerTmpA = ConfigurationUtils.getAttributes(loggerTmp, new String[]{
                                "name", "dir", "pattern", "level"
                            });
                            // A logger with no name cannot be keyed in the map, so it is skipped
                            // without creating anything.
                            if(!ConfigurationUtils.isFilled(loggerTmpA[0])) {
                                // logger without a name is skipped
                                continue;
                            }
                            Logger.debug("logger: " + loggerTmpA[0]);
                            // Empty dir, pattern and level attributes are passed as null rather
                            // than as empty strings.
                            loggers.put(
                                    loggerTmpA[0],
                                    Logger.createLogger(instanceName, loggerTmpA[0],
                                            ConfigurationUtils.isFilled(loggerTmpA[1]) ? loggerTmpA[1] : null,
                                            ConfigurationUtils.isFilled(loggerTmpA[2]) ? loggerTmpA[2] : null,
                                            ConfigurationUtils.isFilled(loggerTmpA[3]) ? loggerTmpA[3] : null));
                        }
                    }
                    // Create instance
                    final Instance _instance = new Instance(instanceName, connectors, modules, listeners, loggers,
                            locale[0], locale[1], cacheMedia, cacheCode, cacheRole, cacheUser, ConfigurationUtils.isFilled(URL[0]) ? Integer
                                    .parseInt(URL[0]) : 0, URL[1], ConfigurationUtils.isFilled(URL[2]) ? Integer.parseInt(URL[2])
                                    : 0, URL[3], ConfigurationUtils.isFilled(URL[4]) && Boolean.valueOf(URL[4]).booleanValue(),
                            sessionTimeOut, sessionCookies, sessionStaticIP, headers, shared, defId, maxAge, pageStatistic,
                            secure[0], secure[1], date[0], currency[0], currency[1], scale, restrictExceptions);

                    // process optional features (optional sub elements)
                    feature_preloading(instance, _instance);
                    // The features run after construction and before listeners start; an exception
                    // in any of them skips the remaining features, startListeners and the
                    // scheduler reload.
                    feature_admin(instance, _instance);
                    feature_versioner(instance, _instance);
                    feature_clusters(instance, _instance);
                    // Listeners start only once every feature has been applied, so they see the
                    // preloaded and clustered instance.
                    _instance.startListeners();
                    _instance.getScheduler().reload();

                    // This success message is logged only when every preceding step finished
                    // without throwing.
                    Logger.info(new StringBuffer(56).append("Instance ").append(instanceName)
                            .append(" opened from ").append(sourceDescription).toString());

                    // exception catching and logging
                } catch(Throwable ex) {
                    // Throwable is caught so that even errors end up in the log; the cause is
                    // logged as well because wrapped exceptions carry the real failure there.
                    Logger.error("Error during creating instance " + instanceName, ex);
                    if(ex.getCause() != null) {
                        Logger.error("Error during creating instance " + instanceName, ex.getCause());
                    }
                }
            }
        });
    }

    /** Method that process ADMIN element (if exists) in instance configuration
     * @param element in which search for admin tag(s)
     * @param instance to set users to */
    private static void feature_admin(final Element element, final Instance instance) {
        // Each admin element registers one user; several admin elements register several users.
        final Iterator admins = ConfigurationUtils.getElements(element, "admin");
        if(admins != null) {
            while(admins.hasNext()) {
                final Element admin = (Element) admins.next();
                final String[] attributes = ConfigurationUtils.getAttributes(admin, new String[]{"user", "password"});
                final String login = attributes[0];
                final String password = attributes[1];
                // An entry missing either the user or the password is skipped with an info message
                // instead of failing the whole instance.
                if(login == null || login.length() <= 0 || password == null || password.length() <= 0) {
                    Logger.info("Ignored admin user request for instance: " + instance.getName());
                    continue;
                }
                instance.registerAdmin(login, password);
            }
        }
    }

    /** Method that process PRELOAD element (if exists) in instance configuration
     * @param element in which search for preload tag(s)
     * @param instance to set preloading to
     * @throws palio.PalioException in a case of problems when reading values or invalid operation */
    private static void feature_preloading(final Element element, final Instance instance) throws PalioException {
        // read preload settings
        final String[] attributes = ConfigurationUtils.getAttributes(ConfigurationUtils.getElement(element, "preload"),
                new String[]{"all", "code", "media", "sessions"});
        // all defaults to false; code and media fall back to it, but sessions defaults to true on
        // its own. For example, all="true" code="false" preloads sessions and media but not code.
        final boolean preloadAll = ConfigurationUtils.isFilled(attributes[0]) && Boolean.valueOf(attributes[0]).booleanValue();
        final boolean preloadCode = ConfigurationUtils.isFilled(attributes[1]) ? Boolean.valueOf(attributes[1])
                .booleanValue() : preloadAll;
        final boolean preloadMedia = ConfigurationUtils.isFilled(attributes[2]) ? Boolean.valueOf(attributes[2])
                .booleanValue() : preloadAll;
        final boolean preloadSessions = ConfigurationUtils.isFilled(attributes[3]) ? Boolean.valueOf(attributes[3])
                .booleanValue() : true;
        // make actions
        if(preloadSessions) {
            instance.preloadSessions();
        }
        if(preloadCode) {
            instance.preloadCode();
        }
        if(preloadMedia) {
            instance.preloadMedia();
        }
    }

    /** 
     * Method that process Versioner element (if exists) in instance configuration
     * @param element in which search for versioner tag
     * @param instance to register the version source in
     */
    private static void feature_versioner(Element element, Instance instance) {
        Element versioner = ConfigurationUtils.getElement(element, "versioner");
        // Without a versioner element, or one lacking a source child, no version source is
        // registered and no error is raised.
        if(versioner == null) {
            return;
        }
        Element source = ConfigurationUtils.getElement(versioner, "source");
        if(source == null) {
            return;
        }

        // url format: [user@]host[:port]/target
        String url = source.getAttribute("url");
        String userTmp = null;
        String host;
        String port = null;
        String target;

        // Trace for "user@host:1234/db": indexUser 4, indexPort 9, indexTarget 14, giving user
        // "user", host "host", port "1234" and target "db".
        int indexUser = url.indexOf('@');
        int indexPort = url.indexOf(':');
        int indexTarget = url.indexOf('/');
        // With no slash the target position is the string end, so the target computed below is the
        // empty string.
        if(indexTarget < 0) {
            indexTarget = url.length();
        }
        // A colon after the first slash belongs to the target, so "host/a:b" is read as host
        // "host" with no port.
        if(indexPort > indexTarget) {
            indexPort = -1;
        }

        if(indexUser > -1) {
            userTmp = url.substring(0, indexUser);
        }

        if(indexPort > -1) {
            // When there is no '@', indexUser is -1 and indexUser + 1 is 0, so the host starts at
            // the beginning of the url.
            host = url.substring(indexUser + 1, indexPort);
            port = url.substring(indexPort + 1, indexTarget);
        } else {
            host = url.substring(indexUser + 1, indexTarget);
        }

        final Properties prop = ConfigurationUtils.getProperties(source);

        // A user given in the url takes precedence; the user property is consulted only when the
        // url has none.
        if(userTmp == null) {
            userTmp = prop.getProperty("user");
        }
        target = url.substring(Math.min(indexTarget + 1, url.length()));

        final String password = prop.getProperty("password");
        final String user = userTmp;
        // Port 5465 is used when the url gives none; a non-numeric port throws
        // NumberFormatException out of this method.
        final DefaultClient client = new DefaultClient(host, port != null ? Integer.parseInt(port) : 5465, 1,
                new GenericClient.Delegate() {
                    public void subscriptionStarted() {
                    }

                    public void subscriptionFailed(OmeaException ex) {
                    }

                    public void authorization(Call call) throws OmeaException {
                        // Authorization sends the target, user and password together as one array;
                        // user or password may be null when neither the url nor the properties
                        // provide them.
                        call.say(new Object[]{target, user, password});
                    }

                }, new DefaultTimeouts());

        // The client is wrapped as the palio.versioner-sql service with the versioner metadata and
        // registered on the instance as its version source.
        OmeaContext context = new OmeaServiceClient(client, "palio.versioner-sql", VersionerMetaData.getInstance());
        instance.registerVersionSource(context);
    }

    /**
     * Method that process Cluster server element (if exists) in instance configuration
     * @param element in which search for cluster tag
     * @param instance to set up the cluster for
     */
    private static void feature_clusters(Element element, Instance instance) {
        Element cluster = ConfigurationUtils.getElement(element, "cluster");
        if(cluster == null) {
            return;
        }

        String[] portAndPassword = ConfigurationUtils.getAttributes(cluster, new String[]{"port", "password"});
        // The cluster port is parsed as an integer; a malformed value throws NumberFormatException
        // to the caller.
        int port = Integer.parseInt(portAndPassword[0]);
        String password = portAndPassword[1];

        // The local cluster endpoint is set up before any peer server is added.
        instance.setupCluster(port, password);

        Iterator iterator = ConfigurationUtils.getElements(cluster, "server");
        while(iterator.hasNext()) {
            Element elem = (Element) iterator.next();
            String[] hostAndPort = ConfigurationUtils.getAttributes(elem, new String[]{"host", "port"});
            String host = hostAndPort[0];
            // The port variable is reused for each peer server; the instance's own port was
            // already passed to setupCluster.
            port = Integer.parseInt(hostAndPort[1]);
            instance.addClusterServer(host, port);
        }
    }

}
