/*
 * Holds an element's roles in memory as [roleID, regionID] lists. addRole and removeRole change
 * this set through setRole. Only when the set really changed do they call the subclass hooks,
 * first to the repository and then, if the instance has a cluster, to the other servers. The
 * constructor and changes sent by other servers use setRole alone, so they write nothing back.
 */
package palio.pelements;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;

/**
 * Role elementu w regionach instancji. Rola nadana bez regionu (null)
 * obowiązuje w całej instancji. Zmiana trafia do repozytorium i do serwerów klastra.
 */
public abstract class Authorization implements Serializable {

    /**
     * Transient, so a deserialized object has null here.
     */
    protected transient Instance instance;

    /** Pary [roleID, regionID]. */
    private final HashSet roles = new HashSet();

    public Authorization(final Instance instance) throws PalioException {
        this.instance = instance;
    }

    /** @param rolesRegionsSQL wiersze [roleID, regionID] z repozytorium lub null */
    public Authorization(final Instance instance, final LinkedList rolesRegionsSQL) throws PalioException {
        this(instance);
        // A null list gives no roles; each row must hold two Longs, the second may be null.
        for (Iterator i = rolesRegionsSQL != null ? rolesRegionsSQL.iterator() : null; i != null && i.hasNext();) {
            final Object[] row = (Object[]) i.next();
            setRole(true, (Long) row[0], (Long) row[1]);
        }
    }

    public final boolean hasRole(final Long roleID, final Long regionID) {
        synchronized (roles) {
            // Lists compare by their elements, so a new pair matches a stored one. A role stored
            // with a null region matches any region: with [5, null] stored, hasRole(5, 9) is true.
            return roles.contains(Arrays.asList(roleID, regionID)) || roles.contains(Arrays.asList(roleID, null));
        }
    }

    public final void addRole(final Long roleID, final Long regionID) throws PalioException {
        // Adding a pair already present returns false, so neither the repository nor the cluster
        // is called.
        if (setRole(true, roleID, regionID)) {
            addDBRole(roleID, regionID);
            final Cluster cluster = instance.getCluster();
            if (cluster != null) addClusterRole(cluster, roleID, regionID);
        }
    }

    public final void removeRole(final Long roleID, final Long regionID) throws PalioException {
        if (setRole(false, roleID, regionID)) {
            removeDBRole(roleID, regionID);
            final Cluster cluster = instance.getCluster();
            if (cluster != null) removeClusterRole(cluster, roleID, regionID);
        }
    }

    /** Zmienia rolę tylko w pamięci (np. na polecenie innego serwera klastra). @return czy coś się zmieniło */
    public final boolean setRole(final boolean add, final Long roleID, final Long regionID) {
        synchronized (roles) {
            // Only the exact pair is removed: removing [5, 9] leaves [5, null], and hasRole(5, 9)
            // stays true.
            return add ? roles.add(Arrays.asList(roleID, regionID)) : roles.remove(Arrays.asList(roleID, regionID));
        }
    }

    protected abstract void addDBRole(Long roleID, Long regionID) throws PalioException;

    protected abstract void removeDBRole(Long roleID, Long regionID) throws PalioException;

    protected abstract void addClusterRole(Cluster cluster, Long roleID, Long regionID) throws PalioException;

    protected abstract void removeClusterRole(Cluster cluster, Long roleID, Long regionID) throws PalioException;
}
