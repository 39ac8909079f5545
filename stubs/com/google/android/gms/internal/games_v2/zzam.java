/*
 * Stand-in for the games service's recall access reply: the access session id.
 */
package com.google.android.gms.internal.games_v2;

public final class zzam {

    public final String sessionId;

    public zzam(String sessionId) {
        this.sessionId = sessionId;
    }
}
