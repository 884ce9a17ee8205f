// Stand-in for Minecraft's creative inventory tab.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

public final class CreativeModeTab {
    private final List<Item> displayItems = new ArrayList<>();

    /**
     * The items shown in the tab, in the order they were accepted while its contents were built.
     */
    public List<Item> getDisplayItems() {
        return displayItems;
    }
}
