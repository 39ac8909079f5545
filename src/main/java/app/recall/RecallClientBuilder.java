/*
 * Creates the recall connection. buildClient casts the API options to NoOptions, so any other
 * options type throws ClassCastException. It returns a new RecallGmsClient built from the context,
 * looper, settings and both listeners.
 */
package app.recall;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class RecallClientBuilder extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings,
            Object apiOptions, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        Api.ApiOptions.NoOptions options = (Api.ApiOptions.NoOptions) apiOptions;
        return new RecallGmsClient(context, looper, settings, callbacks, failedListener);
    }
}
