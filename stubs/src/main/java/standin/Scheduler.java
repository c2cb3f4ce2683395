// Stand-in (stubs/): the server's scheduler. Tasks run on the main thread, one tick at a time; async tasks on worker threads.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class Scheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async worker");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;
    private int nextId = 1;

    final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Runnable runnable;
        final long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long due) { this.owner = owner; this.runnable = runnable; this.due = due; }

        void cancel() { cancelled = true; }

        void run() {
            if (cancelled || !owner.isEnabled()) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                Logger.getLogger("Server").log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        Task t = new Task(plugin, task, currentTick + Math.max(1, delay));
        tasks.add(t);
        return t;
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, currentTick);
        running.add(workers.submit(t::run));
        return t;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        // Only queued main-thread tasks are cancelled here, so async tasks of the plug-in keep
        // going, whereas a real server's cancelTasks cancels those as well.
        for (Task t : tasks) if (t.owner == plugin) t.cancel();
    }

    /** Lets the async work that is under way finish (so that what it hands back to the main thread lands), then runs one tick. */
    public void tick() {
        List<Future<?>> waiting;
        synchronized (this) { waiting = new ArrayList<>(running); running.clear(); }
        for (Future<?> f : waiting) {
            // Unlike a real server, whose main thread never waits on async tasks, each tick blocks
            // for up to 10 seconds on every unfinished async task.
            try { f.get(10, TimeUnit.SECONDS); } catch (Exception ignored) {}
        }
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : tasks) if (t.due <= currentTick) due.add(t);
            tasks.removeAll(due);
        }
        for (Task t : due) t.run();
    }
}
