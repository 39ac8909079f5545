/*
 * Implements the events client over the shared RecallTaskRunner: each method wraps its arguments
 * in an operation and runs it. increment drops the returned Task, so its outcome is never
 * reported, while both load methods return theirs.
 */
package app.recall;

import com.google.android.gms.games.EventsClient;
import com.google.android.gms.tasks.Task;

public final class EventsClientImpl implements EventsClient {

    private final RecallTaskRunner runner;

    public EventsClientImpl(RecallTaskRunner runner) {
        this.runner = runner;
    }

    @Override
    public final void increment(String eventId, int count) {
        runner.run(new SetStepsCall(eventId, count));
    }

    @Override
    public final Task load(boolean forceReload) {
        return runner.run(new LoadEventsCall(forceReload));
    }

    @Override
    public final Task loadByIds(boolean forceReload, String... eventIds) {
        return runner.run(new LoadEventsByIdCall(forceReload, eventIds));
    }
}
