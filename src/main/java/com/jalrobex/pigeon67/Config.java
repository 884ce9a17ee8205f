/*
 * Declares the mod's common settings as one NeoForge config spec. Each static field adds a typed,
 * commented entry to the shared builder in declaration order, and SPEC is built from that builder
 * once every entry exists. The spawning and chat code read the current values through these
 * handles with get() each time they run.
 */
package com.jalrobex.pigeon67;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    public static final String FILE_NAME = "pigeon_67-common.toml";

    /**
     * Shared builder that collects every entry below, so it must be initialised before them; only
     * SPEC consumes it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue NATURAL_SPAWNING = BUILDER
            .comment(
                    "附近鸽子自动生成总开关，默认 true；配置文件：config/pigeon_67-common.toml。",
                    "Master switch for automatic nearby pigeon spawning. Default: true. File: config/pigeon_67-common.toml.",
                    "true：允许定时在非旁观玩家附近生成鸽子，以及聊天触发时在附近无鸽子的情况下补生。",
                    "true: allow periodic nearby spawning and a replacement pigeon when a chat trigger finds none nearby.",
                    "false：关闭上述所有自动生成，包括聊天补生；不会删除已经存在的鸽子。",
                    "false: disable all of those automatic spawns, including chat fallback spawning; existing pigeons are not removed.",
                    "关闭后，现有鸽子仍可通过中英文 67 聊天变身；刷怪蛋和 /summon 仍可手动生成。",
                    "When disabled, existing pigeons still transform through 67 chat phrases; spawn eggs and /summon still work.")
            .define("naturalSpawning", true);

    /**
     * Ranged entries keep the value between the given minimum and maximum. The default of 600
     * ticks means a spawn check every 30 seconds, and the 100-tick floor keeps checks at least 5
     * seconds apart.
     */
    public static final ModConfigSpec.IntValue SPAWN_INTERVAL = BUILDER
            .comment("Ticks between nearby spawn checks (20 ticks = 1 second).")
            .defineInRange("spawnIntervalTicks", 600, 100, 72000);

    public static final ModConfigSpec.IntValue MAX_NEARBY = BUILDER
            .comment("Maximum pigeons within 48 blocks of each player.")
            .defineInRange("maxNearbyPigeons", 3, 1, 16);

    public static final ModConfigSpec.DoubleValue TRANSFORM_RANGE = BUILDER
            .comment("Radius affected by the exact chat phrases 67 / 六七 / 六十七 / six seven / sixty seven.")
            .defineInRange("transformRange", 32.0, 4.0, 96.0);

    public static final ModConfigSpec.DoubleValue SPRAY_RANGE = BUILDER
            .comment("Use white slowing spray at this distance or closer.")
            .defineInRange("sprayRange", 5.0, 1.0, 12.0);

    public static final ModConfigSpec.DoubleValue GUN_RANGE = BUILDER
            .comment("Maximum Gatling engagement range.")
            .defineInRange("gunRange", 24.0, 8.0, 64.0);

    public static final ModConfigSpec.DoubleValue FLIGHT_SPEED = BUILDER
            .comment("Blocks per tick during each fixed straight flight segment.")
            .defineInRange("flightSpeed", 0.18, 0.05, 0.5);

    public static final ModConfigSpec.DoubleValue BULLET_DAMAGE = BUILDER
            .comment("Damage points per bullet; normal player hurt immunity is respected.")
            .defineInRange("bulletDamage", 2.0, 0.1, 20.0);

    public static final ModConfigSpec.IntValue SLOW_TICKS = BUILDER
            .comment("Duration of Slowness II from a spray hit.")
            .defineInRange("slowDurationTicks", 80, 20, 1200);

    /**
     * This must stay the last field: static initialisers run top to bottom, so any entry declared
     * after this line would be missing from the built spec.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private Config() {
    }
}
