/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of());
    public static final Block GLASS = register("glass", Block::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block CHEST = register("chest", ChestBlock::new, BlockBehaviour.Properties.of());
    public static final Block CRAFTING_TABLE = register("crafting_table", Block::new, BlockBehaviour.Properties.of());
    public static final Block FURNACE = register("furnace", FurnaceBlock::new, BlockBehaviour.Properties.of());
    public static final Block BREWING_STAND = register("brewing_stand", BrewingStandBlock::new, BlockBehaviour.Properties.of());

    /**
     * Builds the block from the properties as given, whereas the game's register first stamps them
     * with the block's registry key.
     */
    private static Block register(String path, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), factory.apply(properties));
    }

    private Blocks() {}
}
