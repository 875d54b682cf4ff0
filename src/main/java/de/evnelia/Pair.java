package de.evnelia;

/**
 * Both fields are public and mutable. equals is not overridden, so two pairs are equal only when
 * they are the same object.
 */
public class Pair<F, S> {
    public F first;
    public S second;

    public Pair() {
    }

    /**
     * Constructor for a Pair.
     *
     * @param first the first object in the Pair
     * @param second the second object in the pair
     */
    public Pair(final F first, final S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100).append('(');
        // Example output: "(a | b)".
        return sb.append(first == null ? "null" : first)
                .append(" | ")
                .append(second == null ? "null" : second)
                .append(')')
                .toString();
    }
}
