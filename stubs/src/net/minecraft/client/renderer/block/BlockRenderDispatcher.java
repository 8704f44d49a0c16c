/* Stand-in for the host (Minecraft), not the real class: only the members the mod calls, doing the plainest real work. */
package net.minecraft.client.renderer.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Finds a block state's model in the resource packs on the class path, as the game loads them: the
 * block's block state file names the model of the first variant whose properties the state has, and
 * the stand-in bakes that model file into one unculled quad of each texture it names (a parent's are
 * not read). A block without a block state file has an empty model.
 */
public class BlockRenderDispatcher {
    private static final BakedModel EMPTY = (state, side, random) -> List.of();

    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final TextureAtlas blocks = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private final Map<BlockState, BakedModel> models = new HashMap<>();

    public BakedModel getBlockModel(BlockState state) { return models.computeIfAbsent(state, this::bake); }
    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }

    private BakedModel bake(BlockState state) {
        Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        JsonObject definition = read(block.getNamespace(), "blockstates/" + block.getPath());
        if (definition == null) return EMPTY;
        Set<String> values = state.getValues().map(BlockRenderDispatcher::text).collect(Collectors.toSet());
        List<BakedQuad> quads = new ArrayList<>();
        for (Map.Entry<String, JsonElement> variant : definition.getAsJsonObject("variants").entrySet()) {
            if (!variant.getKey().isEmpty() && !values.containsAll(Arrays.asList(variant.getKey().split(",")))) continue;
            Identifier model = Identifier.parse(variant.getValue().getAsJsonObject().get("model").getAsString());
            for (JsonElement texture : read(model.getNamespace(), "models/" + model.getPath()).getAsJsonObject("textures").asMap().values()) {
                if (!texture.getAsString().startsWith("#")) quads.add(new BakedQuad(blocks.getSprite(Identifier.parse(texture.getAsString()))));
            }
            break;
        }
        return (baked, side, random) -> side == null ? quads : List.of();
    }

    /** A property's value as block state files write it: name=value. */
    private static <T extends Comparable<T>> String text(Property.Value<T> value) {
        return value.property().getName() + "=" + value.property().getName(value.value());
    }

    /** An asset's JSON file, or null when no resource pack has it. */
    private static JsonObject read(String namespace, String path) {
        try (InputStream in = BlockRenderDispatcher.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/" + path + ".json")) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
