package palio.application.config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import palio.application.Home;
import palio.application.config.gui.Control;
import palio.application.config.gui.StandardControls;
import palio.application.gui.Borders;
import palio.application.gui.CommonTree;
import palio.application.gui.Swing;
import palio.application.util.BrowserLauncher;
import palio.application.util.LocaleSelection;

import torn.gui.GUIUtils;
import torn.omea.gui.Sorters;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.StaticTreeModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.TreeSelector;
import torn.util.FormatHandler;
import torn.util.FormatHandlers;

/**
 * Drzewo edytorów ustawień wspólnych.
 * 
 */
public class CommonPreferences {

	private final StaticTreeModel model = new StaticTreeModel(
			Sorters.default_ascending_toString);

	public StaticTreeModel getModel() {
		return model;
	}

	/**
	 * Automatycznie dodaje do stworzonego modelu elementy MVC, które na
	 * podstawie konfiguracji utworzą drzewo. Potem pozostaje jedynie zadać
	 * {@link #createPane() utworzenie okna z drzewem}.
	 */
	public CommonPreferences() {
		createAllPreferences(model);
	}

	/**
	 * Tworzy okno do zarządzania parametrami. Na podstawie modelu utworzonego w
	 * obiekcie tej klasy. Dzięki temu wszystkie elementy zarządzają
	 * ustawieniami pod środkiem.
	 */
	public Container createPane() {
		final CommonTree tree = new CommonTree(model, null);
		tree.setBorder(Borders.empty2Pixels);
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		final TreeSelector selector = new TreeSelector(tree, new JScrollPane(
				tree), model, null);
		selector.setAutoSelectionEnabled(true);
		final JPanel container = new JPanel(new BorderLayout());
		// Tree nodes must be AbstractConfigurationEditor instances. The panel is emptied and
		// refilled on each selection, and an empty selection leaves it blank.
		selector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object prev, Object select) {
				container.removeAll();
				if (select != null)
					container.add(((AbstractConfigurationEditor) select)
							.getPane(), BorderLayout.CENTER);
				container.validate();
				container.repaint();
			}
		});
		return Swing.splitHorizontal(selector.getPane(),
				new JScrollPane(container));
	}

	// #################################################################################################################
	// statyczne metody pomocnicze
	// #################################################################################################################

	private static Component textField(String key, String defaultValue) {
		JTextField f = new JTextField();
		Dimension d = f.getPreferredSize();
		// Widens narrow fields to at least 300 px while keeping the preferred height.
		if (d.width < 300) {
			f.setPreferredSize(new Dimension(300, d.height));
		}
		return connectToGlobalPreferences(StandardControls.asControl(f), key,
				FormatHandlers.stringFormatHandler(), defaultValue);
	}

	/**
	 * Tworzy panel złożony w wyboru pliku
	 * 
	 * @param key
	 *            Klucz dla {@link palio.application.config.gui.Control
	 *            kontrolki}.
	 * @param defaultValue
	 *            Domyślny tekst w polu edycyjnym.
	 * @param fieldEnabled
	 *            Czy pole edycyjne ma być aktywne.
	 * @return Panel.
	 */
	public static Component fileChoose(String key, String defaultValue,
			boolean fieldEnabled) {
		// The cast holds only while the control's pane is the text field itself.
		final JTextField f = (JTextField) textField(key, defaultValue);
		f.setEnabled(fieldEnabled);
		final JButton b = new JButton("  ...  ");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String dirname = f.getText();
				JFileChooser chooser = null;
				// Starts at the nearest existing ancestor of the typed path, e.g. "/a/b/x.txt"
				// opens at "/a/b" if it exists. With no match it opens at user.home.
				File dir = (dirname != null && dirname.length() > 0) ? new File(
						dirname)
						: null;
				while (dir != null) {
					if (dir.exists() && dir.isDirectory()) {
						chooser = new JFileChooser(dir);
						break;
					}
					dir = dir.getParentFile();
				}
				if (chooser == null)
					chooser = new JFileChooser(System.getProperty("user.home"));
				// A cancelled dialog leaves the field unchanged.
				if (chooser.showOpenDialog(b) != JFileChooser.APPROVE_OPTION)
					return;
				f.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		JPanel p = GUIUtils.createHorizontalPanel();
		p.add(f);
		p.add(b);
		return p;
	}

	/**
	 * Wiąże daną kontrolkę z {@link Home#getGlobalConfiguration globalną
	 * konfiguracją}
	 * 
	 * @param control
	 *            Kontrolka.
	 * @param key
	 *            Ścieżka parametru w konfiguracji.
	 * @param handler
	 *            Sterownik formatu wartości.
	 * @param defaultValue
	 *            Domyślna wartość.
	 * @return Panel kontrolki.
	 */
	private static Component connectToGlobalPreferences(Control control,
			String key, FormatHandler handler, Object defaultValue) {
		Home.getGlobalConfiguration().connect(control, key, handler,
				defaultValue);
		return control.getPane();
	}

	/**
	 * The model sorts children by toString, so the editors appear in order of getName().
	 */
	private static void createAllPreferences(StaticTreeModel model) {
		model.addChild(ObjectTreeModel.ROOT,
				BrowserLauncher.createConfigurationEditor());
		model.addChild(ObjectTreeModel.ROOT,
				LocaleSelection.createConfigurationEditor());
	}

	/**
	 * Klasa abstrakcyjna która posłuzy jako pojemnik na obiekty wstawiane tak
	 * naprawdę w drzewietko.
	 * 
	 */
	public static abstract class AbstractConfigurationEditor {
		private Component pane = null;

		/**
		 * The pane is built once and cached, so each reselection shows the same component and its
		 * state.
		 */
		private Component getPane() {
			if (pane == null)
				pane = createPane();
			return pane;
		}

		protected abstract Component createPane();

		/**
		 * Pobiera nazwę komponentu, która zostanie umieszczona na drzewie.
		 */
		public abstract String getName();

		public String toString() {
			return getName();
		}
	}

}
