/*
 * Remote step that passes the task source, the stored id and the flag, in that order, to the
 * client's readFlag method.
 */
package app.recall;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ReadFlaggedRemoteCall implements RemoteCall {

    public final String id;
    public final boolean flag;

    public ReadFlaggedRemoteCall(String id, boolean flag) {
        this.id = id;
        this.flag = flag;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        ((k_2) client).readFlag((TaskCompletionSource) taskSource, this.id, this.flag);
    }
}
