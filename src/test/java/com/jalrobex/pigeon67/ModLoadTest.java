/*
 * After the class-wide server-side load, checks four entries: the pigeon, bullet and spray entity
 * types and the pigeon spawn egg item. Each must be registered under the pigeon_67 namespace. The
 * pigeon67 ids must resolve to the same entries, while getKey still reports the pigeon_67 id. The
 * egg must appear in the spawn-eggs tab and in no other, and a new pigeon must have 24 maximum
 * health.
 */
package com.jalrobex.pigeon67;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

/**
 * What the host finds in its registries, tabs and attributes once the mod is loaded.
 */
class ModLoadTest extends ServerSideLoad {
    @Test
    void registersEntitiesAndEggUnderCurrentAndLegacyIdsWithTabAndAttributes() {
        for (String path : new String[] {"pigeon", "bullet", "spray", "pigeon_spawn_egg"}) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("pigeon_67", path);
            ResourceLocation legacy = ResourceLocation.fromNamespaceAndPath("pigeon67", path);
            // Only the egg's path ends in egg, so it is looked up among items and the other three
            // among entity types.
            Object entry = path.endsWith("egg") ? BuiltInRegistries.ITEM.get(id) : BuiltInRegistries.ENTITY_TYPE.get(id);
            assertNotNull(entry, path);
            if (entry instanceof EntityType<?> type) {
                assertSame(type, BuiltInRegistries.ENTITY_TYPE.get(legacy));
                assertEquals(id, BuiltInRegistries.ENTITY_TYPE.getKey(type));
            } else {
                assertSame(entry, BuiltInRegistries.ITEM.get(legacy));
                assertEquals(id, BuiltInRegistries.ITEM.getKey((Item) entry));
            }
        }
        Item egg = Pigeon67Mod.PIGEON_SPAWN_EGG.get();
        for (CreativeModeTab tab : CreativeModeTabs.allTabs()) {
            // Tabs are compared by registry id, so each tab must hold the egg exactly when it is
            // the spawn-eggs tab.
            boolean spawnEggs = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab).equals(CreativeModeTabs.SPAWN_EGGS.location());
            assertEquals(spawnEggs, tab.getDisplayItems().contains(egg), tab.toString());
        }
        assertSame(ModEntities.PIGEON.get(), BuiltInRegistries.ENTITY_TYPE.get(
                ResourceLocation.fromNamespaceAndPath("pigeon_67", "pigeon")));
        assertEquals(24.0F, ModEntities.PIGEON.get().create(new MinecraftServer().overworld()).getMaxHealth());
    }
}
