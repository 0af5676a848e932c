package by.renvitro.hdrezkb;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app's AsyncTasks on a paused executor, so that a test can settle them all. */
public final class Tasks {

    private static PausedExecutorService executor;

    public static void pause() {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Runs the tasks and what their results post, and the tasks those start, until none is left. */
    public static void settle() {
        do {
            shadowMainLooper().runToEndOfTasks();
        } while (executor.runAll() > 0);
        shadowMainLooper().runToEndOfTasks();
    }
}
