/*
 * Read-only list iterator. add and set always throw UnsupportedOperationException, as remove does
 * through the parent, so only navigation is left to subclasses.
 */
package app.recall;

import java.util.ListIterator;

public abstract class UnmodifiableListIterator extends UnmodifiableIterator implements ListIterator {

    protected UnmodifiableListIterator() {}

    @Override
    public final void add(Object elem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object elem) {
        throw new UnsupportedOperationException();
    }
}
