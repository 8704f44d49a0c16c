/*
 * Wraps tint registration in two small event classes: block tint source lists go to Fabric's block
 * color registry, and item tint source codecs go to the game's id mapper.
 */
package com.talsatia.astralrepository.platform.client.event;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class RegisterColorHandlersEvent {
    public static class BlockTintSources {
        public void register(List<BlockTintSource> colors, Block... blocks) {
            BlockColorRegistry.register(colors, blocks);
        }
    }

    public static class ItemTintSources {
        public void register(Identifier id, MapCodec<? extends ItemTintSource> codec) {
            // Puts the codec under the identifier so item tint sources of this type can be decoded
            // by that id.
            net.minecraft.client.color.item.ItemTintSources.ID_MAPPER.put(id, codec);
        }
    }
}
