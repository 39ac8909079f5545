/*
 * Marker argument of the RecallOptionsBuilder constructor, always passed as null.
 */
package app.recall;

final class BuilderMarker {

    private BuilderMarker() {}
}
