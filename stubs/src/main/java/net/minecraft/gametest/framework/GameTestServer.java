// Stand-in for Minecraft's game-test server: loads the mods, runs their game tests and reports each verdict.
package net.minecraft.gametest.framework;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class GameTestServer {
    private GameTestServer() {
    }

    /**
     * Runs every game test of the mods on the class path; the game folder is the first argument
     * (default {@code run}). Exits with 1 when a test failed.
     */
    public static void main(String[] args) {
        List<GameTestInfo> tests = runTests(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        if (tests.stream().anyMatch(GameTestInfo::hasFailed)) {
            System.exit(1);
        }
    }

    /**
     * Loads the mods on the dedicated server side in the game folder, runs the {@code @GameTest}
     * methods of their {@code @GameTestHolder} classes one by one, and prints a line per test and
     * the totals.
     */
    public static List<GameTestInfo> runTests(Path gameDir, PrintStream out) {
        List<GameTestInfo> tests = new ArrayList<>();
        for (ModContainer mod : ModLoader.load(Dist.DEDICATED_SERVER, gameDir)) {
            for (Class<?> holder : ModLoader.getAnnotatedClasses(mod.getModId(), GameTestHolder.class)) {
                tests.addAll(testsOf(holder));
            }
        }
        tests.sort(Comparator.comparing(GameTestInfo::getTestName));
        GameTestRunner runner = new GameTestRunner(new MinecraftServer());
        int failed = 0;
        for (GameTestInfo test : tests) {
            runner.run(test);
            if (test.hasFailed()) {
                failed++;
                out.println(test.getTestName() + " FAIL: " + test.getErrorMessage());
            } else {
                out.println(test.getTestName() + " PASS");
            }
        }
        out.println((tests.size() - failed) + " passed, " + failed + " failed");
        return tests;
    }

    private static List<GameTestInfo> testsOf(Class<?> holder) {
        PrefixGameTestTemplate prefix = holder.getAnnotation(PrefixGameTestTemplate.class);
        String templatePrefix = prefix == null || prefix.value() ? holder.getSimpleName().toLowerCase(Locale.ROOT) + "." : "";
        List<GameTestInfo> tests = new ArrayList<>();
        for (Method method : holder.getDeclaredMethods()) {
            GameTest test = method.getAnnotation(GameTest.class);
            if (test == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || method.getParameterTypes()[0] != GameTestHelper.class) {
                throw new IllegalStateException("@GameTest method " + method + " must be static and take a GameTestHelper");
            }
            method.setAccessible(true);
            tests.add(new GameTestInfo(holder.getSimpleName() + "." + method.getName() + " [" + test.batch() + "]",
                    templatePrefix + test.template(), test.timeoutTicks(), helper -> ModLoader.invoke(() -> method.invoke(null, helper))));
        }
        return tests;
    }
}
