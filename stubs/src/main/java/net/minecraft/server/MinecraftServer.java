// Stand-in for Minecraft's server: its thread, its task queue and its overworld.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    /**
     * The server runs on the thread that makes it.
     */
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable
    private ServerLevel overworld;

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /**
     * Runs the task at once on the server thread; from another thread it waits for the next tick.
     */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public ServerLevel overworld() {
        if (overworld == null) {
            overworld = new ServerLevel(this);
        }
        return overworld;
    }

    /**
     * One game tick: the queued tasks, then the overworld.
     */
    public void tickServer() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
        overworld().tick();
    }
}
