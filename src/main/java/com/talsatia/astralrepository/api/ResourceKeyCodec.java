/*
 * Converts ResourceKeys to and from CompoundTags. save writes Type and Resource strings and a
 * Scalar flag, plus the encoded sample for item and fluid keys; a DeferredKey instead returns its
 * retained tag. load reads those fields, also accepts a Stack tag or a missing Type, and
 * dispatches by kind. Anything it cannot rebuild becomes a DeferredKey that holds the whole input
 * tag, so saving it again writes that tag back.
 */
package com.talsatia.astralrepository.api;

import com.talsatia.astralrepository.platform.fluids.FluidStack;
import com.talsatia.astralrepository.port.NbtCodecs;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ResourceKeyCodec {
    private ResourceKeyCodec() {}

    /**
     * Placeholder for a saved key whose payload cannot be resolved. Its equality includes the raw
     * tag, so placeholders with the same type and id but different payloads stay distinct.
     */
    public static final class DeferredKey implements ResourceKey {
        private final Identifier type;
        private final Identifier id;
        private final CompoundTag data;

        private DeferredKey(Identifier type, Identifier id, CompoundTag data) {
            this.type = type;
            this.id = id;
            // The copy keeps later edits to the caller's tag from changing this key's equality and
            // hash.
            this.data = data.copy();
        }

        @Override public Identifier type() { return type; }
        @Override public Identifier id() { return id; }

        @Override
        public boolean equals(Object other) {
            return other instanceof DeferredKey key && type.equals(key.type)
                && id.equals(key.id) && data.equals(key.data);
        }

        @Override public int hashCode() {
            return Objects.hash(type, id, data);
        }
    }

    public static CompoundTag save(ResourceKey key, HolderLookup.Provider registries) {
        // A copy is returned so callers cannot alter the tag the key holds.
        if (key instanceof DeferredKey deferred) return deferred.data.copy();
        CompoundTag tag = new CompoundTag();
        tag.putString("Type", key.type().toString());
        tag.putString("Resource", key.id().toString());
        // The flag lets load rebuild a ScalarKey for any type, even one outside the scalar list
        // below.
        if (key instanceof ResourceKinds.ScalarKey) tag.putBoolean("Scalar", true);
        if (key instanceof ItemKey item) tag.put("Item", NbtCodecs.save(item.sample(), registries));
        else if (key instanceof FluidKey fluid) tag.put("Fluid", NbtCodecs.save(fluid.sample(), registries));
        return tag;
    }

    public static ResourceKey load(CompoundTag tag, HolderLookup.Provider registries) {
        Identifier type = Identifier.tryParse(tag.getStringOr("Type", ""));
        Identifier id = Identifier.tryParse(tag.getStringOr("Resource", ""));
        // Item is preferred over Stack. With neither present, the result is an empty tag and the
        // reads below use their defaults.
        CompoundTag item = tag.contains("Item") ? tag.getCompoundOrEmpty("Item") : tag.getCompoundOrEmpty("Stack");
        // When no Type parses, item-shaped tags give ITEM, a Fluid tag gives FLUID, and anything
        // else is treated as CHEMICAL.
        if (type == null) type = tag.contains("Item") || tag.contains("Stack")
            ? ResourceKinds.ITEM
            : tag.contains("Fluid")
                ? ResourceKinds.FLUID
                : ResourceKinds.CHEMICAL;
        // Falls back to the item's own id, then to a fixed placeholder, so id is non-null from
        // here on.
        if (id == null) id = Identifier.tryParse(item.getStringOr("id", ""));
        if (id == null) id = Identifier.parse("astral_repository:unavailable");
        try {
            // Checked first, so a Scalar flag wins over any payload.
            if (tag.getBooleanOr("Scalar", false)) return new ResourceKinds.ScalarKey(type, id);
            if (tag.contains("Item") || tag.contains("Stack")) {
                ItemStack value = NbtCodecs.item(registries, item);
                // An empty decoded stack falls through to a DeferredKey instead of producing an
                // ItemKey.
                if (!value.isEmpty()) return new ItemKey(value);
            } else if (tag.contains("Fluid")) {
                FluidStack value = NbtCodecs.fluid(registries, tag.getCompoundOrEmpty("Fluid"));
                if (!value.isEmpty()) return new FluidKey(value);
            } else if (type.equals(ResourceKinds.CHEMICAL)
                || type.equals(ResourceKinds.GAS)
                || type.equals(ResourceKinds.INFUSION)
                || type.equals(ResourceKinds.PIGMENT)
                || type.equals(ResourceKinds.SLURRY)) {
                // resolve throws when the chemical API or registry entry is missing, which the
                // catch below turns into a DeferredKey.
                return ChemicalKey.resolve(type, id);
            } else if (type.equals(ResourceKinds.ENERGY)
                || type.equals(ResourceKinds.SOURCE)
                || type.equals(ResourceKinds.STRESS)) {
                // Energy, source and stress become scalar keys even without the Scalar flag.
                return new ResourceKinds.ScalarKey(type, id);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Unresolvable payloads fall back to a deferred key that keeps the original tag.
        }
        // Reached on failure, on empty stacks or on an unrecognised type, keeping the original tag
        // intact for the next save.
        return new DeferredKey(type, id, tag);
    }
}
