/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.world.item.armortrim;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

/** A trim on a piece of armour: a material and a pattern. */
public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
    /** The trim a stack carries, if any. */
    public static Optional<ArmorTrim> getTrim(RegistryAccess registries, ItemStack stack) {
        return Optional.ofNullable(stack.get(DataComponents.TRIM));
    }

    /** The armour-layer sprite drawn on leggings. */
    public Identifier innerTexture(ArmorMaterial armor) { return texture("_leggings_"); }

    /** The armour-layer sprite drawn on the other pieces. */
    public Identifier outerTexture(ArmorMaterial armor) { return texture("_"); }

    private Identifier texture(String layer) {
        Identifier asset = pattern.value().assetId();
        return Identifier.fromNamespaceAndPath(asset.getNamespace(),
                "trims/models/armor/" + asset.getPath() + layer + material.value().assetName());
    }
}
