package palio.application.util;

import torn.gui.form.Form;

/**
 * Interfejs umożliwiający zdefiniowanie funkcji związanych z tworzeniem i wypełnianiem formularzy tworzenia / edycji, specyficznych dla danego
 * typu obiektów.
 */

public interface FormMaster
{
    /**
     * Passed to createForm so one implementation can build different forms for creating and for
     * editing.
     */
    public enum FormUsageMode {CREATION, EDITION}

    /**
     * Zwraca formularz, umożliwiający edycję obiektów danego typu.
     */

    public Form createForm(FormUsageMode mode);

    /**
     * Inicjalizuje formularz wartościami domyślnymi.
     */

    public void fillDefaults(Form form);
}
