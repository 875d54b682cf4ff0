package de.evnelia;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.RandomAccess;

/**
 An immutable array. An empty array is stored as null.
*/
public class NullableArray<E> implements Serializable, RandomAccess, Iterable<E>
    {
    /**
     * Null whenever the array is empty. The constructors never store a zero-length array.
     */
    public final E[]   items;

/**
 Creates an array with a copy of the given items. A null or empty argument creates an empty array.
*/
public <X extends E> NullableArray( X... items )
    {
    // Cloning keeps later changes to the caller's array from showing through.
    this.items = items == null || items.length == 0 ? null : items.clone();
    }

public NullableArray( GrowArray<? extends E> l )
    {
    if( l == null || l.isEmpty() )
        items = null;
    else
        items = l.copy().getElements();
    }

/**
 Creates an array with a copy of the given items.
*/
@SafeVarargs
public static <E,X extends E> NullableArray<E> of( X ... items )
    { return new NullableArray<E>( items ); }

@Override
public boolean equals( Object o )
    {
    // Equal content to a GrowArray also counts as equal, checked by equalsList.
    if( o instanceof GrowArray ) return equalsList( (GrowArray) o );
    if( o instanceof NullableArray ) return contentEquals( (NullableArray) o );

    return false;
    }

/**
 * A constant hash keeps equal instances, including those equal to a GrowArray, hashing the same.
 * The cost is that all instances collide.
 */
@Override
public int hashCode()
    { return 0; }

@Override
public Iterator<E> iterator()
    { return new ArrayIterator(); }

public class ArrayIterator implements Iterator<E>
    {
    public int   index = 0;

    public final boolean hasNext() { return index < list.size(); }

    public void remove()
        { assert false; }

    @SuppressWarnings("unchecked")
    public final E next()
        {
        assert index < list.size();

        // Reads the backing array directly. An index out of range ends the iteration and returns
        // null instead of throwing.
        try { return (E) NullableArray.backingArray( list )[ index++ ]; }

        /* An index out of range ends the iteration */
        catch( final IndexOutOfBoundsException exInvalidSize ) { index = list.size(); }

        return null;
        }

    public final NullableArray list;

    public ArrayIterator()
        { this.list = NullableArray.this; }
    }

public static Object[] backingArray( NullableArray<?> l ) { return l.items; }
/**
 * An empty array has null items, so the size is 0.
 */
public final int size() { return items == null ? 0 : items.length; }

/** Returns a clone of the internal array or null, if the array is empty.  */
public final E[] toArray() { return isEmpty() ? null : items.clone(); }

/** Returns true if the list is empty.   */
public final boolean isEmpty() { return items == null; }

///Compares the element arrays and their order, if the parameter is a NullableArray object.
public final boolean contentEquals( NullableArray<E> a )
    { return this == a || a != null && Arrays.equals( items, a.items ); }

/** Compares this array with a {@link GrowArray} for equal items in the same order. Returns false if the
 parameter is null or has a different size. */
public final boolean equalsList( GrowArray<E> a )
    {
    if( a == null ) return false;
    // Sizes are compared first, so a GrowArray is only built when the lengths already agree.
    if( size() != a.getSize() ) return false;

    return new GrowArray<E>(items).contentEquals( a );
    }

/**
 Returns the item on a specific index. The first item in the array has the index zero.
 @param index An index value between 0 and (size() - 1).
 @return A reference to the item of the array with the specified index.
*/
public final E get( final int index )
    {
    assert index >= 0 && index < size();
    return items[ index ];
    }

/**
 Returns the item on the last index. A simple facility method, to return the last item.
*/
public final E last()
    {
    // Null is returned both for an empty array and for a last item that is null.
    return isEmpty() ? null : items[ size() - 1 ];
    }

/**
 Returns the index of the first item equal to the given item, or -1 if there is none.
*/
public final int indexOf( final E item )
    {
    return indexOf( item, 0 );
    }

/**
 Returns the index of the first item equal to the given item, starting the search at the given index,
 or -1 if there is none. A null item matches null entries.
*/
public final int indexOf( final E item, int start )
    {
    // A null item is found by identity, since calling equals() on it is impossible. Other items
    // use item.equals().
    if( item == null )
        {
        final int count = size();

        for( ; start < count; start++ )
            if( items[start] == null )
                return start;

        return -1;
        }

    final int count = size();

    for( ; start < count; start++ )
        if( item.equals( items[start] ))
            return start;

    return -1;
    }

}
