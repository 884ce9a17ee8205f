/*
 * Runs in-world acceptance checks for the pigeon mod under the NeoForge GameTest framework. Each
 * static test builds players and pigeons on the `empty` template through its own Fixture. It then
 * drives behaviour by posting chat or player-tick events, or by calling the encounter and
 * transform methods directly. Assertions run at once, at fixed ticks through runAtTickTime, or on
 * every tick through onEachTick, with state kept across ticks in one-element arrays. Fixture
 * tracks what it creates and logs impacts of tracked projectiles for failure messages. On pass,
 * fail or rerun it removes those entities and their projectiles, then runs queued restore actions.
 */
package com.jalrobex.pigeon67.gametest;

import com.jalrobex.pigeon67.Config;
import com.jalrobex.pigeon67.ModEntities;
import com.jalrobex.pigeon67.Pigeon67Mod;
import com.jalrobex.pigeon67.PigeonEncounters;
import com.jalrobex.pigeon67.entity.BulletProjectile;
import com.jalrobex.pigeon67.entity.PigeonEntity;
import com.jalrobex.pigeon67.entity.SprayProjectile;
import com.jalrobex.pigeon67.util.PigeonWords;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime Minecraft acceptance tests for the Pigeon67 mechanics.
 */
@GameTestHolder("pigeon_67")
@PrefixGameTestTemplate(false)
public final class PigeonGameTests {
    /**
     * Private so the holder cannot be constructed from outside; every test entry point is a static
     * method taking the framework's GameTestHelper.
     */
    private PigeonGameTests() {
    }

    /**
     * Checks PigeonWords.isTrigger as a pure string function, with no entities or ticks. The
     * accepted list covers ASCII digits, full-width digits, two Chinese numeral spellings, and
     * English words in upper case, lower case and hyphenated form. The rejected list includes
     * strings with 67 beside other digits or after other words. A plain substring search would
     * therefore fail: extra text around or beside the number must stop a match.
     */
    @GameTest(template = "empty", batch = "pigeon_words", skyAccess = true, timeoutTicks = 200)
    public static void recognizesChineseEnglishAndDigits(GameTestHelper helper) {
        for (String message : List.of("67", "６７", "六七", "六十七", "six seven", "SIX-SEVEN", "sixty seven")) {
            helper.assertTrue(PigeonWords.isTrigger(message), "Expected trigger: " + message);
        }
        for (String message : List.of("", "hello", "167", "670", "六十八", "hello 67", "sixty eight")) {
            helper.assertFalse(PigeonWords.isTrigger(message), "Unexpected trigger: " + message);
        }
        // A null message must yield false; an exception here would end the test as an error rather
        // than a failed assertion.
        helper.assertFalse(PigeonWords.isTrigger(null), "Null chat must not trigger transformation");
        helper.succeed();
    }

    /**
     * Places a survival player with one AI-less pigeon three blocks away and another forty blocks
     * away. An unrelated line must change nothing, while an English trigger must transform only
     * the near bird and start its takeoff.
     */
    @GameTest(template = "empty", batch = "pigeon_english_chat", skyAccess = true, timeoutTicks = 200)
    public static void chatTransformsNearbyButNotDistantPigeons(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer player = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.SURVIVAL);
        PigeonEntity nearby = fixture.pigeon(new Vec3(19.0, 2.0, 16.0), true);

        // The far pigeon sits forty blocks down the z axis. Loading its chunk first means the
        // spawn lands in a loaded chunk, so its staying untransformed points to the radius limit
        // and not to an unloaded area.
        Vec3 absoluteDistant = helper.absoluteVec(new Vec3(16.0, 2.0, 56.0));
        helper.getLevel().getChunk(BlockPos.containing(absoluteDistant));
        PigeonEntity distant = fixture.pigeon(new Vec3(16.0, 2.0, 56.0), true);

        // Posted on tick 0 so the tick-2 callback can confirm that ordinary chat left the pigeon
        // alone before the real trigger is sent.
        chat(player, "ordinary pigeon conversation");
        helper.runAtTickTime(2L, () -> {
            helper.assertFalse(nearby.isTransformed(), "Unrelated chat transformed a pigeon");
            // Stone at y 1 under the pigeon and a foot height equal to block y 2 confirm the bird
            // rests on the floor, which the ground-path takeoff check relies on.
            helper.assertBlockPresent(Blocks.STONE, 19, 1, 16);
            assertClose(helper, nearby.getY(), helper.absolutePos(new BlockPos(19, 2, 16)).getY(),
                    "The ordinary chat-test pigeon must stand directly on the fixture floor");
            // The no-AI pigeon is forced onto the ground so the trigger takes the ground path. The
            // tick-6 check expects that path to start TAKEOFF.
            nearby.setOnGround(true);
            chat(player, "six seven");
        });

        // Four ticks after the trigger chat, checks both birds and the near bird's action;
        // getAction returns an int constant, so == compares values.
        helper.runAtTickTime(6L, () -> {
            helper.assertTrue(nearby.isTransformed(), "English chat event did not transform the nearby pigeon");
            helper.assertFalse(distant.isTransformed(), "Chat transformed a pigeon outside the radius");
            helper.assertTrue(nearby.getAction() == PigeonEntity.TAKEOFF,
                    "Ground transformation must immediately begin takeoff; " + fixture.describe(nearby));
            helper.succeed();
        });
    }

    /**
     * Same flow as the English case, but for an adventure-mode player and a Chinese numeral
     * message; only the transformed flag is checked, at tick 4.
     */
    @GameTest(template = "empty", batch = "pigeon_chinese_chat", skyAccess = true, timeoutTicks = 200)
    public static void chineseChatTransformsForAdventurePlayer(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer player = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.ADVENTURE);
        PigeonEntity bird = fixture.pigeon(new Vec3(19.0, 2.0, 16.0), true);

        chat(player, "六十七");
        helper.runAtTickTime(4L, () -> {
            helper.assertTrue(bird.isTransformed(), "Chinese chat event did not transform the pigeon");
            helper.succeed();
        });
    }

    /**
     * Puts a creative player and a spectator four blocks either side of one AI-less pigeon. The
     * spectator chats first. At tick 2 the bird must still be ordinary, and then the creative
     * player's digit message must transform it by tick 6.
     */
    @GameTest(template = "empty", batch = "pigeon_player_modes", skyAccess = true, timeoutTicks = 200)
    public static void creativeChatWorksButSpectatorCannotTransform(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer creative = fixture.serverPlayer(new Vec3(12.0, 2.0, 16.0), GameType.CREATIVE);
        ServerPlayer spectator = fixture.serverPlayer(new Vec3(20.0, 2.0, 16.0), GameType.SPECTATOR);
        PigeonEntity bird = fixture.pigeon(new Vec3(16.0, 2.0, 16.0), true);

        chat(spectator, "六七");
        helper.runAtTickTime(2L, () -> {
            helper.assertFalse(bird.isTransformed(), "Spectator chat must not awaken pigeons");
            // trigger returns a count: 0 for the spectator here, whereas the flying tests expect 1
            // after transforming a single bird.
            helper.assertTrue(PigeonEncounters.trigger(spectator) == 0, "Spectator trigger was accepted");
            chat(creative, "67");
        });

        helper.runAtTickTime(6L, () -> {
            helper.assertTrue(bird.isTransformed(), "Creative chat should awaken the nearby pigeon for testing");
            helper.succeed();
        });
    }

    /**
     * Checks that ids under the old pigeon67 namespace resolve to the current registry entries. It
     * then round-trips a transformed pigeon save through the old id and back to the new one.
     */
    @GameTest(template = "empty", batch = "pigeon_legacy_registry", skyAccess = true, timeoutTicks = 200)
    public static void legacyRegistryIdsRestoreExistingTransformedPigeons(GameTestHelper helper) {
        String[] paths = {"pigeon", "bullet", "spray"};
        EntityType<?>[] currentTypes = {
                ModEntities.PIGEON.get(),
                ModEntities.BULLET.get(),
                ModEntities.SPRAY.get(),
        };
        // paths and currentTypes are parallel arrays, and index i pairs a path with the type both
        // namespaces must map to. Lookup by the old id must return that same object, while getKey
        // must report the pigeon_67 id as canonical.
        for (int i = 0; i < paths.length; i++) {
            ResourceLocation legacy = ResourceLocation.fromNamespaceAndPath("pigeon67", paths[i]);
            ResourceLocation current = ResourceLocation.fromNamespaceAndPath("pigeon_67", paths[i]);
            helper.assertTrue(BuiltInRegistries.ENTITY_TYPE.get(legacy) == currentTypes[i],
                    "Legacy entity registry id did not resolve to the current type: " + legacy);
            helper.assertTrue(current.equals(BuiltInRegistries.ENTITY_TYPE.getKey(currentTypes[i])),
                    "The canonical entity registry id did not use the new namespace: " + current);
        }
        // The spawn egg item gets the same two-way check as the entity types.
        ResourceLocation legacySpawnEgg = ResourceLocation.fromNamespaceAndPath("pigeon67", "pigeon_spawn_egg");
        ResourceLocation spawnEgg = ResourceLocation.fromNamespaceAndPath("pigeon_67", "pigeon_spawn_egg");
        helper.assertTrue(BuiltInRegistries.ITEM.get(legacySpawnEgg) == Pigeon67Mod.PIGEON_SPAWN_EGG.get(),
                "The legacy spawn egg registry id did not resolve to the current item");
        helper.assertTrue(spawnEgg.equals(BuiltInRegistries.ITEM.getKey(Pigeon67Mod.PIGEON_SPAWN_EGG.get())),
                "The spawn egg's canonical registry id did not use the new namespace");

        // A real transform on a grounded pigeon produces save data exactly as the entity writes
        // it, so the migration check does not depend on hand-built NBT.
        Fixture fixture = new Fixture(helper);
        ServerPlayer player = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.CREATIVE);
        PigeonEntity source = fixture.pigeon(new Vec3(19.0, 2.0, 16.0), true);
        source.setOnGround(true);
        source.transform(player);

        CompoundTag oldSave = new CompoundTag();
        helper.assertTrue(source.save(oldSave), "Could not save a real transformed pigeon for the migration fixture");
        helper.assertTrue(oldSave.getBoolean("Pigeon67Transformed"), "The existing transformed save key was lost");
        // Overwriting id forces loadEntityRecursive to resolve the entity type through the old
        // namespace.
        oldSave.putString("id", "pigeon67:pigeon");

        // The identity callback hands back each loaded entity unchanged.
        Entity loaded = EntityType.loadEntityRecursive(oldSave, helper.getLevel(), entity -> entity);
        // Tracking only a non-null result lets cleanup discard it; a null falls through to the
        // instanceof assertion, which then fails.
        if (loaded != null) {
            fixture.track(loaded);
        }
        helper.assertTrue(loaded instanceof PigeonEntity,
                "An old-namespace pigeon save did not deserialize to a pigeon entity");
        PigeonEntity restored = (PigeonEntity) loaded;
        helper.assertTrue(restored.getType() == ModEntities.PIGEON.get() && restored.isTransformed(),
                "Loading the old pigeon id lost its current type or transformed form");
        // Loading must not resume a half-played animation or a pending equip. The restored bird
        // starts in IDLE.
        helper.assertTrue(restored.getAction() == PigeonEntity.IDLE && !restored.isEquipPending(),
                "A saved transformed pigeon resumed an obsolete animation or attack");

        // Saving again must write the canonical pigeon_67 id and keep the transformed flag, so one
        // load is enough to migrate a save.
        CompoundTag resaved = new CompoundTag();
        helper.assertTrue(restored.save(resaved), "Could not resave the migrated pigeon");
        helper.assertTrue("pigeon_67:pigeon".equals(resaved.getString("id"))
                        && resaved.getBoolean("Pigeon67Transformed"),
                "The migrated pigeon did not resave with the new namespace and preserved form");
        helper.succeed();
    }

    /**
     * A bullet owned by an AI-less pigeon starts 0.8 above the shooter's foot height, moving along
     * +x at 1.25 blocks per tick toward a mock survival player eleven blocks away. At that speed
     * it covers the gap in about nine ticks. So tick 3 sees it mid-flight, and tick 20 expects it
     * gone with the player hurt.
     */
    @GameTest(template = "empty", batch = "pigeon_bullet", skyAccess = true, timeoutTicks = 200)
    public static void bulletFliesStraightAndDamagesPlayer(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        Player target = fixture.damageablePlayer(new Vec3(15.0, 2.0, 16.0));
        PigeonEntity shooter = fixture.pigeon(new Vec3(4.0, 2.0, 16.0), true);
        // Tracked so the impact listener records its hits and cleanup discards it.
        BulletProjectile bullet = fixture.track(new BulletProjectile(helper.getLevel(), shooter));
        Vec3 start = helper.absoluteVec(new Vec3(4.0, 2.8, 16.0));
        bullet.setPos(start);
        bullet.setDeltaMovement(1.25, 0.0, 0.0);
        helper.getLevel().addFreshEntity(bullet);

        // Three ticks in, x must have grown while y, z and the x speed stay unchanged within 1e-4,
        // which requires straight flight with no gravity and no loss of speed.
        helper.runAtTickTime(3L, () -> {
            helper.assertFalse(bullet.isRemoved(), "Bullet disappeared before reaching its target; "
                    + fixture.describe(bullet) + "; target=" + fixture.describe(target)
                    + "; impacts=" + fixture.impacts);
            helper.assertTrue(bullet.getX() > start.x, "Bullet did not move forward");
            assertClose(helper, bullet.getY(), start.y, "Bullet fell despite having no gravity");
            assertClose(helper, bullet.getZ(), start.z, "Bullet bent away from its straight line");
            assertClose(helper, bullet.getDeltaMovement().x, 1.25, "Bullet speed changed after launch");
        });

        helper.runAtTickTime(20L, () -> {
            helper.assertTrue(bullet.isRemoved(), "Bullet did not collide with the player");
            // damageablePlayer set health to 20, so any hit leaves it below that value.
            helper.assertTrue(target.getHealth() < 20.0F, "Bullet impact dealt no player damage");
            helper.succeed();
        });
    }

    /**
     * A spray moving at 0.65 blocks per tick starts six blocks short of the target and reaches it
     * in about nine ticks. By tick 20 the spray must be gone and the player must carry Slowness II
     * (amplifier 1) with time left. Health must still be 20.
     */
    @GameTest(template = "empty", batch = "pigeon_spray", skyAccess = true, timeoutTicks = 200)
    public static void spraySlowsPlayerWithoutDamage(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        Player target = fixture.damageablePlayer(new Vec3(10.0, 2.0, 16.0));
        PigeonEntity shooter = fixture.pigeon(new Vec3(4.0, 2.0, 16.0), true);
        SprayProjectile spray = fixture.track(new SprayProjectile(helper.getLevel(), shooter));
        spray.setPos(helper.absoluteVec(new Vec3(4.0, 2.8, 16.0)));
        spray.setDeltaMovement(0.65, 0.0, 0.0);
        helper.getLevel().addFreshEntity(spray);

        helper.runAtTickTime(20L, () -> {
            helper.assertTrue(spray.isRemoved(), "Spray did not collide with the player");
            MobEffectInstance slow = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            helper.assertTrue(slow != null && slow.getAmplifier() == 1 && slow.getDuration() > 0,
                    "Spray must apply active Slowness II; " + fixture.describe(spray)
                            + "; target=" + fixture.describe(target) + "; impacts=" + fixture.impacts);
            assertClose(helper, target.getHealth(), 20.0, "Slowing spray unexpectedly dealt damage");
            helper.succeed();
        });
    }

    /**
     * Two stone blocks stacked at x 10 sit on the straight line from shooter to target. The bullet
     * starts at y 2.8, inside the lower block's height, and closes the six-block gap in about four
     * ticks at 1.6 per tick. By tick 16 it must be removed, with the player at full health and
     * both blocks still stone.
     */
    @GameTest(template = "empty", batch = "pigeon_wall", skyAccess = true, timeoutTicks = 200)
    public static void solidWallStopsBulletsWithoutBreaking(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        Player target = fixture.damageablePlayer(new Vec3(15.0, 2.0, 16.5));
        PigeonEntity shooter = fixture.pigeon(new Vec3(4.0, 2.0, 16.5), true);
        helper.setBlock(10, 2, 16, Blocks.STONE);
        helper.setBlock(10, 3, 16, Blocks.STONE);
        BulletProjectile bullet = fixture.track(new BulletProjectile(helper.getLevel(), shooter));
        bullet.setPos(helper.absoluteVec(new Vec3(4.0, 2.8, 16.5)));
        bullet.setDeltaMovement(1.6, 0.0, 0.0);
        helper.getLevel().addFreshEntity(bullet);

        helper.runAtTickTime(16L, () -> {
            helper.assertTrue(bullet.isRemoved(), "Bullet crossed the solid wall");
            assertClose(helper, target.getHealth(), 20.0, "Bullet damaged a player through a wall");
            helper.assertBlockPresent(Blocks.STONE, 10, 2, 16);
            helper.assertBlockPresent(Blocks.STONE, 10, 3, 16);
            helper.succeed();
        });
    }

    /**
     * Spawns pigeons near a survival player one at a time through PigeonEncounters.spawnNear and
     * checks each placement. Each bird must be in ordinary form, clear of blocks and liquid,
     * within 17 blocks, and on a block whose state renders as solid. With the cap at its default
     * of three, the fourth call must return null.
     */
    @GameTest(template = "empty", batch = "pigeon_spawning", skyAccess = true, timeoutTicks = 200)
    public static void nearbySpawnsAreClearAndCappedAtThree(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer player = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.SURVIVAL);
        // The cap comes from config, so the test fails early if it is not three rather than
        // checking a count that no longer applies.
        helper.assertTrue(Config.MAX_NEARBY.get() == 3, "This acceptance test expects the default cap of three");
        for (int i = 0; i < 3; i++) {
            PigeonEntity bird = PigeonEncounters.spawnNear(player);
            helper.assertTrue(bird != null, "Could not spawn pigeon " + (i + 1) + " on the open test floor");
            fixture.track(bird);
            helper.assertFalse(bird.isTransformed(), "Nearby spawning must create the ordinary form");
            helper.assertTrue(helper.getLevel().noCollision(bird), "Spawned pigeon intersects a block");
            helper.assertFalse(helper.getLevel().containsAnyLiquid(bird.getBoundingBox()), "Pigeon spawned in liquid");
            // Squared distances are compared, so the 17-block limit becomes 289.
            helper.assertTrue(bird.distanceToSqr(player) <= 17.0 * 17.0, "Pigeon did not spawn near the player");
            helper.assertTrue(helper.getLevel().getBlockState(bird.blockPosition().below())
                            .isSolidRender(helper.getLevel(), bird.blockPosition().below()),
                    "Pigeon spawned without a solid floor");
        }
        helper.assertTrue(PigeonEncounters.spawnNear(player) == null, "A fourth pigeon exceeded the nearby cap");
        helper.succeed();
    }

    /**
     * With NATURAL_SPAWNING off, checks that no pigeon comes from simulated player ticks, a direct
     * spawnNear call, or trigger chat in an empty area. The config flag and the player's tickCount
     * are saved first and restored in the finally block, so a failing assertion cannot leak the
     * disabled setting into later tests.
     */
    @GameTest(template = "empty", batch = "pigeon_spawning_disabled", skyAccess = true, timeoutTicks = 200)
    public static void disabledSpawningBlocksTicksDirectSpawnsAndEmptyChat(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer player = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.SURVIVAL);
        boolean previousSetting = Config.NATURAL_SPAWNING.get();
        int previousTick = player.tickCount;
        try {
            Config.NATURAL_SPAWNING.set(false);
            // Every event post below runs synchronously on this thread, which lets each assertion
            // read the result on the very next line.
            helper.assertTrue(player.server.isSameThread(), "Chat acceptance must run on the server thread");
            helper.assertTrue(fixture.nearbyPigeons(player).isEmpty(), "Disabled-spawning fixture was not empty");

            // tickCount is set by hand before each post, so the tick handler sees 60 and then
            // SPAWN_INTERVAL. The failure messages call these the initial tick and the periodic
            // tick.
            player.tickCount = 60;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            helper.assertTrue(fixture.nearbyPigeons(player).isEmpty(),
                    "Initial player tick spawned a pigeon with spawning disabled");

            player.tickCount = Config.SPAWN_INTERVAL.get();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            helper.assertTrue(fixture.nearbyPigeons(player).isEmpty(),
                    "Periodic player tick spawned a pigeon with spawning disabled");

            // The direct entry point must honour the setting too; if it does return a pigeon,
            // tracking it first makes cleanup remove it even though the assertion then fails.
            PigeonEntity direct = PigeonEncounters.spawnNear(player);
            if (direct != null) {
                fixture.track(direct);
            }
            helper.assertTrue(direct == null,
                    "Direct nearby-spawn entry bypassed the disabled setting");

            // Trigger chat with no pigeon nearby must not fall back to spawning one while the
            // setting is off.
            chat(player, "67");
            helper.assertTrue(fixture.nearbyPigeons(player).isEmpty(),
                    "Empty-world chat fallback spawned a disabled pigeon");

            // A fresh creative player two blocks away calls trigger directly, which must report 0
            // and leave no pigeon behind.
            ServerPlayer chatter = fixture.serverPlayer(new Vec3(18.0, 2.0, 16.0), GameType.CREATIVE);
            helper.assertTrue(PigeonEncounters.trigger(chatter) == 0,
                    "The synchronous chat trigger reported a new pigeon with spawning disabled");
            helper.assertTrue(fixture.nearbyPigeons(chatter).isEmpty(),
                    "The chat trigger's no-bird fallback bypassed the setting");
        } finally {
            player.tickCount = previousTick;
            Config.NATURAL_SPAWNING.set(previousSetting);
        }
        helper.succeed();
    }

    /**
     * Covers both sides of the switch. With spawning off, an existing pigeon still transforms from
     * chat and no extra bird appears. With spawning back on, spawnNear, the simulated initial and
     * periodic ticks, and an empty-area Chinese trigger each produce exactly one pigeon. The first
     * three stay ordinary; the chat fallback's bird is transformed.
     */
    @GameTest(template = "empty", batch = "pigeon_spawning_reenabled", skyAccess = true, timeoutTicks = 200)
    public static void disabledSpawningPreservesManualChatAndReenabledSpawningWorks(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer player = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.CREATIVE);
        boolean previousSetting = Config.NATURAL_SPAWNING.get();
        int previousTick = player.tickCount;
        try {
            Config.NATURAL_SPAWNING.set(false);
            helper.assertTrue(player.server.isSameThread(), "Chat acceptance must run on the server thread");
            // The AI-less pigeon is grounded by hand so the trigger starts from the ground state.
            PigeonEntity manual = fixture.pigeon(new Vec3(19.0, 2.0, 16.0), true);
            manual.setOnGround(true);
            chat(player, "six seven");
            // Checked right after chat because the event is handled synchronously.
            helper.assertTrue(manual.isTransformed(), "Disabling spawning also disabled chat transformation of an existing pigeon");
            helper.assertTrue(fixture.nearbyPigeons(player).size() == 1,
                    "Manual-pigeon chat unexpectedly added another pigeon");
            // Each stage discards its pigeon so the next nearbyPigeons count starts from zero.
            manual.discard();

            Config.NATURAL_SPAWNING.set(true);
            PigeonEntity direct = PigeonEncounters.spawnNear(player);
            if (direct != null) {
                fixture.track(direct);
            }
            // assertTrue throws when direct is null, so the discard below only runs with a real
            // pigeon.
            helper.assertTrue(direct != null && !direct.isTransformed(),
                    "Reenabled direct spawning did not create an ordinary pigeon");
            direct.discard();

            player.tickCount = 60;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            List<PigeonEntity> initial = fixture.nearbyPigeons(player);
            helper.assertTrue(initial.size() == 1 && !initial.get(0).isTransformed(),
                    "Reenabled initial player-tick spawning did not create one ordinary pigeon");
            // Discarding clears the area before the periodic tick is simulated, so a count of one
            // there comes from that tick alone.
            initial.forEach(Entity::discard);

            player.tickCount = Config.SPAWN_INTERVAL.get();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            List<PigeonEntity> periodic = fixture.nearbyPigeons(player);
            helper.assertTrue(periodic.size() == 1 && !periodic.get(0).isTransformed(),
                    "Reenabled periodic spawning did not create one ordinary pigeon");
            periodic.forEach(Entity::discard);

            // A new survival player at the same spot sees no live pigeons, because the earlier
            // ones were discarded and nearbyPigeons counts only living entities. Its chat must
            // spawn one bird and transform it.
            ServerPlayer emptyWorldPlayer = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.SURVIVAL);
            chat(emptyWorldPlayer, "六七");
            List<PigeonEntity> fallback = fixture.nearbyPigeons(emptyWorldPlayer);
            helper.assertTrue(fallback.size() == 1 && fallback.get(0).isTransformed(),
                    "Reenabled Chinese chat fallback did not spawn and transform its pigeon");
        } finally {
            player.tickCount = previousTick;
            Config.NATURAL_SPAWNING.set(previousSetting);
        }
        helper.succeed();
    }

    /**
     * Uses the airborne-target form of verifyMovingAttack; for a spray the target is placed
     * straight ahead of the bird's facing.
     */
    @GameTest(template = "empty", batch = "pigeon_close_attack", skyAccess = true, timeoutTicks = 200)
    public static void closePlayerSelectsSlowingSpray(GameTestHelper helper) {
        // A 3-block range must select SPRAY.
        verifyMovingAttack(helper, PigeonEntity.SPRAY, 3.0);
    }

    /**
     * The 14-block target is placed toward the farthest template corner rather than straight
     * ahead, and this test has a 240-tick timeout.
     */
    @GameTest(template = "empty", batch = "pigeon_gatling_burst", skyAccess = true, timeoutTicks = 240)
    public static void gatlingBurstFiresFifteenRealBullets(GameTestHelper helper) {
        // A 14-block range must select FIRE, the 15-bullet burst.
        verifyMovingAttack(helper, PigeonEntity.FIRE, 14.0);
    }

    /**
     * Same three-block spray check, but the target is dropped to the floor surface and marked on
     * ground while the pigeon stays airborne.
     */
    @GameTest(template = "empty", batch = "pigeon_ground_spray", skyAccess = true, timeoutTicks = 240)
    public static void flyingPigeonSlowsGroundedPlayerWhileMoving(GameTestHelper helper) {
        verifyMovingAttack(helper, PigeonEntity.SPRAY, 3.0, true);
    }

    /**
     * An ordinary AI pigeon takes off and flies on its own; once a straight segment is stable, a
     * direct trigger transforms it mid-air. It is then checked every tick: it must keep moving and
     * hold its exact velocity for the first four ticks. It must never restart TAKEOFF, may leave
     * EQUIP_FLY only for a cruising action, and must be cruising at age 50.
     */
    @GameTest(template = "empty", batch = "pigeon_flying_transformation", skyAccess = true, timeoutTicks = 420)
    public static void flyingTransformationPreservesMotionAndResumesFlight(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer player = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.CREATIVE);
        PigeonEntity bird = fixture.pigeon(new Vec3(4.0, 2.0, 16.0), false);
        // One-element arrays let the per-tick lambda update state across ticks; transformedAt
        // stays -1 until the transform happens.
        long[] transformedAt = {-1L};
        Vec3[] previousPosition = new Vec3[] {bird.position()};
        Vec3[] previousVelocity = new Vec3[] {Vec3.ZERO};
        Vec3[] preservedVelocity = new Vec3[] {Vec3.ZERO};
        int[] cruiseTicks = {0};
        helper.onEachTick(() -> {
            Vec3 position = bird.position();
            Vec3 velocity = bird.getDeltaMovement();
            if (transformedAt[0] < 0L) {
                // A trigger only counts as mid-segment if the bird is in FLY and moving
                // horizontally with no vertical drift. It must also be at least 3 ticks into the
                // action, with velocity unchanged since last tick and position advancing by
                // exactly that velocity.
                boolean stable = bird.getAction() == PigeonEntity.FLY
                        && velocity.horizontalDistanceSqr() > 1.0E-3
                        && Math.abs(velocity.y) < 1.0E-5
                        && helper.getLevel().getGameTime() - bird.getActionStart() >= 3L
                        && velocity.distanceTo(previousVelocity[0]) < 1.0E-5
                        && position.subtract(previousPosition[0]).distanceTo(velocity) < 1.0E-5;
                // This tick's velocity is saved first. trigger must then report one transformed
                // bird, switch it to EQUIP_FLY, and leave its motion unchanged within 1e-5.
                if (stable) {
                    preservedVelocity[0] = velocity;
                    helper.assertTrue(PigeonEncounters.trigger(player) == 1,
                            "Flying pigeon was not transformed by the trigger");
                    helper.assertTrue(bird.getAction() == PigeonEntity.EQUIP_FLY,
                            "An airborne transformation must start the flying equipment action; " + fixture.describe(bird));
                    helper.assertTrue(bird.getDeltaMovement().distanceTo(velocity) < 1.0E-5,
                            "Transformation reset velocity on its first frame; " + fixture.describe(bird));
                    transformedAt[0] = helper.getLevel().getGameTime();
                }
            } else {
                // Age counts game ticks since the transform; movement is the real displacement
                // since the previous tick.
                long age = helper.getLevel().getGameTime() - transformedAt[0];
                Vec3 movement = position.subtract(previousPosition[0]);
                helper.assertTrue(movement.length() > 0.01,
                        "Flying transformation paused at tick " + age + "; " + fixture.describe(bird));
                helper.assertTrue(velocity.length() > 0.01,
                        "Flying transformation lost its movement vector at tick " + age
                                + "; " + fixture.describe(bird));
                // Through age 4 each step must equal the velocity captured at trigger time, so the
                // straight segment carries on untouched. For example, a preserved (0.3, 0, 0)
                // requires every one of those steps to be (0.3, 0, 0).
                if (age <= 4L) {
                    helper.assertTrue(movement.distanceTo(preservedVelocity[0]) < 1.0E-5,
                            "Transformation changed an in-progress straight segment at tick "
                                    + age + "; " + fixture.describe(bird));
                }
                helper.assertTrue(bird.getAction() != PigeonEntity.TAKEOFF, "An airborne pigeon restarted takeoff during/after transformation; " + fixture.describe(bird));
                if (bird.getAction() != PigeonEntity.EQUIP_FLY) {
                    helper.assertTrue(isCruisingAction(bird.getAction()),
                            "Airborne transformation must return directly to normal flight; "
                                    + fixture.describe(bird));
                }
                // With one callback per tick, the ticks at ages 1 to 50 bring this to 50 at age
                // 50; the assertion accepts 49.
                cruiseTicks[0]++;
                if (age >= 50L) {
                    helper.assertTrue(isCruisingAction(bird.getAction()) && cruiseTicks[0] >= 49,
                            "The 48-tick flying transformation did not finish in continuous normal flight; "
                                    + fixture.describe(bird));
                    helper.succeed();
                }
            }
            previousPosition[0] = position;
            previousVelocity[0] = velocity;
        });
        // Runs two ticks before the 420-tick timeout, so a stalled flight fails with its recorded
        // state instead of a bare timeout.
        helper.runAtTickTime(418L, () -> helper.assertTrue(transformedAt[0] >= 0L && cruiseTicks[0] >= 49,
                "Ordinary flight/airborne transformation did not complete; transformedAt=" + transformedAt[0]
                        + " movingTicks=" + cruiseTicks[0] + "; " + fixture.describe(bird)));
    }

    /**
     * A transformed AI pigeon must fly three straight passes over a survival player, with a curved
     * return after each of the first two. Every tick checks motion, collision and speed. After the
     * first pass it also checks the five-degree heading bound, the 48-tick return animation's
     * entry, progress and exit, and that straight legs never bend. Each crossing of the player's x
     * must be within half a block in z and at least half a block above the head.
     */
    @GameTest(template = "empty", batch = "pigeon_straight_passes", skyAccess = true, timeoutTicks = 800)
    public static void passesOverheadAndContinuesEightBlocksBeforeReturning(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer target = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.SURVIVAL);
        PigeonEntity bird = fixture.pigeon(new Vec3(4.0, 2.0, 16.0), false);
        bird.setOnGround(true);
        bird.transform(target);
        // previous and nominalVelocity hold last tick's position and displacement, passVelocity is
        // the committed straight-line step, and the turn values describe the return in progress.
        Vec3[] previous = new Vec3[] {bird.position()};
        Vec3[] passVelocity = new Vec3[] {Vec3.ZERO};
        int[] observedAction = {bird.getAction()};
        int[] completePasses = {0};
        int[] completedTurns = {0};
        boolean[] wasTurning = {false};
        int[] turnTicks = {0};
        int[] turnHeadingTicks = {0};
        double[] turnArcDegrees = {0.0};
        int[] turnDuration = {0};
        double[] previousTurnTick = {-1.0};
        Vec3[] turnVelocity = new Vec3[] {Vec3.ZERO};
        Vec3[] nominalVelocity = new Vec3[] {Vec3.ZERO};
        float[] previousYaw = {bird.getYRot()};
        helper.onEachTick(() -> {
            // Tick 0 is skipped: previous was captured at setup, and a zero step there would trip
            // the hover check.
            if (helper.getTick() == 0L) {
                return;
            }
            Vec3 position = bird.position();
            // Velocity here is the measured displacement, not getDeltaMovement, so it reflects
            // where the bird actually went.
            Vec3 velocity = position.subtract(previous[0]);
            helper.assertTrue(velocity.length() > 0.01,
                    "Pigeon hovered during its pass; " + fixture.describe(bird));
            helper.assertTrue(helper.getLevel().noCollision(bird), "Pigeon intersected a block; " + fixture.describe(bird));
            // The speed check is skipped while TAKEOFF is active on this tick or the
            // last one. Only cruise and pass ticks must hold the configured speed.
            if (bird.getAction() != PigeonEntity.TAKEOFF && observedAction[0] != PigeonEntity.TAKEOFF) {
                assertClose(helper, velocity.length(), Config.FLIGHT_SPEED.get(),
                        "Pass did not maintain the configured flight speed");
            }
            boolean turning = bird.isTurning();
            // Heading bounds and the pass and turn checks start only after the first crossing;
            // until then any heading change is allowed.
            if (completePasses[0] > 0) {
                assertBoundedHeadingChange(helper, fixture, bird, nominalVelocity[0], velocity, previousYaw[0]);
                // On the first turning tick, overrun is the distance past the player along the
                // last pass's horizontal direction, and 7 or more is accepted against the nominal
                // eight blocks. The turn's entry velocity and animation duration are recorded for
                // the exit checks.
                if (turning && !wasTurning[0]) {
                    Vec3 flyDirection = new Vec3(passVelocity[0].x, 0.0, passVelocity[0].z).normalize();
                    double overrun = position.subtract(target.position()).dot(flyDirection);
                    helper.assertTrue(overrun >= 7.0D, "Curved return began before the eight-block straight overrun: "
                            + overrun + "; " + fixture.describe(bird));
                    turnVelocity[0] = nominalVelocity[0];
                    turnTicks[0] = 0;
                    turnHeadingTicks[0] = 0;
                    turnArcDegrees[0] = 0.0D;
                    turnDuration[0] = bird.getTurnDuration();
                    helper.assertTrue(turnDuration[0] > 0, "An active return had no synchronized animation duration");
                    // frameQuantum is how many clip ticks one game tick advances. A 24-tick turn
                    // gives 48 / 24 = 2, so the entry frame must fall between 0 and 2.1.
                    double frameQuantum = 48.0D / turnDuration[0];
                    double entryTick = bird.getTurnAnimationTick(0.0F);
                    helper.assertTrue(entryTick >= 0.0D && entryTick <= frameQuantum + 0.1D,
                            "The return animation skipped its entry transition: frame=" + entryTick
                                    + " duration=" + turnDuration[0] + "; " + fixture.describe(bird));
                    // A negative value marks that no frame has been seen yet for this turn, so the
                    // rising-clock check skips its first comparison.
                    previousTurnTick[0] = -1.0D;
                }
                if (turning) {
                    turnTicks[0]++;
                    // bodyTurn is this tick's change in path heading. Ticks over 0.1 degrees count
                    // as curved, and the running sum is the arc swept.
                    double bodyTurn = horizontalHeadingChange(nominalVelocity[0], velocity);
                    turnArcDegrees[0] += bodyTurn;
                    if (bodyTurn > 0.1D) {
                        turnHeadingTicks[0]++;
                    }
                    helper.assertTrue(bird.getTurnDirection() == -1 || bird.getTurnDirection() == 1,
                            "An active turn has no left/right direction; " + fixture.describe(bird));
                    // The clip position must stay in [0, 48) with an unchanged duration and must
                    // rise every tick; a repeat or a drop means it froze or looped.
                    double currentTurnTick = bird.getTurnAnimationTick(0.0F);
                    helper.assertTrue(bird.getTurnDuration() == turnDuration[0]
                                    && currentTurnTick >= 0.0D && currentTurnTick < 48.0D,
                            "The return animation changed duration or escaped its single 48-tick clip; "
                                    + fixture.describe(bird));
                    helper.assertTrue(previousTurnTick[0] < 0.0D || currentTurnTick > previousTurnTick[0],
                            "The return animation clock froze or looped during one continuous turn: previous="
                                    + previousTurnTick[0] + " current=" + currentTurnTick + "; " + fixture.describe(bird));
                    previousTurnTick[0] = currentTurnTick;
                } else if (wasTurning[0]) {
                    helper.assertTrue(turnTicks[0] >= 20 && turnHeadingTicks[0] >= 15
                                    && turnArcDegrees[0] >= 120.0D,
                            "Return snapped instead of following a sustained arc: ticks="
                                    + turnTicks[0] + " curved=" + turnHeadingTicks[0]
                                    + " swept=" + turnArcDegrees[0] + "; " + fixture.describe(bird));
                    helper.assertTrue(velocity.normalize().dot(turnVelocity[0].normalize()) < -0.5,
                            "The completed return arc did not reverse the flight direction; "
                                    + fixture.describe(bird));
                    double frameQuantum = 48.0D / turnDuration[0];
                    // The last frame seen must reach the final quantum, proving the exit
                    // transition played. With duration 24 that threshold is 48 - 2 - 0.1 = 45.9.
                    helper.assertTrue(previousTurnTick[0] >= 48.0D - frameQuantum - 0.1D,
                            "The return animation ended before playing its exit transition: lastFrame="
                                    + previousTurnTick[0] + " duration=" + turnDuration[0] + "; "
                                    + fixture.describe(bird));
                    completedTurns[0]++;
                    // The exit direction becomes the line the next straight leg must hold.
                    passVelocity[0] = velocity;
                } else {
                    // On straight ticks each step must match the committed pass step within 1e-4.
                    helper.assertTrue(passVelocity[0].distanceTo(velocity) < 1.0E-4,
                            "Pigeon bent/re-aimed a committed straight pass; " + fixture.describe(bird));
                }
            }
            // before and after are the bird's x offsets from the player at the two ends of this
            // step. A sign change in either direction is one crossing, and landing exactly on the
            // player's x counts once, on the arriving step.
            double before = previous[0].x - target.getX();
            double after = position.x - target.getX();
            boolean crossed = before < 0.0 && after >= 0.0 || before > 0.0 && after <= 0.0;
            if (crossed) {
                // t is the fraction of this step at which x equals the player's x; velocity.x is
                // nonzero because the offset changed sign. For example, starting 0.2 short with a
                // 0.4 step gives t = 0.5.
                double t = (target.getX() - previous[0].x) / velocity.x;
                Vec3 crossing = previous[0].lerp(position, t);
                helper.assertTrue(Math.abs(crossing.z - target.getZ()) <= 0.5,
                        "Pigeon missed the player's overhead line; " + fixture.describe(bird));
                helper.assertTrue(crossing.y >= target.getBoundingBox().maxY + 0.5,
                        "Pigeon passed through the player's head instead of above it; "
                                + fixture.describe(bird));
                // A crossing must happen on a straight leg, not mid-arc.
                helper.assertFalse(turning, "The pigeon was still curving while crossing directly over the player");
                completePasses[0]++;
                passVelocity[0] = velocity;
                // The third crossing ends the test, provided two full returns have been seen.
                if (completePasses[0] == 3) {
                    helper.assertTrue(completedTurns[0] >= 2,
                            "Three overhead passes must include two full return turns");
                    helper.succeed();
                }
            }
            // These updates run on every processed tick so the next tick's checks compare against
            // this one.
            previous[0] = position;
            nominalVelocity[0] = velocity;
            previousYaw[0] = bird.getYRot();
            wasTurning[0] = turning;
            observedAction[0] = bird.getAction();
        });
        // Two ticks before the 800-tick timeout, reports passes and turns if three crossings did
        // not happen.
        helper.runAtTickTime(798L, () -> helper.assertTrue(completePasses[0] >= 3,
                "Did not complete three overhead passes/two return legs: passes="
                        + completePasses[0] + " turns=" + completedTurns[0] + "; " + fixture.describe(bird)));
    }

    /**
     * Moves the player four blocks in z while a transformed pigeon is on a straight pass toward
     * them. The pass must keep its old line until the bird is at least seven blocks past the
     * player's x, after 30 or more straight ticks. Only after the curved return may it aim at the
     * new spot. It must then cross that spot within 0.6 blocks in z, on a line it no longer
     * corrects.
     */
    @GameTest(template = "empty", batch = "pigeon_target_reaim", skyAccess = true, timeoutTicks = 600)
    public static void movingTargetIsSampledOnlyAfterTheCurrentPass(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer target = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.CREATIVE);
        PigeonEntity bird = fixture.pigeon(new Vec3(4.0, 2.0, 16.0), false);
        bird.setOnGround(true);
        bird.transform(target);
        Vec3[] previous = new Vec3[] {bird.position()};
        Vec3[] committed = new Vec3[] {Vec3.ZERO};
        int[] phase = {0};
        int[] stableTicks = {0};
        double[] maxPassX = {bird.getX()};
        Vec3[] nominalVelocity = new Vec3[] {Vec3.ZERO};
        float[] previousYaw = {bird.getYRot()};
        boolean[] completedReturn = {false};
        int[] straightReturnTicks = {0};
        helper.onEachTick(() -> {
            if (helper.getTick() == 0L) {
                return;
            }
            // The target is creative, so the bird must never enter FIRE or SPRAY, and no
            // projectile it owns may exist.
            helper.assertFalse(bird.getAction() == PigeonEntity.FIRE || bird.getAction() == PigeonEntity.SPRAY,
                    "Creative navigation target must not be selected for an attack; " + fixture.describe(bird));
            for (Entity entity : helper.getLevel().getAllEntities()) {
                helper.assertFalse(entity instanceof Projectile projectile && projectile.getOwner() == bird,
                        "Pigeon fired at its creative navigation target");
            }
            Vec3 position = bird.position();
            Vec3 velocity = position.subtract(previous[0]);
            Vec3 relative = helper.relativeVec(position);
            // Phase 0 waits for the bird to be between relative x 10 and 14, flying level along +x
            // above head height, so the move happens mid-way through a committed straight pass.
            if (phase[0] == 0 && relative.x >= 10.0 && relative.x < 14.0
                    && velocity.x > 0.1 && Math.abs(velocity.y) < 1.0E-4 && Math.abs(velocity.z) < 1.0E-4
                    && position.y >= target.getBoundingBox().maxY + 0.5) {
                committed[0] = velocity;
                // Only z changes, so target.getX() stays the reference for the overrun and the
                // later crossing check.
                target.moveTo(helper.absoluteVec(new Vec3(16.0, 2.0, 20.0)));
                target.setOnGround(true);
                phase[0] = 1;
            } else if (phase[0] == 1) {
                helper.assertTrue(velocity.length() > 0.01, "Moving target caused hovering; " + fixture.describe(bird));
                assertBoundedHeadingChange(helper, fixture, bird, nominalVelocity[0], velocity, previousYaw[0]);
                // In phase 1 every straight tick must repeat the committed step, and the farthest
                // x reached is kept for the overrun check when the turn starts.
                if (!bird.isTurning()) {
                    helper.assertTrue(velocity.distanceTo(committed[0]) < 1.0E-4,
                            "Pigeon changed its current straight line when the player moved; " + fixture.describe(bird));
                    stableTicks[0]++;
                    maxPassX[0] = Math.max(maxPassX[0], position.x);
                } else {
                    // The first turning tick closes phase 1: by then the pass must have reached at
                    // least seven blocks past the player and run 30 straight ticks since the move.
                    helper.assertTrue(maxPassX[0] - target.getX() >= 7.0 && stableTicks[0] >= 30,
                            "Pigeon re-aimed before finishing the old pass plus eight-block extension; "
                                    + fixture.describe(bird));
                    completedReturn[0] = true;
                    phase[0] = 2;
                }
            } else if (phase[0] == 2) {
                helper.assertTrue(velocity.length() > 0.01, "Return pass hovered; " + fixture.describe(bird));
                helper.assertTrue(helper.getLevel().noCollision(bird), "Re-aimed return struck a block; " + fixture.describe(bird));
                assertBoundedHeadingChange(helper, fixture, bird, nominalVelocity[0], velocity, previousYaw[0]);
                if (!bird.isTurning()) {
                    // The first straight tick after the arc sets the new line, and each later
                    // straight tick must match it within 1e-4.
                    if (straightReturnTicks[0] == 0) {
                        committed[0] = velocity;
                    } else {
                        helper.assertTrue(velocity.distanceTo(committed[0]) < 1.0E-4,
                                "The return line kept tracking the player after its arc ended; "
                                        + fixture.describe(bird));
                    }
                    straightReturnTicks[0]++;
                }
                // The return crossing is detected only from the +x side moving toward -x, the
                // direction the bird travels after reversing.
                if (previous[0].x > target.getX() && position.x <= target.getX()) {
                    double t = (target.getX() - previous[0].x) / velocity.x;
                    Vec3 crossing = previous[0].lerp(position, t);
                    helper.assertTrue(Math.abs(crossing.z - target.getZ()) <= 0.6,
                            "The next pass still aimed at the player's old location; " + fixture.describe(bird));
                    helper.assertTrue(crossing.y >= target.getBoundingBox().maxY + 0.5,
                            "Re-aimed pass did not clear the player's head; " + fixture.describe(bird));
                    // The crossing only counts if the return arc has finished and at least five
                    // straight ticks preceded it.
                    helper.assertTrue(completedReturn[0] && !bird.isTurning() && straightReturnTicks[0] >= 5,
                            "The moving target was reached without a completed curved return and stable straight line");
                    phase[0] = 3;
                    helper.succeed();
                }
            }
            previous[0] = position;
            nominalVelocity[0] = velocity;
            previousYaw[0] = bird.getYRot();
        });
        helper.runAtTickTime(598L, () -> helper.assertTrue(phase[0] == 3,
                "Moving-target pass did not complete: phase=" + phase[0]
                        + " unchangedTicks=" + stableTicks[0] + "; " + fixture.describe(bird)));
    }

    /**
     * When a transformed pigeon is mid-pass at relative x 10 to 14, a stone wall is raised three
     * blocks ahead of it. From then on the bird must never touch or intersect the wall, and must
     * never stop in midair. Within 60 ticks, or on landing, it must have flown at least one step
     * more than about 11.5 degrees off its old line.
     */
    @GameTest(template = "empty", batch = "pigeon_dynamic_wall", skyAccess = true, timeoutTicks = 300)
    public static void obstacleAheadIsAvoidedWithoutImpactOrHovering(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer target = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.SURVIVAL);
        PigeonEntity bird = fixture.pigeon(new Vec3(4.0, 2.0, 16.0), false);
        bird.setOnGround(true);
        bird.transform(target);
        Vec3[] previous = new Vec3[] {bird.position()};
        Vec3[] committed = new Vec3[] {Vec3.ZERO};
        Vec3[] nominalVelocity = new Vec3[] {Vec3.ZERO};
        float[] previousYaw = {bird.getYRot()};
        long[] wallCreatedAt = {-1L};
        boolean[] changedLine = {false};
        helper.onEachTick(() -> {
            if (helper.getTick() == 0L) {
                return;
            }
            Vec3 position = bird.position();
            Vec3 velocity = position.subtract(previous[0]);
            Vec3 relative = helper.relativeVec(position);
            if (wallCreatedAt[0] < 0L && relative.x >= 10.0 && relative.x < 14.0
                    && velocity.x > 0.1 && Math.abs(velocity.y) < 1.0E-4 && Math.abs(velocity.z) < 1.0E-4
                    && position.y >= target.getBoundingBox().maxY + 0.5) {
                // The wall stands in the first whole block column at least three ahead: relative x
                // 11.2 gives ceil(14.2) = 15.
                int wallX = (int) Math.ceil(relative.x + 3.0);
                // The wall covers y 2 to 10 and z 14 to 18 around the flight line at z 16.
                for (int y = 2; y <= 10; y++) {
                    for (int z = 14; z <= 18; z++) {
                        helper.setBlock(wallX, y, z, Blocks.STONE);
                    }
                }
                committed[0] = velocity;
                wallCreatedAt[0] = helper.getTick();
            } else if (wallCreatedAt[0] >= 0L) {
                assertBoundedHeadingChange(helper, fixture, bird, nominalVelocity[0], velocity, previousYaw[0]);
                helper.assertTrue(helper.getLevel().noCollision(bird),
                        "Pigeon intersected the new wall; " + fixture.describe(bird));
                helper.assertFalse(bird.horizontalCollision,
                        "Pigeon struck the wall before choosing a clear line; " + fixture.describe(bird));
                // Landing counts as a valid outcome and excuses a zero step.
                boolean recovered = bird.onGround();
                helper.assertTrue(recovered || velocity.length() > 0.01,
                        "Pigeon stopped in midair in front of the wall; " + fixture.describe(bird));
                // A normalized dot product below 0.98 means the step heads more than about 11.5
                // degrees away from the committed line.
                if (velocity.length() > 0.01 && velocity.normalize().dot(committed[0].normalize()) < 0.98) {
                    changedLine[0] = true;
                }
                // Success is decided 60 ticks after the wall appears or on the first grounded
                // tick, whichever comes first.
                if (helper.getTick() - wallCreatedAt[0] >= 60L || recovered) {
                    helper.assertTrue(changedLine[0], "Pigeon did not plan a new clear line around the obstacle");
                    helper.succeed();
                }
            }
            previous[0] = position;
            nominalVelocity[0] = velocity;
            previousYaw[0] = bird.getYRot();
        });
        helper.runAtTickTime(298L, () -> helper.assertTrue(wallCreatedAt[0] >= 0L && changedLine[0],
                "Obstacle avoidance was not exercised; " + fixture.describe(bird)));
    }

    /**
     * An ordinary AI pigeon flies until it has been turning for four ticks in a turn lasting at
     * least 25, and a direct trigger then transforms it mid-arc. The turn and its direction must
     * survive the switch to EQUIP_FLY with velocity unchanged, and speed must stay at
     * FLIGHT_SPEED. Fifty ticks after the transform, the bird must have finished the turn and be
     * cruising.
     */
    @GameTest(template = "empty", batch = "pigeon_turning_transformation", skyAccess = true, timeoutTicks = 900)
    public static void transformingDuringAnArcKeepsFlyingAndCompletesTheTurn(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer target = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.CREATIVE);
        PigeonEntity bird = fixture.pigeon(new Vec3(4.0, 2.0, 16.0), false);
        Vec3[] previous = new Vec3[] {bird.position()};
        Vec3[] nominalVelocity = new Vec3[] {Vec3.ZERO};
        float[] previousYaw = {bird.getYRot()};
        long[] transformedAt = {-1L};
        int[] turningTicks = {0};
        int[] equipmentHeadingTicks = {0};
        boolean[] turnCompleted = {false};
        helper.onEachTick(() -> {
            if (helper.getTick() == 0L) {
                return;
            }
            Vec3 position = bird.position();
            Vec3 velocity = position.subtract(previous[0]);
            if (transformedAt[0] < 0L) {
                // Counts consecutive turning ticks and resets to 0 on any straight tick.
                turningTicks[0] = bird.isTurning() ? turningTicks[0] + 1 : 0;
                if (turningTicks[0] >= 4 && bird.getTurnDuration() >= 25) {
                    // Velocity and turn direction are read before trigger so the first transformed
                    // frame can be compared with them.
                    Vec3 beforeTransform = bird.getDeltaMovement();
                    int turnDirection = bird.getTurnDirection();
                    helper.assertTrue(PigeonEncounters.trigger(target) == 1,
                            "Could not transform the ordinary turning pigeon");
                    helper.assertTrue(bird.getAction() == PigeonEntity.EQUIP_FLY && bird.isTurning()
                                    && bird.getTurnDirection() == turnDirection,
                            "An in-flight transformation discarded the active turn; "
                                    + fixture.describe(bird));
                    helper.assertTrue(bird.getDeltaMovement().distanceTo(beforeTransform) < 1.0E-5,
                            "Turning transformation reset its first-frame velocity; "
                                    + fixture.describe(bird));
                    transformedAt[0] = helper.getLevel().getGameTime();
                }
            } else {
                long age = helper.getLevel().getGameTime() - transformedAt[0];
                double speed = velocity.length();
                assertClose(helper, speed, Config.FLIGHT_SPEED.get(),
                        "Turning equipment animation changed the flight speed");
                helper.assertTrue(helper.getLevel().noCollision(bird),
                        "Turning equipment animation struck a block; " + fixture.describe(bird));
                assertBoundedHeadingChange(helper, fixture, bird, nominalVelocity[0], velocity, previousYaw[0]);
                helper.assertFalse(bird.getAction() == PigeonEntity.TAKEOFF || bird.getAction() == PigeonEntity.LANDING,
                        "An airborne turning transformation restarted takeoff or landing; " + fixture.describe(bird));
                // For the first 48 ticks after transforming, EQUIP_FLY must persist even while
                // turning. Ticks in that span with more than 0.1 degrees of path change count as
                // curved.
                if (age < 48L) {
                    helper.assertTrue(bird.getAction() == PigeonEntity.EQUIP_FLY,
                            "Turning interrupted the 48-tick equipment animation; " + fixture.describe(bird));
                    if (bird.isTurning() && horizontalHeadingChange(nominalVelocity[0], velocity) > 0.1) {
                        equipmentHeadingTicks[0]++;
                    }
                }
                // Any straight tick after the transform marks the turn as finished.
                if (!bird.isTurning()) {
                    turnCompleted[0] = true;
                }
                // At age 50 the bird must be cruising, with at least ten curved equipment ticks
                // and a finished turn.
                if (age >= 50L) {
                    helper.assertTrue(isCruisingAction(bird.getAction()) && equipmentHeadingTicks[0] >= 10
                                    && turnCompleted[0],
                            "Equipment did not preserve its moving arc and return to cruise: curvedTicks="
                                    + equipmentHeadingTicks[0] + " completed=" + turnCompleted[0] + "; "
                                    + fixture.describe(bird));
                    helper.succeed();
                }
            }
            previous[0] = position;
            nominalVelocity[0] = velocity;
            previousYaw[0] = bird.getYRot();
        });
        helper.runAtTickTime(898L, () -> helper.assertTrue(transformedAt[0] >= 0L && turnCompleted[0],
                "The ordinary pigeon did not exercise a full turning transformation; "
                        + fixture.describe(bird)));
    }

    /**
     * On the fourth tick of a return turn lasting at least 25 ticks, predicts where the bird will
     * be 14 ticks later and drops a stone column there. The bird must then avoid the column
     * without colliding, touching or stalling. It succeeds once 80 ticks have passed and it has
     * held eight straight FLY ticks in a row, or has landed.
     */
    @GameTest(template = "empty", batch = "pigeon_turning_obstacle", skyAccess = true, timeoutTicks = 600)
    public static void obstaclePlacedInsideAnArcIsAvoidedWithoutImpactOrSnap(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        ServerPlayer target = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.CREATIVE);
        PigeonEntity bird = fixture.pigeon(new Vec3(4.0, 2.0, 16.0), false);
        bird.setOnGround(true);
        bird.transform(target);
        Vec3[] previous = new Vec3[] {bird.position()};
        Vec3[] nominalVelocity = new Vec3[] {Vec3.ZERO};
        float[] previousYaw = {bird.getYRot()};
        int[] turningTicks = {0};
        long[] wallCreatedAt = {-1L};
        int[] stableAfterAvoidance = {0};
        helper.onEachTick(() -> {
            if (helper.getTick() == 0L) {
                return;
            }
            Vec3 position = bird.position();
            Vec3 velocity = position.subtract(previous[0]);
            // Counts consecutive turning ticks, so the == 4 check below fires once, on the fourth.
            turningTicks[0] = bird.isTurning() ? turningTicks[0] + 1 : 0;
            if (wallCreatedAt[0] < 0L && turningTicks[0] == 4 && bird.getTurnDuration() >= 25
                    && position.y >= target.getBoundingBox().maxY + 0.5) {
                // The prediction keeps this tick's yaw rate and steps at FLIGHT_SPEED along the
                // yaw, using the game's convention that yaw 0 faces +z and x falls as yaw rises.
                // With a 5-degree rate the heading has turned 70 degrees by the fourteenth step.
                Vec3 sampledFuture = position;
                double heading = bird.getYRot();
                double bodyTurn = Mth.wrapDegrees(bird.getYRot() - previousYaw[0]);
                for (int i = 0; i < 14; i++) {
                    heading += bodyTurn;
                    double radians = Math.toRadians(heading);
                    sampledFuture = sampledFuture.add(
                            -Math.sin(radians) * Config.FLIGHT_SPEED.get(), 0.0D,
                            Math.cos(radians) * Config.FLIGHT_SPEED.get());
                }
                // The column covers y 2 to 10 at the predicted block, so the bird meets it part
                // way round the arc.
                BlockPos obstacle = helper.relativePos(BlockPos.containing(sampledFuture));
                for (int y = 2; y <= 10; y++) {
                    helper.setBlock(obstacle.getX(), y, obstacle.getZ(), Blocks.STONE);
                }
                // The column must not overlap the bird's current box, or the later intersection
                // checks would fail at once.
                helper.assertTrue(helper.getLevel().noCollision(bird),
                        "The dynamic obstacle was placed inside the present pigeon body");
                wallCreatedAt[0] = helper.getTick();
            } else if (wallCreatedAt[0] >= 0L) {
                helper.assertTrue(helper.getLevel().noCollision(bird),
                        "Turning pigeon intersected the new obstacle; " + fixture.describe(bird));
                helper.assertFalse(bird.horizontalCollision,
                        "Turning pigeon hit the obstacle before replanning; " + fixture.describe(bird));
                boolean recovered = bird.onGround();
                helper.assertTrue(recovered || velocity.length() > 0.01,
                        "Obstacle stopped a turning pigeon in midair; " + fixture.describe(bird));
                assertBoundedHeadingChange(helper, fixture, bird, nominalVelocity[0], velocity, previousYaw[0]);
                // A stable straight tick needs no turn, the FLY action and under 0.01 degrees of
                // path change; any other tick resets the run.
                boolean stableStraight = !bird.isTurning() && bird.getAction() == PigeonEntity.FLY
                        && horizontalHeadingChange(nominalVelocity[0], velocity) < 0.01;
                stableAfterAvoidance[0] = stableStraight ? stableAfterAvoidance[0] + 1 : 0;
                if (helper.getTick() - wallCreatedAt[0] >= 80L && (stableAfterAvoidance[0] >= 8 || recovered)) {
                    helper.succeed();
                }
            }
            previous[0] = position;
            nominalVelocity[0] = velocity;
            previousYaw[0] = bird.getYRot();
        });
        // Deadline check two ticks before the timeout, accepting either eight stable ticks or a
        // grounded bird.
        helper.runAtTickTime(598L, () -> helper.assertTrue(wallCreatedAt[0] >= 0L
                        && (stableAfterAvoidance[0] >= 8 || bird.onGround()),
                "The curved obstacle-avoidance route did not finish in stable flight or a safe landing; "
                        + fixture.describe(bird)));
    }

    /**
     * Raises FLIGHT_SPEED to 0.5 and checks that a transformed pigeon still flies two straight
     * passes over the player, with a bounded curved return between them. After the first pass,
     * speed must be exact and the five-degree heading bound must hold. The bird must overrun at
     * least seven blocks before turning, curve on 20 turn ticks, and fly five straight ticks after
     * the arc.
     */
    @GameTest(template = "empty", batch = "pigeon_max_speed_turn", skyAccess = true, timeoutTicks = 500)
    public static void maximumConfiguredSpeedStillCompletesABoundedCurvedReturn(GameTestHelper helper) {
        Fixture fixture = new Fixture(helper);
        double previousSpeed = Config.FLIGHT_SPEED.get();
        // The old speed is restored by the fixture's cleanup, which runs on pass, fail or rerun,
        // so later tests see the original value.
        fixture.onCleanup(() -> Config.FLIGHT_SPEED.set(previousSpeed));
        Config.FLIGHT_SPEED.set(0.50D);
        ServerPlayer target = fixture.serverPlayer(new Vec3(16.0, 2.0, 16.0), GameType.CREATIVE);
        PigeonEntity bird = fixture.pigeon(new Vec3(4.0, 2.0, 16.0), false);
        bird.setOnGround(true);
        bird.transform(target);
        Vec3[] previous = new Vec3[] {bird.position()};
        Vec3[] nominalVelocity = new Vec3[] {Vec3.ZERO};
        Vec3[] passVelocity = new Vec3[] {Vec3.ZERO};
        float[] previousYaw = {bird.getYRot()};
        int[] completePasses = {0};
        int[] curvedTurnTicks = {0};
        int[] straightReturnTicks = {0};
        boolean[] returningToPlayer = {false};
        boolean[] finishedReturn = {false};
        helper.onEachTick(() -> {
            if (helper.getTick() == 0L) {
                return;
            }
            Vec3 position = bird.position();
            Vec3 velocity = position.subtract(previous[0]);
            helper.assertTrue(helper.getLevel().noCollision(bird),
                    "Maximum-speed route struck a block; " + fixture.describe(bird));
            helper.assertTrue(velocity.length() > 0.01,
                    "Maximum-speed route hovered; " + fixture.describe(bird));
            if (completePasses[0] > 0) {
                assertClose(helper, velocity.length(), 0.50D,
                        "Maximum-speed turn lost its configured speed");
                assertBoundedHeadingChange(helper, fixture, bird, nominalVelocity[0], velocity, previousYaw[0]);
                if (bird.isTurning()) {
                    // On the first turning tick after a pass, the overrun is the distance past the
                    // player along the unit pass direction.
                    if (!returningToPlayer[0]) {
                        Vec3 overrun = position.subtract(target.position());
                        helper.assertTrue(overrun.dot(passVelocity[0]) >= 7.0D,
                                "Maximum-speed return began before completing the eight-block overrun");
                        returningToPlayer[0] = true;
                    }
                    if (horizontalHeadingChange(nominalVelocity[0], velocity) > 0.1D) {
                        curvedTurnTicks[0]++;
                    }
                } else if (returningToPlayer[0]) {
                    finishedReturn[0] = true;
                    straightReturnTicks[0]++;
                }
            }
            double before = previous[0].x - target.getX();
            double after = position.x - target.getX();
            boolean crossed = before < 0.0D && after >= 0.0D || before > 0.0D && after <= 0.0D;
            if (crossed) {
                // Interpolates the crossing point as in the pass test; the bird must be within 0.6
                // in z, at least half a block above the head, and not turning.
                Vec3 crossing = previous[0].lerp(position, (target.getX() - previous[0].x) / velocity.x);
                helper.assertTrue(Math.abs(crossing.z - target.getZ()) <= 0.6D
                                && crossing.y >= target.getBoundingBox().maxY + 0.5D
                                && !bird.isTurning(),
                        "Maximum-speed pass did not fly straight above the player; "
                                + fixture.describe(bird));
                completePasses[0]++;
                // Stored as a horizontal unit vector so the overrun dot product is a distance in
                // blocks.
                passVelocity[0] = new Vec3(velocity.x, 0.0, velocity.z).normalize();
                if (completePasses[0] == 2) {
                    helper.assertTrue(finishedReturn[0] && curvedTurnTicks[0] >= 20
                                    && straightReturnTicks[0] >= 5,
                            "Maximum-speed pigeon circled or snapped instead of returning to a straight pass");
                    helper.succeed();
                }
            }
            previous[0] = position;
            nominalVelocity[0] = velocity;
            previousYaw[0] = bird.getYRot();
        });
        helper.runAtTickTime(498L, () -> helper.assertTrue(completePasses[0] >= 2 && finishedReturn[0],
                "Maximum-speed pigeon did not complete its curved return; "
                        + fixture.describe(bird)));
    }

    /**
     * FLY and both turn actions count as ordinary flight for the transformation tests.
     */
    private static boolean isCruisingAction(int action) {
        return action == PigeonEntity.FLY || action == PigeonEntity.TURN_LEFT || action == PigeonEntity.TURN_RIGHT;
    }

    /**
     * Returns the unsigned angle in degrees between the horizontal parts of two steps, so (1, 0,
     * 0) against (0, 0, 1) gives 90. If either step has almost no horizontal length, the product
     * falls under 1e-6 and the result is 0 rather than an angle from a near-zero vector.
     */
    private static double horizontalHeadingChange(Vec3 before, Vec3 after) {
        double scale = before.horizontalDistance() * after.horizontalDistance();
        if (scale < 1.0E-6D) {
            return 0.0D;
        }
        double cosine = (before.x * after.x + before.z * after.z) / scale;
        // The cosine is clamped into [-1, 1] because rounding can push it just outside, where acos
        // returns NaN.
        return Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, cosine))));
    }

    /**
     * Fails the test if either the path direction or the body yaw changed by more than 5.1 degrees
     * since the last tick. wrapDegrees folds the yaw difference into [-180, 180), so a move from
     * 179 to -179 counts as 2 degrees, not 358.
     */
    private static void assertBoundedHeadingChange(GameTestHelper helper, Fixture fixture, PigeonEntity bird,
                                                    Vec3 previousVelocity, Vec3 velocity, float previousYaw) {
        double pathChange = horizontalHeadingChange(previousVelocity, velocity);
        double bodyChange = Math.abs(Mth.wrapDegrees(bird.getYRot() - previousYaw));
        helper.assertTrue(pathChange <= 5.1D && bodyChange <= 5.1D,
                "A flight tick snapped beyond the five-degree turn bound: path=" + pathChange
                        + " body=" + bodyChange + "; " + fixture.describe(bird));
    }

    /**
     * Airborne-target form of the attack check.
     */
    private static void verifyMovingAttack(GameTestHelper helper, int expectedAction, double distance) {
        verifyMovingAttack(helper, expectedAction, distance, false);
    }

    /**
     * Transforms a pigeon; once it is flying, moves a creative player to a chosen spot, switches
     * them to survival and waits for the expected attack. While the attack runs, the bird must
     * keep moving every tick. When it ends, the action must have lasted at least 64 ticks with 63
     * moving ticks. The bird's projectiles must be 15 bullets for FIRE, or for a spray at least
     * one plus Slowness II on the target.
     */
    private static void verifyMovingAttack(GameTestHelper helper, int expectedAction, double distance, boolean groundedTarget) {
        Fixture fixture = new Fixture(helper);
        // Only the airborne spray case starts the player at x 12 instead of 16.
        boolean independentSprayAnchor = expectedAction == PigeonEntity.SPRAY && !groundedTarget;
        double playerX = independentSprayAnchor ? 12.0D : 16.0D;
        ServerPlayer target = fixture.serverPlayer(new Vec3(playerX, 2.0, 16.0), GameType.CREATIVE);
        PigeonEntity bird = fixture.pigeon(new Vec3(8.0, 2.0, 16.0), false);
        bird.setOnGround(true);
        bird.transform(target);

        int[] phase = {0};
        Vec3[] previous = new Vec3[] {bird.position()};
        long[] actionStart = {-1L};
        int[] movingTicks = {0};
        Set<UUID> projectiles = new HashSet<>();
        helper.onEachTick(() -> {
            // Phase 0 runs on each FLY tick until a usable target spot is found.
            if (phase[0] == 0 && bird.getAction() == PigeonEntity.FLY) {
                double yaw = Math.toRadians(bird.getYRot());
                // A spray target goes distance blocks straight ahead along the bird's yaw; a fire
                // target goes toward the farthest template corner via interiorTargetPosition.
                Vec3 targetPosition = expectedAction == PigeonEntity.SPRAY
                        ? bird.position().add(-Math.sin(yaw) * distance, 0.0, Math.cos(yaw) * distance)
                        : interiorTargetPosition(helper, bird.position(), distance);
                // The grounded variant keeps x and z but drops y to the floor surface, the
                // absolute y of relative block y 2.
                if (groundedTarget) {
                    double surfaceY = helper.absolutePos(new BlockPos(0, 2, 0)).getY();
                    targetPosition = new Vec3(targetPosition.x, surfaceY, targetPosition.z);
                }
                // The spot is rejected for this tick if the player's box would overlap blocks
                // there, or if a collider ray from the bird's mouth to one block above the spot
                // hits anything. The next FLY tick then tries again from the bird's new position.
                var aroundTarget = target.getBoundingBox().move(targetPosition.subtract(target.position()));
                if (!helper.getLevel().noCollision(target, aroundTarget)
                        || helper.getLevel().clip(new ClipContext(bird.getMouthPosition(),
                        targetPosition.add(0.0, 1.0, 0.0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, bird)).getType() != HitResult.Type.MISS) {
                    return;
                }
                target.moveTo(targetPosition);
                if (groundedTarget) {
                    BlockPos floor = target.blockPosition().below();
                    helper.assertTrue(helper.getLevel().getBlockState(floor).isSolidRender(helper.getLevel(), floor),
                            "The ground-spray target must stand directly on a solid floor");
                    target.setOnGround(true);
                }
                // The re-aim test requires pigeons not to attack a creative target, so switching
                // to survival makes the player attackable from here on.
                target.setGameMode(GameType.SURVIVAL);
                helper.assertTrue(helper.getLevel().noCollision(target), "Attack target intersects the fixture wall");
                phase[0] = 1;
            } else if (phase[0] == 1) {
                // Phase 1 waits for the bird to begin the expected action, then records its start
                // tick and position.
                if (bird.getAction() == expectedAction) {
                    actionStart[0] = bird.getActionStart();
                    previous[0] = bird.position();
                    helper.assertTrue(bird.getDeltaMovement().length() > 0.01,
                            "Attack entry reset the flight velocity; " + fixture.describe(bird));
                    phase[0] = 2;
                }
            } else if (phase[0] == 2) {
                // Phase 2 measures the real step since the previous tick and scans all level
                // entities for projectiles the bird owns.
                Vec3 movement = bird.position().subtract(previous[0]);
                long age = helper.getLevel().getGameTime() - actionStart[0];
                helper.assertTrue(movement.length() > 0.01,
                        "Attack hovered instead of advancing at action tick " + age
                                + "; " + fixture.describe(bird));
                helper.assertTrue(bird.getDeltaMovement().length() > 0.01,
                        "Attack lost its flight velocity; " + fixture.describe(bird));
                movingTicks[0]++;
                for (Entity entity : helper.getLevel().getAllEntities()) {
                    if (entity instanceof Projectile projectile && projectile.getOwner() == bird) {
                        boolean correctKind = expectedAction == PigeonEntity.FIRE
                                ? entity instanceof BulletProjectile
                                : entity instanceof SprayProjectile;
                        if (correctKind) {
                            // UUIDs go into a set so a projectile seen on several ticks counts
                            // once, and only the kind matching the action is counted.
                            projectiles.add(entity.getUUID());
                        }
                    }
                }
                // The first tick with any other action ends the attack. Counting from the recorded
                // start, it must be at least 64 ticks old, with 63 or more moving ticks.
                if (bird.getAction() != expectedAction) {
                    helper.assertTrue(age >= 64L && movingTicks[0] >= 63,
                            "Attack did not complete its full moving animation; "
                                    + fixture.describe(bird));
                    if (expectedAction == PigeonEntity.FIRE) {
                        helper.assertTrue(projectiles.size() == 15,
                                "Expected 15 real bullets in a moving burst, got "
                                        + projectiles.size() + "; " + fixture.describe(bird));
                    } else {
                        helper.assertTrue(!projectiles.isEmpty(),
                                "Moving spray generated no real slowing projectiles");
                        MobEffectInstance slow = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                        helper.assertTrue(slow != null && slow.getAmplifier() == 1,
                                "A nearby target was not slowed by the moving spray; "
                                        + fixture.describe(bird) + "; target=" + fixture.describe(target));
                    }
                    phase[0] = 3;
                    helper.succeed();
                }
                // previous advances only in phase 2, so phase 1's snapshot is the base for the
                // first moving step.
                previous[0] = bird.position();
            }
        });
        // The deadline comes from the test's own timeout, so it fits each caller's limit.
        helper.runAtTickTime(helper.testInfo.getTimeoutTicks() - 2L, () -> helper.assertTrue(phase[0] == 3,
                "Moving attack did not complete: expected=" + expectedAction
                        + " phase=" + phase[0] + " movingTicks=" + movingTicks[0]
                        + " projectileCount=" + projectiles.size()
                        + " groundedTarget=" + groundedTarget + "; " + fixture.describe(bird)
                        + "; target=" + fixture.describe(target)));
    }

    /**
     * Checks the four relative corners (4, 4), (4, 28), (28, 4) and (28, 28), flattened to the
     * pigeon's height, and returns the point range blocks from the pigeon toward the farthest one.
     * Ties keep the first found because the comparison is strict. For a pigeon at relative (8, y,
     * 16), (28, 4) and (28, 28) tie at squared distance 544 and (28, 4) wins. That gives a step of
     * about (12.0, 0, -7.2) for range 14.
     */
    private static Vec3 interiorTargetPosition(GameTestHelper helper, Vec3 pigeonPosition, double range) {
        Vec3 farthest = pigeonPosition;
        double[] corners = {4.0, 28.0};
        for (double x : corners) {
            for (double z : corners) {
                Vec3 candidate = helper.absoluteVec(new Vec3(x, 2.0, z));
                candidate = new Vec3(candidate.x, pigeonPosition.y, candidate.z);
                if (candidate.distanceToSqr(pigeonPosition) > farthest.distanceToSqr(pigeonPosition)) {
                    farthest = candidate;
                }
            }
        }
        return pigeonPosition.add(farthest.subtract(pigeonPosition).normalize().scale(range));
    }

    /**
     * Posts a ServerChatEvent directly on the NeoForge bus, so listeners run synchronously on the
     * calling thread with no network packet; the same text serves as raw message and display
     * component.
     */
    private static void chat(ServerPlayer player, String message) {
        NeoForge.EVENT_BUS.post(new ServerChatEvent(player, message, Component.literal(message)));
    }

    /**
     * Uses an absolute tolerance of 1e-4; the failure text appends both values so the actual
     * number is visible.
     */
    private static void assertClose(GameTestHelper helper, double actual, double expected, String message) {
        helper.assertTrue(Math.abs(actual - expected) < 1.0E-4, message + ": " + actual + " vs " + expected);
    }

    /**
     * Per-test owner of everything a test creates. Entities go through track and restore actions
     * through onCleanup. The test listener registered in the constructor runs cleanup when the
     * test passes, fails or is queued for a rerun.
     */
    private static final class Fixture {
        private final GameTestHelper helper;
        /**
         * Entities to remove at cleanup; the impact listener and the projectile sweep also use
         * this list to decide what belongs to this test.
         */
        private final List<Entity> entities = new ArrayList<>();
        /**
         * Run after entity removal inside a finally block, so config restores happen even if
         * removal throws.
         */
        private final List<Runnable> cleanupActions = new ArrayList<>();
        /**
         * Text descriptions of tracked projectile impacts, printed in the bullet and spray failure
         * messages.
         */
        private final List<String> impacts = new ArrayList<>();
        /**
         * The bus is shared, so only impacts of projectiles in this fixture's list are recorded.
         * Block hits add the struck block state, and entity hits add the struck entity's type.
         */
        private final Consumer<ProjectileImpactEvent> impactListener = event -> {
            if (entities.contains(event.getProjectile())) {
                HitResult hit = event.getRayTraceResult();
                String details = hit.getType() + " at " + hit.getLocation();
                if (hit instanceof BlockHitResult blockHit) {
                    details += " " + event.getProjectile().level().getBlockState(blockHit.getBlockPos());
                } else if (hit instanceof EntityHitResult entityHit) {
                    details += " " + entityHit.getEntity().getType().toShortString();
                }
                impacts.add(details);
            }
        };

        /**
         * Fails fast unless the template has the stone floor with air above at its centre, then
         * starts listening for impacts and hooks cleanup to the test's end.
         */
        private Fixture(GameTestHelper helper) {
            this.helper = helper;
            // The `empty` template must provide a stone floor with open air above it.
            helper.assertBlockPresent(Blocks.STONE, 16, 1, 16);
            helper.assertBlockPresent(Blocks.AIR, 16, 2, 16);
            NeoForge.EVENT_BUS.addListener(impactListener);
            // All three end states call cleanup; structure loading needs no action.
            helper.testInfo.addListener(new GameTestListener() {
                @Override
                public void testStructureLoaded(GameTestInfo info) {
                }

                @Override
                public void testPassed(GameTestInfo info, GameTestRunner runner) {
                    cleanup();
                }

                @Override
                public void testFailed(GameTestInfo info, GameTestRunner runner) {
                    cleanup();
                }

                @Override
                public void testAddedForRerun(GameTestInfo previous, GameTestInfo next, GameTestRunner runner) {
                    cleanup();
                }
            });
        }

        /**
         * Returns its argument so creation and tracking fit in one expression.
         */
        private <T extends Entity> T track(T entity) {
            entities.add(entity);
            return entity;
        }

        private void onCleanup(Runnable action) {
            cleanupActions.add(action);
        }

        /**
         * Returns live pigeons within 48 blocks of the player's box. Any not yet tracked are
         * added, so cleanup also removes pigeons the mod spawned itself.
         */
        private List<PigeonEntity> nearbyPigeons(ServerPlayer player) {
            List<PigeonEntity> pigeons = helper.getLevel().getEntitiesOfClass(
                    PigeonEntity.class, player.getBoundingBox().inflate(48.0), Entity::isAlive);
            for (PigeonEntity pigeon : pigeons) {
                if (!entities.contains(pigeon)) {
                    track(pigeon);
                }
            }
            return pigeons;
        }

        /**
         * Creates a FakePlayer with a random UUID so several can coexist, then sets its mode and
         * position. Gravity is turned off so it stays where placed, and it joins the level as a
         * player.
         */
        private ServerPlayer serverPlayer(Vec3 relativePosition, GameType gameType) {
            FakePlayer player = track(new FakePlayer(helper.getLevel(),
                    new GameProfile(UUID.randomUUID(), "pigeon-test")));
            player.setGameMode(gameType);
            player.moveTo(helper.absoluteVec(relativePosition));
            player.setNoGravity(true);
            helper.getLevel().addNewPlayer(player);
            return player;
        }

        /**
         * A mock survival player at full health 20 with no gravity, spawned as an ordinary entity;
         * tests compare health against 20 to detect damage.
         */
        private Player damageablePlayer(Vec3 relativePosition) {
            Player player = track(helper.makeMockPlayer(GameType.SURVIVAL));
            player.moveTo(helper.absoluteVec(relativePosition));
            player.setNoGravity(true);
            player.setHealth(20.0F);
            helper.getLevel().addFreshEntity(player);
            return player;
        }

        /**
         * Spawns at a template-relative position. Callers pass true for stationary birds and false
         * for ones that must fly on their own, and persistence keeps the bird from despawning
         * during the test.
         */
        private PigeonEntity pigeon(Vec3 relativePosition, boolean noAi) {
            PigeonEntity pigeon = track(helper.spawn(ModEntities.PIGEON.get(), relativePosition));
            pigeon.setNoAi(noAi);
            pigeon.setPersistenceRequired();
            return pigeon;
        }

        /**
         * Builds a one-line diagnostic for failure messages: relative position, tick, removal
         * reason, velocity and block. Players add health and mode. Pigeons add action, elapsed
         * action ticks, AI flag, target, grounding and collisions.
         */
        private String describe(Entity entity) {
            String message = entity.getType().toShortString()
                    + " pos=" + helper.relativeVec(entity.position())
                    + " tick=" + entity.tickCount
                    + " removed=" + entity.getRemovalReason()
                    + " velocity=" + entity.getDeltaMovement()
                    + " loaded=" + helper.getLevel().hasChunkAt(entity.blockPosition())
                    + " block=" + helper.getLevel().getBlockState(entity.blockPosition());
            if (entity instanceof Player player) {
                message += " hp=" + player.getHealth()
                        + " creative=" + player.isCreative()
                        + " spectator=" + player.isSpectator();
            }
            if (entity instanceof PigeonEntity pigeon) {
                message += " action=" + pigeon.getAction()
                        + " elapsed=" + (helper.getLevel().getGameTime() - pigeon.getActionStart())
                        + " noAi=" + pigeon.isNoAi()
                        + " target=" + pigeon.getTarget()
                        + " grounded=" + pigeon.onGround()
                        + " hCollision=" + pigeon.horizontalCollision
                        + " vCollision=" + pigeon.verticalCollision;
            }
            return message;
        }

        /**
         * Stops recording impacts, removes tracked entities and the projectiles they own, then
         * runs the queued restore actions.
         */
        private void cleanup() {
            try {
                NeoForge.EVENT_BUS.unregister(impactListener);
                // Discard projectiles owned by tracked entities before the entities themselves.
                List<Entity> projectiles = new ArrayList<>();
                // Projectiles are gathered into a separate list before discarding, so the level's
                // entity collection is not changed while it is being iterated.
                for (Entity entity : helper.getLevel().getAllEntities()) {
                    if (entity instanceof Projectile projectile && entities.contains(projectile.getOwner())) {
                        projectiles.add(entity);
                    }
                }
                projectiles.forEach(Entity::discard);
                for (Entity entity : entities) {
                    if (entity instanceof ServerPlayer serverPlayer) {
                        // Server players are removed from the level directly.
                        helper.getLevel().removePlayerImmediately(serverPlayer, Entity.RemovalReason.DISCARDED);
                    } else {
                        entity.discard();
                    }
                }
                // Clearing both lists means a later call to cleanup finds nothing left to remove
                // or restore.
                entities.clear();
            } finally {
                cleanupActions.forEach(Runnable::run);
                cleanupActions.clear();
            }
        }
    }
}
