/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers only these few items under the minecraft namespace, unlike the game's Items class,
 * which registers every vanilla item.
 */
public final class Items {
    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", new Item.Properties().stacksTo(1));
    public static final Item DIAMOND_SWORD = item("diamond_sword", new Item.Properties().stacksTo(1));
    public static final Item PAPER = item("paper", new Item.Properties());
    public static final Item BOOK = item("book", new Item.Properties());
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = item("water_bucket", new Item.Properties().craftRemainder(BUCKET).stacksTo(1));
    public static final Item ENCHANTED_BOOK = item("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item OAK_LOG = item("oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = item("oak_planks", new Item.Properties());
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item CHARCOAL = item("charcoal", new Item.Properties());
    public static final Item TORCH = item("torch", new Item.Properties());
    public static final Item GLASS_BOTTLE = item("glass_bottle", new Item.Properties());
    public static final Item POTION = item("potion", new PotionItem(new Item.Properties().stacksTo(1)));
    public static final Item NETHER_WART = item("nether_wart", new Item.Properties());
    public static final Item BLAZE_POWDER = item("blaze_powder", new Item.Properties().component(net.minecraft.core.component.DataComponents.BREWING_FUEL, 20));

    private static Item block(String path, Block block) {
        return item(path, new BlockItem(block, new Item.Properties()));
    }

    private static Item item(String path, Item.Properties properties) {
        return item(path, new Item(properties));
    }

    private static Item item(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), item);
    }

    private Items() {}
}
