/*
 * Privileges module: a list of privileges with a pair editor, given "role" as the content
 * reference and "priv" as the master reference.
 */
package solvitix.modules;

import solvitix.project.Session;
import solvitix.util.Language;

/**
 * Przywileje i role, ktore je maja.
 */
public class PriviledgesManager extends RolesPrivsManager {
	public PriviledgesManager(Session session) {
		super(session, "PRIVILEDGES_MANAGER", session.palio().privs, "role", "priv", Language.getText("roles.title"));
	}
}
