package solvitix.util;

import java.util.Collection;

import torn.omea.framework.core.OmeaObjectId;

/**
 * Obiekty zmienione lokalnie i jeszcze niezapisane (edytor obiektow) oraz ich biezaca tresc.
 */
public interface ModificationInfo {
	Collection getModifiedItems();

	Object getItemContent(OmeaObjectId id);
}
