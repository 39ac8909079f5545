/*
 * Checks that counts added per type are summed and delivered through onFlush once the batcher's
 * delay passes on the main looper, that an explicit flush delivers at once, and that the lazy
 * holder builds its batcher only when first needed. Each test drives Robolectric's paused main
 * looper by hand, so scheduled flushes run only when idle advances the clock.
 */
package app.recall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CounterBatcherTest {

    /**
     * Each delivered flush as "type=count"; JUnit builds a fresh test instance per test, so the
     * list starts empty every time.
     */
    private final List<String> flushed = new ArrayList<>();

    private CounterBatcher newBatcher() {
        // Main looper with a 1000 ms delay, the delay the tests advance by.
        return new CounterBatcher(Looper.getMainLooper(), 1000) {
            @Override
            protected void onFlush(String type, int count) {
                flushed.add(type + "=" + count);
            }
        };
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void batchesCountsAndReportsAfterDelay() {
        LazyBatcherHolder holder = new LazyBatcherHolder() {
            @Override
            protected CounterBatcher createBatcher() {
                return newBatcher();
            }
        };
        holder.increment("a", 2);
        holder.increment("a", 3);
        holder.increment("b", 1);
        // One millisecond short of the delay, so the flush is still only scheduled.
        idle(999);
        assertTrue(flushed.isEmpty());

        idle(1);
        assertEquals(2, flushed.size());
        // Types may flush in either order, so only size and membership are checked; a sums to 2 +
        // 3 = 5.
        assertTrue(flushed.containsAll(List.of("a=5", "b=1")));
    }

    @Test
    public void firstIncrementAfterFlushSchedulesNewOne() {
        CounterBatcher batcher = newBatcher();
        batcher.increment("a", 1);
        batcher.flush();
        assertEquals(List.of("a=1"), flushed);

        // The delayed flush from the first increment still fires, with nothing pending.
        idle(1000);
        assertEquals(List.of("a=1"), flushed);

        batcher.increment("a", 4);
        idle(1000);
        assertEquals(List.of("a=1", "a=4"), flushed);
    }

    @Test
    public void holderFlushBeforeAnyIncrementCreatesNothing() {
        // A one-element array lets the anonymous subclass record that createBatcher ran.
        boolean[] created = {false};
        LazyBatcherHolder holder = new LazyBatcherHolder() {
            @Override
            protected CounterBatcher createBatcher() {
                created[0] = true;
                return newBatcher();
            }
        };
        holder.flush();
        assertFalse(created[0]);
        assertTrue(flushed.isEmpty());
    }
}
