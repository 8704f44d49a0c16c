/*
 * Decides from class bytecode whether a machine enchants items and whether it draws fluid from the
 * block above, then answers the machine's enchanting and world calls during a preview. Both
 * bytecode checks are cached per class through ClassValue, so each class is scanned once.
 * FeedGuard captures the block above the machine when the preview is built, and every world query
 * re-checks it, failing once that block changes or holds fluid. Enchant calls succeed only when an
 * exact target item was given and NativeEnchantmentTargets finds a native selection path that can
 * produce it; the answer is then that target, never a random roll.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ItemKey;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Exact native enchanting preview.
Machine classes are classified by their bytecode once per class; enchanting calls are answered only
with an exact requested target.
*/
final class NativeEnchantmentPreview {
/**
 * Scans the references of every class in the hierarchy for a call to
 * EnchantmentHelper.enchantItem; ClassValue stores the answer per class.
 */
private static final ClassValue<Boolean> USES_ENCHANTING = new ClassValue<>() {
    @Override protected Boolean computeValue(Class<?> type) {
        return NativeBytecode.hierarchy(type).stream().flatMap(shape -> shape.references().stream())
                .anyMatch(reference -> reference.owner().equals(EnchantmentHelper.class.getName())
                        && NativeMinecraftCalls.name(reference).equals("enchantItem"));
    }
};
static boolean usesNativeEnchanting(Class<?> type) { return USES_ENCHANTING.get(type); }
private static final ClassValue<Boolean> USES_EXTERNAL_FEED = new ClassValue<>() {
    @Override protected Boolean computeValue(Class<?> type) {
        List<NativeBytecode.Reference> references = NativeBytecode.hierarchy(type).stream()
                .flatMap(shape -> shape.references().stream()).toList();
        // Both conditions must hold. One is a call to BlockPos.above. The other is a static read
        // of a block fluid-handler capability field, either BLOCK on the platform capability class
        // or FLUID_HANDLER on ForgeCapabilities. The two may sit in different classes of the
        // hierarchy.
        boolean above = references.stream().anyMatch(reference -> reference.owner()
                .equals(BlockPos.class.getName()) && NativeMinecraftCalls.name(reference).equals("above"));
        boolean fluid = references.stream().anyMatch(reference -> reference.staticRead() && (reference.owner()
                .equals("com.talsatia.astralrepository.platform.capabilities.Capabilities$FluidHandler")
                && reference.name().equals("BLOCK") || reference.owner()
                .equals("net.minecraftforge.common.capabilities.ForgeCapabilities")
                && reference.name().equals("FLUID_HANDLER")));
        return above && fluid;
    }
};
static boolean usesExternalFeed(Class<?> type) { return USES_EXTERNAL_FEED.get(type); }
/** Whether the classes below IndustrialMachineTile call EnchantmentHelper.setEnchantments. */
static boolean usesEnchantMutation(Class<?> type) {
    // Walks up the superclass chain, checking only each class's own references, and stops before
    // the named base class, so calls made there do not count. If that base is never reached, the
    // walk ends after Object.
    for (Class<?> current = type; current != null && !current.getName()
            .equals("com.buuz135.industrial.block.tile.IndustrialMachineTile"); current = current.getSuperclass()) {
        for (NativeBytecode.Reference reference : NativeBytecode.inspect(current).references()) {
            if (reference.owner().equals(EnchantmentHelper.class.getName())
                    && NativeMinecraftCalls.name(reference).equals("setEnchantments")) return true;
        }
    }
    return false;
}
/** Snapshot of the block above the machine, which may feed fluid into it. */
static final class FeedGuard {
    final ServerLevel level;
    final BlockPos position;
    final BlockEntity owner;
    final BlockState state;
    FeedGuard(ServerLevel level, BlockPos machine) {
        this.level = level;
        this.position = machine.above();
        // If the chunk is not loaded, owner and state stay null, and valid() fails for as long as
        // the chunk stays unloaded.
        boolean loaded = level.hasChunkAt(position);
        this.owner = loaded ? level.getBlockEntity(position) : null;
        this.state = loaded ? level.getBlockState(position) : null;
    }
    /** True while the block above is unchanged and holds no fluid. */
    boolean valid() {
        // Entity and state are compared by reference, so a replaced block entity invalidates the
        // guard even if its contents look the same.
        if (!level.hasChunkAt(position) || level.getBlockEntity(position) != owner
                || level.getBlockState(position) != state) return false;
        // Reflection or linkage failures count as invalid, so a neighbour that cannot be read
        // never passes.
        try {
            Object handler = fluidHandler(level, position);
            // A block above with no fluid handler cannot feed fluid, so the guard holds.
            if (handler == null) return true;
            // Every tank is read through reflection, and a single tank holding any fluid fails the
            // guard.
            for (int tank = 0; tank < NativeBackendReflection.number(
                    NativeBackendReflection.call(handler, "getTanks"), 0L); tank++) {
                if (MekanismResourceSupport.amount(NativeBackendReflection.call(handler,
                        "getFluidInTank", tank)) > 0L) return false;
            }
            return true;
        } catch (RuntimeException | LinkageError unsupported) { return false; }
    }
    Object catalogState() {
        // Fingerprint of the feed: the position, the captured state or "unloaded", whether a block
        // entity was captured, and the current validity. It changes when fluid appears above or
        // the block there changes.
        return List.of(position, state == null ? "unloaded" : state, owner != null, valid());
    }
}
private final FeedGuard guard;
private final ItemKey target;
private final ServerLevel level;
NativeEnchantmentPreview(ServerLevel level, FeedGuard guard,
        ItemKey target) {
    this.level = level;
    this.guard = guard;
    this.target = target;
}
ItemKey target() { return target; }
ServerLevel level() { return level; }
/** Answers the enchanting code's world queries about the feed position while the feed is valid. */
Object world(NativeBytecode.Reference reference, List<Object> arguments) {
    String name = NativeMinecraftCalls.name(reference);
    // Every query first requires a valid guard. With a null guard, all world access from the
    // enchanting code is refused.
    if (guard == null || !guard.valid()) {
        throw new UnsupportedOperationException("Native enchanting external feed is unclassified, nonempty or changed");
    }
    // The enchanting code's block-entity lookup at the feed position is answered as if nothing
    // were there.
    if (name.equals("getBlockEntity") && arguments.size() == 1 && arguments.getFirst().equals(guard.position)) {
        return null;
    }
    Class<?> capabilities = NativeBackendReflection.optionalClass(
            "com.talsatia.astralrepository.platform.capabilities.Capabilities$FluidHandler");
    // Only the platform capability lookup at the feed position from Direction.DOWN is answered,
    // with null, meaning no fluid handler; any other query throws.
    if (name.equals("getCapability") && capabilities != null && arguments.size() == 3
            && arguments.getFirst() == NativeBackendReflection.field(capabilities, "BLOCK")
            && arguments.get(1).equals(guard.position) && arguments.get(2) == Direction.DOWN) return null;
    throw new UnsupportedOperationException("Unclassified native enchanting world query: "
            + reference.owner() + "." + name);
}
/** Returns only the exact selected item, never a predicted random candidate. */
ItemStack enchant(List<Object> arguments) {
    // Without an exact target, the random outcome cannot be answered, so the call is refused.
    if (target == null) throw new UnsupportedOperationException(
            "Native random enchanting requires an exact requested/taught target");
    // The expected shape is at least four arguments, with the item at index 1 and the power at
    // index 2; the options are always taken from the last argument.
    if (arguments.size() < 4 || !(arguments.get(1) instanceof ItemStack input)
            || !(arguments.get(2) instanceof Number power)) {
        throw new UnsupportedOperationException("Unknown native enchantment invocation shape");
    }
    Object options = arguments.getLast();
    // A four-argument call passing 0 or 1 is read as the treasure flag.
    if (arguments.size() == 4 && options instanceof Number number
            && (number.intValue() == 0 || number.intValue() == 1)) options = number.intValue() == 1;
    // Example: arguments (x, book, 30, 0) give options false, so powers() leaves treasure
    // enchantments out; a last argument of 1 gives true and keeps them.
    NativeEnchantmentTargets.Match match = NativeEnchantmentTargets.test(level, input,
            power.intValue(), target.sample(), options);
    if (!match.supported() || !match.possible()) {
        throw new UnsupportedOperationException("Exact native enchanting target: " + match.reason());
    }
    // The answer is the requested target sample itself, not a rolled item.
    return target.sample();
}
private static Object fluidHandler(ServerLevel level, BlockPos position) {
    // The platform capability class is tried first, through the level's block capability lookup.
    // Only when that class is missing are Forge capabilities on the block entity used.
    Class<?> neo = NativeBackendReflection.optionalClass(
            "com.talsatia.astralrepository.platform.capabilities.Capabilities$FluidHandler");
    if (neo != null) return NativeBackendReflection.call(level, "getCapability",
            NativeBackendReflection.field(neo, "BLOCK"), position, Direction.DOWN);
    Class<?> forge = NativeBackendReflection.optionalClass(
            "net.minecraftforge.common.capabilities.ForgeCapabilities");
    BlockEntity owner = level.getBlockEntity(position);
    if (forge == null || owner == null) return null;
    Object optional = NativeBackendReflection.call(owner, "getCapability",
            NativeBackendReflection.field(forge, "FLUID_HANDLER"), Direction.DOWN);
    // The null is wrapped in an array so that orElse receives one null argument rather than a null
    // argument array.
    return optional == null ? null : NativeBackendReflection.call(optional, "orElse", new Object[] { null });
}
}
