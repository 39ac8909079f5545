/*
 * Stand-in for the games service's feature constants; zze is the recall feature.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.Feature;

public final class zzd {

    public static final Feature zze = new Feature("games_recall", 1);

    private zzd() {}
}
