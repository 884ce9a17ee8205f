// Stand-in for Minecraft's attribute list.
package net.minecraft.world.entity.ai.attributes;

/**
 * Only four of the game's attributes exist here.
 */
public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("generic.max_health", 20.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("generic.movement_speed", 0.7);
    public static final Attribute FLYING_SPEED = new Attribute("generic.flying_speed", 0.4);
    public static final Attribute FOLLOW_RANGE = new Attribute("generic.follow_range", 32.0);

    private Attributes() {
    }
}
