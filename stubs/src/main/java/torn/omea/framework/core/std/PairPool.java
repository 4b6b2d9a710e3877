// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.framework.core.std;

import java.util.List;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public class PairPool extends AbstractPool {

    public static final class Id implements OmeaObjectId {

        private final PairPool pool;
        private final OmeaObjectId left;
        private final OmeaObjectId right;

        Id(PairPool pool, OmeaObjectId left, OmeaObjectId right) {
            this.pool = pool;
            this.left = left;
            this.right = right;
        }

        public OmeaPool getPool() {
            return pool;
        }

        public OmeaObjectId getLeft() {
            return left;
        }

        public OmeaObjectId getRight() {
            return right;
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).pool.equals(pool) && ((Id) o).left.equals(left)
                    && ((Id) o).right.equals(right);
        }

        public int hashCode() {
            return (pool.hashCode() * 31 + left.hashCode()) * 31 + right.hashCode();
        }

        public String toString() {
            return pool.getId() + ":(" + left + "," + right + ")";
        }
    }

    private final String leftSlot;
    private final String rightSlot;

    public PairPool(String id, String leftSlot, OmeaPool left, String rightSlot, OmeaPool right) {
        super(id);
        this.leftSlot = leftSlot;
        this.rightSlot = rightSlot;
        addReference(leftSlot, left);
        addReference(rightSlot, right);
    }

    public String getLeftSlot() {
        return leftSlot;
    }

    public String getRightSlot() {
        return rightSlot;
    }

    public Id getObjectId(OmeaObjectId left, OmeaObjectId right) {
        if (!getReferencedPool(leftSlot).equals(left.getPool()) || !getReferencedPool(rightSlot).equals(right.getPool())) {
            throw new IllegalArgumentException("Ids " + left + ", " + right + " do not belong to pool " + getId());
        }
        return new Id(this, left, right);
    }

    public Id getObjectId(Object key) {
        if (key instanceof Id && ((Id) key).pool.equals(this)) {
            return (Id) key;
        }
        if (key instanceof List && ((List<?>) key).size() == 2) {
            return getObjectId((OmeaObjectId) ((List<?>) key).get(0), (OmeaObjectId) ((List<?>) key).get(1));
        }
        throw new IllegalArgumentException("Key of pool " + getId() + " must be a pair of ids: " + key);
    }
}
