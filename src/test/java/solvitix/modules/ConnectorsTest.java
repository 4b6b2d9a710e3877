/*
 * Starts a server whose configuration adds one connector, logs a designer into it, opens the
 * connectors module and checks its table. The table must then hold exactly two rows: the
 * configured connector and the instance's own repository connector. The test reads both rows on
 * the event thread and tells them apart by the name in the first column, so it does not depend on
 * their order.
 */
package solvitix.modules;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;
import static solvitix.Designer.*;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import solvitix.main.MainFrame;
import solvitix.util.Language;

/** The connectors module of a designer logged in from its command line, against a server started from XML. */
class ConnectorsTest {

    @Test
    void theModuleListsTheInstancesConnectors() throws Exception {
        MainFrame frame = designer(server("<connector name='sklep' url='jdbc:hsqldb:mem:sklep' refresh='5' traceRead='true'>"
                + "<property name='user' value='SA'/></connector>"));
        click(button(frame.getContentPane(), Language.getText("connectors.module-title")));
        JTable table = shown(frame.getContentPane(), JTable.class,
                t -> Language.getText("connectors.name").equals(t.getColumnName(0)));
        // The test waits for the row count before reading any cell, so it never reads a table that
        // is still empty or only partly filled.
        waitFor(() -> edt(() -> table.getRowCount() == 2));
        Object[][] rows = edt(() -> new Object[][]{cells(table, 0), cells(table, 1)});
        // Whichever row is not named "palio" is taken to be the configured connector.
        Object[] palio = "palio".equals(rows[0][0]) ? rows[0] : rows[1];
        Object[] sklep = palio == rows[0] ? rows[1] : rows[0];
        assertEquals("palio", palio[0]);
        assertTrue(String.valueOf(palio[1]).matches("jdbc:hsqldb:file:.*/db/repository"), String.valueOf(palio[1]));
        // The refresh value comes back as the Integer 5 and the flags as Booleans, so the expected
        // array uses those types rather than the strings in the XML.
        assertArrayEquals(new Object[]{"sklep", "jdbc:hsqldb:mem:sklep", 5, true, false, false}, sklep);
    }

    /**
     * Reads one table row in view column order, one cell per column; callers run it on the event
     * thread through edt.
     */
    static Object[] cells(JTable table, int row) {
        Object[] cells = new Object[table.getColumnCount()];
        for (int column = 0; column < cells.length; column++) {
            cells[column] = table.getValueAt(row, column);
        }
        return cells;
    }
}
