/*
 * Acts as the mod's entry point. The constructor registers items and entity types on the mod bus,
 * adds the attribute and creative-tab listeners, copies a legacy config file forward, registers
 * the common config, and subscribes the encounter handlers to the game event bus.
 */
package com.jalrobex.pigeon67;

import com.jalrobex.pigeon67.entity.PigeonEntity;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(Pigeon67Mod.MODID)
public final class Pigeon67Mod {
    public static final String MODID = "pigeon_67";
    public static final Logger LOGGER = LogUtils.getLogger();

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    /**
     * Spawn egg for the pigeon type, using the two hex values as its base and spot colours;
     * DeferredSpawnEggItem takes the holder, so the entity type need not exist yet.
     */
    public static final DeferredItem<DeferredSpawnEggItem> PIGEON_SPAWN_EGG =
            ITEMS.register("pigeon_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.PIGEON, 0x747D87,
                    0xB5A15D, new Item.Properties()));

    public Pigeon67Mod(IEventBus modBus, ModContainer container) {
        // Map the spawn egg id from the legacy pigeon67 namespace to the current one.
        ITEMS.addAlias(ResourceLocation.fromNamespaceAndPath("pigeon67", "pigeon_spawn_egg"),
                ResourceLocation.fromNamespaceAndPath(MODID, "pigeon_spawn_egg"));
        ModEntities.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(Pigeon67Mod::attributes);
        modBus.addListener(Pigeon67Mod::creativeTab);
        // Migration runs before registerConfig, so the copied file is already in place when the
        // common config is registered.
        migrateLegacyConfig();
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC, Config.FILE_NAME);

        NeoForge.EVENT_BUS.addListener(PigeonEncounters::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(PigeonEncounters::onChat);
    }

    private static void migrateLegacyConfig() {
        Path configDirectory = FMLPaths.CONFIGDIR.get();
        Path previous = configDirectory.resolve("pigeon67-common.toml");
        Path current = configDirectory.resolve(Config.FILE_NAME);
        // Copies only when the legacy file exists and no current file does, so an existing current
        // config is never overwritten and the legacy file is left in place; a failed copy is
        // logged and startup continues.
        if (Files.isRegularFile(previous) && !Files.exists(current)) {
            try {
                Files.copy(previous, current);
                LOGGER.info("Migrated legacy pigeon configuration to {}", Config.FILE_NAME);
            } catch (IOException exception) {
                LOGGER.warn("Could not migrate pigeon67-common.toml; copy its settings into {} manually",
                        Config.FILE_NAME, exception);
            }
        }
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // The pigeon is a living entity, so its attribute set must be supplied here before any
        // instance is created.
        event.put(ModEntities.PIGEON.get(), PigeonEntity.createAttributes().build());
    }

    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(PIGEON_SPAWN_EGG);
        }
    }
}
