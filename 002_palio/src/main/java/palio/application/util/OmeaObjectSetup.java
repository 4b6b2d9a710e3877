package palio.application.util;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaException;

/**
 * Przygotowuje nowo utworzony obiekt, zanim trafią do niego dane z formularza.
 */
public interface OmeaObjectSetup
{
    void performAction(OmeaObject object) throws OmeaException;
}
