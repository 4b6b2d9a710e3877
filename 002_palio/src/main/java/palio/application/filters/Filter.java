package palio.application.filters;

import java.awt.Component;

import javax.swing.event.ChangeListener;

import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;

/**
 * Filtr zapytania na puli; nieaktywny filtr zwraca zapytanie zawsze prawdziwe.
 */
public interface Filter
{
    OmeaPool getPool();

    Query getQuery();

    String getTitle();

    Component getPane();

    void clear();

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
