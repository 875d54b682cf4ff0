/*
 * Declares a single abstract method, so a lambda or method reference can implement it.
 */
package de.evnelia;

/**
 * One unit of work run through perform(), with no result and no checked exception.
 */
public interface ConfigObserver
{
	void perform();
}
