/*
 * Stand-in for Google Play services' Api: names one client API and holds the builder that makes
 * its client, with the key, client and options types that go with it.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

public final class Api {

    private final AbstractClientBuilder clientBuilder;

    public Api(String name, AbstractClientBuilder clientBuilder, ClientKey clientKey) {
        this.clientBuilder = clientBuilder;
    }

    AbstractClientBuilder getClientBuilder() {
        return clientBuilder;
    }

    public static final class ClientKey {}

    public interface Client {}

    public abstract static class AbstractClientBuilder {

        public abstract Client buildClient(Context context, Looper looper, ClientSettings settings,
                Object apiOptions, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener);
    }

    public interface ApiOptions {

        NoOptions NO_OPTIONS = new NoOptions();

        interface Optional extends ApiOptions {}

        final class NoOptions implements ApiOptions {
            private NoOptions() {}
        }
    }
}
