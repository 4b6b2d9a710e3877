// Stand-in for the maker's Omea framework (torn.omea), not served by any registry.
package torn.omea.gui.models.lists;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;

public class Lists {
    public static <T> ObjectListModel<T> set(ObjectSetModel<T> set, ObjectFunctionModel<? super T, ?> sortKey, Comparator<Object> comparator) {
        return new SetBasedListModel<>(set, sortKey, comparator);
    }

    public static <T> ObjectListModel<T> singleton(final T object) {
        return new Compound<T>() {
            public int getObjectCount() {
                return 1;
            }

            public T getObject(int index) {
                return object;
            }

            public int indexOf(Object o) {
                return Objects.equals(o, object) ? 0 : -1;
            }
        };
    }

    public static ObjectListModel<Object> compound(final ObjectListModel<?>... lists) {
        final Compound<Object> compound = new Compound<>();
        compound.lists = lists;
        for (int i = 0; i < lists.length; i++) {
            final int member = i;
            compound.useAnotherTransfers(lists[i]);
            lists[i].addObjectListListener(new ObjectListListener() {
                public void intervalAdded(int from, int to) {
                    int offset = compound.offset(member);
                    compound.listeners.forEach(l -> l.intervalAdded(offset + from, offset + to));
                }

                public void intervalRemoved(int from, int to) {
                    int offset = compound.offset(member);
                    compound.listeners.forEach(l -> l.intervalRemoved(offset + from, offset + to));
                }

                public void contentsChanged(int from, int to) {
                    int offset = compound.offset(member);
                    compound.listeners.forEach(l -> l.contentsChanged(offset + from, offset + to));
                }

                public void listChanged() {
                    compound.listeners.forEach(ObjectListListener::listChanged);
                }
            });
        }
        return compound;
    }

    // concatenation of lists; subclassed for a fixed one-element list
    private static class Compound<T> extends ObjectTransferSupport implements ObjectListModel<T> {
        final List<ObjectListListener> listeners = new CopyOnWriteArrayList<>();
        ObjectListModel<?>[] lists = {};

        int offset(int member) {
            int offset = 0;
            for (int i = 0; i < member; i++) {
                offset += lists[i].getObjectCount();
            }
            return offset;
        }

        public int getObjectCount() {
            return offset(lists.length);
        }

        @SuppressWarnings("unchecked")
        public T getObject(int index) {
            for (ObjectListModel<?> list : lists) {
                if (index < list.getObjectCount()) {
                    return (T) list.getObject(index);
                }
                index -= list.getObjectCount();
            }
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }

        public int indexOf(Object object) {
            int offset = 0;
            for (ObjectListModel<?> list : lists) {
                int index = list.indexOf(object);
                if (index >= 0) {
                    return offset + index;
                }
                offset += list.getObjectCount();
            }
            return -1;
        }

        public void addObjectListListener(ObjectListListener l) {
            listeners.add(l);
        }

        public void removeObjectListListener(ObjectListListener l) {
            listeners.remove(l);
        }
    }
}
