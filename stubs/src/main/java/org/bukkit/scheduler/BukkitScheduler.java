// Stand-in for the Bukkit API: tasks run on the server's ticks (20 a second), or at once on a background thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final List<Thread> backgroundThreads = new ArrayList<>();
    private long currentTick;

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long due;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        private boolean isCancelled() {
            return runnable instanceof BukkitRunnable bukkitRunnable && bukkitRunnable.isCancelled();
        }
    }

    public void runTask(Plugin plugin, Runnable task) {
        schedule(task, 0, 0);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(task, delay, 0);
    }

    public synchronized void runTaskAsynchronously(Plugin plugin, Runnable task) {
        Thread thread = new Thread(task, plugin.getName() + " background task");
        backgroundThreads.add(thread);
        thread.start();
    }

    /**
     * A delay below one tick still waits for the next tick; a period of 0 runs the task once.
     */
    public synchronized void schedule(Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    public void awaitBackgroundTasks() throws InterruptedException {
        List<Thread> running;
        synchronized (this) {
            running = new ArrayList<>(backgroundThreads);
            backgroundThreads.clear();
        }
        for (Thread thread : running) {
            thread.join();
        }
    }

    /**
     * Runs the tasks due on the next tick, in the order they were scheduled; cancelled ones are dropped.
     */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.due <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (!task.isCancelled()) {
                task.runnable.run();
            }
            synchronized (this) {
                if (task.period > 0 && !task.isCancelled()) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
