// Stand-in for Minecraft's state of one running game test: its clock, scheduled work, listeners and verdict.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestInfo {
    private final String testName;
    private final String template;
    private final int timeoutTicks;
    private final Consumer<GameTestHelper> function;
    final List<GameTestListener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    ServerLevel level;
    BlockPos origin;
    long tick;
    private boolean succeeded;
    @Nullable
    private Throwable error;

    /**
     * Work for one tick, or with {@code everyTick} for each tick from {@code tick} on.
     */
    private record Task(long tick, boolean everyTick, Runnable action) {
    }

    public GameTestInfo(String testName, String template, int timeoutTicks, Consumer<GameTestHelper> function) {
        this.testName = testName;
        this.template = template;
        this.timeoutTicks = timeoutTicks;
        this.function = function;
    }

    public String getTestName() {
        return testName;
    }

    public String getTemplate() {
        return template;
    }

    public int getTimeoutTicks() {
        return timeoutTicks;
    }

    public void addListener(GameTestListener listener) {
        listeners.add(listener);
    }

    public boolean isDone() {
        return succeeded || error != null;
    }

    /**
     * Failed: it threw (also after succeeding) or ran out of time.
     */
    public boolean hasFailed() {
        return error != null;
    }

    /**
     * The failure as reported: an assertion's message, else the exception and where it was thrown.
     */
    public String getErrorMessage() {
        if (error == null || error instanceof GameTestAssertException) {
            return error == null ? "" : error.getMessage();
        }
        StackTraceElement[] trace = error.getStackTrace();
        return error + (trace.length > 0 ? " at " + trace[0] : "");
    }

    void succeed() {
        succeeded = true;
    }

    void fail(Throwable cause) {
        if (error == null) {
            error = cause;
        }
    }

    void runTest(GameTestHelper helper) {
        function.accept(helper);
    }

    void schedule(long atTick, boolean everyTick, Runnable action) {
        tasks.add(new Task(atTick, everyTick, action));
    }

    /**
     * Runs this tick's work in the order it was scheduled, up to the first verdict; work scheduled
     * meanwhile for this tick runs too.
     */
    void runTickWork() {
        for (int i = 0; i < tasks.size() && !isDone(); i++) {
            Task task = tasks.get(i);
            if (task.everyTick() ? tick >= task.tick() : tick == task.tick()) {
                task.action().run();
            }
        }
    }
}
