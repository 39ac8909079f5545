/*
 * Creates a CounterBatcher on the first increment and keeps it in an AtomicReference, so later
 * calls from any thread share one instance. flush does nothing until a batcher exists.
 */
package app.recall;

import java.util.concurrent.atomic.AtomicReference;

public abstract class LazyBatcherHolder {

    private final AtomicReference<CounterBatcher> holder = new AtomicReference<>();

    protected abstract CounterBatcher createBatcher();

    public final void flush() {
        CounterBatcher batcher = this.holder.get();
        if (batcher != null) {
            batcher.flush();
        }
    }

    public final void increment(String type, int count) {
        CounterBatcher batcher = this.holder.get();
        if (batcher == null) {
            batcher = createBatcher();
            do {
                // If two threads race, only the compareAndSet winner installs its batcher. The
                // loser drops the batcher it just created, and its count goes to the installed one
                // below.
                if (this.holder.compareAndSet(null, batcher)) {
                    batcher.increment(type, count);
                    return;
                }
            } while (this.holder.get() == null);
            // Another thread installed a batcher first; use that one.
            batcher = this.holder.get();
        }
        batcher.increment(type, count);
    }
}
