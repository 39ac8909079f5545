/*
 * Handler on the batcher's looper that runs the delayed flush.
 */
package app.recall;

import android.os.Handler;
import android.os.Looper;

final class CounterHandler extends Handler {

    CounterHandler(Looper looper) {
        super(looper);
    }
}
