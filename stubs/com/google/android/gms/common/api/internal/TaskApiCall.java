/*
 * Stand-in for Google Play services' TaskApiCall: a remote step, built through builder(). The
 * method key and the required features only label the call here; the stand-in service needs neither.
 */
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;

public final class TaskApiCall {

    private final RemoteCall remoteCall;

    private TaskApiCall(RemoteCall remoteCall) {
        this.remoteCall = remoteCall;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void doExecute(Object client, Object taskSource) throws RemoteException {
        remoteCall.accept(client, taskSource);
    }

    public static final class Builder {

        private RemoteCall remoteCall;

        private Builder() {}

        public Builder run(RemoteCall remoteCall) {
            this.remoteCall = remoteCall;
            return this;
        }

        public Builder setMethodKey(int methodKey) {
            return this;
        }

        public Builder setAutoResolveMissingFeatures(boolean autoResolve) {
            return this;
        }

        public Builder setFeatures(Feature... features) {
            return this;
        }

        public TaskApiCall build() {
            if (remoteCall == null) throw new IllegalArgumentException("execute parameter required");
            return new TaskApiCall(remoteCall);
        }
    }
}
