/*
 * Drives the designer's tasks and globals modules through Swing clicks and form entries, then
 * checks each effect in the repository tables and in the server log. One designer frame is opened
 * for the class and shared by both tests, and each test first opens its own module from it.
 * Records are created through form frames, polled for until their rows exist, edited or inspected,
 * and finally deleted through a confirmation dialog. The task test also counts the task's logged
 * runs, both while the task exists and after it has been deleted.
 */
package solvitix.modules;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;
import static solvitix.Designer.*;

import java.awt.Container;
import java.math.BigInteger;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.TestServer;
import palio.application.gui.StandardFormFrame;
import palio.application.util.CommonsLanguage;
import solvitix.main.MainFrame;
import solvitix.modules.tasks.ViewTaskStateDialog;
import solvitix.util.Language;

/** The tasks and globals modules of a designer logged in from its command line, against a server started from XML. */
class TasksAndGlobalsTest {

    /**
     * Set once in start and shared by both tests.
     */
    static MainFrame frame;

    @BeforeAll
    static void start() throws Exception {
        frame = designer(server(""));
    }

    static int runs(String task) {
        // Counts occurrences of the marker "Task <name>: " in the server log. The limit of -1
        // keeps trailing empty pieces, so n occurrences always give n+1 pieces, even when the log
        // ends with a marker: "Task A: x Task A: y" splits into 3 pieces, giving 2. The name
        // becomes part of a regular expression, so the names used here contain no metacharacters.
        return TestServer.log().split("Task " + task + ": ", -1).length - 1;
    }

    @Test
    void aTaskCreatedInAGroupRunsOnItsPeriodShowsItsStateAndIsDeleted() throws Exception {
        click(button(frame.getContentPane(), Language.getText("tasks.module-title")));
        // The tasks module is recognised as the split pane whose right side is another split pane
        // and whose left side carries the groups title label. The groups list is on the left, and
        // the tasks list is the top of the inner pane.
        JSplitPane module = shown(frame.getContentPane(), JSplitPane.class, s -> s.getRightComponent() instanceof JSplitPane
                && find((Container) s.getLeftComponent(), JLabel.class, l -> Language.getText("tasks-groups.title").equals(l.getText())) != null);
        Container groups = (Container) module.getLeftComponent();
        Container tasks = (Container) ((JSplitPane) module.getRightComponent()).getTopComponent();

        click(button(groups, "Dodaj"));
        StandardFormFrame group = formFrame(Language.getText("tasks-groups.create"));
        set(group, "name", "Nocne");
        ok(group);
        // The row is written after the form is confirmed, so it is polled for before its id is
        // read.
        waitFor(() -> repository().read("select id from p_tasks_groups where name = 'Nocne'", null).size() == 1);
        Object groupId = repository().readLine("select id from p_tasks_groups where name = 'Nocne'")[0];

        click(button(tasks, "Dodaj"));
        StandardFormFrame task = formFrame(Language.getText("tasks.create"));
        // On the event thread, the period-unit combo is found as the one with six items, and the
        // seconds item is chosen by its localised text.
        Object seconds = edt(() -> {
            JComboBox<?> units = find(task.getContentPane(), JComboBox.class, c -> c.getItemCount() == 6);
            for (int i = 0; i < units.getItemCount(); i++) {
                if (Language.getText("tasks.seconds").equals(String.valueOf(units.getItemAt(i)))) {
                    return units.getItemAt(i);
                }
            }
            return null;
        });
        set(task, "name", "Powitanie", "active", Boolean.TRUE, "startDate", new Date(), "period.type", seconds,
                "period.amount", BigInteger.ONE);
        // The object is not set yet, so this save attempt lacks the object field.
        refused(task, Language.getText("tasks.object"), "select id from p_tasks");

        set(task, "object", session().palio().pool("objects").getObjectId(1L));
        ok(task);
        waitFor(() -> repository().read("select id from p_tasks", null).size() == 1);
        // The stored row shows how the form maps: active is saved as "Y", and one second is saved
        // as a period of 1000. The task also takes the group that was just created, although no
        // group field is set on the form.
        Object[] saved = repository().readLine("select name, active, group_id, object_id, period from p_tasks");
        assertEquals("Powitanie", saved[0]);
        assertEquals("Y", saved[1]);
        assertEquals(groupId, saved[2]);
        assertEquals(1L, ((Number) saved[3]).longValue());
        assertEquals(1000L, ((Number) saved[4]).longValue());

        // Polls for up to 100 × 50 ms = 5 s. With a one-second period, two runs need a little more
        // than one second.
        for (int i = 0; i < 100 && runs("Powitanie") < 2; i++) {
            Thread.sleep(50);
        }
        // The log is passed as the failure message, so a failing run shows what the server
        // printed.
        assertTrue(runs("Powitanie") >= 2, TestServer.log());
        assertTrue(TestServer.log().contains("Task Powitanie: Witaj, "), TestServer.log());

        selectRow(find(tasks, JTable.class, t -> true), "Powitanie");
        waitFor(() -> button(tasks, Language.getText("tasks.view-state")).isEnabled());
        click(button(tasks, Language.getText("tasks.view-state")));
        // Depending on the task's state at that moment, the button opens either a
        // ViewTaskStateDialog or a message dialog with the idle-state label. Each kind of dialog
        // is closed with its own button.
        JDialog state = await(JDialog.class, d -> d instanceof ViewTaskStateDialog
                || find(d, JLabel.class, l -> Language.getText("tasks.idle-state").equals(l.getText())) != null);
        click(button(state.getContentPane(), state instanceof ViewTaskStateDialog
                ? CommonsLanguage.getText("generics.close") : DIALOGS.getString("ok")));

        click(button(tasks, "Usuń"));
        confirm(Language.getText("tasks.delete-confirm", "Powitanie"), "yes");
        waitFor(() -> repository().read("select id from p_tasks", null).isEmpty());
        // Waiting 1.2 s, longer than one period, lets a run already under way reach the log. The
        // count must then stay the same over the next 2 s, which is two more periods.
        Thread.sleep(1200);
        int runs = runs("Powitanie");
        Thread.sleep(2000);
        assertEquals(runs, runs("Powitanie"));
    }

    @Test
    void aGlobalIsCreatedEditedAndDeletedAfterConfirmation() throws Exception {
        click(button(frame.getContentPane(), Language.getText("globals.module-title")));
        // The globals panel is found as the grandparent of its title label.
        Container globals = shown(frame.getContentPane(), JLabel.class, l -> Language.getText("globals.title").equals(l.getText())).getParent().getParent();

        click(button(globals, "Dodaj"));
        StandardFormFrame create = formFrame(Language.getText("globals.create"));
        set(create, "value", "PLN");
        // The value is set but the name is not, so this save attempt lacks the name.
        refused(create, CommonsLanguage.getText("generics.name"), "select name from p_globals");
        set(create, "name", "waluta");
        ok(create);
        waitFor(() -> repository().read("select name from p_globals where name = 'waluta'", null).size() == 1);

        selectRow(find(globals, JTable.class, t -> true), "waluta");
        waitFor(() -> button(globals, "Edytuj").isEnabled());
        click(button(globals, "Edytuj"));
        StandardFormFrame edit = formFrame(Language.getText("globals.edit"));
        // The edit form must show the stored value before it is changed.
        assertEquals("PLN", edt(() -> edit.getForm().getField("value")));
        set(edit, "value", "EUR", "default_value", "PLN", "description", "Waluta cen w sklepie");
        ok(edit);
        waitFor(() -> "EUR".equals(repository().readLine("select value from p_globals where name = 'waluta'")[0]));
        assertArrayEquals(new Object[]{"EUR", "PLN", "Waluta cen w sklepie"},
                repository().readLine("select value, default_value, description from p_globals where name = 'waluta'"));

        String question = Language.getText("globals.delete-confirm", "waluta");
        click(button(globals, "Usuń"));
        confirm(question, "no");
        // A "no" answer gives nothing to poll for, so a fixed pause gives a wrongly performed
        // delete time to happen.
        Thread.sleep(500);
        // Exactly one row is expected because this test's global is the only one in p_globals.
        assertEquals(1, repository().read("select name from p_globals", null).size());
        click(button(globals, "Usuń"));
        confirm(question, "yes");
        waitFor(() -> repository().read("select name from p_globals", null).isEmpty());
    }
}
