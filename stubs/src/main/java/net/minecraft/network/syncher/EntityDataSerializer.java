// Stand-in for Minecraft's synced-data serializer: the value type it carries.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(Class<T> type) {
}
