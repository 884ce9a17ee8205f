/*
 * Loads the mod on the client side once, into a temporary folder. Checks that the renderer table
 * gives the bullet and spray types a ThrownItemRenderer and the pigeon a PigeonRenderer. It then
 * renders one pigeon on each server tick and reads its model bones. Before the transform,
 * props_67, mouth_spray and gatling_fire_fx are hidden. Afterwards, the fullbody controller must
 * be running on every tick, mouth_spray must show exactly in SPRAY, gatling_fire_fx must stay
 * hidden, and the five listed bones must show during FLY.
 */
package com.jalrobex.pigeon67;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrobex.pigeon67.client.PigeonRenderer;
import com.jalrobex.pigeon67.entity.PigeonEntity;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.bernie.geckolib.animation.AnimationController;

/**
 * The client's renderers, and the pigeon drawn by PigeonModel's bone rules as its action changes.
 */
class ClientLookTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void load() {
        ModLoader.load(Dist.CLIENT, game);
    }

    @Test
    void everyEntityHasARendererAndThePigeonFollowsItsModelRules() {
        // Builds one renderer from each registered provider; the mod's providers are present only
        // because of the client load in load().
        Map<EntityType<?>, EntityRenderer<?>> renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
        assertInstanceOf(ThrownItemRenderer.class, renderers.get(ModEntities.BULLET.get()));
        assertInstanceOf(ThrownItemRenderer.class, renderers.get(ModEntities.SPRAY.get()));
        PigeonRenderer renderer = assertInstanceOf(PigeonRenderer.class, renderers.get(ModEntities.PIGEON.get()));

        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        PigeonEntity pigeon = ModEntities.PIGEON.get().create(level);
        pigeon.moveTo(new Vec3(0, 80, 0));
        level.addFreshEntity(pigeon);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "watcher"));
        player.setGameMode(GameType.CREATIVE);
        player.setNoGravity(true);
        player.moveTo(new Vec3(8, 80, 0));
        level.addNewPlayer(player);

        renderer.render(pigeon, 0.5F);
        assertTrue(hidden(renderer, "props_67"), "an ordinary pigeon hides props_67");
        assertTrue(hidden(renderer, "mouth_spray") && hidden(renderer, "gatling_fire_fx"));

        pigeon.transform(player);
        Set<Integer> seen = new HashSet<>();
        // Ends on the first tick whose action is SPRAY, or after 400 ticks; the last assertion
        // then needs both FLY and SPRAY among the actions seen.
        for (int tick = 0; tick < 400 && !seen.contains(PigeonEntity.SPRAY); tick++) {
            server.tickServer();
            int action = pigeon.getAction();
            // The creative check makes the move happen on the first FLY tick only; once in
            // survival, the player is not moved again.
            if (action == PigeonEntity.FLY && player.isCreative()) {
                // A survival player straight ahead within spray range gets sprayed.
                double yaw = Math.toRadians(pigeon.getYRot());
                // Yaw in degrees maps to the horizontal direction (-sin, cos): yaw 0 faces +z and
                // yaw 90 faces -x, so the player lands 3 blocks straight ahead.
                player.moveTo(pigeon.position().add(-Math.sin(yaw) * 3, 0, Math.cos(yaw) * 3));
                player.setGameMode(GameType.SURVIVAL);
            }
            renderer.render(pigeon, 0.5F);
            seen.add(action);
            AnimationController<PigeonEntity> controller = pigeon.getAnimatableInstanceCache()
                    .<PigeonEntity>getManagerForId(pigeon.getId()).getAnimationControllers().get("fullbody");
            assertEquals(AnimationController.State.RUNNING, controller.getAnimationState(), "animation of action " + action);
            assertEquals(action != PigeonEntity.SPRAY, hidden(renderer, "mouth_spray"), "mouth_spray in action " + action);
            assertTrue(hidden(renderer, "gatling_fire_fx"));
            if (action == PigeonEntity.FLY) {
                for (String bone : new String[] {"props_67", "pendant_67", "gatling", "gatling_barrels", "chest_socket"}) {
                    assertFalse(hidden(renderer, bone), bone + " in straight flight");
                }
            }
        }
        assertTrue(seen.contains(PigeonEntity.FLY) && seen.contains(PigeonEntity.SPRAY), "actions seen: " + seen);
    }

    /**
     * An unknown bone name throws NoSuchElementException from orElseThrow instead of counting as
     * hidden or shown.
     */
    private static boolean hidden(PigeonRenderer renderer, String bone) {
        return renderer.getGeoModel().getBone(bone).orElseThrow().isHidden();
    }
}
