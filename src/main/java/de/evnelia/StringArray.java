/*
 * A NullableArray of strings with a parenthesised, comma-joined toString; both constructors hand
 * their input straight to the parent.
 */
package de.evnelia;

/**
 * Constant array of strings.
 */
public final class StringArray extends NullableArray<String> {

    /** Constant empty array. */
    public static final StringArray EMPTY = new StringArray();

    /**
     * Create from given values.
     * @param values  values
     */
    public StringArray(String... values) {
        super(values);
    }

    /**
     * Create from a string list.
     * @param list        list of strings
     */
    public StringArray(StringList list) {
        super(list);
    }

    /** @return string representation of the array like "(a,b,c)" */
    @Override
    public String toString() {
        // The builder starts with room for 10000 characters and still grows if the joined text is
        // longer.
        final StringBuilder text = new StringBuilder(10000);
        // Example: the elements "x", null and "y" give "(x,null,y)".
        text.append('(');
        final int n = size();
        for (int i = 0; i < n; i++) {
            // A comma goes before every element but the first, so one element gives "(a)" and none
            // gives "()"; a null element is appended as "null".
            if (i > 0) text.append(',');
            // Elements are neither quoted nor escaped, so the single element "a,b" prints as
            // "(a,b)", just like the two elements "a" and "b".
            text.append(get(i));
        }
        text.append(')');
        return text.toString();
    }
}
