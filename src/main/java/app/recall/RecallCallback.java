/*
 * Binder callback with two outcomes: onRecallAccess delivers the access value and onFailure
 * delivers a Status.
 */
package app.recall;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.games_v2.zzam;

public interface RecallCallback extends IInterface {

    void onRecallAccess(zzam access);

    void onFailure(Status status);
}
