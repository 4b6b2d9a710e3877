/*
 * Base for every data connector. The static getConnector factory builds a subclass, either
 * reflectively from a given class or by asking each known subclass in turn whether it accepts the
 * URL. It then fills in the name, log file names, refresh interval and trace flags. The instance
 * is set once through setInstance, after which init() may register periodic refresh() calls with
 * the server. Subclasses supply close() and refresh(). The shared log methods prefix messages with
 * the connector name, and the detailed log writes one line per operation to the connector's own
 * log file, with session, user, page and object taken from the current request.
 */
package palio.connectors;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.pelements.PSession;

/**
 * Abstrakcyjna klasa bazowa dla klas zajmujacych sie polaczeniami
 * i komunikacja z baza danych, z serwerem PALIO lub inna reprezentacja
 * danych.
 */
public abstract class Connector {

  /**
   * Builds and names a connector. An explicit class must have a public (String, Properties)
   * constructor; any reflective failure, including an exception thrown by that constructor, is
   * rethrown wrapped in PalioException. Without a class, the URL is tested against each connector
   * type in a fixed order and the first match wins, so a URL accepted by two types goes to the
   * earlier one. If no type matches, it throws.
   */
  public static final Connector getConnector(Class connectorClass,
                                             String name, String url,
                                             Properties properties,
                                             int refresh,
                                             boolean traceRead,
                                             boolean traceWrite,
                                             boolean traceExecute)
      throws PalioException {

      // Zmienne pomocnicze.
      Connector connector = null;

      // Wybór sterownika.
      if (connectorClass != null) {
        try {
          Constructor constructor =
              connectorClass.getConstructor(new Class[]{String.class, Properties.class});
          connector = (Connector) constructor.newInstance(new Object[]{url, properties});
        }
        catch (NoSuchMethodException e) {
          throw new PalioException(e);
        }
        catch (InstantiationException e) {
          throw new PalioException(e);
        }
        catch (IllegalAccessException e) {
          throw new PalioException(e);
        }
        catch (InvocationTargetException e) {
          throw new PalioException(e);
        }
      }
      else {
        // Static acceptsURL methods are hidden, not overridden, so each type is asked through its
        // own class name; the base version would only throw.
        if (PalioConnector.acceptsURL(url)) {
          connector = new PalioConnector(url, properties);
        }
        else {
          if (RemoteConnector.acceptsURL(url)) {
            connector = new RemoteConnector(url, properties);
          }
          else {
            if (OracleConnector.acceptsURL(url)) {
              connector = new OracleConnector(url, properties);
            }
            else {
              if (HSQLDBConnector.acceptsURL(url)) {
                connector = new HSQLDBConnector(url, properties);
              }
              else {
                if (PostgreSQLConnector.acceptsURL(url)) {
                  connector = new PostgreSQLConnector(url, properties);
                }
                else {
                  if (TCPConnector.acceptsURL(url)) {
                    connector = new TCPConnector(url, properties);
                  }
                  else {
                    if (LDAPConnector.acceptsURL(url)) {
                      connector = new LDAPConnector(url, properties);
                    }
                    else {
                      if (FTPConnector.acceptsURL(url)) {
                        connector = new FTPConnector(url, properties);
                      }
                      else {
                        if (DB2SQLConnector.acceptsURL(url)) {
                          connector = new DB2SQLConnector(url, properties);
                        }
                        else {
                          if (MSSQLConnector.acceptsURL(url)) {
                            connector = new MSSQLConnector(url, properties);
                          }
                          else {
                            if (ClusterConnector.acceptsURL(url)) {
                              connector = new ClusterConnector(url, properties);
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      
      // The name and trace settings are applied only after construction, so name, nameForLog,
      // logFile and the trace flags are still unset inside any subclass constructor.
      if (connector != null) {
        connector.init(name, refresh, traceRead, traceWrite,
                                       traceExecute);
      }
      else {
        throw new PalioException("No Driver can service this URL: " + url);
      }

    return connector;
  }

  /**
   * Flaga, która informuje czy ten konektor należy do klastra. Jeżeli tak,
   * to wskazuje na obiekt nadrzędnego konektora.
   */
  protected ClusterConnector cluster = null;

  /**
   * Name given by the factory; init derives the log names from it, e.g. name db gives "Connector
   * db", "connector.db" and "connector.db.error".
   */
  protected String name;
  protected String nameForLog;
  protected String logFile;
  protected String logErrorFile;
  protected Instance instance;
  protected String url;
  protected Properties properties;
  protected boolean traceRead, traceWrite, traceExecute;

  /**
   * Refresh period in milliseconds; zero or less means no periodic refresh.
   */
  protected int refreshInterval;

  /**
   * Accepts a cluster only while none is set, and null always clears it. Assigning any non-null
   * cluster when one is already set throws, even if it is the same cluster again.
   * ClusterConnector.init calls this for each pool member.
   */
  void setCluster(ClusterConnector connector) {
    if (cluster == null || connector == null) {
      cluster = connector;
    }
    else {
      throw new RuntimeException("Connector can be only in one cluster");
    }
  }

  /**
   * Metoda statyczna ustalająca czy podany URL jest obsługiwany przez ten
   * konektor danych.
   *
   * @param URL String URL do opracowania.
   * @return boolean Czy podany URL jest obsługiwany przez ten
   * konektor danych.
   */
  protected static boolean acceptsURL(String URL)
      throws PalioException {
    throw new PalioException(
        "You must implement this method.");
  }


  /**
   * Konstruktor. Zapamiętuje URL i parametry konektora.
   *
   * @param url String URL z parametrami.
   * @param properties Properties Parametry specyficzne konektora wynoszone w
   * lokalnym pliku konfiguracyjnym XML.
   */
  public Connector(String url, Properties properties) {
    this.url = url;
    this.properties = properties;
  }


  /**
   * Ustawia nazwę konektora, nazwy plików logów, interwał odświeżania
   * (podawany w minutach) i flagi śledzenia operacji.
   */
  private void init(String name, int refresh, boolean traceRead,
                    boolean traceWrite, boolean traceExecute) {
    this.name = name;
    this.nameForLog = "Connector "+name;
    this.logFile = "connector."+name;
    this.logErrorFile = logFile+".error";
    // Converts minutes to milliseconds: refresh 5 gives 300000. The product is an int, so values
    // above 35791 minutes wrap past Integer.MAX_VALUE.
    this.refreshInterval = 60000*refresh;
    this.traceRead = traceRead;
    this.traceWrite = traceWrite;
    this.traceExecute = traceExecute;
  }

  /**
   * Rejestruje cykliczne wywoływanie metody refresh(), gdy ustawiono
   * interwał odświeżania.
   */
  public void init() {
    // Registration hands over instance, so this should follow setInstance. A non-positive interval
    // registers nothing, which leaves refresh() to be called from elsewhere, e.g. by a cluster.
    if (refreshInterval > 0) {
      PalioServer.registerMethod(this, "refresh", instance, refreshInterval);
    }
  }

  /**
   * Metoda wyołyana przez fabrykę inicjalizacji. Ustala instancję konektora.
   * @param instance Instance
   */
  public final void setInstance(Instance instance)
      throws PalioException {
    // A second call throws, so the instance cannot be swapped once it is set.
    if (this.instance == null) {
      this.instance = instance;
    }
    else {
      throw new PalioException(nameForLog+' '
                               +"Method setInstance can be only once initialized");
    }
  }

  public final String getName() {
    return this.name;
  }

  /**
   * Konektor jak skonfigurowany: {nazwa, URL (klasa, gdy bez URL), odświeżanie w minutach albo null,
   * traceRead, traceWrite, traceExecute}.
   */
  public final Object[] describe() {
    // Converts the interval back to whole minutes, e.g. 300000 ms gives 5; a disabled refresh
    // appears as null.
    return new Object[]{name, url != null ? url : getClass().getName(),
        refreshInterval > 0 ? Integer.valueOf(refreshInterval / 60000) : null, Boolean.valueOf(traceRead),
        Boolean.valueOf(traceWrite), Boolean.valueOf(traceExecute)};
  }

  /**
   * Zapisuje komunikat informacyjny do logu instancji.
   * @param message String
   */
  protected final void log(String message) {
    Logger.info(instance, nameForLog+' '+message);
  }

  protected final void logError(String message) {
    Logger.error(instance, nameForLog+' '+message);
  }

  protected final void log(String message, Throwable ex) {
    Logger.error(instance, nameForLog+' '+message, ex);
  }

  /**
   * Writes one line per database operation to the connector's own log file. Capacity is estimated
   * first so the buffer normally does not grow: the query length, the user name and page and
   * object codes, each String parameter plus 3, 30 per other parameter, the option and a fixed
   * 200. For a 20-character query outside any request, with parameters "abc" and 5, the estimate
   * is 20+6+30+200 = 256.
   */
  final void log(String query, Object[] params, long start, int count,
                 int resultCount, long time, String option) {
    Long sessionID = null, userID = null, pageID = null, objectID = null;
    String userName = null, pageCode = null, objectCode = null;
    // Outside a request there is no current context, so only the connector name, option, query,
    // parameters, row data and time are logged.
    Current current = Instance.getCurrent();
    int stringCount = query.length();

    // Zalozenie przygotowania danych.
    if (current != null) {
      PSession session = Instance.getCurrent().getSession();
      if (session != null) {
        sessionID = session.getID();
        userID = session.getUserID();
        if (userID != null) {
          userName = session.getUserName();
          // The user name is counted only when a user ID is present, which matches the check that
          // later decides whether it is appended.
          stringCount += userName.length();
        }
      }
      pageID = current.getPageID();
      if (pageID != null) {
        pageCode = current.getPageCode();
        stringCount += pageCode.length();
      }
      ObjectExecutionContext object = current.getObjectExecutionContext();
      if (object != null) {
        objectCode = object.getCode();
        objectID = object.getID();
        stringCount += objectCode.length();
      }
    }

    // Obliczenie długości parametrów
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        if (params[i] instanceof String) {
          stringCount += ((String) params[i]).length()+3;
        }
        else {
          stringCount += 30;
        }
      }
    }

    // Obliczenie długości opcji
    if (option != null) {
      stringCount += option.length();
    }

    // Obliczenie pozostałego narzutu
    stringCount += 200;
    
    StringBuilder buf = new StringBuilder(stringCount).append(nameForLog);

    if (option != null) {
      buf.append(" | ").append(option);
    }

    // Dodanie informacji o użytkowniku i sesji
    if (sessionID != null) {
      if (userID != null) {
        buf.append(" | User ").append(userID).append(" (").append(userName).
            append(')');
      }
      buf.append(" | Session ").append(sessionID);
    }

    // Dodanie informacji o stronie i obiekcie
    if (pageID != null) {
      buf.append(" | Page: ").append(pageID).append(" (").append(pageCode).
          append(')');
    }
    if (objectID != null) {
      buf.append(" | Object: ").append(objectID).append(" (").append(objectCode).
          append(')');
    }

    buf.append(" | [\"").append(query).append("\"] | ");

    // Logowanie parametrów (gdy są)
    if (params != null) {
      buf.append("[");
      int len = params.length;
      int last = len-1;
      for (int i = 0; i < len; i++) {
        // Dates use the shared timestamp format. Other values, including null, go through
        // StringBuilder's string conversion, which prints null as "null".
        if (params[i] != null && params[i] instanceof Date) {
          buf.append(Utils.timeStampFormat1.format((Date) params[i]));
        }
        else {
          buf.append(params[i]);
        }
        if (i != last) {
          buf.append(" ; ");
        }
      }
      buf.append("] | ");
    }

    // Logowanie danych paczki (gdy są)
    if (start > 0) {
      buf.append("Rows: from ").append(start).append(", count ").append(count).
          append(" | ");
    }

    // Logowanie liczby wierszy wynikowych (gdy są)
    if (resultCount > -1) {
      buf.append(" Result count ").append(resultCount).append(" | ");
    }
    // Logowanie czasu wykonania
    buf.append("Time ").append(time).append(")\n");

    Logger.getLogger(instance, logFile).info(buf.toString());
    // If the estimate was too small, a fatal entry records the actual and reserved lengths; the
    // line itself has already been logged in full.
    if (buf.length() > stringCount) {
      Logger.fatal(instance, "Connector log count: "+buf.length()+
                   ", reserved: "+stringCount);
    }
  }


  /**
   * Metoda wywoływana w momencie zakończenia pracy aplikacji.
   */
  public abstract void close();

  /**
   * Called on the schedule set up in init(), and by a ClusterConnector for its current member.
   */
  protected abstract void refresh() throws PalioException;

  /**
   * For example, name db on a ClusterConnector gives "db (ClusterConnector)"; the cluster appends
   * its current pool member.
   */
  public String info() {
    return name+" ("+getClass().getSimpleName()+')';
  }
}
