// Stand-in for FML's container of a loaded mod.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModContainer {
    private final String modId;
    final IEventBus eventBus;
    final List<ModConfig> configs = new ArrayList<>();

    ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    /**
     * Loads {@code FMLPaths.CONFIGDIR/<fileName>} into the spec at once, writing the file with its
     * defaults when it is missing.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(spec, fileName);
        configs.add(config);
        config.load();
    }
}
