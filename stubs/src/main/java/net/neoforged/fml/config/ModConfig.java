// Stand-in for FML's config file of a mod.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class ModConfig {
    /**
     * Common configs are loaded on both sides.
     */
    public enum Type {
        COMMON
    }

    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(ModConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    /**
     * Reads {@code FMLPaths.CONFIGDIR/<fileName>} into the spec's values. A missing file is
     * written with every default and comment; missing, mistyped or out-of-range values are
     * corrected and written back.
     */
    public void load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
        try (CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().charset(StandardCharsets.UTF_8).build()) {
            if (Files.exists(file)) {
                data.load();
            }
            if (spec.correct(data) || !Files.exists(file)) {
                data.save();
            }
        }
    }
}
