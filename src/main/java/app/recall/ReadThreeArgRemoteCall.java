/*
 * Remote step that passes the task source and the three stored strings, in the same order, to the
 * client's readFlags method.
 */
package app.recall;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ReadThreeArgRemoteCall implements RemoteCall {

    public final String value1;
    public final String value2;
    public final String value3;

    public ReadThreeArgRemoteCall(String value1, String value2, String value3) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        ((k_2) client).readFlags((TaskCompletionSource) taskSource, this.value1, this.value2, this.value3);
    }
}
