// Stand-in for Minecraft's game test annotation.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static method taking a {@link GameTestHelper} as a game test.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String template() default "";

    String batch() default "defaultBatch";

    /**
     * Whether the structure is left open to the sky; the stand-in builds no roof either way.
     */
    boolean skyAccess() default false;

    /**
     * Ticks the test may run without a verdict before it fails.
     */
    int timeoutTicks() default 100;
}
