/*
 * Base for the facade of one repository pool. Subclasses name the pool with type() and build the
 * list content model. This class caches the content models and the function generator, and derives
 * the pool, space, context and attribute functions through the environment. Each cache is filled
 * on its first call and reused after that.
 */
package solvitix.util;

import solvitix.project.PalioEnvironment;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.functions.OmeaPoolFunctionGenerator;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;

/**
 * Fasada jednej puli repozytorium: modele zawartosci, funkcje atrybutow i referencji, teksty.
 */
public abstract class PalioType {
	protected final PalioEnvironment env;

	private ObjectContentModel<OmeaObjectId> contentForList = null;
	private ObjectContentModel<OmeaObjectId> contentForTree = null;
	private OmeaPoolFunctionGenerator generator = null;

	protected PalioType(PalioEnvironment env) {
		this.env = env;
	}

	/** Nazwa puli. */
	public abstract String type();

	protected abstract ObjectContentModel<OmeaObjectId> createContentForList();

	protected ObjectContentModel<OmeaObjectId> createContentForTree() {
		// Trees reuse the list content unless a subclass overrides this method.
		return contentForList();
	}

	public ObjectContentModel<OmeaObjectId> contentForList() {
		if (contentForList == null)
			contentForList = createContentForList();
		return contentForList;
	}

	public ObjectContentModel<OmeaObjectId> contentForTree() {
		if (contentForTree == null)
			contentForTree = createContentForTree();
		return contentForTree;
	}

	public OmeaPool pool() {
		// Resolved through the environment by pool name on every call.
		return env.pool(type());
	}

	public OmeaPoolSpace space() {
		return Spaces.omeaPool(pool());
	}

	public OmeaContext context() {
		return env.context();
	}

	public OmeaPoolFunctionGenerator generator() {
		// Built once from the pool and context; attribute, reference and key all reuse it.
		if (generator == null)
			generator = new OmeaPoolFunctionGenerator(pool(), context());
		return generator;
	}

	public ObjectFunctionModel<OmeaObjectId, Object> attribute(String name) {
		return generator().attribute(name);
	}

	public ObjectFunctionModel<OmeaObjectId, OmeaObjectId> reference(String name) {
		return generator().reference(name);
	}

	public ObjectFunctionModel<OmeaObjectId, Object> key() {
		return generator().key();
	}

	public String lang(String suffix) {
		// The key is the pool name plus the suffix; for example, History's lang("title") reads
		// "history.title".
		return Language.getText(type() + "." + suffix);
	}
}
