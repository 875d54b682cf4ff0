/*
 * Keeps an insertion-ordered set and caches its contents as a NullableArray. Every method locks
 * the object. add and discard drop the cache only when the set really changed, so repeated
 * snapshot calls between changes return the same array.
 */
package de.evnelia;

import java.lang.reflect.Array;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Thread-safe set whose array snapshot is built only when asked for after a change, so readers
 * iterate a stable copy while others add or discard.
 */
public final class LazySet<T> {

    public final Class<T> type;
    /**
     * LinkedHashSet keeps the order of first insertion and ignores a duplicate add, which
     * therefore keeps the cached snapshot.
     */
    public final Set<T> items = new LinkedHashSet<>();
    public NullableArray<T> snapshot;

    public LazySet(Class<T> type) {
        this.type = type;
    }

    public static <T> LazySet<T> of(Class<T> type) {
        return new LazySet<>(type);
    }

    public synchronized boolean contains(T item) {
        return items.contains(item);
    }

    public synchronized void add(T item) {
        if (items.add(item))
            snapshot = null;
    }

    public synchronized void discard(T item) {
        if (items.remove(item))
            snapshot = null;
    }

    /**
     * The items in the order they were added.
     */
    @SuppressWarnings("unchecked")
    public synchronized NullableArray<T> snapshot() {
        if (snapshot == null)
            snapshot = new NullableArray<T>(items.toArray((T[]) Array.newInstance(type, items.size())));
        return snapshot;
    }
}
