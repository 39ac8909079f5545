/*
 * Accumulates integer counts per string key and reports them in batches. The first increment after
 * a flush posts one delayed runnable to the handler, and further increments only add to the key's
 * AtomicInteger. flush hands every total to onFlush and then empties the map. The map and the
 * scheduling flag are only touched under lock, so increments made during a flush wait until it
 * finishes.
 */
package app.recall;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CounterBatcher {

    private final Handler handler;
    private final HashMap<String, AtomicInteger> pendingCounts;
    private final int flushDelayMs;
    final Object lock = new Object();
    private boolean flushScheduled;

    public CounterBatcher(Looper looper, int flushDelayMs) {
        this.handler = new CounterHandler(looper);
        this.pendingCounts = new HashMap<>();
        this.flushDelayMs = flushDelayMs;
    }

    static void flushPending(CounterBatcher self) {
        synchronized (self.lock) {
            // Clearing the flag before flushing lets the next increment post a fresh runnable;
            // without it, no later delayed flush would be scheduled.
            self.flushScheduled = false;
            self.flush();
        }
    }

    public final void increment(String type, int count) {
        synchronized (this.lock) {
            if (!this.flushScheduled) {
                this.flushScheduled = true;
                this.handler.postDelayed(new FlushRunnable(this), this.flushDelayMs);
            }
            AtomicInteger counter = this.pendingCounts.get(type);
            if (counter == null) {
                counter = new AtomicInteger();
                this.pendingCounts.put(type, counter);
            }
            // Counts add up per key: increment("a", 2) followed by increment("a", 3) leaves 5 for
            // "a" until the next flush.
            counter.addAndGet(count);
        }
    }

    public final void flush() {
        synchronized (this.lock) {
            Iterator<Map.Entry<String, AtomicInteger>> it = this.pendingCounts.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, AtomicInteger> entry = it.next();
                onFlush(entry.getKey(), entry.getValue().get());
            }
            this.pendingCounts.clear();
        }
    }

    /** Called during flush for each accumulated counter. */
    protected abstract void onFlush(String type, int count);
}
