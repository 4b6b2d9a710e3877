package solvitix.modules;

import solvitix.project.Session;
import solvitix.util.Language;

/**
 * Wersje zrodla wersji instancji (usluga "palio.versioner-source", czyli "palio.versioner-sql" innego serwera):
 * jak VersionManager, a "Pobierz" zapisuje wersje jako tresc elementu tej instancji.
 */
public class VersionSourceManager extends VersionManager {
	public VersionSourceManager(Session session) {
		super(session, "VERSION_SOURCE_MANAGER", Language.getText("versions.source.module-title"), "palio.versioner-source",
				Language.getText("versions.take"));
	}
}
