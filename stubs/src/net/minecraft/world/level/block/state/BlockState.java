/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block and the values of its properties. */
public final class BlockState {
    private final Block block;
    private final java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Object> values;

    public BlockState(Block block) { this(block, java.util.Map.of()); }

    private BlockState(Block block, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public boolean hasProperty(net.minecraft.world.level.block.state.properties.Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(net.minecraft.world.level.block.state.properties.Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException(block + " has no property " + property.getName());
        return (T) values.get(property);
    }

    /** The state with the property set to the value; this state when it already has it. */
    public <T> BlockState setValue(net.minecraft.world.level.block.state.properties.Property<T> property, T value) {
        // A property the state lacks is added here, where the game throws
        // IllegalArgumentException; any value is taken, not only those the property allows.
        if (java.util.Objects.equals(values.get(property), value)) return this;
        java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Object> changed = new java.util.LinkedHashMap<>(values);
        changed.put(property, value);
        // A new state is built each time, so equal states may be different objects, unlike the
        // game, where each combination is one shared instance.
        return new BlockState(block, java.util.Map.copyOf(changed));
    }

    public Block getBlock() { return block; }
    public java.util.Collection<net.minecraft.world.level.block.state.properties.Property<?>> getProperties() { return values.keySet(); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public java.util.stream.Stream<net.minecraft.world.level.block.state.properties.Property.Value<?>> getValues() {
        return values.entrySet().stream().map(entry -> new net.minecraft.world.level.block.state.properties.Property.Value(entry.getKey(), (Comparable) entry.getValue()));
    }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block.isAir(); }
    public boolean canOcclude() { return !isAir() && block.properties().canOcclude; }
    public RenderShape getRenderShape() { return block.getRenderShape(this); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) {
        return canOcclude() ? Shapes.block() : Shapes.empty();
    }

    @Override public boolean equals(Object other) { return other instanceof BlockState state && state.block == block && state.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() { return "BlockState{" + block + (values.isEmpty() ? "" : values) + "}"; }
}
