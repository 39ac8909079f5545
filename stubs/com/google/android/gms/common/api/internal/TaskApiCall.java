/*
 * Stand-in for Google Play services' TaskApiCall: a remote step with its method key and required
 * features, built through builder().
 */
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;

public final class TaskApiCall {

    private final RemoteCall remoteCall;
    private final int methodKey;

    private TaskApiCall(RemoteCall remoteCall, int methodKey) {
        this.remoteCall = remoteCall;
        this.methodKey = methodKey;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void doExecute(Object client, Object taskSource) throws RemoteException {
        remoteCall.accept(client, taskSource);
    }

    public static final class Builder {

        private RemoteCall remoteCall;
        private int methodKey;

        private Builder() {}

        public Builder run(RemoteCall remoteCall) {
            this.remoteCall = remoteCall;
            return this;
        }

        public Builder setMethodKey(int methodKey) {
            this.methodKey = methodKey;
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
            return new TaskApiCall(remoteCall, methodKey);
        }
    }
}
