// Stand-in for Minecraft's vanilla items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * These are plain items here, while the game's snowball has its own item class.
 */
public final class Items {
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item SNOWBALL = register("snowball");

    private Items() {
    }

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name),
                new Item(new Item.Properties()));
    }
}
