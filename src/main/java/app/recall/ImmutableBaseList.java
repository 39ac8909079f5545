/*
 * Read-only list over an internal array range; every mutator inherited from AbstractList throws
 * UnsupportedOperationException.
 */
package app.recall;

import java.util.AbstractList;

abstract class ImmutableBaseList extends AbstractList {

    /** Copies the elements into dest at offset and returns the offset after the last one copied. */
    abstract int copyIntoArray(Object[] dest, int offset);

    abstract int internalArrayStart();

    abstract int internalArrayEnd();

    abstract Object[] internalArray();
}
