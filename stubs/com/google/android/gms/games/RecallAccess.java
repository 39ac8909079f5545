/*
 * Stand-in for the games service's RecallAccess: the session id of a granted recall access.
 */
package com.google.android.gms.games;

import com.google.android.gms.internal.games_v2.zzam;

public final class RecallAccess {

    private final String sessionId;

    private RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public static RecallAccess zza(zzam access) {
        return new RecallAccess(access.sessionId);
    }

    public String getSessionId() {
        return sessionId;
    }
}
