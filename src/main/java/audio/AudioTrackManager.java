/*
 * Queues AudioTrack releases on one lazily created single-thread executor, keeping a count of
 * pending ones. Each track and holder is handed to a DispatchTask of kind 10 run on that executor.
 */
package audio;

import android.media.AudioTrack;
import app.dispatch2.DispatchTask;
import common.ReleasableHolder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Releases AudioTracks off the caller's thread; the executor lives while releases are pending.
public final class AudioTrackManager {
    public static final Object releaseLock = new Object();
    public static int pendingReleases;
    public static ExecutorService releaseExecutor;

    public static void release(AudioTrack track, ReleasableHolder holder) {
        // Creation, counting and submission all happen under one lock, so concurrent callers share
        // a single executor and the count matches the submitted tasks.
        synchronized (releaseLock) {
            if (releaseExecutor == null) releaseExecutor = Executors.newSingleThreadExecutor();
            pendingReleases++;
            releaseExecutor.execute(new DispatchTask(10, track, holder));
        }
    }
}
