/*
 * Keeps elements in a backing array created by reflection with the real element class, so
 * getElements() and newElements() return typed arrays rather than Object[]. add() and addAll()
 * grow the array as needed. clear() drops references but keeps the array, and trim() cuts it to
 * size. The iterator reads the live elements and size fields, so it sees changes made after it was
 * created.
 */
package de.evnelia;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Growable array of objects, the object counterpart of IntList. Only the first size elements are
 * used; the rest of elements is spare capacity.
 */
public class GrowArray<E> implements Iterable<E> {

    /**
     * The component class for every new backing array; the E[] constructor takes it from the
     * runtime type of the given array.
     */
    public final Class<?> type;
    /**
     * getElements() hands out this array itself, spare slots included.
     */
    public E[] elements;
    public int size;

    public GrowArray(Class<E> type) {
        this(type, 0);
    }

    public GrowArray(Class<E> type, int capacity) {
        this.type = type;
        this.elements = newElements(capacity);
    }

    /**
     * Starts with a copy of the given items; null gives an empty array of Object.
     */
    public GrowArray(E[] items) {
        this.type = (items == null) ? Object.class : items.getClass().getComponentType();
        this.elements = (items == null) ? newElements(0) : items.clone();
        // Every cloned slot counts as used, so the array starts with no spare capacity.
        this.size = this.elements.length;
    }

    /**
     * The element class may be a raw supertype, e.g. DataBlock.class for GrowArray<DataBlock<?>>.
     */
    @SuppressWarnings("unchecked")
    public static <T> GrowArray<T> create(Class<? super T> type) {
        return new GrowArray<T>((Class<T>) type);
    }

    @SuppressWarnings("unchecked")
    public final E[] newElements(int capacity) {
        return (E[]) Array.newInstance(type, capacity);
    }

    public final int getSize() {
        return size;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    public final E get(int index) {
        // The index is checked only when assertions are enabled.
        assert index >= 0 && index < size;
        return elements[index];
    }

    public final E first() {
        return size == 0 ? null : elements[0];
    }

    public final E last() {
        return size == 0 ? null : elements[size - 1];
    }

    /**
     * Grows to at least the given capacity; a smaller request never shrinks the array.
     */
    public final void ensureCapacity(int capacity) {
        if (capacity <= elements.length)
            return;
        // Arrays.copyOf keeps the runtime component type and fills the new slots with null.
        elements = Arrays.copyOf(elements, capacity);
    }

    public final void add(E item) {
        // Growth example: an empty array grows to 10, then 20, then 40, doubling each time, with
        // at most ten million slots added per step.
        if (size >= elements.length)
            ensureCapacity(size == 0 ? 10 : size + Math.min(10000000, size));
        elements[size++] = item;
    }

    /**
     * Null adds nothing.
     */
    public final void addAll(E[] items) {
        if (items == null)
            return;
        // Grows to exactly the needed size, leaving no spare capacity, unlike add().
        ensureCapacity(size + items.length);
        System.arraycopy(items, 0, elements, size, items.length);
        size += items.length;
    }

    public final void clear() {
        // Keeps the array, but drops the references.
        Arrays.fill(elements, 0, size, null);
        size = 0;
    }

    public final int indexOf(E item) {
        // Uses equals() for non-null items and matches null only against null slots.
        for (int i = 0; i < size; i++)
            if (item == null ? elements[i] == null : item.equals(elements[i]))
                return i;
        return -1;
    }

    public final boolean contentEquals(GrowArray<E> other) {
        if (other == null || other.size != size)
            return false;
        // Compares only used slots, so arrays of different capacity can still be equal.
        for (int i = size - 1; i >= 0; i--)
            if (elements[i] == null ? other.elements[i] != null : !elements[i].equals(other.elements[i]))
                return false;
        return true;
    }

    /**
     * Cuts the spare capacity, so getElements holds exactly the used elements.
     */
    public GrowArray<E> trim() {
        if (elements.length != size)
            elements = Arrays.copyOf(elements, size);
        return this;
    }

    public final E[] getElements() {
        return elements;
    }

    public void copyTo(GrowArray<E> target) {
        target.clear();
        // Copies only the used slots; the target keeps its own array whenever that array is
        // already large enough.
        target.addAll(Arrays.copyOf(elements, size));
    }

    public GrowArray<E> copy() {
        // newElements(0) yields an empty array of this element class, so the copy keeps the same
        // component type and trim() leaves it exactly sized.
        final GrowArray<E> copy = new GrowArray<E>(newElements(0));
        copyTo(copy);
        return copy.trim();
    }

    /**
     * An unchangeable copy of the used elements.
     */
    public NullableArray<E> view() {
        return new NullableArray<E>(this);
    }

    @Override
    public Iterator<E> iterator() {
        // next() performs no bounds or modification check.
        return new Iterator<E>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public E next() {
                return elements[index++];
            }
        };
    }
}
