/*
 * Covers the failure paths and plumbing around the recall client: a failed sign-in task blocks
 * dispatched work, a RemoteException or a failure reply over the binder fails the caller's task,
 * asInterface picks a local object or a proxy, and RecallOptions compare by their settings. Tasks
 * come from TaskCompletionSource or RecallTaskRunner, and binder traffic is driven with
 * hand-written Parcels.
 */
package app.recall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.internal.games_v2.zzam;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecallRulesTest {

    @Test
    public void nothingRunsWhenSignInFailed() {
        TaskCompletionSource signIn = new TaskCompletionSource();
        IllegalStateException failure = new IllegalStateException("not signed in");
        // Failing the sign-in task before dispatch means every operation queued behind it sees the
        // failure.
        signIn.setException(failure);
        TaskDispatcher dispatcher = new TaskDispatcher(null, signIn.getTask());
        boolean[] ran = {false};

        // The operation's body would set ran; staying false shows it was never invoked.
        Task dispatched = dispatcher.dispatch(new ClientOperation(client -> {
            ran[0] = true;
            return null;
        }));
        Task access = new RecallClientImpl(RuntimeEnvironment.getApplication(), dispatcher).requestRecallAccess();

        assertFalse(ran[0]);
        // The very exception instance from sign-in is passed on, not wrapped.
        assertSame(failure, dispatched.getException());
        assertSame(failure, access.getException());
    }

    @Test
    public void remoteExceptionFailsTask() {
        RemoteException error = new RemoteException("service died");
        Task task = RecallTaskRunner.create(RuntimeEnvironment.getApplication())
                .run(client -> client.doRead(TaskApiCall.builder()
                        .run((service, source) -> {
                            // Thrown inside the service call; the runner turns it into the task's
                            // failure rather than letting it escape run.
                            throw error;
                        })
                        .build()));

        // The task has already completed when run returns, so no looper work is needed.
        assertTrue(task.isComplete());
        assertSame(error, task.getException());
    }

    @Test
    public void failureReplyGivesApiExceptionWithStatus() throws RemoteException {
        TaskCompletionSource source = new TaskCompletionSource();
        RecallAccessCallback callback = new RecallAccessCallback(null, source);
        Parcel data = Parcel.obtain();
        // The payload order the callback reads: interface token, status code, message.
        data.writeInterfaceToken(AccessCallbackStub.DESCRIPTOR);
        data.writeInt(4);
        data.writeString("sign in required");
        // Rewinds so the stub reads from the token onward rather than from the end of the written
        // data.
        data.setDataPosition(0);

        // Transaction 3 as a one-way call with a null reply; the callback fails the source's task
        // with an ApiException carrying the status.
        callback.asBinder().transact(3, data, null, IBinder.FLAG_ONEWAY);

        Status status = ((ApiException) source.getTask().getException()).getStatus();
        assertEquals(4, status.getStatusCode());
        assertEquals("sign in required", status.getStatusMessage());
    }

    @Test
    public void asInterfaceHandlesNullLocalAndRemoteBinders() {
        assertNull(RecallServiceStub.asInterface(null));

        RecallService local = new RecallServiceStub() {
            @Override
            public void requestAccess(RecallCallback callback, String serverClientId) {
                callback.onRecallAccess(new zzam("local"));
            }
        };
        Binder localBinder = new Binder();
        // Attached under the service's descriptor, the binder hands back local itself, so
        // asInterface returns it unwrapped.
        localBinder.attachInterface(local, "com.google.android.gms.games.internal.recall.IRecallService");
        assertSame(local, RecallServiceStub.asInterface(localBinder));

        // A bare Binder has no local interface attached, so asInterface wraps it in a proxy.
        RecallService remote = RecallServiceStub.asInterface(new Binder());
        assertTrue(remote instanceof RecallServiceProxy);
    }

    @Test
    public void optionsEquality() {
        RecallOptions a = RecallOptions.builder().accountName("a@example.com").build();
        // The same account with a different level makes the options unequal.
        assertFalse(a.equals(RecallOptions.builder().level(3).accountName("a@example.com").build()));
        assertEquals(a.hashCode(), RecallOptions.builder().accountName("a@example.com").build().hashCode());
        assertEquals(RecallOptions.builder().build(), RecallOptions.builder().build());
        assertFalse(a.equals(RecallOptions.builder().accountName("b@example.com").build()));
        assertFalse(a.equals(RecallOptions.builder().build()));
        assertFalse(a.equals(null));
        assertFalse(a.equals("a@example.com"));
    }
}
