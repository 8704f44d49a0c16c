/*
 * Builds display icons and names for resource keys and rewrites missing-ingredient lists so their
 * alternatives are item keys. Item keys show their own sample. Fluids get a bucket and other kinds
 * a glass bottle, each renamed with a generated label. The label comes from a chemical sample's
 * text component when one is found by reflection, a fixed energy label, or the key's id path made
 * readable with a unit suffix.
 */
package com.talsatia.astralrepository.crafting;

import com.talsatia.astralrepository.api.ChemicalKey;
import com.talsatia.astralrepository.api.FluidKey;
import com.talsatia.astralrepository.api.ItemKey;
import com.talsatia.astralrepository.api.ResourceKey;
import com.talsatia.astralrepository.api.ResourceKinds;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ResourcePresentation {
    private ResourcePresentation() {
    }

    /**
     * Item resources show their own sample; other resources borrow a bucket or bottle named after
     * the resource, used only as an icon.
     */
    public static ItemStack icon(ResourceKey key) {
        if (key instanceof ItemKey item) {
            return item.sample();
        }
        ItemStack icon = new ItemStack(key instanceof FluidKey ? Items.BUCKET : Items.GLASS_BOTTLE);
        icon.set(DataComponents.CUSTOM_NAME, name(key));
        return icon;
    }

    private static Component name(ResourceKey key) {
        if (key instanceof ChemicalKey chemical) {
            try {
                Object sample = chemical.sample();
                // Looked up by reflection; any reflective failure or linkage error is swallowed,
                // so the code falls through to the energy or id-path label.
                Object text = sample.getClass().getMethod("getTextComponent").invoke(sample);
                if (text instanceof Component component) {
                    return component.copy()
                            .append(" (" + key.type().getPath() + ")");
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        if (key.type().equals(ResourceKinds.ENERGY)) {
            return Component.literal("Energy (FE)");
        }
        // For example, a fluid with path "molten_iron/hot" becomes "molten iron hot", then "Molten
        // iron hot (mB)".
        String label = key.id().getPath().replace('_', ' ').replace('/', ' ');
        // Guards charAt(0) against an empty path.
        if (!label.isEmpty()) {
            label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
        }
        return Component.literal(label + " (" + (key instanceof FluidKey ? "mB" : key.type().getPath()) + ")");
    }

    static List<MissingIngredients.Missing<ItemKey>> missing(
            List<MissingIngredients.Missing<ResourceKey>> missing
    ) {
        // Tag and count are kept; non-item alternatives are wrapped as an ItemKey around their
        // icon stack so item-only consumers can show them.
        return missing.stream().map(entry -> new MissingIngredients.Missing<>(
                entry.alternatives().stream()
                        .<ItemKey>map(key -> key instanceof ItemKey item ? item : new ItemKey(icon(key)))
                        .toList(),
                entry.tag(),
                entry.count()
        )).toList();
    }
}
