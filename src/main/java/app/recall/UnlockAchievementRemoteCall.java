/*
 * Remote step that passes the task source and the achievement id to the client's
 * unlockAchievement method.
 */
package app.recall;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class UnlockAchievementRemoteCall implements RemoteCall {

    public final String achievementId;

    public UnlockAchievementRemoteCall(String achievementId) {
        this.achievementId = achievementId;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        ((k_2) client).unlockAchievement((TaskCompletionSource) taskSource, this.achievementId);
    }
}
