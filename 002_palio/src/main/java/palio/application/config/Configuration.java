/*
 * Holds an application settings tree as a dom4j XML document, loaded from and written back to a
 * file under the home directory. Reads and writes go through dotted key paths resolved by
 * getAnyElement, which creates missing elements on the way. Each mutating Element method takes
 * writeOrSaveLock and fires an event that bubbles up to the root, where a listener set up in the
 * constructor marks the sheet dirty, schedules a delayed save and releases the lock. save takes
 * the same lock, so a write to disk and a change to the tree never run at once. The connect
 * methods bind Swing controls and window bounds to keys in both directions.
 */
package palio.application.config;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

import palio.application.Home;
import palio.application.config.gui.Control;
import palio.application.config.gui.StandardControls;
import palio.application.config.gui.XMLControl;
import palio.application.log.CommonsLogger;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.gui.DateField;
import torn.gui.TimestampField;
import torn.omea.utils.JavaUtils;
import torn.util.FormatHandler;
import torn.util.FormatHandlers;

/**
 * Arkusz z parametrami.
 * 
 */
public class Configuration {
	/**
	 * Makes SAXReader build this class's Element for every parsed element, so a loaded tree has
	 * listeners and locking like a fresh one; getRoot and getAnyElement cast to Element and depend
	 * on this.
	 */
	private final DocumentFactory documentFactory = new DocumentFactory() {
		public org.dom4j.Element createElement(QName qname) {
			return new Element(qname);
		}
	};
	/**
	 * 5 * 60 * 1000 = 300000 ms between the first unsaved change and the automatic save.
	 */
	private static final long SAVE_DELAY = 5 * 60 * 1000L; // zapis 5 min po zmianie
	/**
	 * A daemon timer, shared by all instances, so a pending save does not keep the JVM alive.
	 */
	private static final Timer saveTimer = new Timer(true);
	/**
	 * Locked by each Element mutator and unlocked by the root listener once the event has reached
	 * the root; save locks it too.
	 */
	private final Lock writeOrSaveLock = new ReentrantLock();
	private final Document document;
	private final File sourceFile;
	/**
	 * Set by the root listener on each change and cleared after a successful write or a cancelled
	 * failed save; while it is true no further save task is scheduled.
	 */
	private boolean needToSave = false;

	/**
	 * Konstruktor,
	 * 
	 * @param fileName
	 *            Plik do wczytania (względny wobec katalogu domowego).
	 */
	public Configuration(String fileName) {
		sourceFile = new File(Home.getHomeDirectory(), fileName);
		if (sourceFile.exists()) {
			// Repeats the read while the user picks the first dialog option, "try again"; the
			// other option falls back to an empty configuration root.
			while (true) {
				SAXReader reader = new SAXReader();
				reader.setDocumentFactory(documentFactory);
				try {
					// Turns off external entity resolution for the parse; a parser that does not
					// know these features throws SAXException, which is ignored so loading still
					// goes on.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {
					// parser nie obsługuje tych ustawień
				}
				Document loaded;
				try {
					loaded = reader.read(sourceFile);
				} catch (DocumentException e) {
					// Option index 0 is "try again", which restarts the loop with a new reader.
					if (Messages.showOptionDialog(
							null,
							CommonsLanguage.getText(
									"configuration.cannot-load",
									sourceFile.getPath()),
							CommonsLanguage
									.getText("configuration.cannot-load-title"),
							new Object[] {
									CommonsLanguage
											.getText("generics.try-again"),
									CommonsLanguage
											.getText("configuration.load-default") }) == 0) {
						continue;
					}
					// Any other answer, including closing the dialog, drops the unreadable file's
					// content and starts from an empty root; the file is only overwritten on the
					// next save.
					loaded = DocumentHelper
							.createDocument(new Element("configuration"));
				}
				document = loaded;
				break;
			}
		} else {
			document = DocumentHelper
					.createDocument(new Element("configuration"));
		}
		// Every event bubbles up to the root, so this listener sees each change once and runs
		// after all listeners on lower elements. It is the only place that releases the lock taken
		// by the Element mutator, so the lock stays held until every listener has run.
		getRoot().addConfigurationListener(new ConfigurationListener() {
			public void contentChanged(Element e) {
				// Schedules a single save per batch of changes: later changes before the save only
				// keep needToSave true.
				if (!needToSave) {
					putSaveTask();
				}
				needToSave = true;
				Logger.getLogger("palio.application.config").config(
						sourceFile.getPath() + ':' + e + " content changed"); 
				// Releases the hold taken in Element.addAttribute or setText; each lock taken
				// there must be matched by exactly one such unlock.
				writeOrSaveLock.unlock();
			}

			public void childAdded(Element parent, Element child) {
				if (!needToSave) {
					putSaveTask();
				}
				needToSave = true;
				Logger.getLogger("palio.application.config").config(
						sourceFile.getPath() + ':' + child + " added to " + parent);
				writeOrSaveLock.unlock();
			}

			public void childRemoved(Element parent, Element child) {
				if (!needToSave) {
					putSaveTask();
				}
				needToSave = true;
				Logger.getLogger("palio.application.config").config(
						sourceFile.getPath() + ':' + child + " removed from " + parent);
				writeOrSaveLock.unlock();
			}
		});
	}

	/**
	 * Runs save on the shared timer thread after SAVE_DELAY; save checks needToSave itself, so a
	 * task that finds nothing to write simply returns.
	 */
	private void putSaveTask() {
		saveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				save();
			}
		}, SAVE_DELAY);
	}

	/**
	 * {@link #save() Zapisuje} arkusz do pliku.
	 */
	public void save() {
		// Waits for any change still being broadcast to finish, and blocks new changes while the
		// file is written.
		writeOrSaveLock.lock();
		try {
			// Makes repeated calls, such as a timer task after an explicit save, do nothing.
			if (!needToSave)
				return;
			do {
				try {
					// Each attempt opens the file afresh, truncating it, and writes the whole
					// document in indented form.
					OutputFormat format = OutputFormat.createPrettyPrint();
					XMLWriter writer = new XMLWriter(new FileOutputStream(
							sourceFile), format);
					try {
						writer.write(document);
					} finally {
						writer.close();
					}
					// Cleared only after close succeeds, so a failure while writing keeps the
					// changes marked as unsaved.
					needToSave = false;
					CommonsLogger.getLogger("palio.application.config").config("configuration saved to " + sourceFile.getPath());
					return;
				} catch (IOException e) {
					// On the Swing event thread the choice is retry or cancel; elsewhere, such as
					// on the timer thread, the second choice postpones the save instead.
					if (SwingUtilities.isEventDispatchThread()) {
						if (Messages
								.showOptionDialog(
										null,
										CommonsLanguage
												.getText(
														"configuration.cannot-save",
														sourceFile.getPath()),
										CommonsLanguage
												.getText("configuration.cannot-save-title"),
										new Object[] {
												CommonsLanguage
														.getText("generics.try-again"),
												CommonsLanguage
														.getText("generics.cancel") }) == 0) {
							continue;
						}
						// Cancel drops the dirty flag, so these changes are not written unless a
						// later change marks the sheet dirty again.
						needToSave = false;
						return;
					}
					// Off the event thread, "save later" leaves needToSave true and schedules
					// another attempt after SAVE_DELAY.
					if (Messages
							.showOptionDialog(
									null,
									CommonsLanguage
											.getText(
													"configuration.cannot-save",
													sourceFile.getPath()),
									CommonsLanguage
											.getText("configuration.cannot-save-title"),
									new Object[] {
											CommonsLanguage
													.getText("generics.try-again"),
											CommonsLanguage
													.getText("configuration.save-later") }) == 0) {
						continue;
					}
					putSaveTask();
					return;
				}

			} while (true);
		} finally {
			writeOrSaveLock.unlock();
		}
	}

	/**
	 * Element korzenia.
	 */
	public Element getRoot() {
		return (Element) document.getRootElement();
	}

	/**
	 * Metoda pomocnicza podająca element o podanej ścieżce <i>(jeżeli żaden z
	 * elementów nie istnieje utworzy je po kolei)</i>.
	 */
	public Element getAnyElement(String key) {
		// Splits the key on dots and walks down from the root, adding missing children by name.
		// For example, "window.main" on an empty root creates window and then main under it. An
		// empty key returns the root, and StringTokenizer skips empty segments, so "a..b" acts
		// like "a.b".
		StringTokenizer tokenizer = new StringTokenizer(key, ".");
		Element element = getRoot();
		while (tokenizer.hasMoreTokens()) {
			String segment = tokenizer.nextToken();
			Element son = (Element) element.element(segment);
			if (son == null) {
				element.add(son = new Element(segment));
			}
			element = son;
		}
		return element;
	}

	/**
	 * Dodaje nasłuchiwacza do elementu o podanej ścieżce. <b>Pamiętaj</b>, aby
	 * samodzielnie wyrejestrować obiekt nasłuchu.
	 * 
	 * @param path
	 *            ścieżka elementu. To samo co {@link #getAnyElement(String)}.
	 * @param l
	 *            nasłuch
	 */
	public void addSettingsListener(String path, ConfigurationListener l) {
		getAnyElement(path).addConfigurationListener(l);
	}

	public void removeSettingsListener(String path, ConfigurationListener l) {
		getAnyElement(path).removeConfigurationListener(l);
	}

	private synchronized String getString(String key) {
		return getAnyElement(key).getText();
	}

	/**
	 * @param defaultValue
	 *            Podawany ciąg znakowy.
	 * @return Wartość parametru, gdy nie będzie zdefiniowana podana, defined
	 *         value.
	 */
	public String getString(String key, String defaultValue) {
		// An empty stored text counts as unset and yields defaultValue.
		String s = getString(key);
		return JavaUtils.isEmpty(s) ? defaultValue : s;
	}

	/**
	 * @return Wartość obiektu lub wartość domyślna, gdy parametr jest pusty
	 *         albo niepoprawny.
	 */
	public Object getObject(String key, FormatHandler handler, Object defaultValue) {
		String s = getString(key);
		try {
			// The handler parses only non-empty text; empty text returns defaultValue without
			// calling it.
			return JavaUtils.isEmpty(s) ? defaultValue : handler.parse(s);
		} catch (ParseException e) {
			// Text the handler cannot parse is cleared, so later reads return the default without
			// failing again.
			setString(key, null);
			return defaultValue;
		}
	}

	/**
	 * Ustawia wartość. Pusta wartość czyści zawartość elementu.
	 */
	public void setString(String key, String value) {
		// Resolving the key creates the path even when the value only clears content.
		Element e = getAnyElement(key);
		if (JavaUtils.isEmpty(value))
			e.clearContent();
		else
			e.setText(value);
	}

	/**
	 * Ustawia wartość parametru.
	 */
	public void setObject(String key, FormatHandler handler, Object value) {
		setString(key, handler.format(value));
	}

	/**
	 * @return Wartość logiczna parametru lub wartość domyślna.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		return ((Boolean) getObject(key, FormatHandlers.booleanFormatHandler(),
				defaultValue)).booleanValue();
	}

	public void setBoolean(String key, boolean value) {
		setObject(key, FormatHandlers.booleanFormatHandler(), value);
	}

	/**
	 * Always writes the long date-and-time pattern; parse also accepts the date-only pattern, for
	 * text written by hand or by other code.
	 */
	private static final FormatHandler dateHandler = new FormatHandler() {
		private final SimpleDateFormat dateTimeFormat_short = new SimpleDateFormat(
				"yyyy-MM-dd");
		private final SimpleDateFormat dateTimeFormat_long = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		public String format(Object object) {
			Date date = (Date) object;
			return dateTimeFormat_long.format(date);
		}

		public Object parse(String string) throws ParseException {
			// A 10-character string has the length of the date-only pattern, so it is parsed that
			// way with a time of midnight; any other length uses the long pattern.
			if (string.length() == 10)
				return dateTimeFormat_short.parse(string);
			else
				return dateTimeFormat_long.parse(string);
		}
	};

	public Date getDate(String key, Date defaultValue) {
		return (Date) getObject(key, dateHandler, defaultValue);
	}

	public void setDate(String key, Date date) {
		setObject(key, dateHandler, date);
	}

	/**
	 * Połączenie kontrolki. <b>Pamiętaj</b>, aby samodzielnie wyrejestrować go
	 * z nasłuchu.
	 * 
	 * @param control
	 *            Kontrolka.
	 */
	public void connect(final Control control, final String key,
			final FormatHandler handler, final Object defaultValue) {
		// Loads the stored value, or defaultValue when it is empty or unparseable, into the
		// control before any listener is attached.
		control.setValue(getObject(key, handler, defaultValue));
		class Listener implements ChangeListener, ConfigurationListener {
			/**
			 * Set while the control's own change is written back, so the resulting contentChanged
			 * does not push the value back into the control.
			 */
			boolean ignoreConfigurationChange = false;

			public void stateChanged(ChangeEvent e) {
				ignoreConfigurationChange = true;
				setObject(key, handler, control.getValue());
				ignoreConfigurationChange = false;
			}

			public void contentChanged(Element e) {
				if (ignoreConfigurationChange) {
					return;
				}
				control.setValue(getObject(key, handler, defaultValue));
			}

			public void childAdded(Element parent, Element child) {
			}

			public void childRemoved(Element parent, Element child) {
			}
		}
		Listener listener = new Listener();
		control.addChangeListener(listener);
		// Registered on the element at key; because events bubble up, changes to descendants of
		// that element also refresh the control.
		addSettingsListener(key, listener);
	}

	public void connect(XMLControl control, String key) {
		control.setElement(getAnyElement(key));
	}

	public void connect(JCheckBox cb, String key, boolean defaultState) {
		connect(StandardControls.asControl(cb), key,
				FormatHandlers.booleanFormatHandler(), defaultState);
	}

	public void connect(DateField df, String key, Date defaultDate) {
		connect(StandardControls.asControl(df), key, dateHandler, defaultDate);
	}

	public void connect(TimestampField df, String key, Date defaultDate) {
		connect(StandardControls.asControl(df), key, dateHandler, defaultDate);
	}

	public void connect(final Window window, final String key) {
		// A new Integer gives a unique identity for the == checks below, so only a missing or
		// unparseable value matches it and a stored -1 does not.
		final Integer UNDEF = new Integer(-1);
		Integer left = (Integer) getObject(key + ".left",
				FormatHandlers.integerFormatHandler(), UNDEF);
		Integer top = (Integer) getObject(key + ".top",
				FormatHandlers.integerFormatHandler(), UNDEF);
		Integer width = (Integer) getObject(key + ".width",
				FormatHandlers.integerFormatHandler(), UNDEF);
		Integer height = (Integer) getObject(key + ".height",
				FormatHandlers.integerFormatHandler(), UNDEF);
		Dimension bounds = Toolkit.getDefaultToolkit().getScreenSize();
		// pack is needed only when a stored size is missing, to get a preferred size for that
		// dimension.
		if (width == UNDEF || height == UNDEF) {
			window.pack();
		}
		if (width != UNDEF || height != UNDEF) {
			Dimension size = window.getSize();
			if (width != UNDEF) {
				size.width = Math.min(width.intValue(), bounds.width);
			}
			if (height != UNDEF) {
				size.height = Math.min(height.intValue(), bounds.height);
			}
			window.setSize(size);
			window.validate();
		}
		Dimension size = window.getSize();
		// Stored positions are clamped to keep the window inside the screen with a 4-pixel margin;
		// missing ones center it. Example: screen width 1920 and window width 800 give left (1920
		// - 800) / 2 = 560 when unset, and a stored 1500 becomes min(1500, 1920 - 800 - 4) = 1116.
		window.setLocation(
				left != UNDEF ? Math.min(left.intValue(), bounds.width
						- size.width - 4) : (bounds.width - size.width) / 2,
				top != UNDEF ? Math.min(top.intValue(), bounds.height
						- size.height - 4) : (bounds.height - size.height) / 2);
		// Each move or resize rewrites all four values, each as its own change event.
		window.addComponentListener(new ComponentListener() {
			private void store() {
				Rectangle bounds = window.getBounds();
				setObject(key + ".left", FormatHandlers.integerFormatHandler(),
						bounds.x);
				setObject(key + ".top", FormatHandlers.integerFormatHandler(),
						bounds.y);
				setObject(key + ".width",
						FormatHandlers.integerFormatHandler(), bounds.width);
				setObject(key + ".height",
						FormatHandlers.integerFormatHandler(), bounds.height);
			}

			public void componentResized(ComponentEvent e) {
				if (e.getComponent() == window)
					store();
			}

			public void componentMoved(ComponentEvent e) {
				if (e.getComponent() == window)
					store();
			}

			public void componentShown(ComponentEvent e) {
			}

			public void componentHidden(ComponentEvent e) {
			}
		});
	}

	/**
	 * Element konfiguracji z listą nasłuchiwaczy.
	 * 
	 */
	@SuppressWarnings("serial")
	public class Element extends DefaultElement {
		/**
		 * Listeners of this element only; events reach ancestors through the fire methods, not
		 * through this list.
		 */
		private final LinkedList<ConfigurationListener> listeners = new LinkedList<ConfigurationListener>();

		public Element(String name) {
			super(documentFactory.createQName(name));
		}

		public Element(QName qname) {
			super(qname);
		}

		public Element(QName qname, int attributeCount) {
			super(qname, attributeCount);
		}

		public Element(String name, Namespace namespace) {
			super(name, namespace);
		}

		/**
		 * Takes the lock, which the root listener releases after the content-changed event bubbles
		 * up.
		 */
		public org.dom4j.Element addAttribute(String name, String value) {
			writeOrSaveLock.lock();
			org.dom4j.Element tmp = super.addAttribute(name, value);
			fireConfigurationContentChanged(this);
			return tmp;
		}

		public void setText(String text) {
			writeOrSaveLock.lock();
			super.setText(text);
			fireConfigurationContentChanged(this);
		}

		public org.dom4j.Element addElement(String name) {
			writeOrSaveLock.lock();
			Element tmp = (Element) super.addElement(name);
			fireConfigurationChildAdded(this, tmp);
			return tmp;
		}

		/**
		 * When nothing was removed no event fires, so the lock is released here to keep lock and
		 * unlock paired.
		 */
		public boolean removeNode(Element node) {
			writeOrSaveLock.lock();
			boolean tmp = super.removeNode(node);
			if (tmp) {
				fireConfigurationChildRemoved(this, node);
			} else {
				writeOrSaveLock.unlock();
			}
			return tmp;
		}

		/**
		 * Removal of a child Element fires childRemoved; removal of other nodes, such as text,
		 * fires contentChanged on this element; no removal unlocks directly.
		 */
		protected boolean removeNode(Node node) {
			writeOrSaveLock.lock();
			boolean tmp = super.removeNode(node);
			if (tmp && node instanceof Element) {
				fireConfigurationChildRemoved(this, (Element) node);
			} else if (tmp) {
				fireConfigurationContentChanged(this);
			} else {
				writeOrSaveLock.unlock();
			}
			return tmp;
		}

		/**
		 * Dodaje listenera.
		 */
		public void addConfigurationListener(ConfigurationListener l) {
			listeners.add(l);
		}

		/**
		 * Usuwa listenera.
		 */
		public void removeConfigurationListener(ConfigurationListener l) {
			listeners.remove(l);
		}

		/**
		 * Notifies this element's listeners and then each ancestor's with the same context
		 * element, so the root listener is always called last.
		 */
		private void fireConfigurationContentChanged(Element context) {
			for (ConfigurationListener l : listeners) {
				l.contentChanged(context);
			}
			Element father = (Element) getParent();
			if (father != null) {
				father.fireConfigurationContentChanged(context);
			}
		}

		private void fireConfigurationChildAdded(Element context, Element child) {
			for (ConfigurationListener l : listeners) {
				l.childAdded(context, child);
			}
			Element father = (Element) getParent();
			if (father != null) {
				father.fireConfigurationChildAdded(context, child);
			}
		}

		private void fireConfigurationChildRemoved(Element context,
				Element child) {
			for (ConfigurationListener l : listeners) {
				l.childRemoved(context, child);
			}
			Element father = (Element) getParent();
			if (father != null) {
				father.fireConfigurationChildRemoved(context, child);
			}
		}

		/**
		 * Builds the dotted path from the document root, including the root's name, for example
		 * "configuration.window.left".
		 */
		public String toString() {
			if (getParent() == null) {
				return getName();
			}
			return getParent().toString() + '.' + getName();
		}
	}
}
