package palio.services.designer;

import java.math.BigInteger;
import java.util.Date;

import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.meta.ContextMetaData;

/**
 * Pule usługi projektanta "palio.designer": elementy repozytorium instancji widziane przez projektanta.
 * Obiekty i ich treści (pula bodies) to te same wiersze P_OBJECTS: treścią obiektu N jest bodies:N.
 */
public class PalioMetaData extends ContextMetaData {

    private static final PalioMetaData instance = new PalioMetaData();

    private final PairPool designerUsersTypes;

    private PalioMetaData() {
        final SimplePool types = pool("types", Long.class);
        types.addAttribute("name", String.class).addAttribute("code", String.class)
                .addAttribute("description", String.class).addReference("parent", types);
        pool("object-types", Long.class).addAttribute("name", String.class);
        final SimplePool bodies = pool("bodies", Long.class);
        bodies.addAttribute("content", String.class);
        final SimplePool objects = pool("objects", Long.class);
        named(objects).addAttribute("code", String.class).addReference("type", types).addReference("tag", bodies);
        // strona z obiektem treści (body) ma treść tego obiektu; content to jej własna treść (P_PAGES.BODY)
        named(pool("pages", Long.class)).addAttribute("code", String.class).addReference("type", types)
                .addReference("body", objects).addAttribute("content", String.class);
        named(pool("media", Long.class)).addAttribute("code", String.class);
        final SimplePool privs = named(pool("privs", Long.class));
        final SimplePool roles = named(pool("roles", Long.class));
        // przywileje ról: pary (role, priv)
        addPool(new PairPool("roles-privs", "role", roles, "priv", privs));
        pool("globals", String.class).addAttribute("value", String.class).addAttribute("default_value", String.class)
                .addAttribute("description", String.class);
        final SimplePool groups = named(pool("tasks-groups", Long.class));
        named(pool("tasks", Long.class)).addAttribute("active", Boolean.class).addAttribute("startDate", Date.class)
                .addAttribute("period", BigInteger.class).addReference("group", groups).addReference("object", objects);
        final SimplePool patches = named(pool("patches", Long.class));
        patches.addAttribute("endDate", Date.class).addReference("parent", patches);
        final SimplePool users = pool("designer-users", Long.class);
        // hasło tylko do zapisu: czytane jest zawsze null, zapisywane jako skrót jak w P_USERS
        users.addAttribute("login", String.class).addAttribute("firstName", String.class)
                .addAttribute("lastName", String.class).addAttribute("password", String.class);
        pool("designer-roles", Long.class).addAttribute("systemId", String.class).addReference("user", users);
        designerUsersTypes = addPool(new PairPool("designer-users-types", "user", users, "type", types));
        pool("history", Long.class).addAttribute("element", String.class).addAttribute("user", String.class)
                .addAttribute("date", Date.class).addReference("patch", patches);
    }

    private SimplePool pool(final String name, final Class<?> keyClass) {
        return addPool(new SimplePool(name, keyClass));
    }

    private static SimplePool named(final SimplePool pool) {
        pool.addAttribute("name", String.class).addAttribute("description", String.class);
        return pool;
    }

    public static PalioMetaData getInstance() {
        return instance;
    }

    /** Typy (kategorie), do których użytkownik projektanta ma dostęp: pary (user, type). */
    public static PairPool designerUsersTypes() {
        return instance.designerUsersTypes;
    }
}
