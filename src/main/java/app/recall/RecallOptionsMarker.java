/*
 * Marker argument of the RecallOptions constructor, always passed as null.
 */
package app.recall;

final class RecallOptionsMarker {

    private RecallOptionsMarker() {}
}
