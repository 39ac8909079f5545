/*
 * Remote step that passes the stored id and amount to the client's D method. It never touches the
 * task source, so accept itself completes nothing.
 */
package app.recall;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.games.internal.k_2;

public final class IncrementRemoteCall implements RemoteCall {

    public final String id;
    public final int amount;

    public IncrementRemoteCall(String id, int amount) {
        this.id = id;
        this.amount = amount;
    }

    @Override
    public final void accept(Object client, Object taskSource) {
        ((k_2) client).D(this.id, this.amount);
    }
}
