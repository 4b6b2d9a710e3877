package palio.connectors;

import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * Connector grupujący kilka konektorów. Cały czas korzysta tylko z jednego
 * z nich, ale w razie jego niedostępności przełącza się na kolejny z puli.
 */
public class ClusterConnector extends Connector {         

  /**
   * Metoda statyczna ustalająca czy podany URL jest obsługiwany przez ten
   * konektor danych.
   *
   * @param URL String URL do opracowania.
   * @return boolean Czy podany URL jest obsługiwany przez ten
   * konektor danych.
   */
  protected static boolean acceptsURL(String URL) {
    // Matches by prefix only, so any URL starting with "cluster" is accepted. The factory in
    // Connector tests this type last.
    return URL.startsWith("cluster");
  }

  protected String[] pool;
  protected int index = 0;
  protected volatile Connector current;

  /**
   * Konstruktor instancji. Pobiera jeszcze pool czyli listę nazw konektorów
   * do przełączania.
   */
  public ClusterConnector(String url, Properties properties)
      throws PalioException {
    super(url, properties);
    String names = properties.getProperty("pool");
    if (names != null) {
      // Pool names are separated by single spaces. Two spaces in a row produce an empty name in
      // the pool.
      pool = names.split(" ");
      index = 0;
    }
    else {
      throw new PalioException(nameForLog+' '+"No pool defined");
    }
  }

  public void updateDatabase()
      throws PalioException {

  }
  
  public void init() {
    for (int i = 0; i < pool.length; i++) {
      // Marks every pool member as belonging to this cluster. setCluster throws if a member
      // already belongs to another cluster.
      Connector c = instance.getConnector(pool[i]);
      c.setCluster(this);
    }
  }

  public void close() {
    for (int i = 0; i < pool.length; i++) {
      Connector c = instance.getConnector(pool[i]);
      c.close();
    }
  }

  protected void refresh() throws PalioException {
    if (current != null) {
      current.refresh();
    }
  }

  Connector nextConnector(Connector actual) {
    synchronized (this) {
      // Only the caller still holding the current connector advances the pool. Other threads that
      // failed on the same connector get the one already switched to. The index wraps from the
      // last name to the first, e.g. a pool of 3 moves from index 2 to 0.
      if (actual == current) {
        Connector next;
        // Zamknięcie poprzedniego połączenia.
        current.close();
        // Przewinięcie na następny konektor.
        index = ++index < pool.length ? index : 0;
        next = instance.getConnector(pool[index]);
        Logger.getLogger(instance, logFile+".warn").warn(
            "Change cluster connector: "+name+" from "+current.getName()+
            " to "+next.getName());

        current = next;
        current.close();
      }
    }

    return current;
  }

  public Connector getConnector() {
    // Lazy lookup checked twice, relying on current being volatile. It starts at pool[index],
    // which is 0 right after construction.
    if (current == null) {
      synchronized (this) {
        if (current == null) {
          current = instance.getConnector(pool[index]);
        }
      }
    }

    return current;
  }

  public String info() {
    return super.info()+" | Current: "+pool[index];
  }
  
}
