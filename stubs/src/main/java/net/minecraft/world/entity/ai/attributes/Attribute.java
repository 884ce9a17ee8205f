// Stand-in for Minecraft's entity attribute: a name and its default value.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name, double defaultValue) {
}
