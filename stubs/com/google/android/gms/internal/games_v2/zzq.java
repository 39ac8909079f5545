/*
 * Stand-in for the games service's fetch request: an id, a force-reload flag and a page size.
 */
package com.google.android.gms.internal.games_v2;

public final class zzq {

    public final String id;
    public final boolean forceReload;
    public final int pageSize;

    public zzq(String id, boolean forceReload, int pageSize) {
        this.id = id;
        this.forceReload = forceReload;
        this.pageSize = pageSize;
    }
}
