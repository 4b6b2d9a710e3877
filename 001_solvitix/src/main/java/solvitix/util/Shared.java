/*
 * Builds form choice fields for objects of a named pool. Each field has a list of the pool's
 * objects sorted by their "title" slot and drawn with the environment's list renderer, plus a
 * "..." button. The window behind the button comes from a proxy that is cached per environment and
 * pool name, so fields for the same pool in one environment share it.
 */
package solvitix.util;

import java.awt.Component;
import java.util.HashMap;
import java.util.WeakHashMap;

import solvitix.project.PalioEnvironment;
import solvitix.select.CategorizedSelectionFrame;
import solvitix.select.PalioTypeSelectionFrame;

import palio.application.gui.FormUtils;
import palio.application.gui.WindowPopupManager;

import torn.dynamic.Factory;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.swing.SwingModels;

/**
 * Wspolne pola wyboru obiektow z przyciskiem "..." otwierajacym okno wyboru.
 */
public class Shared {
	/**
	 * Weak keys let an environment's proxies be dropped once nothing else refers to that
	 * environment; each inner map is keyed by pool name.
	 */
	private static final WeakHashMap<PalioEnvironment, HashMap<String, WindowPopupProxy>> proxies =
		new WeakHashMap<PalioEnvironment, HashMap<String, WindowPopupProxy>>();

	/** Pole wyboru obiektu puli <code>pool</code> (lista posortowana wedlug tytulu i przycisk wyboru z kategorii). */
	public static void addChoiceField(PalioEnvironment env, StandardForm form, String fieldId, String title, String pool, boolean notNull) {
		// The facade is found by pool name, and its list content supplies both the sort key and
		// the cell content below.
		PalioType type = env.facade(pool);
		ObjectListModel<OmeaObjectId> list = new SetBasedListModel<OmeaObjectId>((ObjectSetModel<OmeaObjectId>) env.all(pool),
				type.contentForList().extractSlot("title"), Comparators.default_ascending);
		FormUtils.addChoiceField(form, fieldId, title, notNull, SwingModels.createList(list, type.contentForList()),
				createChoiceButton(env, pool, form, fieldId));
		// Uses the environment's shared renderer, which draws each id with its own pool's content.
		form.setRendererForField(fieldId, env.listCellRenderer());
	}

	/** Przycisk "..." otwierajacy okno wyboru kategorii ("types") albo obiektu puli wedlug kategorii. */
	public static Component createChoiceButton(final PalioEnvironment env, final String pool, StandardForm form, String fieldId) {
		return FormUtils.createChoiceButton(form, fieldId, selectionProxy(env, pool));
	}

	/**
	 * Synchronized so that concurrent callers cannot create two proxies for the same environment
	 * and pool.
	 */
	private static synchronized WindowPopupProxy selectionProxy(final PalioEnvironment env, final String pool) {
		HashMap<String, WindowPopupProxy> envProxies = proxies.get(env);
		if (envProxies == null) {
			envProxies = new HashMap<String, WindowPopupProxy>();
			proxies.put(env, envProxies);
		}
		WindowPopupProxy proxy = envProxies.get(pool);
		if (proxy == null) {
			proxy = WindowPopupManager.reuseOneWindow(new Factory() {
				public Object createObject() {
					// The "types" pool gets the type selection frame; any other pool gets the
					// categorized frame for that pool.
					return "types".equals(pool) ? new PalioTypeSelectionFrame(env) : new CategorizedSelectionFrame(env, pool);
				}
			});
			envProxies.put(pool, proxy);
		}
		return proxy;
	}
}
