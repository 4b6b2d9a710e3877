package palio.application;

import java.io.File;

import palio.application.config.Configuration;

/**
 * Obsługiwanie lokalnego katalogu domowego aplikacji oraz informacji na temat
 * samej aplikacji (wię o tytule).
 * 
 */
public class Home {
	private static String applicationTitle = null;
	private static Configuration global = null;
	private static File homeDirectory = null;

	/**
	 * Ustawia tytuł aplikacji <i>(tytuł okna, nazwę aplikacji w
	 * komunikatach)</i>.
	 */
	public static void setApplicationTitle(String title) {
		// One-time setters are checked only when assertions are enabled. Otherwise a later call
		// overwrites.
		assert applicationTitle == null;
		applicationTitle = title;
	}

	/**
	 * Uzyskuje tytuł aplikacji <i>(tytuł okna, nazwę aplikacji w
	 * komunikatach)</i>.
	 */
	public static String getApplicationTitle() {
		return applicationTitle;
	}

	/**
	 * Ustawia katalog domowy.
	 */
	public static void setHomeDirectory(File dir) {
		assert homeDirectory == null;
		homeDirectory = dir;
	}

	/**
	 * Uzyskuje (lub tworzy) katalog domowy.
	 */
	public static File getHomeDirectory() {
		// setHomeDirectory must run first. A plain file at this path is deleted and replaced by a
		// directory.
		if (!homeDirectory.exists()) {
			homeDirectory.mkdirs();
		}
		if (homeDirectory.exists()) {
			if (homeDirectory.isDirectory()) {
				return homeDirectory;
			} else {
				homeDirectory.delete();
			}
		}
		homeDirectory.mkdirs();
		return homeDirectory;
	}

	/**
	 * Uzyskuje konfigurację ogólną (ustawienia, które przechowywane są dla
	 * danego systemu operacyjnego)
	 */
	public static Configuration getGlobalConfiguration() {
		if (global == null) {
			global = new Configuration("configuration.xml");
		}
		return global;
	}

	/**
	 * Uzyskuje konfigurację dla sesji. Obecna implementacja zwraca konfigurację
	 * ogólną.
	 */
	public static Configuration getSessionConfiguration() {
		return getGlobalConfiguration();
	}

	/**
	 * Zapisuje stan global configuration.
	 */
	public static void saveAll() {
		// Saves only if the configuration was ever loaded. Calling it never creates the file.
		if (global != null) {
			global.save();
		}
	}
}
