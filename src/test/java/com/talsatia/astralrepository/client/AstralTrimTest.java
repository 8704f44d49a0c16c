/*
 * Checks that a chestplate whose trim uses the astral material draws its trim with the astral
 * plane render type, while the same chestplate with a gold trim keeps vanilla's render types. It
 * covers both the item as drawn in a GUI and the chestplate as worn. When an Iris shader pack is
 * enabled the astral plane reports not ready, and the astral item falls back to vanilla drawing.
 * draw records the quads by the render type each is drawn with, through a MultiBufferSource that
 * hands out recording consumers. wear records only the render types the armour layer asks for.
 */
package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.content.AstralTrims;

import com.mojang.blaze3d.vertex.PoseStack;

import example.Host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class AstralTrimTest {
    static {
        // These runs have Iris loaded; IrisShaderCompatibility looks for it once, when first asked.
        FabricLoader.getInstance().addLoadedMod("iris");
    }

    /**
     * Static initializers run in textual order, so the static block above marks Iris as loaded
     * before these fields are built and before any test reaches the shader check.
     */
    private static final TextureAtlas ITEMS = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    /**
     * The chestplate body quad and the trim quad, each made from its sprite; the item model stub
     * returns both, and the tests compare which render type each one lands in.
     */
    private static final BakedQuad CHESTPLATE = new BakedQuad(ITEMS.getSprite(Identifier.withDefaultNamespace("item/diamond_chestplate")));
    private static final BakedQuad TRIM = new BakedQuad(ITEMS.getSprite(Identifier.withDefaultNamespace("trims/items/chestplate_trim_astral")));

    /** The trim materials a server loaded: the astral one from the mod's data, and vanilla's gold. */
    private static final Registry<TrimMaterial> MATERIALS = Host.startServer().registryAccess().lookupOrThrow(Registries.TRIM_MATERIAL);
    /**
     * A direct holder with no registry entry; both trims share this pattern, so only their
     * material differs.
     */
    private static final Holder<TrimPattern> COAST = Holder.direct(new TrimPattern(Identifier.withDefaultNamespace("coast")));
    /**
     * The astral material is looked up in the registry the started server loaded, by the location
     * AstralTrims.MATERIAL gives.
     */
    private static final ArmorTrim ASTRAL = new ArmorTrim(MATERIALS.wrapAsHolder(MATERIALS.getValue(AstralTrims.MATERIAL.location())), COAST);
    /**
     * Gold is registered into the same registry here, so wrapAsHolder gets a holder that the
     * registry knows.
     */
    private static final ArmorTrim GOLD = new ArmorTrim(MATERIALS.wrapAsHolder(Registry.register(MATERIALS,
            ResourceKey.create(Registries.TRIM_MATERIAL, Identifier.withDefaultNamespace("gold")), new TrimMaterial("gold"))), COAST);

    @Test
    void astralTrimItemsDrawTheTrimWithTheAstralPlaneUnlessAShaderPackIsInUse() {
        // With no shader pack enabled, the astral plane render type reports ready.
        assertTrue(AstralPlaneRenderType.ready());
        // For an astral trim the body stays on the translucent item sheet and the trim quad alone
        // moves to armorTrim(true). Map equality ignores the order of types, but each list must
        // match in order.
        assertEquals(Map.of(Sheets.translucentItemSheet(), List.of(CHESTPLATE), AstralPlaneRenderType.armorTrim(true), List.of(TRIM)), draw(ASTRAL));
        // A gold trim leaves both quads, body then trim, on the translucent item sheet.
        assertEquals(Map.of(Sheets.translucentItemSheet(), List.of(CHESTPLATE, TRIM)), draw(GOLD));
        // Turning shaders on makes the astral plane report not ready; the finally block turns them
        // off again so later tests see the default state.
        IrisApi.getInstance().getConfig().setShadersEnabledAndApply(true);
        try {
            assertFalse(AstralPlaneRenderType.ready());
            // With a shader pack in use, the astral trim is drawn just like the gold one.
            assertEquals(Map.of(Sheets.translucentItemSheet(), List.of(CHESTPLATE, TRIM)), draw(ASTRAL));
        } finally {
            IrisApi.getInstance().getConfig().setShadersEnabledAndApply(false);
        }
    }

    @Test
    void wornAstralTrimsDrawWithTheAstralPlaneInsteadOfTheVanillaTrim() {
        // A worn astral trim asks only for armorTrim(false), the other flag value from the item
        // case, and never for vanilla's armour trims sheet.
        assertEquals(Set.of(AstralPlaneRenderType.armorTrim(false)), wear(ASTRAL));
        assertEquals(Set.of(Sheets.armorTrimsSheet()), wear(GOLD));
    }

    /** Draws a chestplate with the trim as the game draws an item: its model from getModel, then render; the quads drawn by render type. */
    private static Map<RenderType, List<BakedQuad>> draw(ArmorTrim trim) {
        var stack = new ItemStack(Items.DIAMOND_CHESTPLATE);
        stack.set(DataComponents.TRIM, trim);
        var items = new ItemRenderer();
        // The stub model returns both quads only for the unsided face and none for each side, so
        // each quad is drawn exactly once.
        items.setItemModel(Items.DIAMOND_CHESTPLATE, (state, side, random) -> side == null ? List.of(CHESTPLATE, TRIM) : List.of());
        var drawn = new LinkedHashMap<RenderType, List<BakedQuad>>();
        // Each render type gets a consumer that files every quad it receives under that type, so
        // the map shows which type drew which quad.
        MultiBufferSource buffers = type -> (pose, quad, red, green, blue, alpha, light, overlay) -> drawn.computeIfAbsent(type, key -> new ArrayList<>()).add(quad);
        // 0xF000F0 is the packed light value and 0 the overlay. The model comes from getModel, so
        // any swap getModel makes for the trim is part of what is tested.
        items.render(stack, ItemDisplayContext.GUI, false, new PoseStack(), buffers, 0xF000F0, 0, items.getModel(stack, new ClientLevel(Level.OVERWORLD), null, 0));
        return drawn;
    }

    /** The render types a worn chestplate's trim asks for as the armour layer draws it. */
    private static Set<RenderType> wear(ArmorTrim trim) {
        var asked = new HashSet<RenderType>();
        // The consumers discard every vertex; only the render types asked for are kept, and the
        // set merges repeated requests for the same type.
        MultiBufferSource buffers = type -> {
            asked.add(type);
            return (pose, quad, red, green, blue, alpha, light, overlay) -> {};
        };
        // The layer gets its own atlas for the armour trim texture, apart from the block atlas the
        // item quads use.
        new HumanoidArmorLayer(new TextureAtlas(Identifier.withDefaultNamespace("textures/atlas/armor_trims.png")))
                .renderTrim(new ArmorMaterial("diamond"), new PoseStack(), buffers, 0xF000F0, trim, new HumanoidModel<>(), false);
        return asked;
    }
}
