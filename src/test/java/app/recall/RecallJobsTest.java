/*
 * Exercises the events, achievements, recall-access and flag operations against one
 * RecallTaskRunner built on the Robolectric application. Each call's Task is read straight away
 * with getResult, which throws on a pending task, so these operations complete before returning.
 * Clients built separately on the runner see each other's writes, and a fetcher made by
 * RecallClientFactory reads what events clients stored.
 */
package app.recall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.games.RecallAccess;
import com.google.android.gms.internal.games_v2.zzq;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecallJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every client a test builds, so their increments land in the same counts.
     */
    private final RecallTaskRunner runner = RecallTaskRunner.create(app);

    @Test
    public void eventsIncrementAndLoad() {
        EventsClientImpl events = new EventsClientImpl(runner);
        events.increment("jobs_event_a", 2);
        events.increment("jobs_event_a", 3);
        events.increment("jobs_event_b", 1);

        // load(false) returns every stored event as a map of id to summed count.
        Map<?, ?> all = (Map<?, ?>) events.load(false).getResult();
        assertEquals(5, all.get("jobs_event_a"));
        assertEquals(1, all.get("jobs_event_b"));
        // An id with no stored count, here jobs_missing, is left out of the map rather than mapped
        // to zero.
        assertEquals(Map.of("jobs_event_b", 1), events.loadByIds(true, "jobs_event_b", "jobs_missing").getResult());
    }

    @Test
    public void achievementsChangeAndLoad() {
        AchievementsClientImpl achievements = new AchievementsClientImpl(runner);
        // The immediate variants return the new step count; the plain increment then brings it to
        // 4 + 1 = 5 without a result.
        assertEquals(4, achievements.incrementImmediate("jobs_ach_a", 4).getResult());
        achievements.increment("jobs_ach_a", 1);
        assertEquals(9, achievements.setStepsImmediate("jobs_ach_a", 9).getResult());
        // setSteps never lowers the steps.
        assertEquals(9, achievements.setStepsImmediate("jobs_ach_a", 2).getResult());
        // 12 is above 9, so it takes effect, as steps=12 in the loaded achievements shows.
        achievements.setSteps("jobs_ach_a", 12);
        achievements.reveal("jobs_ach_b");
        assertTrue(achievements.unlockImmediate("jobs_ach_c").isSuccessful());
        assertTrue(achievements.revealImmediate("jobs_ach_c").isSuccessful());
        achievements.unlock("jobs_ach_d");

        String loaded = achievements.load(false).getResult().toString();
        assertTrue(loaded, loaded.contains("jobs_ach_a{revealed=false, unlocked=false, steps=12}"));
        assertTrue(loaded, loaded.contains("jobs_ach_b{revealed=true, unlocked=false, steps=0}"));
        assertTrue(loaded, loaded.contains("jobs_ach_c{revealed=true, unlocked=true, steps=0}"));
        // Unlocking d alone leaves revealed false, so unlocking does not reveal.
        assertTrue(loaded, loaded.contains("jobs_ach_d{revealed=false, unlocked=true, steps=0}"));
        Intent intent = (Intent) achievements.getAchievementsIntent().getResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", intent.getAction());
    }

    @Test
    public void requestRecallAccessGivesSession() {
        RecallClientImpl client = new RecallClientImpl(app, TaskDispatcherFactory.create(app));
        Task first = client.requestRecallAccess();
        Task second = client.requestRecallAccess();

        String session = ((RecallAccess) first.getResult()).getSessionId();
        assertFalse(session.isEmpty());
        // Two requests yield two different session ids.
        assertFalse(session.equals(((RecallAccess) second.getResult()).getSessionId()));
    }

    @Test
    public void fetchThroughFactory() {
        // Two separate client objects write, and the factory-made fetcher reads the first back.
        new EventsClientImpl(runner).increment("jobs_fetch_1", 7);
        new EventsClientImpl(runner).increment("jobs_fetch_2", 8);
        RecallFetcher fetcher = RecallClientFactory.create(app, RecallOptions.builder().accountName("p@example.com").build());

        // Of the two stored events, the fetch with these zzq arguments gives back only
        // jobs_fetch_1, formatted as id=count.
        assertEquals(List.of("jobs_fetch_1=7"), fetcher.fetch(new zzq("jobs_fetch_", false, 1), true).getResult());
    }

    @Test
    public void runnerRunsFlagOperations() {
        // SetFlagCall returns the flag's previous value: false before the first set, true after
        // it.
        assertEquals(false, runner.run(new SetFlagCall("jobs_flag", true)).getResult());
        assertEquals(true, runner.run(new SetFlagCall("jobs_flag", true)).getResult());
        assertEquals(true, runner.run(new ReadFlaggedCall("jobs_flag", false)).getResult());
        // The second argument is the fallback for an unset flag; the set jobs_flag read with false
        // above still gave true.
        assertEquals(true, runner.run(new ReadFlaggedCall("jobs_unset_flag", true)).getResult());
        // The repeated id collapses into one map entry, and the unset flag reads false here.
        Map<?, ?> flags = (Map<?, ?>) runner.run(new ReadThreeArgCall("jobs_flag", "jobs_unset_flag", "jobs_flag")).getResult();
        assertEquals(Map.of("jobs_flag", true, "jobs_unset_flag", false), flags);
    }
}
