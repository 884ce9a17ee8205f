// Stand-in for FML's automatic event subscriber annotation.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * The loader puts the static {@code @SubscribeEvent} methods of the class on the mod bus (events
 * implementing IModBusEvent) or on NeoForge.EVENT_BUS, on the sides listed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /**
     * Empty means the mod whose classes hold this one.
     */
    String modid() default "";
}
