/*
 * Delayed task that flushes a CounterBatcher's pending counts through CounterBatcher.flushPending.
 */
package app.recall;

final class FlushRunnable implements Runnable {

    private final CounterBatcher batcher;

    FlushRunnable(CounterBatcher batcher) {
        this.batcher = batcher;
    }

    @Override
    public final void run() {
        CounterBatcher.flushPending(batcher);
    }
}
