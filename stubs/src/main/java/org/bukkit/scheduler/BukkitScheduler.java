// Stand-in of the Bukkit API for running the plug-in here; not the real server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Tasks timed in ticks. Sync tasks run only inside heartbeat(), on the thread that calls it (the
 * server's main thread). Async tasks run on a cached pool of daemon threads; an async repeating task
 * is handed to the pool each time it is due. Scheduling is thread-safe. Delays below one tick mean
 * the next tick; a period of 0 means every tick.
 */
public class BukkitScheduler {

    private final class Task implements BukkitTask {

        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(int id, Plugin owner, Runnable runnable, long period, boolean async) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.async = async;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final Object lock = new Object();
    private final PriorityQueue<Task> pending = new PriorityQueue<>(
            Comparator.<Task>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id));
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private int asyncInFlight;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here, while Bukkit runs a task with a negative
        // period only once.
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
        return runTask(plugin, task).getTaskId();
    }

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return runTaskLater(plugin, task, delay).getTaskId();
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    /** Starts the task on a worker thread right away. */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The task is handed to the pool at once, while Bukkit hands an async task over only at
        // the next tick.
        Task created = create(plugin, task, -1, true);
        submit(created);
        return created;
    }

    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true).getTaskId();
    }

    /** A task already running goes on to its end; it is not run again. */
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
            synchronized (lock) {
                pending.remove(task);
            }
        }
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.owner == plugin) {
                cancelTask(task.id);
            }
        }
    }

    private Task create(Plugin plugin, Runnable runnable, long period, boolean async) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        // Bukkit throws IllegalPluginAccessException for a disabled plug-in, while this stub
        // throws IllegalStateException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, period, async);
        tasks.put(task.id, task);
        return task;
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        Task task = create(plugin, runnable, period, async);
        synchronized (lock) {
            task.nextRun = currentTick + Math.max(1, delay);
            pending.add(task);
        }
        return task;
    }

    private void submit(Task task) {
        synchronized (lock) {
            asyncInFlight++;
        }
        try {
            pool.execute(() -> {
                try {
                    run(task);
                } finally {
                    if (task.period < 0) {
                        tasks.remove(task.id);
                    }
                    synchronized (lock) {
                        asyncInFlight--;
                        lock.notifyAll();
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            synchronized (lock) {
                asyncInFlight--;
                lock.notifyAll();
            }
            tasks.remove(task.id);
            throw new IllegalStateException("The scheduler is shut down", ex);
        }
    }

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable ex) {
            task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner + " generated an exception", ex);
        }
    }

    /** Stand-in host: one tick; due sync tasks run here on the calling thread, due async ones go to the pool. */
    public void heartbeat() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (lock) {
            now = ++currentTick;
            while (!pending.isEmpty() && pending.peek().nextRun <= now) {
                due.add(pending.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.async) {
                try {
                    submit(task);
                } catch (IllegalStateException ex) {
                    continue;
                }
            } else {
                run(task);
            }
            if (task.period < 0) {
                if (!task.async) {
                    tasks.remove(task.id);
                }
            } else if (!task.cancelled) {
                synchronized (lock) {
                    task.nextRun = now + task.period;
                    pending.add(task);
                }
            }
        }
    }

    /** Stand-in host: whether a one-shot sync task is waiting for its tick. */
    public boolean hasPendingOneShot() {
        synchronized (lock) {
            return pending.stream().anyMatch(t -> !t.cancelled && !t.async && t.period < 0);
        }
    }

    /** Stand-in host: waits until no async task is queued or running; false if that took longer than the timeout. */
    public boolean awaitAsync(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (asyncInFlight > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** Stand-in host: cancels every task and stops the workers, giving running ones a moment to end. */
    public void shutdown() {
        for (Integer id : new ArrayList<>(tasks.keySet())) {
            cancelTask(id);
        }
        pool.shutdown();
        try {
            pool.awaitTermination(2500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
