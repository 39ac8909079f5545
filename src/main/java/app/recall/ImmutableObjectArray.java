/*
 * Read-only list backed by an array and an element count. size, get and the internal accessors all
 * go by size, so array slots past it are never read. The internal range always starts at 0 and
 * ends at size.
 */
package app.recall;

import java.util.Objects;

final class ImmutableObjectArray extends ImmutableBaseList {

        /**
         * Size 0 makes get reject every index, so one empty instance can be shared.
         */
        static final ImmutableBaseList EMPTY = new ImmutableObjectArray(new Object[0], 0);
        final transient Object[] array;
        private final transient int size;

        ImmutableObjectArray(Object[] elements, int size) {
            this.array = elements;
            this.size = size;
        }

        @Override
        final int copyIntoArray(Object[] dest, int offset) {
            System.arraycopy(this.array, 0, dest, offset, this.size);
            return offset + this.size;
        }

        @Override
        final int internalArrayEnd() {
            return this.size;
        }

        @Override
        public final Object get(int index) {
            // An index outside 0 to size - 1 is rejected before the array is read. requireNonNull
            // then throws if the stored slot is null.
            Preconditions.checkElementIndex(index, this.size, "index");
            return Objects.requireNonNull(this.array[index]);
        }

        @Override
        final int internalArrayStart() {
            return 0;
        }

        @Override
        final Object[] internalArray() {
            return this.array;
        }

        @Override
        public final int size() {
            return this.size;
        }
    }
