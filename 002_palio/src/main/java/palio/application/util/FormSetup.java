package palio.application.util;

import torn.gui.form.Form;
import torn.omea.framework.errors.OmeaException;

/**
 * Wypełnia formularz tworzenia przed jego pokazaniem.
 */
public interface FormSetup
{
    void setupForm(Form form) throws OmeaException;
}
