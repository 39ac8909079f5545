/*
 * Argument checks.
 */
package app.recall;

final class Preconditions {

    private Preconditions() {}

    /** Returns index when it lies in 0 to size - 1, and throws IndexOutOfBoundsException otherwise. */
    static int checkElementIndex(int index, int size, String desc) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(desc + " (" + index + ") must be in 0.." + (size - 1));
        }
        return index;
    }
}
