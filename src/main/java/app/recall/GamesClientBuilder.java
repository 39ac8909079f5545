/*
 * Creates the games connection: buildClient returns a new k_2 games client built from the
 * context, looper, settings and both listeners, whatever the API options.
 */
package app.recall;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.games.internal.k_2;

final class GamesClientBuilder extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
            Object apiOptions, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        return new k_2(context, looper, settings, callbacks, failedListener);
    }
}
