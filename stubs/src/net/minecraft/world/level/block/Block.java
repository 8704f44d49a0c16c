/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    private BlockState defaultState = new BlockState(this);

    public Block(Properties properties) { super(properties); }

    public BlockState defaultBlockState() { return defaultState; }
    protected final void registerDefaultState(BlockState state) { defaultState = state; }
    public Properties properties() { return properties; }
    public boolean hasDynamicShape() { return false; }
    public boolean isAir() { return this == Blocks.AIR; }
    /** The block's name; the stand-in has no translations, so it is the untranslated key. */
    public net.minecraft.network.chat.MutableComponent getName() {
        net.minecraft.resources.Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return net.minecraft.network.chat.Component.literal("block." + id.getNamespace() + "." + id.getPath());
    }
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, net.minecraft.world.item.Items.AIR); }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
