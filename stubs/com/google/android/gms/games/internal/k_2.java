/*
 * Stand-in for the games client, the BaseGmsClient of the games service: each call goes to the
 * bound stand-in games service and completes the given TaskCompletionSource from what it stores.
 */
package com.google.android.gms.games.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.TaskCompletionSource;

public class k_2 extends BaseGmsClient {

    public k_2(Context context, Looper looper, ClientSettings settings,
            ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, looper, settings, callbacks, failedListener);
    }

    @Override
    protected String getServiceDescriptor() {
        return p_2.DESCRIPTOR;
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return binder.queryLocalInterface(p_2.DESCRIPTOR);
    }

    private GamesServiceStandIn games() {
        return (GamesServiceStandIn) getService();
    }

    /** Signs the player in; the stand-in player is always signed in. */
    public Object v() {
        return games().signIn();
    }

    /** Increments an event. */
    public void D(String id, int amount) {
        games().incrementEvent(id, amount);
    }

    /** Loads all events. */
    public void a(TaskCompletionSource source, boolean forceReload) {
        source.setResult(games().loadEvents((String[]) null));
    }

    /** Loads the events with the given ids. */
    public void b(TaskCompletionSource source, boolean forceReload, String[] ids) {
        source.setResult(games().loadEvents(ids));
    }

    /** Sets a flag; the result is its previous value. */
    public void m(TaskCompletionSource source, String id, boolean flag) {
        source.setResult(games().setFlag(id, flag));
    }

    /** Reads a flag, or the given default when it was never set. */
    public void readFlag(TaskCompletionSource source, String id, boolean defaultValue) {
        source.setResult(games().readFlag(id, defaultValue));
    }

    /** Reads three flags. */
    public void readFlags(TaskCompletionSource source, String id1, String id2, String id3) {
        source.setResult(games().readFlags(id1, id2, id3));
    }

    public void incrementAchievement(TaskCompletionSource source, String id, int steps) {
        source.setResult(games().incrementAchievement(id, steps));
    }

    public void setAchievementSteps(TaskCompletionSource source, String id, int steps) {
        source.setResult(games().setAchievementSteps(id, steps));
    }

    public void revealAchievement(TaskCompletionSource source, String id) {
        games().revealAchievement(id);
        source.setResult(null);
    }

    public void unlockAchievement(TaskCompletionSource source, String id) {
        games().unlockAchievement(id);
        source.setResult(null);
    }

    public void loadAchievements(TaskCompletionSource source, boolean forceReload) {
        source.setResult(games().loadAchievements());
    }
}
