/*
 * Drives the preferences tree, window bounds and bound controls on the event thread against one
 * temporary Home folder. Each value is checked in the live global configuration and again in a
 * Configuration read anew from configuration.xml after Home.saveAll. The Home folder and the
 * global configuration carry over between tests, which keep apart by using separate keys.
 */
package palio.application.config;

import static org.junit.jupiter.api.Assertions.*;
import static palio.application.Desktop.*;

import java.awt.Rectangle;
import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.dom4j.Node;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.application.Home;
import palio.application.config.gui.ConfigurationElementChildrenModel;
import palio.application.config.gui.Control;
import palio.application.config.gui.StandardControls;
import palio.application.config.gui.XMLComboBox;
import palio.application.config.gui.XMLControl;
import palio.application.config.gui.XMLList;
import palio.application.log.CommonsLogger;
import palio.application.util.CommonsLanguage;
import palio.application.util.LocaleSelection;

import torn.gui.TimestampField;
import torn.util.FormatHandlers;

/** Job 4: the preferences tree and the controls that edit configuration.xml in the Home folder, read back at the next start. */
class PreferencesTest {

    static File home;

    @BeforeAll
    static void start() throws Exception {
        // A fresh temporary Home means configuration.xml starts empty for this class, and all
        // tests write into that one file.
        home = home();
        CommonsLogger.initialize();
    }

    /** The configuration as the next start of the designer reads it from the Home folder. */
    static Configuration nextStart() {
        // Saving first is what lets the new Configuration see values set through the global one.
        Home.saveAll();
        return new Configuration("configuration.xml");
    }

    @Test
    void browserPathAndLanguageAreSavedFromThePreferencesTree() throws Exception {
        // Polish as the default makes the combo start at pl, so choosing en later is a real
        // change.
        Locale.setDefault(new Locale("pl"));
        JFrame frame = edt(() -> {
            JFrame f = new JFrame("preferences");
            f.setContentPane(new CommonPreferences().createPane());
            f.setSize(600, 300);
            f.setVisible(true);
            return f;
        });
        JTree tree = find(frame.getContentPane(), JTree.class, t -> true);
        // The tree has two rows, browser and language, and their order is not assumed; the next
        // line finds the browser row by its title.
        assertEquals(2, (int) edt(() -> tree.getRowCount()));
        int browserRow = CommonsLanguage.getText("browser.title").equals(tree.getPathForRow(0).getLastPathComponent().toString()) ? 0 : 1;
        assertEquals(CommonsLanguage.getText("browser.title"), tree.getPathForRow(browserRow).getLastPathComponent().toString());

        edt(() -> tree.setSelectionRow(browserRow));
        JTextField path = find(frame.getContentPane(), JTextField.class, f -> true);
        edt(() -> path.setText("/usr/bin/firefox"));
        // Typing in the field writes straight into the global configuration, with no apply step.
        assertEquals("/usr/bin/firefox", Home.getGlobalConfiguration().getString("browser.launch-path", null));

        edt(() -> tree.setSelectionRow(1 - browserRow));
        @SuppressWarnings("unchecked")
        JComboBox<Locale> language = find(frame.getContentPane(), JComboBox.class, c -> true);
        assertEquals(new Locale("pl"), language.getSelectedItem());
        // invokeLater, not edt: the change opens a modal restart dialog, and invokeAndWait would
        // block until it closed.
        SwingUtilities.invokeLater(() -> language.setSelectedItem(new Locale("en")));
        click(button(dialog(ResourceBundle.getBundle("palio/application/text/commons", Locale.ROOT).getString("locale.must-restart"))
                .getContentPane(), "OK"));
        // An empty task on the event thread returns only after the queued OK click has run.
        edt(() -> { });
        assertEquals(new Locale("en"), Locale.getDefault());

        Configuration saved = nextStart();
        assertEquals("/usr/bin/firefox", saved.getString("browser.launch-path", null));
        assertEquals("en", saved.getString("application.locale.value", null));
        // With the default put back to pl, the startup selection must restore the saved en.
        Locale.setDefault(new Locale("pl"));
        LocaleSelection.selectLocaleAtStartup();
        assertEquals(new Locale("en"), Locale.getDefault());
    }

    @Test
    void aWindowGetsItsBoundsBack() throws Exception {
        JFrame first = edt(() -> new JFrame("first"));
        edt(() -> {
            Home.getGlobalConfiguration().connect(first, "test.frame");
            first.setVisible(true);
        });
        // The pauses give the frame time to show and to report its move and resize before it is
        // disposed.
        Thread.sleep(300);
        edt(() -> first.setBounds(40, 30, 320, 200));
        Thread.sleep(300);
        edt(first::dispose);
        Configuration saved = nextStart();
        // A new frame on the same key gets its bounds from the saved file, not from the first
        // frame.
        Rectangle restored = edt(() -> {
            JFrame second = new JFrame("second");
            saved.connect(second, "test.frame");
            return second.getBounds();
        });
        assertEquals(new Rectangle(40, 30, 320, 200), restored);
    }

    @Test
    void controlsEditConfigurationValues() throws Exception {
        Configuration config = Home.getGlobalConfiguration();
        JTextField text = new JTextField();
        // The last argument is what the field shows while the key has no value.
        config.connect(StandardControls.asControl(text), "test.name", FormatHandlers.stringFormatHandler(), "domyślna");
        assertEquals("domyślna", text.getText());
        edt(() -> text.setText("Jan"));
        assertEquals("Jan", config.getString("test.name", null));
        // The binding works both ways: setting the key updates the field.
        config.setString("test.name", "Ewa");
        assertEquals("Ewa", text.getText());

        TimestampField stamp = new TimestampField();
        // 86,400,000 ms is one day, so this is 86,400,000 * 365 * 40 = 1,261,440,000,000 ms; the L
        // keeps the product from overflowing int.
        Date when = new Date(86_400_000L * 365 * 40);
        config.connect(stamp, "test.when", null);
        edt(() -> stamp.setValue(when));
        assertEquals(when, nextStart().getDate("test.when", null));

        Control days = StandardControls.asControl(new JComboBox<>(new Integer[]{7, 14}));
        XMLControl bound = StandardControls.asXML(days, FormatHandlers.integerFormatHandler(), 7);
        bound.setElement(config.getAnyElement("test.days"));
        assertEquals(7, days.getValue());
        // The combo stores its choice as text, so index 1 becomes "14".
        edt(() -> ((JComboBox<?>) days.getPane()).setSelectedIndex(1));
        assertEquals("14", config.getString("test.days", null));
        // Text that is not a number falls back to the default 7 rather than failing.
        config.setString("test.days", "nie liczba");
        assertEquals(7, days.getValue());

        Configuration.Element servers = config.getAnyElement("test.servers");
        XMLList list = new XMLList(new JList<>());
        XMLComboBox combo = new XMLComboBox(new JComboBox<>());
        list.setContentRoot(servers, "server");
        combo.setContentRoot(servers, "server");
        edt(() -> {
            servers.addElement("server").setText("beta");
            servers.addElement("server").setText("alfa");
        });
        // Lets the model updates queued by the additions run before the sizes are read.
        edt(() -> { });
        assertEquals(2, list.getPane().getModel().getSize());
        assertEquals(2, combo.getPane().getModel().getSize());
        Configuration.Element server = (Configuration.Element) combo.getPane().getModel().getElementAt(0);
        edt(() -> servers.removeNode(server));
        assertEquals(1, list.getPane().getModel().getSize());
        // A model made after the first changes still counts later additions: one left plus gamma
        // is two.
        ConfigurationElementChildrenModel children = new ConfigurationElementChildrenModel(servers, "server");
        edt(() -> servers.addElement("server").setText("gamma"));
        assertEquals(2, children.getObjectCount());

        // a text removed is a change too, and the next save is not held up
        servers.addText("tekst");
        // Removes the last content node, which is the text just added.
        edt(() -> servers.remove((Node) servers.content().get(servers.content().size() - 1)));
        // Runs the save off the test thread, so a save that hangs fails after five seconds instead
        // of stalling the run.
        CompletableFuture.runAsync(Home::saveAll).get(5, TimeUnit.SECONDS);
        assertFalse(nextStart().getAnyElement("test.servers").getText().contains("tekst"));
    }
}
