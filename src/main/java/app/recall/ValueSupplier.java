/*
 * Single-method interface for anything that hands back an Object on request.
 */
package app.recall;

public interface ValueSupplier {
    Object get();
}
