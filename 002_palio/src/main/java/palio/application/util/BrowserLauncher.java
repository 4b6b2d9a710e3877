/*
 * Reads a browser executable path from the global configuration under one key, launches it with a
 * URL as its only argument, and supplies a preferences page for setting that path.
 * checkBrowserConfigured and openURL both treat a missing or empty path as unconfigured and show
 * the "browser.configure" warning instead of launching. The editor writes the same key that the
 * two methods read, so its value takes effect on the next call.
 */
package palio.application.util;

import java.awt.Component;
import java.io.IOException;

import javax.swing.JLabel;

import palio.application.Home;
import palio.application.config.CommonPreferences;
import palio.application.gui.SpringUtilities;

public class BrowserLauncher
{
    /**
     * Shared by both lookups and by the editor's file chooser; renaming it leaves previously
     * stored paths unread.
     */
    private static final String BROWSER_LAUNCH_PATH = "browser.launch-path";

    /**
     * Sprawdza, czy jest skonfigurowane uruchamianie przeglądarki.
     * Jeżeli nie jest, pokazuje komunikat informujący o takim stanie.
     * @param parent komponent-rodzic, w którym zostanie umieszczone komunikat.
     */

    public static boolean checkBrowserConfigured(final Component parent)
    {

        final String text = Home.getGlobalConfiguration().getString(BROWSER_LAUNCH_PATH, null);

        // An empty string counts as unconfigured, the same as null.
        if (text != null && text.length() != 0)
            return true;

        Messages.showWarningMessage(parent, CommonsLanguage.getText("browser.configure"));

        return false;


    }

    public static void openURL(final String URL)
    {
        final String text = Home.getGlobalConfiguration().getString(BROWSER_LAUNCH_PATH, null);

        if (text != null && text.length() != 0)
            try
            {
                // The array form passes the path and URL as separate arguments, so spaces in
                // either are not split apart; the started process is not waited on.
                Runtime.getRuntime().exec(new String[]{text, URL});
            }
            catch (final IOException exn)
            {
                // A path that cannot be started is reported to the user rather than thrown to the
                // caller.
                Messages.showErrorMessage(CommonsLanguage.getText("browser.cannot-open"), exn);
            }
        else
            Messages.showWarningMessage(null, CommonsLanguage.getText("browser.configure"));
    }

    public static CommonPreferences.AbstractConfigurationEditor createConfigurationEditor()
    {
        return new CommonPreferences.AbstractConfigurationEditor()
        {
            @Override
            public String getName()
            {
                return CommonsLanguage.getText("browser.title");
            }

            @Override
            protected Component createPane()
            {
                // The label text is looked up with the configuration key itself as the resource
                // key, so the commons bundle needs an entry named "browser.launch-path".
                return SpringUtilities.makeCompactGrid(1, 2, 8, 8, false, false, new JLabel(CommonsLanguage.getText(BROWSER_LAUNCH_PATH) + ':'), CommonPreferences.fileChoose(BROWSER_LAUNCH_PATH, null, true));
            }
        };

    }

}
