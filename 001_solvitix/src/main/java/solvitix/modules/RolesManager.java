/*
 * Roles module: the mirror of the privileges module, with "priv" as the content reference and
 * "role" as the master reference.
 */
package solvitix.modules;

import solvitix.project.Session;
import solvitix.util.Language;

/**
 * Role i ich przywileje.
 */
public class RolesManager extends RolesPrivsManager {
	public RolesManager(Session session) {
		super(session, "ROLES_MANAGER", session.palio().roles, "priv", "role", Language.getText("privs.title"));
	}
}
