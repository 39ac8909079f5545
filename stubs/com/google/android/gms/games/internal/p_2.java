/*
 * Stand-in for the games service interface that the games client binds to (GamesServiceStandIn
 * answers it).
 */
package com.google.android.gms.games.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface p_2 extends IInterface {

    String DESCRIPTOR = "com.google.android.gms.games.internal.IGamesService";

    /** The achievements screen's Intent. */
    Object zzo() throws RemoteException;

    /** Fetches up to pageSize of the player's events whose id starts with the given id. */
    Object a4(String id, boolean forceReload, boolean skipCache, int pageSize) throws RemoteException;
}
