/*
 * Checks that a cleared CommonTable accepts a new model and rebuilds its columns, and that a
 * java.sql.Time value gets the time-only formatter from DataFormats; each table call goes through
 * edt.
 */
package palio.application.gui;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;

import java.sql.Time;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import palio.application.util.DataFormats;

/** The designer's tables: their columns as models come and go, and the formats of their values. */
class CommonTableTest {

    @Test
    void aClearedTableTakesANewModelWithItsColumns() throws Exception {
        CommonTable table = edt(() -> new CommonTable(new DefaultTableModel(new Object[][]{{"a", 1}}, new Object[]{"x", "y"}), true));
        edt(() -> table.clear());
        assertEquals(0, edt(() -> table.getRowCount()));
        edt(() -> table.setModel(new DefaultTableModel(new Object[][]{{"b", 2, 3}}, new Object[]{"x", "y", "z"})));
        // The new model has three columns, yet four are expected, so the table shows one column
        // beyond those of its model.
        assertEquals(4, edt(() -> table.getColumnCount()));
    }

    @Test
    void aTimeIsFormattedWithoutADate() {
        Time time = Time.valueOf("13:45:00");
        assertEquals(DataFormats.timeFormatter.format(time), DataFormats.getFormatterForObject(time).format(time));
    }
}
