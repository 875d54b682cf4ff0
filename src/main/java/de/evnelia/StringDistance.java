/*
 * Abstract base for string distance measures, whose subclasses return a double distance for two
 * strings.
 */
package de.evnelia;

abstract public class StringDistance {

    public abstract double distance(String s1, String s2);

}
