/*
 * Reads and writes the designer's pools (PalioMetaData, plus the versions pool of
 * VersionerMetaData) in the instance's repository tables through its SQL connector. The static
 * TABLES registry maps each pool id to a Table descriptor, and every method uses it to turn an
 * object id into a table name, key columns and slot/column pairs. Reads pass through read(...),
 * and toObject and the static read conversion turn each row into a DefaultObject. Queries run in a
 * private Context that loads each pool once per selection. A commit stores whole rows before body
 * parts in one transaction, adds version and history rows, extends the change set to every pool
 * sharing a row, and only then drops the instance's cached elements.
 */
package palio.services.designer;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLPalioConnector;
import palio.services.portal.agents.VersionerMetaData;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;
import palio.util.Passwords;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.core.std.DefaultObject;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Pule PalioMetaData w tabelach repozytorium instancji: odczyt, wybór zapytaniem, nowe klucze i zapis
 * zmian w jednej transakcji. Zmienione obiekty, strony i pliki instancja kompiluje i czyta na nowo.
 */
public class DesignerRepository {

    /** Pula w tabeli: kolumny klucza i kolumna każdego slotu; slot na kolumnie klucza tylko się z niego czyta. */
    private static final class Table {

        /**
         * Pool stored in this table, looked up by id in one of the two metadata singletons.
         */
        final OmeaPool pool;
        final String name;
        /**
         * Key column names in the order keyValues yields values: one key for SimplePool ids, left
         * then right for PairPool ids.
         */
        final String[] keys;
        /**
         * Parallel to columns: slot slots[i] is stored in column columns[i].
         */
        final String[] slots;
        final String[] columns;

        /**
         * slotsAndColumns alternates slot name and column name; integer division drops an odd
         * trailing element, so 5 strings give 2 pairs.
         */
        Table(final String pool, final String name, final String[] keys, final String... slotsAndColumns) {
            // Only the "versions" pool comes from VersionerMetaData; any other name must exist in
            // PalioMetaData.
            this.pool = (pool.equals("versions") ? VersionerMetaData.getInstance() : PalioMetaData.getInstance())
                    .getPool(pool);
            this.name = name;
            this.keys = keys;
            // For example "name", "NAME", "description", "DESCRIPTION" gives slots {name,
            // description} and columns {NAME, DESCRIPTION}.
            slots = new String[slotsAndColumns.length / 2];
            columns = new String[slots.length];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = slotsAndColumns[2 * i];
                columns[i] = slotsAndColumns[2 * i + 1];
            }
        }

        /** Pula bodies to tylko treść wierszy P_OBJECTS puli objects: nie dodaje ani nie usuwa wierszy. */
        boolean isPart() {
            return pool.getId().equals("bodies");
        }

        /**
         * store uses this to keep key columns out of SET and value lists, so the objects "tag"
         * slot on column ID is read but never written.
         */
        boolean isKey(final String column) {
            return Arrays.asList(keys).contains(column);
        }

        /**
         * {"ID"} gives " where ID = ?" and {"ROLE_ID", "PRIV_ID"} gives " where ROLE_ID = ? and
         * PRIV_ID = ?"; parameters must follow the keys order.
         */
        String where() {
            return " where " + String.join(" = ? and ", keys) + " = ?";
        }
    }

    private static final String[] ID = {"ID"};

    /**
     * Filled once by the static block and keyed by pool id; the objects and bodies pools both map
     * to P_OBJECTS.
     */
    private static final Map<String, Table> TABLES = new HashMap<String, Table>();

    /** Wiersze usuwane razem z wierszem puli: pula, pula zależna, jej kolumna odwołania. */
    private static final String[][] DEPENDENTS = {{"roles", "roles-privs", "ROLE_ID"},
            {"privs", "roles-privs", "PRIV_ID"}, {"designer-users", "designer-roles", "USER_ID"},
            {"designer-users", "designer-users-types", "USER_ID"}, {"types", "designer-users-types", "TYPE_ID"}};

    static {
        // Each descriptor is registered under its pool's own id, which table(pool) later checks
        // against the pool instance.
        for (Table table : new Table[]{
                new Table("types", "P_TYPES", ID, "name", "NAME", "code", "CODE", "description", "DESCRIPTION",
                        "parent", "PARENT_ID"),
                new Table("object-types", "P_OBJECT_TYPES", ID, "name", "NAME"),
                new Table("objects", "P_OBJECTS", ID, "code", "CODE", "name", "NAME", "description", "DESCRIPTION",
                        "type", "TYPE_ID", "tag", "ID"),
                new Table("bodies", "P_OBJECTS", ID, "content", "BODY"),
                new Table("pages", "P_PAGES", ID, "code", "CODE", "name", "NAME", "description", "DESCRIPTION",
                        "type", "TYPE_ID", "body", "BODY_ID", "content", "BODY"),
                new Table("media", "P_MEDIA", ID, "code", "FILE_NAME", "name", "NAME", "description", "DESCRIPTION"),
                new Table("privs", "P_PRIVS", ID, "name", "NAME", "description", "DESCRIPTION"),
                new Table("roles", "P_ROLES", ID, "name", "NAME", "description", "DESCRIPTION"),
                new Table("roles-privs", "P_ROLES_PRIVS", new String[]{"ROLE_ID", "PRIV_ID"}, "role", "ROLE_ID",
                        "priv", "PRIV_ID"),
                new Table("globals", "P_GLOBALS", new String[]{"NAME"}, "value", "VALUE", "default_value",
                        "DEFAULT_VALUE", "description", "DESCRIPTION"),
                new Table("tasks-groups", "P_TASKS_GROUPS", ID, "name", "NAME", "description", "DESCRIPTION"),
                new Table("tasks", "P_TASKS", ID, "name", "NAME", "description", "DESCRIPTION", "active", "ACTIVE",
                        "startDate", "START_DATE", "period", "PERIOD", "group", "GROUP_ID", "object", "OBJECT_ID"),
                new Table("patches", "P_PATCHES", ID, "name", "NAME", "description", "DESCRIPTION", "endDate",
                        "END_DATE", "parent", "PARENT_ID"),
                new Table("designer-users", "P_DESIGNER_USERS", ID, "login", "LOGIN", "firstName", "FIRST_NAME",
                        "lastName", "LAST_NAME", "password", "PASSWORD"),
                new Table("designer-roles", "P_DESIGNER_ROLES", ID, "systemId", "SYSTEM_ID", "user", "USER_ID"),
                new Table("designer-users-types", "P_DESIGNER_USERS_TYPES", new String[]{"USER_ID", "TYPE_ID"},
                        "user", "USER_ID", "type", "TYPE_ID"),
                new Table("history", "P_HISTORY", ID, "element", "ELEMENT", "user", "LOGIN", "date", "CHANGE_DATE",
                        "patch", "PATCH_ID"),
                // wersje (VersionerMetaData) tylko do odczytu: dopisuje je commit
                new Table("versions", "P_VERSIONS", ID, "kind", "KIND", "code", "CODE", "body", "BODY", "date",
                        "CHANGE_DATE", "user", "LOGIN", "comment", "COMMENT")}) {
            TABLES.put(table.pool.getId(), table);
        }
    }

    /**
     * Supplies the data connector, is passed to the Passwords calls, and gets dropCached calls
     * after a commit.
     */
    private final Instance instance;

    /** Ostatni przydzielony klucz według tabeli, by dwa NEW nie dostały tego samego. */
    private final Map<String, Long> lastKeys = new HashMap<String, Long>();

    public DesignerRepository(final Instance instance) {
        this.instance = instance;
    }

    /**
     * Reads only the row with this id's key values, and only its first row is used; no row gives
     * objectDoesNotExist.
     */
    public OmeaObject get(final OmeaObjectId id) throws OmeaException {
        final Table table = table(id.getPool());
        final List rows = read(table, table.where(), keyValues(id));
        if (rows.isEmpty()) {
            throw OmeaErrors.objectDoesNotExist(id);
        }
        return toObject(table, (Object[]) rows.get(0));
    }

    /**
     * A fresh Context per call, so a pool loaded while this query is evaluated is shared only
     * within this query.
     */
    public List<OmeaObject> select(final Query query) throws OmeaException {
        return select(query, new Context());
    }

    /**
     * Jak select; użytkownik projektanta, któremu dano dostęp do typów (P_DESIGNER_USERS_TYPES), widzi tylko
     * te typy i elementy (obiekty, strony) tych typów, a bez takich wierszy wszystko, jak administrator.
     */
    public List<OmeaObject> select(final Query query, final PalioUser user) throws OmeaException {
        // The unfiltered result comes first; filtering applies only to a DesignerUser querying the
        // types pool, a pool whose "type" references types, or bodies.
        final List<OmeaObject> result = select(query);
        final OmeaPool types = TABLES.get("types").pool;
        final OmeaPool pool = query.getPool();
        // True for pools such as objects and pages, whose elements are matched by their type
        // reference rather than by their own id.
        final boolean typed = pool instanceof SimplePool && pool.isReference("type")
                && types.equals(pool.getReferencedPool("type"));
        final boolean bodies = TABLES.get("bodies").pool.equals(pool);
        if (user instanceof DesignerUser && (types.equals(pool) || typed || bodies)) {
            final Set<Object> granted = new HashSet<Object>();
            // Collects the type ids granted to this login by joining P_DESIGNER_USERS_TYPES with
            // P_DESIGNER_USERS on the user ID.
            for (Object row : read("P_DESIGNER_USERS_TYPES", "select TYPE_ID from P_DESIGNER_USERS_TYPES t,"
                    + " P_DESIGNER_USERS u where t.USER_ID = u.ID and u.LOGIN = ?", new Object[]{user.getLogin()})) {
                // TYPE_ID may come back as any Number, so it is turned into a long before it
                // becomes a types id, matching what read() builds for references.
                granted.add(types.getObjectId(((Number) ((Object[]) row)[0]).longValue()));
            }
            // treść obiektu N (bodies:N) ma typ obiektu N
            final Map<Object, Object> bodyTypes = new HashMap<Object, Object>();
            if (bodies) {
                // The tag reference of objects:N is bodies:N, because the tag slot is column ID,
                // so this maps each body id to its object's type.
                for (OmeaObject object : select(Queries.all(TABLES.get("objects").pool))) {
                    bodyTypes.put(object.getReference("tag"), object.getReference("type"));
                }
            }
            // The check on granted stops the loop at once when no rows were granted, which keeps
            // everything. With granted {types:3}, an object whose type is types:5 is removed, and
            // a types query keeps only types:3.
            for (Iterator<OmeaObject> i = result.iterator(); i.hasNext() && !granted.isEmpty();) {
                final OmeaObject object = i.next();
                if (!granted.contains(typed ? object.getReference("type")
                        : bodies ? bodyTypes.get(object.getId()) : object.getId())) {
                    i.remove();
                }
            }
        }
        return result;
    }

    /**
     * An Is query looks up one id and a None query gives an empty list. Any other query loads the
     * whole pool and filters it with accepts against the same context, so reference paths resolve
     * through pools already loaded.
     */
    private List<OmeaObject> select(final Query query, final Context context) throws OmeaException {
        final List<OmeaObject> result = new ArrayList<OmeaObject>();
        if (query instanceof Queries.Is) {
            // find uses a pool already loaded in this context, else reads one row; a missing id
            // gives an empty result rather than an error.
            final OmeaObject object = context.find(((Queries.Is) query).getId());
            if (object != null) {
                result.add(object);
            }
        } else if (!(query instanceof Queries.None)) {
            for (OmeaObject object : context.load(table(query.getPool())).values()) {
                if (query.accepts(context, object)) {
                    result.add(object);
                }
            }
        }
        return result;
    }

    /** Nowy obiekt przejściowy: z nowym kluczem dla Queries.all puli o kluczach Long, z podanym dla Queries.is. */
    public OmeaObject newObject(final Query query) throws OmeaException {
        // table() throws for a pool not registered here, so unknown pools never reach key
        // allocation.
        final Table table = table(query.getPool());
        final OmeaObjectId id;
        if (query instanceof Queries.Is) {
            id = ((Queries.Is) query).getId();
        } else if (query instanceof Queries.All && table.pool instanceof SimplePool
                && ((SimplePool) table.pool).getKeyClass() == Long.class) {
            id = table.pool.getObjectId(newKey(table));
        } else {
            throw new OmeaException("Cannot create an object of pool " + table.pool.getId() + " from " + query);
        }
        // Created with true, where toObject passes false for rows read from a table. store inserts
        // only for a non-transitory object with no row, and deletes the existing row of a
        // transitory one.
        final DefaultObject object = new DefaultObject(id, true);
        final Object[] keys = keyValues(id);
        for (int i = 0; i < table.slots.length; i++) {
            // Slots stored in a key column are filled from the id so they agree with it: objects:7
            // gets tag bodies:7, and a roles-privs pair gets its role and priv.
            final int key = Arrays.asList(table.keys).indexOf(table.columns[i]);
            if (key >= 0) {
                object.load(table.slots[i], read(table, i, keys[key]));
            }
        }
        return object;
    }

    /**
     * Synchronized, and never below the last key handed out, so objects created before any commit
     * get distinct keys. With max(ID) 10 the first call gives 11; with max still 10, the next call
     * starts from 11 and gives 12. An empty table (null max) gives 1.
     */
    private synchronized Long newKey(final Table table) throws OmeaException {
        final Object[] max = (Object[]) read(table.name, "select max(ID) from " + table.name, null).get(0);
        long key = max[0] != null ? ((Number) max[0]).longValue() : 0;
        final Long last = lastKeys.get(table.name);
        if (last != null && last > key) {
            key = last;
        }
        lastKeys.put(table.name, key + 1);
        return key + 1;
    }

    /**
     * Zapisuje obiekty w jednej transakcji: istniejący wiersz obiektu przejściowego usuwa, trwałego zmienia,
     * a trwały obiekt bez wiersza dodaje; przy błędzie wycofuje wszystko.
     */
    public TransactionNotice commit(final Collection<OmeaObject> objects) throws OmeaException {
        // With no login, neither P_VERSIONS nor P_HISTORY rows are written.
        return commit(objects, null, null);
    }

    /** Jak commit; z loginem w tej samej transakcji zapisuje w P_HISTORY każdy zmieniony element z poprawką. */
    public synchronized TransactionNotice commit(final Collection<OmeaObject> objects, final String login,
            final Long patch) throws OmeaException {
        // Non-part objects come first and bodies last, so a body whose P_OBJECTS row its object
        // inserts in this same commit finds that row; otherwise store throws for the missing row.
        final List<OmeaObject> ordered = new ArrayList<OmeaObject>();
        for (OmeaObject object : objects) {
            if (!table(object.getPool()).isPart()) {
                ordered.add(object);
            }
        }
        for (OmeaObject object : objects) {
            if (table(object.getPool()).isPart()) {
                ordered.add(object);
            }
        }
        // Insertion order is kept so history rows follow commit order; dependent rows and row
        // siblings are appended as they are found.
        final Set<OmeaObjectId> changed = new LinkedHashSet<OmeaObjectId>();
        // Entries are {table name, ID} pairs for instance.dropCached, applied only after the
        // transaction returns.
        final Set<Object[]> dropped = new HashSet<Object[]>();
        try {
            // Reads and writes go through the transaction object, so each store sees rows written
            // earlier in this same commit.
            connector().runInTransaction(new SQLPalioConnector.Transaction() {
                protected Object run() throws PalioException {
                    final List<Object[]> versions = new ArrayList<Object[]>();
                    for (OmeaObject object : ordered) {
                        final String kind = versioned(object);
                        // CODE and BODY are read before and after store only for versioned
                        // elements, and only when a login is given.
                        final Object[] before = kind != null && login != null ? text(this, object) : null;
                        store(this, object, dropped, changed);
                        changed.add(object.getId());
                        final Object[] after = before != null ? text(this, object) : null;
                        // A version is added only when the new BODY is non-null and differs from
                        // the old one: {kind, CODE, new BODY}. For bodies, CODE comes from the
                        // owning P_OBJECTS row.
                        if (after != null && after[1] != null && !after[1].equals(before[1])) {
                            versions.add(new Object[]{kind, after[0], after[1]});
                        }
                    }
                    if (!versions.isEmpty()) {
                        // Version keys continue from max(ID) read inside the same transaction, one
                        // per changed text.
                        final Object max = ((Object[]) read("select max(ID) from P_VERSIONS", null).get(0))[0];
                        long key = max != null ? ((Number) max).longValue() : 0;
                        final Date now = new Date();
                        for (Object[] version : versions) {
                            write("insert into P_VERSIONS (ID, KIND, CODE, BODY, CHANGE_DATE, LOGIN)"
                                    + " values (?, ?, ?, ?, ?, ?)",
                                    new Object[]{++key, version[0], version[1], version[2], now, login});
                            // The kind slot is reused to hold the new version's id, so the loop at
                            // the end can report it.
                            version[0] = TABLES.get("versions").pool.getObjectId(key);
                        }
                    }
                    // wiersz P_OBJECTS to obiekt i jego treść: zmiana jednego zmienia oba
                    for (OmeaObjectId id : new ArrayList<OmeaObjectId>(changed)) {
                        final String name = TABLES.get(id.getPool().getId()).name;
                        for (Table other : TABLES.values()) {
                            if (!other.pool.equals(id.getPool()) && other.name.equals(name)) {
                                // Only P_OBJECTS is shared by two pools, and both have single Long
                                // keys, so the SimplePool.Id cast holds.
                                changed.add(other.pool.getObjectId(((SimplePool.Id) id).getKey()));
                            }
                        }
                    }
                    // One history row per changed id, including dependent rows and row siblings.
                    // The copied list keeps the new history ids from getting history rows of their
                    // own.
                    if (login != null) {
                        final Object max = ((Object[]) read("select max(ID) from P_HISTORY", null).get(0))[0];
                        long key = max != null ? ((Number) max).longValue() : 0;
                        final Date now = new Date();
                        for (OmeaObjectId id : new ArrayList<OmeaObjectId>(changed)) {
                            write("insert into P_HISTORY (ID, ELEMENT, LOGIN, CHANGE_DATE, PATCH_ID)"
                                    + " values (?, ?, ?, ?, ?)", new Object[]{++key, id.toString(), login, now, patch});
                            changed.add(TABLES.get("history").pool.getObjectId(key));
                        }
                    }
                    // Version ids are added after the history loop, so versions get no history
                    // rows.
                    for (Object[] version : versions) {
                        changed.add((OmeaObjectId) version[0]);
                    }
                    return null;
                }
            });
        } catch (PalioException e) {
            // error() reduces the cause to the first SQLException message, state and code.
            throw error("Commit failed", e);
        } catch (IllegalArgumentException e) {
            // Thrown by toColumn when a reference points into the wrong pool or an attribute has
            // the wrong class.
            throw new OmeaException("Commit failed: " + e.getMessage());
        }
        // Reached only after the transaction returned without an exception, so a failed commit
        // drops nothing from the instance cache.
        for (Object[] element : dropped) {
            instance.dropCached((String) element[0], (Long) element[1]);
        }
        // Lists committed objects, their row siblings, deleted dependent pair rows, and the new
        // history and version rows.
        return new TransactionNotice(changed);
    }

    /** "objects" dla treści obiektu (bodies:N), "pages" dla strony; null dla innych i usuwanych elementów. */
    private static String versioned(final OmeaObject object) {
        // Transitory objects are going to be deleted, so they get no version.
        final String pool = object.getPool().getId();
        if (object.isTransitory()) {
            return null;
        }
        return pool.equals("bodies") ? "objects" : pool.equals("pages") ? "pages" : null;
    }

    /** {CODE, BODY} wiersza elementu (P_OBJECTS albo P_PAGES) w transakcji; {null, null}, gdy go nie ma. */
    private static Object[] text(final SQLPalioConnector.Transaction transaction, final OmeaObject object)
            throws PalioException {
        // The bodies pool resolves to P_OBJECTS, so both kinds read CODE and BODY by single ID.
        final List rows = transaction.read("select CODE, BODY from " + TABLES.get(object.getPool().getId()).name
                + " where ID = ?", keyValues(object.getId()));
        return rows.isEmpty() ? new Object[2] : (Object[]) rows.get(0);
    }

    private void store(final SQLPalioConnector.Transaction transaction, final OmeaObject object,
            final Set<Object[]> dropped, final Set<OmeaObjectId> changed) throws PalioException {
        // Existence is checked inside the transaction, so a row inserted earlier in the same
        // commit counts.
        final Table table = TABLES.get(object.getPool().getId());
        final Object[] keys = keyValues(object.getId());
        final boolean exists = !transaction.read("select 1 from " + table.name + table.where(), keys).isEmpty();
        final List<String> columns = new ArrayList<String>();
        final List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < table.slots.length; i++) {
            // Converts the slot value and may throw IllegalArgumentException, which aborts the
            // whole transaction.
            final Object value = toColumn(table, i, object);
            // hasło i treść strony bez wartości (klient bez slotu content) zostają, jakie były
            final boolean kept = table.columns[i].equals("PASSWORD") || table.pool.getId().equals("pages")
                    && table.columns[i].equals("BODY");
            // Key columns never enter the list; they come from keys.
            if (!table.isKey(table.columns[i]) && (value != null || !kept || !exists)) {
                columns.add(table.columns[i]);
                values.add(value);
            }
        }
        // Deleting a whole row. First, rows that refer to it are removed: deleting roles:4 removes
        // P_ROLES_PRIVS rows with ROLE_ID = 4 and reports their (role, priv) ids as changed.
        if (exists && object.isTransitory() && !table.isPart()) {
            for (String[] dependent : DEPENDENTS) {
                if (dependent[0].equals(table.pool.getId())) {
                    final Table rows = TABLES.get(dependent[1]);
                    final String where = " where " + dependent[2] + " = ?";
                    // Full rows are read so toObject can build the pair ids of the rows about to
                    // be deleted.
                    for (Object row : transaction.read("select " + String.join(", ", rows.keys) + ", "
                            + String.join(", ", rows.columns) + " from " + rows.name + where, keys)) {
                        changed.add(toObject(rows, (Object[]) row).getId());
                    }
                    transaction.write("delete from " + rows.name + where, keys);
                }
            }
            transaction.write("delete from " + table.name + table.where(), keys);
        } else if (exists && !object.isTransitory() && !columns.isEmpty()) {
            // Key values follow the SET values to match the order of placeholders in the WHERE
            // clause.
            values.addAll(Arrays.asList(keys));
            transaction.write("update " + table.name + " set " + String.join(" = ?, ", columns) + " = ?" + table.where(),
                    values.toArray());
        } else if (!exists && !object.isTransitory()) {
            if (table.isPart()) {
                // Bodies never insert; their row must come from an objects element.
                throw new PalioException("No row " + keys[0] + " in " + table.name + " for " + object.getId());
            }
            // Keys go first. An objects insert lists ID, CODE, NAME, DESCRIPTION, TYPE_ID and gets
            // "values (?, ?, ?, ?, ?)", since tag's ID column was left out as a key.
            columns.addAll(0, Arrays.asList(table.keys));
            values.addAll(0, Arrays.asList(keys));
            transaction.write("insert into " + table.name + " (" + String.join(", ", columns) + ") values (?"
                    + ", ?".repeat(columns.size() - 1) + ")", values.toArray());
        } else {
            // A transitory object with no row, or an existing pair with nothing to set: no write
            // and no cache drop.
            return;
        }
        // P_OBJECTS covers both objects and bodies; keys[0] is the ID passed to dropCached.
        if (table.name.equals("P_OBJECTS") || table.name.equals("P_PAGES") || table.name.equals("P_MEDIA")) {
            dropped.add(new Object[]{table.name, keys[0]});
        }
    }

    /** Użytkownik projektanta z P_DESIGNER_USERS i jego role z P_DESIGNER_ROLES; null przy złym loginie lub haśle. */
    public DesignerUser designerUser(final String login, final String password) throws OmeaException {
        // Only the first matching row is used.
        final List users = read("P_DESIGNER_USERS", "select ID, PASSWORD from P_DESIGNER_USERS where LOGIN = ?",
                new Object[]{login});
        // PASSWORD is read as bytes and checked by Passwords; an unknown login or a failed check
        // both give null.
        if (users.isEmpty() || !Passwords.testPassword((byte[]) ((Object[]) users.get(0))[1], password, instance)) {
            return null;
        }
        final List<String> roles = new ArrayList<String>();
        for (Object row : read("P_DESIGNER_ROLES", "select SYSTEM_ID from P_DESIGNER_ROLES where USER_ID = ?",
                new Object[]{((Object[]) users.get(0))[0]})) {
            // Trailing spaces are trimmed from SYSTEM_ID before it becomes a role name.
            roles.add(((String) ((Object[]) row)[0]).trim());
        }
        return new DesignerUser(login, roles);
    }

    private static Table table(final OmeaPool pool) throws OmeaException {
        final Table table = pool != null ? TABLES.get(pool.getId()) : null;
        // Also rejects a pool that has a registered id but is a different instance, so only the
        // registered pools pass.
        if (table == null || !table.pool.equals(pool)) {
            throw new OmeaException("Unknown pool " + pool);
        }
        return table;
    }

    private SQLPalioConnector connector() throws OmeaException {
        // Fetched on every call, so an instance without a data connector fails only when a read or
        // commit happens.
        final SQLPalioConnector connector = instance.getDataConnector();
        if (connector == null) {
            throw new OmeaException("Instance " + instance.getName() + " has no repository");
        }
        return connector;
    }

    /**
     * Keys come first, then slot columns: toObject expects key j at j and slot i at n + i, so an
     * objects row is ID, CODE, NAME, DESCRIPTION, TYPE_ID, ID.
     */
    private List read(final Table table, final String where, final Object[] params) throws OmeaException {
        return read(table.name, "select " + String.join(", ", table.keys) + ", " + String.join(", ", table.columns)
                + " from " + table.name + where, params);
    }

    /**
     * The name appears only in the error message.
     */
    private List read(final String name, final String sql, final Object[] params) throws OmeaException {
        try {
            return connector().read(sql, params);
        } catch (PalioException e) {
            throw error("Cannot read " + name, e);
        }
    }

    private static OmeaException error(final String message, final PalioException e) {
        // Walks the cause chain to the first SQLException, stopping at the last cause when there
        // is none.
        Throwable cause = e;
        while (cause.getCause() != null && !(cause instanceof SQLException)) {
            cause = cause.getCause();
        }
        if (cause instanceof SQLException) {
            // bez łańcucha przyczyn sterownika, którego klient nie zna
            final SQLException sql = (SQLException) cause;
            // Rebuilt from message, SQLState and error code only.
            cause = new SQLException(sql.getMessage(), sql.getSQLState(), sql.getErrorCode());
        } else {
            cause = new Exception(e.getMessage());
        }
        return new OmeaException(message + ": " + cause.getMessage(), cause);
    }

    private static Object[] keyValues(final OmeaObjectId id) {
        // Two values, left then right, for pair ids; every other id is taken as a single
        // SimplePool key.
        if (id instanceof PairPool.Id) {
            return new Object[]{((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey(),
                    ((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey()};
        }
        return new Object[]{((SimplePool.Id) id).getKey()};
    }

    private static OmeaObject toObject(final Table table, final Object[] row) {
        final int n = table.keys.length;
        final OmeaObjectId id;
        if (table.pool instanceof PairPool) {
            final PairPool pool = (PairPool) table.pool;
            // Pair ids are built from the first two columns through the pools that the left and
            // right slots reference.
            id = pool.getObjectId(pool.getReferencedPool(pool.getLeftSlot()).getObjectId(row[0]),
                    pool.getReferencedPool(pool.getRightSlot()).getObjectId(row[1]));
        } else {
            // String keys, such as P_GLOBALS NAME, are trimmed of padding before use.
            id = table.pool.getObjectId(row[0] instanceof String ? ((String) row[0]).trim() : row[0]);
        }
        final DefaultObject object = new DefaultObject(id, false);
        for (int i = 0; i < table.slots.length; i++) {
            // Password slots always load null.
            object.load(table.slots[i], table.columns[i].equals("PASSWORD") ? null : read(table, i, row[n + i]));
        }
        return object;
    }

    /** Wartość kolumny jako wartość slotu: odwołanie, Boolean z 'Y'/'N', BigInteger z liczby. */
    private static Object read(final Table table, final int slot, final Object value) {
        final OmeaPool pool = table.pool;
        // Null stays null for references and attributes alike.
        if (value == null) {
            return null;
        } else if (pool.isReference(table.slots[slot])) {
            return pool.getReferencedPool(table.slots[slot]).getObjectId(value);
        }
        final Class<?> type = pool.getAttributeClass(table.slots[slot]);
        if (type == Boolean.class) {
            // Any value other than "Y" becomes FALSE; a driver that already returns Boolean is
            // passed through.
            return value instanceof Boolean ? value : Boolean.valueOf("Y".equals(value));
        } else if (type == BigInteger.class) {
            // Goes through long, so a column holding a fraction loses it.
            return BigInteger.valueOf(((Number) value).longValue());
        } else if (type == Long.class) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /** Wartość slotu obiektu do zapisu w kolumnie; hasło jako skrót jak w P_USERS. */
    private Object toColumn(final Table table, final int slot, final OmeaObject object) {
        // Reference slots store the target's key and must point into the pool the slot declares.
        final String name = table.slots[slot];
        if (table.pool.isReference(name)) {
            final OmeaObjectId target = object.getReference(name);
            if (target != null && !target.getPool().equals(table.pool.getReferencedPool(name))) {
                throw new IllegalArgumentException("Reference " + name + " of " + object.getId() + " to " + target);
            }
            return target != null ? ((SimplePool.Id) target).getKey() : null;
        }
        final Object value = object.getAttribute(name);
        final Class<?> type = table.pool.getAttributeClass(name);
        // Null attributes write null, and the class check below rejects any other type.
        if (value == null) {
            return null;
        } else if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Attribute " + name + " of " + object.getId() + " needs " + type.getName());
        } else if (type == Boolean.class) {
            // Booleans are stored as 'Y'/'N', the form read() turns back into Boolean.
            return ((Boolean) value).booleanValue() ? "Y" : "N";
        } else if (type == BigInteger.class) {
            // longValueExact throws ArithmeticException for values outside the long range.
            return ((BigInteger) value).longValueExact();
        } else if (table.columns[slot].equals("PASSWORD")) {
            // Stored in masked form, the same form that designerUser's testPassword call checks.
            return Passwords.maskPassword((String) value, instance);
        }
        return value;
    }

    /**
     * Kontekst jednego wyboru: czyta przez repozytorium, całą pulę naraz przy pierwszym odwołaniu do niej,
     * by zapytania po ścieżkach odwołań nie pytały bazy o każdy obiekt.
     */
    private final class Context extends AbstractContext {

        /**
         * Loaded pools for this context only, keyed by pool; a new select(Query) starts empty.
         */
        private final Map<OmeaPool, Map<OmeaObjectId, OmeaObject>> pools
                = new HashMap<OmeaPool, Map<OmeaObjectId, OmeaObject>>();

        /**
         * The whole table is read the first time, and later calls return the same map.
         * LinkedHashMap keeps the order the connector returned.
         */
        Map<OmeaObjectId, OmeaObject> load(final Table table) throws OmeaException {
            Map<OmeaObjectId, OmeaObject> objects = pools.get(table.pool);
            if (objects == null) {
                objects = new LinkedHashMap<OmeaObjectId, OmeaObject>();
                for (Iterator i = read(table, "", null).iterator(); i.hasNext();) {
                    final OmeaObject object = toObject(table, (Object[]) i.next());
                    objects.put(object.getId(), object);
                }
                pools.put(table.pool, objects);
            }
            return objects;
        }

        /**
         * Avoids a full load for a single-id lookup when its pool is not loaded yet.
         */
        OmeaObject find(final OmeaObjectId id) throws OmeaException {
            final Map<OmeaObjectId, OmeaObject> objects = pools.get(id.getPool());
            if (objects != null) {
                return objects.get(id);
            }
            try {
                return DesignerRepository.this.get(id);
            } catch (OmeaObjectDoesNotExistException e) {
                return null;
            }
        }

        /**
         * Unlike find, this loads the whole pool, since reference paths tend to visit many objects
         * of it.
         */
        public OmeaObject get(final OmeaObjectId id) throws OmeaException {
            final OmeaObject object = load(table(id.getPool())).get(id);
            if (object == null) {
                throw OmeaErrors.objectDoesNotExist(id);
            }
            return object;
        }

        public OmeaObject get(final OmeaObjectId id, final boolean getPrivate) throws OmeaException {
            return get(id);
        }

        /**
         * Unavailable becomes IllegalStateException, because this overload declares only
         * objectDoesNotExist.
         */
        public OmeaObject getCached(final OmeaObjectId id) throws OmeaObjectDoesNotExistException {
            try {
                return getCached(id, false);
            } catch (OmeaObjectUnavailableException e) {
                throw new IllegalStateException(e.getMessage(), e.getCause());
            }
        }

        public OmeaObject getCached(final OmeaObjectId id, final boolean getPrivate)
                throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
            // Does-not-exist is rethrown unchanged; any other failure becomes objectUnavailable
            // with the original as its cause.
            try {
                return get(id);
            } catch (OmeaObjectDoesNotExistException e) {
                throw e;
            } catch (OmeaException e) {
                final OmeaObjectUnavailableException unavailable = OmeaErrors.objectUnavailable(id);
                unavailable.initCause(e);
                throw unavailable;
            }
        }

        public void getLater(final OmeaObjectId id, final QueryMonitor monitor) {
            // Runs at once on the calling thread before returning.
            try {
                monitor.performObject(get(id));
                monitor.queryCompleted();
            } catch (OmeaException e) {
                monitor.queryError(e);
            }
        }

        public QueryResult select(final Query query) {
            // The query runs each time getObjects is called, against this context's loaded pools.
            return new QueryResult() {
                public List<OmeaObject> getObjects() throws OmeaException {
                    return DesignerRepository.this.select(query, Context.this);
                }
            };
        }

        public QueryResult select(final Query query, final int options) {
            return select(query);
        }

        public void selectLater(final Query query, final QueryMonitor monitor) {
            try {
                for (OmeaObject object : select(query).getObjects()) {
                    monitor.performObject(object);
                }
                monitor.queryCompleted();
            } catch (OmeaException e) {
                monitor.queryError(e);
            }
        }

        public ContextMetaData getMetaData() {
            // Reports PalioMetaData even though the registry also holds the versions pool of
            // VersionerMetaData.
            return PalioMetaData.getInstance();
        }

        public boolean isOpen() {
            return true;
        }

        public IsolatedContext createTransaction() throws OmeaException {
            // Changes go through DesignerRepository.commit, not through a context transaction.
            throw new OmeaException("The designer repository context is read-only");
        }
    }
}
