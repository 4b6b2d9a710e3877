/*
 * Lets the user choose the application language, Polish or English, stored under
 * "application.locale.value" as a name such as "pl" or "en_US". selectLocaleAtStartup reads that
 * name and makes it the JVM default locale, so it has to run before any bundle is loaded. The
 * preferences page shows a combo box of locales, binds it to the same key through a format handler
 * that converts between a Locale and its name, and on a new choice sets the default at once and
 * asks for a restart. getLocaleByName and getNameForLocale convert in opposite directions.
 */
package palio.application.util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import palio.application.Home;
import palio.application.config.CommonPreferences;
import palio.application.config.gui.StandardControls;
import palio.application.gui.SpringUtilities;

import torn.gui.DataModels;
import torn.omea.utils.JavaUtils;
import torn.util.FormatHandler;

public class LocaleSelection
{
    private final static String SELECTED_LOCALE = "application.locale.value";

    private static ListCellRenderer createRenderer()
    {
        return new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                          final boolean isSelected, final boolean cellHasFocus)
            {
                if (value == null)
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                final Locale locale = (Locale) value;
                // Each locale is named in its own language, e.g. Polish shows as "polski" rather
                // than in the current UI language.
                final JLabel label = (JLabel) super.getListCellRendererComponent(list, locale.getDisplayName(locale), index, isSelected, cellHasFocus);

                // The icon is picked by language code, e.g. "languages/pl.gif"; country and
                // variant are ignored.
                label.setIcon(CommonsResources.getIcon("languages/" + locale.getLanguage() + ".gif"));

                return label;
            }
        };
    }

    private static ComboBoxModel createModel()
    {
        // Only these two locales are offered, both without country.
        return DataModels.createComboBoxModel(new Object[] {new Locale("pl"), new Locale("en")});
    }

    public static void selectLocaleAtStartup()
    {
        final String localeName = Home.getGlobalConfiguration().getString(SELECTED_LOCALE, null);

        // A missing or empty setting leaves the JVM default unchanged.
        Locale.setDefault(JavaUtils.isEmpty(localeName) ? Locale.getDefault() : getLocaleByName(localeName));
    }

    public static CommonPreferences.AbstractConfigurationEditor createConfigurationEditor()
    {
        return new CommonPreferences.AbstractConfigurationEditor()
        {
            @Override
            public String getName()
            {
                return CommonsLanguage.getText("locale.language");
            }

            @Override
            protected Component createPane()
            {
                final JComboBox selectLanguage = new JComboBox(createModel());

                selectLanguage.setRenderer(createRenderer());

                // The handler stores the locale as its name and parses a stored name back into a
                // Locale; the current default locale is passed as the final argument.
                Home.getGlobalConfiguration().connect(StandardControls.asControl(selectLanguage), SELECTED_LOCALE, new FormatHandler()
                {
                    @Override
                    public String format(final Object object)
                    {
                        return getNameForLocale((Locale) object);
                    }

                    @Override
                    public Object parse(final String text)
                    {
                        return getLocaleByName(text);
                    }
                }, Locale.getDefault());

                selectLanguage.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(final ActionEvent e)
                    {
                        final Locale selectedItem = (Locale) selectLanguage.getSelectedItem();

                        if (selectedItem == null)
                            return;

                        // Reselecting the locale already in effect does nothing, so no restart
                        // message appears.
                        if (selectedItem.equals(Locale.getDefault()))
                            return;

                        Locale.setDefault(selectedItem);

                        // The bundle is fetched after setDefault, so the restart note uses the
                        // newly chosen locale where the bundle provides it.
                        Messages.showInfoMessage(selectLanguage, ResourceBundle.getBundle("palio/application/text/commons").getString("locale.must-restart"));
                    }
                });

                return SpringUtilities.makeCompactGrid(1, 2, 8, 8, false, false, new JLabel(CommonsLanguage.getText("locale.select-language") + ':'), selectLanguage);
            }
        };

    }

    /**
     * Splits on the first two underscores: "pl" gives language pl, "en_US" gives en and US, and
     * "de_DE_EURO" gives variant "EURO". Any further underscores stay inside the variant.
     */
    private static Locale getLocaleByName(final String name)
    {
        int sep;

        if ((sep = name.indexOf('_')) == -1)
            return new Locale(name);

        final String language = name.substring(0, sep);
        int nextSep;

        if ((nextSep = name.indexOf('_', sep + 1)) == -1)
            return new Locale(language, name.substring(sep + 1));

        final String country = name.substring(sep + 1, nextSep);

        return new Locale(language, country, name.substring(nextSep + 1));
    }

    private static String getNameForLocale(final Locale locale)
    {
        final String language = locale.getLanguage();
        final String country = locale.getCountry();

        // Without a country, only the language is returned and any variant is dropped, so "en"
        // stays "en".
        if (JavaUtils.isEmpty(country))
            return language;

        // 11 is only the initial capacity; longer names still fit.
        final StringBuffer text = new StringBuffer(11);

        text.append(language).append('_').append(country);

        final String variant = locale.getVariant();

        if (!JavaUtils.isEmpty(variant))
            text.append('_').append(variant);

        return text.toString();
    }
}
