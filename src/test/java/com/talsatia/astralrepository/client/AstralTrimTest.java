package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatia.astralrepository.content.AstralTrims;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimPattern;

import org.junit.jupiter.api.Test;

class AstralTrimTest {
    static {
        // These runs have Iris loaded; IrisShaderCompatibility looks for it once, when first asked.
        FabricLoader.getInstance().addLoadedMod("iris");
    }

    private static final TextureAtlas ITEMS = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private static final BakedQuad CHESTPLATE = new BakedQuad(ITEMS.getSprite(Identifier.withDefaultNamespace("item/diamond_chestplate")));
    private static final BakedQuad TRIM = new BakedQuad(ITEMS.getSprite(Identifier.withDefaultNamespace("trims/items/chestplate_trim_astral")));

    @Test
    void onlyAstralTrimsAreAstralAndTheirItemsDrawTheTrimWithTheAstralPlaneUnlessAShaderPackIsInUse() {
        var materials = new MappedRegistry<TrimMaterial>(Registries.TRIM_MATERIAL, null);
        Holder<TrimPattern> coast = Holder.direct(new TrimPattern(Identifier.withDefaultNamespace("coast")));
        var astral = Registry.register(materials, AstralTrims.MATERIAL, new TrimMaterial("astral"));
        var gold = Registry.register(materials, ResourceKey.create(Registries.TRIM_MATERIAL, Identifier.withDefaultNamespace("gold")), new TrimMaterial("gold"));
        assertTrue(AstralTrims.isAstral(new ArmorTrim(materials.wrapAsHolder(astral), coast)));
        assertFalse(AstralTrims.isAstral(new ArmorTrim(materials.wrapAsHolder(gold), coast)));
        assertFalse(AstralTrims.isAstral(null));

        assertTrue(AstralPlaneRenderType.ready());
        assertEquals(Map.of(Sheets.translucentItemSheet(), List.of(CHESTPLATE), AstralPlaneRenderType.armorTrim(true), List.of(TRIM)), draw());
        IrisApi.getInstance().getConfig().setShadersEnabledAndApply(true);
        try {
            assertFalse(AstralPlaneRenderType.ready());
            assertEquals(Map.of(Sheets.translucentItemSheet(), List.of(CHESTPLATE, TRIM)), draw());
        } finally {
            IrisApi.getInstance().getConfig().setShadersEnabledAndApply(false);
        }
    }

    /** Renders the wrapped model of a trimmed chestplate, as AstralTrimItemMixin's render handler does; the quads drawn by render type. */
    private static Map<RenderType, List<BakedQuad>> draw() {
        var drawn = new LinkedHashMap<RenderType, List<BakedQuad>>();
        MultiBufferSource buffers = type -> (pose, quad, red, green, blue, alpha, light, overlay) -> drawn.computeIfAbsent(type, key -> new ArrayList<>()).add(quad);
        AstralTrimItemModel.wrap((state, side, random) -> side == null ? List.of(CHESTPLATE, TRIM) : List.of())
                .render(new ItemRenderer(), new ItemStack(Items.DIAMOND_CHESTPLATE), ItemDisplayContext.GUI, false, new PoseStack(), buffers, 0xF000F0, 0);
        return drawn;
    }
}
