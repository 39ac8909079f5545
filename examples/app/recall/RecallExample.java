/*
 * Example for app.recall: a user of the library on Robolectric's Application runs each operation of
 * the games client classes against the stand-in games service and prints the results.
 */
package app.recall;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.RecallAccess;
import com.google.android.gms.internal.games_v2.zzq;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies the Application through RuntimeEnvironment and keeps the main looper
 * paused, so the delayed work at the end runs only when the test advances that looper.
 */
@RunWith(RobolectricTestRunner.class)
public class RecallExample {

    /**
     * Reads the task at once without waiting. A task that has not completed yet reports
     * isSuccessful as false, so it prints as failed just like a real failure.
     */
    private static void print(String what, Task task) {
        System.out.println(what + ": " + (task.isSuccessful() ? task.getResult() : "failed " + task.getException()));
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The events client, the achievements client and the three flag calls at the end all share
        // this one runner.
        RecallTaskRunner runner = RecallTaskRunner.create(app);

        EventsClientImpl events = new EventsClientImpl(runner);
        events.increment("level_started", 1);
        events.increment("level_started", 1);
        events.increment("coins_spent", 250);
        // The load runs after the increments above, so its result can include the counts those
        // increments added.
        print("events.load", events.load(false));
        print("events.loadByIds(coins_spent)", events.loadByIds(true, "coins_spent"));

        AchievementsClientImpl achievements = new AchievementsClientImpl(runner);
        print("achievements.incrementImmediate(collector, 3)", achievements.incrementImmediate("collector", 3));
        print("achievements.setStepsImmediate(collector, 10)", achievements.setStepsImmediate("collector", 10));
        print("achievements.revealImmediate(explorer)", achievements.revealImmediate("explorer"));
        print("achievements.unlockImmediate(explorer)", achievements.unlockImmediate("explorer"));
        print("achievements.load", achievements.load(true));
        // The result is read without waiting, so this depends on the task having completed
        // already. getResult on an incomplete Task throws IllegalStateException.
        Intent intent = (Intent) achievements.getAchievementsIntent().getResult();
        System.out.println("achievements screen: " + intent.getAction() + " " + intent.getExtras());

        // This call goes through a dispatcher from TaskDispatcherFactory, not through the shared
        // runner, and its result is cast to RecallAccess to read the session id.
        Task access = new RecallClientImpl(app, TaskDispatcherFactory.create(app)).requestRecallAccess();
        System.out.println("recall access session: " + ((RecallAccess) access.getResult()).getSessionId());

        RecallFetcher fetcher = RecallClientFactory.create(app, RecallOptions.builder().accountName("player@example.com").build());
        // The second argument is fetch's skipCache flag; the zzq carries the rest of the request.
        print("fetch(level_, 5)", fetcher.fetch(new zzq("level_", false, 5), true));

        // The flag is written before the two reads, so both reads run after the write has been
        // submitted.
        print("SetFlagCall(tutorial_done, true)", runner.run(new SetFlagCall("tutorial_done", true)));
        print("ReadFlaggedCall(tutorial_done)", runner.run(new ReadFlaggedCall("tutorial_done", false)));
        print("ReadThreeArgCall", runner.run(new ReadThreeArgCall("tutorial_done", "sound_on", "ads_off")));

        // The anonymous subclass overrides only onFlush, to print each type and the count it is
        // flushed with.
        CounterBatcher batcher = new CounterBatcher(Looper.getMainLooper(), 1000) {
            @Override
            protected void onFlush(String type, int count) {
                System.out.println("batched count: " + type + " = " + count);
            }
        };
        batcher.increment("screen_view", 1);
        batcher.increment("screen_view", 2);
        batcher.increment("purchase", 1);
        // Moves the main looper's clock forward by 1000 ms, the same number given to the batcher.
        // Messages posted with up to that delay run now, so any batched flush prints here and not
        // before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
