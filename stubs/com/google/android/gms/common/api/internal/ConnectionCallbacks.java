/*
 * Stand-in for Google Play services' ConnectionCallbacks: told when a client connects.
 */
package com.google.android.gms.common.api.internal;

public interface ConnectionCallbacks {}
