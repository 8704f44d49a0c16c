/*
 * Checks that item, fluid and chemical resource keys compare and hash by what the resource is,
 * ignoring the amount in the stack they were built from. It also checks that every kind, including
 * FE, survives a save and load through ResourceKeyCodec as the same class. Finally it checks that
 * a tag naming something the registries cannot resolve loads as a DeferredKey, and that saving
 * that key gives back the identical tag. All codec calls share the built-in registry access, and
 * the mod is started once before any test runs.
 */
package com.talsatia.astralrepository.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.talsatia.astralrepository.platform.fluids.FluidStack;

import example.Host;
import example.ResourceRuns;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourceKeysTest {
    /**
     * One registry lookup is shared by every save and load, so both directions resolve ids against
     * the same registries.
     */
    private static final RegistryAccess REGISTRIES = RegistryAccess.BUILT_IN;

    @BeforeAll
    static void start() {
        // Runs once for the whole class, before any test, so every key below is built against a
        // started mod.
        Host.startMod();
    }

    @Test
    void keysAreEqualByIdentityWhateverTheAmount() {
        ItemStack named = new ItemStack(Items.DIAMOND, 7);
        // This diamond stack differs from the plain ones only by its custom name, so it shows that
        // components take part in a key's identity while the count does not.
        named.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("Shiny"));
        // A count of 5 and the default count of 1 give keys that are equal and have equal hashes.
        ItemKey diamond = new ItemKey(new ItemStack(Items.DIAMOND, 5));
        assertEquals(diamond, new ItemKey(new ItemStack(Items.DIAMOND)));
        assertEquals(diamond.hashCode(), new ItemKey(new ItemStack(Items.DIAMOND)).hashCode());
        assertNotEquals(diamond, new ItemKey(named));
        // 1000 and 3 units of water make equal keys, but water and lava at the same amount do not.
        FluidKey water = new FluidKey(new FluidStack(Fluids.WATER, 1000));
        assertEquals(water, new FluidKey(new FluidStack(Fluids.WATER, 3)));
        assertEquals(water.hashCode(), new FluidKey(new FluidStack(Fluids.WATER, 3)).hashCode());
        assertNotEquals(water, new FluidKey(new FluidStack(Fluids.LAVA, 1000)));
        // Chemical keys come from the native stacks through fromNative: 100 and 5 units of
        // hydrogen are equal, hydrogen and oxygen are not, and the key's type is CHEMICAL.
        ChemicalKey hydrogen = ChemicalKey.fromNative(ResourceRuns.HYDROGEN.getStack(100));
        assertEquals(hydrogen, ChemicalKey.fromNative(ResourceRuns.HYDROGEN.getStack(5)));
        assertNotEquals(hydrogen, ChemicalKey.fromNative(ResourceRuns.OXYGEN.getStack(100)));
        assertEquals(ResourceKinds.CHEMICAL, hydrogen.type());
    }

    @Test
    void everyKindSurvivesSaveAndLoad() {
        ItemStack named = new ItemStack(Items.DIAMOND, 7);
        named.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("Shiny"));
        // Covers one key of each kind; ResourceKinds.FE is used directly as a key.
        for (ResourceKey key : List.of(new ItemKey(named), new FluidKey(new FluidStack(Fluids.LAVA, 250)),
                ChemicalKey.fromNative(ResourceRuns.OXYGEN.getStack(9)), ResourceKinds.FE)) {
            ResourceKey loaded = ResourceKeyCodec.load(ResourceKeyCodec.save(key, REGISTRIES), REGISTRIES);
            assertEquals(key, loaded);
            // The class check stops an equal-looking key of another class, such as a deferred one,
            // from passing.
            assertEquals(key.getClass(), loaded.getClass());
        }
    }

    @Test
    void unresolvablePayloadsStayDeferredWithTheirTag() {
        // An item payload whose id is not in these registries, with no Type entry beside it.
        CompoundTag item = new CompoundTag();
        item.putString("id", "othermod:gizmo");
        CompoundTag unknownItem = new CompoundTag();
        unknownItem.put("Item", item);
        CompoundTag unknownChemical = new CompoundTag();
        // A chemical payload that names its Type but whose Resource cannot be resolved.
        unknownChemical.putString("Type", ResourceKinds.CHEMICAL.toString());
        unknownChemical.putString("Resource", "mekanism:antimatter");
        for (CompoundTag tag : List.of(unknownItem, unknownChemical)) {
            ResourceKey loaded = ResourceKeyCodec.load(tag, REGISTRIES);
            assertInstanceOf(ResourceKeyCodec.DeferredKey.class, loaded);
            // Saving a deferred key writes back exactly the tag it was loaded from, so an entry
            // that cannot be resolved is not lost when it is saved again.
            assertEquals(tag, ResourceKeyCodec.save(loaded, REGISTRIES));
        }
        // With no Type, an item payload makes the key an item whose id is the payload's.
        ResourceKey gizmo = ResourceKeyCodec.load(unknownItem, REGISTRIES);
        assertEquals(ResourceKinds.ITEM, gizmo.type());
        assertEquals("othermod:gizmo", gizmo.id().toString());
    }
}
