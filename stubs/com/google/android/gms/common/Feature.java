/*
 * Stand-in for Google Play services' Feature: a named, versioned service feature that a call needs.
 */
package com.google.android.gms.common;

public final class Feature {

    public Feature(String name, long version) {}
}
