/*
 * Answers the patch and portal requests of one repository and keeps each login's active patch in a
 * map shared by all request threads. serve picks the action from the first element of the call.
 * DOWNLOAD collects the elements named in history rows of a patch and writes each element's
 * current slots as one zip entry. EXECUTE reverses this: read turns each entry back into an
 * object, and id rebuilds its identifier from the entry name. The objects are then committed under
 * the caller's login and active patch. SET checks that the patch exists before storing it.
 */
package palio.listeners;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import palio.services.designer.DesignerRepository;
import palio.services.designer.PalioMetaData;
import palio.services.users.PalioUser;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.DefaultObject;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.queries.Queries;
import torn.omea.net.CallParts;

/**
 * Usługi palio.patches (poprawki: aktywna poprawka każdego loginu, otwieranie, zamykanie i plik zip elementów
 * zmienionych w poprawce) i palio.portal (EXECUTE: zapis elementów takiego pliku w repozytorium). W pliku każdy
 * element to wpis nazwany jego identyfikatorem (objects:1, bodies:1, globals:nazwa) z jego slotami w formacie
 * Properties (odwołanie jako klucz, data jako Timestamp); pusty wpis to element usunięty.
 */
class PatchService {

    private final DesignerRepository repository;
    /**
     * Patch identifiers are built from request arguments through this pool, so call[1] must be a
     * key of its class (Long).
     */
    private final SimplePool patches = (SimplePool) PalioMetaData.getInstance().getPool("patches");

    /** Aktywna poprawka według loginu. */
    private final Map<String, Long> active = new ConcurrentHashMap<String, Long>();

    PatchService(final DesignerRepository repository) {
        this.repository = repository;
    }

    Long active(final PalioUser user) {
        return active.get(user.getLogin());
    }

    /** Odpowiedź na żądanie; TransactionNotice, gdy zmieniło repozytorium. */
    Object serve(final PalioUser user, final Object[] call) throws OmeaException {
        // call[0] is the verb and the other elements are its arguments; a verb matching no branch
        // ends in the exception at the end.
        if ("GET".equals(call[0])) {
            return active(user);
        } else if ("SET".equals(call[0])) {
            // A null patch clears the login's active patch instead of storing null.
            if (call[1] == null) {
                active.remove(user.getLogin());
            } else {
                // The result is unused: the lookup runs only so that an unknown patch fails here,
                // before the map is changed.
                repository.get(patches.getObjectId(call[1]));
                active.put(user.getLogin(), (Long) call[1]);
            }
            return CallParts.CONFIRMATION;
        } else if ("OPEN".equals(call[0])) {
            // A new identifier in the patches pool; the false flag marks a normal object, unlike
            // the removed elements built in read.
            final DefaultObject patch = new DefaultObject(repository.newObject(Queries.all(patches)).getId(), false);
            // The parent is optional: a null argument gives a top-level patch.
            patch.load("parent", call[1] != null ? patches.getObjectId(call[1]) : null);
            patch.load("name", call[2]);
            patch.load("description", call[3]);
            return repository.commit(List.of(patch));
        } else if ("CLOSE".equals(call[0]) || "REOPEN".equals(call[0])) {
            final OmeaObject patch = repository.get(patches.getObjectId(call[1]));
            // Every slot of the stored patch is copied, so the committed object keeps its current
            // values and only endDate differs.
            final DefaultObject changed = new DefaultObject(patch.getId(), false);
            for (String slot : patches.getSlotCollection()) {
                changed.load(slot, patches.isReference(slot) ? patch.getReference(slot) : patch.getAttribute(slot));
            }
            // CLOSE stamps the current time and REOPEN clears the date.
            changed.load("endDate", "CLOSE".equals(call[0]) ? new Date() : null);
            final Object notice = repository.commit(List.of(changed));
            if ("CLOSE".equals(call[0])) {
                // This runs only after a successful commit; every login whose active patch is the
                // closed one loses it.
                active.values().removeIf(call[1]::equals);
            }
            return notice;
        } else if ("DOWNLOAD".equals(call[0])) {
            return download(patches.getObjectId(call[1]));
        } else if ("EXECUTE".equals(call[0])) {
            // The active patch may be null, and then the commit is tied to no patch.
            return repository.commit(read((byte[]) call[1]), user.getLogin(), active(user));
        }
        throw new OmeaException("Unknown request " + call[0]);
    }

    private byte[] download(final OmeaObjectId patch) throws OmeaException {
        // Insertion order keeps the history order, and an element changed several times gets a
        // single entry.
        final Set<String> elements = new LinkedHashSet<String>();
        for (OmeaObject change : repository.select(Queries.refAccess(PalioMetaData.getInstance().getPool("history"),
                "patch", patch))) {
            elements.add((String) change.getAttribute("element"));
        }
        // An empty zip would be refused by read anyway, so downloading is refused earlier with the
        // patch name.
        if (elements.isEmpty()) {
            throw new OmeaException("Patch " + repository.get(patch).getAttribute("name") + " has no changes");
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip in this try writes its directory, which is why the bytes are taken only
        // after the block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String element : elements) {
                zip.putNextEntry(new ZipEntry(element));
                try {
                    // The element's state now is written, not its state at the time of each
                    // history row.
                    final OmeaObject object = repository.get(id(element));
                    final Properties slots = new Properties();
                    for (String slot : object.getPool().getSlotCollection()) {
                        final Object value = object.getPool().isReference(slot) ? object.getReference(slot)
                                : object.getAttribute(slot);
                        // Null slots are left out, so read leaves them unset.
                        if (value != null) {
                            // A reference is written as the key of the referenced object, so
                            // types:5 becomes 5. A date uses the Timestamp text form, which
                            // Timestamp.valueOf reads back.
                            slots.setProperty(slot, value instanceof OmeaObjectId
                                    ? ((SimplePool.Id) value).getKey().toString() : value instanceof Date
                                    ? Timestamp.from(((Date) value).toInstant()).toString() : value.toString());
                        }
                    }
                    // Properties.store always writes a date comment line, so an existing element
                    // never gives an empty entry, even with no slots.
                    slots.store(zip, null);
                } catch (OmeaObjectDoesNotExistException e) {
                    // usunięty: pusty wpis
                }
                // A removed element reaches here with nothing written, which gives the empty entry
                // that read treats as a removal.
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new OmeaException("Cannot write the patch file: " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    /** Elementy pliku poprawki jako obiekty do zapisu; element usunięty jako obiekt przejściowy. */
    private static List<OmeaObject> read(final byte[] file) throws OmeaException {
        final List<OmeaObject> objects = new ArrayList<OmeaObject>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // This reads only up to the end of the current entry.
                final byte[] content = zip.readAllBytes();
                // Zero-length content marks a removed element.
                final DefaultObject object = new DefaultObject(id(entry.getName()), content.length == 0);
                final OmeaPool pool = object.getPool();
                final Properties slots = new Properties();
                // The comment line written by store is skipped by load.
                slots.load(new ByteArrayInputStream(content));
                for (String slot : slots.stringPropertyNames()) {
                    final String text = slots.getProperty(slot);
                    // For references the text is a key of the referenced pool (for example a
                    // Long); attributes use their declared class.
                    final Class<?> type = pool.isReference(slot)
                            ? ((SimplePool) pool.getReferencedPool(slot)).getKeyClass() : pool.getAttributeClass(slot);
                    // Other types are built through their String constructor, for example
                    // Long("12"), Boolean("true") or BigInteger.
                    final Object value = type == Date.class ? Timestamp.valueOf(text)
                            : type.getConstructor(String.class).newInstance(text);
                    // A reference key is turned back into an identifier in the referenced pool.
                    object.load(slot, pool.isReference(slot) ? pool.getReferencedPool(slot).getObjectId(value) : value);
                }
                objects.add(object);
            }
        } catch (Exception e) {
            // Any failure goes through this one exception: an unknown pool or slot, a text that
            // does not parse, or a reflection error.
            throw new OmeaException("Bad patch file: " + e, e);
        }
        // Bytes that yield no zip entries reach this check.
        if (objects.isEmpty()) {
            throw new OmeaException("Bad patch file: no elements");
        }
        return objects;
    }

    /** Identyfikator z zapisu toString: pula:klucz albo pula:(lewy,prawy) dla par. */
    private static OmeaObjectId id(final String element) {
        // Only the first colon splits the name, so globals:a:b gives pool globals and key a:b.
        final OmeaPool pool = PalioMetaData.getInstance().getPool(element.substring(0, element.indexOf(':')));
        final String key = element.substring(element.indexOf(':') + 1);
        if (pool instanceof PairPool) {
            // In roles-privs:(roles:3,privs:7) the key is (roles:3,privs:7) and the comma is at 8.
            // The parts roles:3 and privs:7 are resolved by this method again. The left part ends
            // at the first comma.
            final int comma = key.indexOf(',');
            return ((PairPool) pool).getObjectId(id(key.substring(1, comma)), id(key.substring(comma + 1,
                    key.length() - 1)));
        }
        // Long-keyed pools get a parsed number, so objects:12 gives 12; other keys stay text.
        return pool.getObjectId(((SimplePool) pool).getKeyClass() == Long.class ? (Object) Long.valueOf(key) : key);
    }
}
