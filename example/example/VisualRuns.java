/*
 * Runs four checks on the mod's client drawing and prints what each one produced. The first places
 * the two astral mineral blocks and draws their block entities. The second builds RuneLinkGlint's
 * tinted types and tracks which buffers the source hands out and flushes. The third draws astral
 * and gold trims on a worn chestplate and on the item, once with shaders off and once on. The
 * fourth reads the astral plane's texture matrix during bobbed world and hand passes. Each drawing
 * goes into a Frame, which records quads under their render type, so the printed maps show which
 * render types each renderer chose.
 */
package example;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.talsatia.astralrepository.client.AstralPlaneRenderType;
import com.talsatia.astralrepository.client.AstralTrimItemModel;
import com.talsatia.astralrepository.client.RuneLinkGlint;
import com.talsatia.astralrepository.content.AstralContent;
import com.talsatia.astralrepository.content.AstralTrims;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimPattern;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Jobs 10 to 13: astral minerals, the rune-link glint, astral trims and view bobbing. The glint, trims
 * and bobbing run through the game's renderers, into which the stand-in loader weaves the mod's mixins.
 */
public final class VisualRuns {
    /**
     * One packed light value, handed to each block entity, armour and item render call below.
     */
    private static final int LIGHT = 0xF000F0;

    /**
     * The checks run in a fixed order on shared state. Minerals and trims change the overworld and
     * its trim material registry, and glint adds an asset and fills RuneLinkGlint's cache.
     */
    public static void run(MinecraftServer server) {
        minerals(server.overworld());
        glint();
        trims(server.overworld());
        bobbing();
    }

    /**
     * Job 13: the start registered both blocks; each placed block gets its block entity, drawn by the
     * client's renderer with the model the mod's block state and model files name.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void minerals(ServerLevel level) {
        // The renderer map is keyed by block entity type, so the lookup in the loop finds the
        // renderer for whatever entity the placed block created.
        BlockRenderDispatcher blocks = new BlockRenderDispatcher();
        Map<?, BlockEntityRenderer<?>> renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(blocks));
        // The blocks stack in a column. pos.above() at the end of each pass puts the mineral at
        // (40, 64, 0) and the cluster at (40, 65, 0).
        BlockPos pos = new BlockPos(40, 64, 0);
        for (Block block : List.of(AstralContent.ASTRAL_MINERAL, AstralContent.ASTRAL_CLUSTER)) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            level.setBlockAndUpdate(pos, block.defaultBlockState());
            BlockEntity entity = level.getBlockEntity(pos);
            // Raw types let the renderer take the entity without its concrete class, which is why
            // the method suppresses unchecked and rawtypes warnings.
            BlockEntityRenderer renderer = renderers.get(entity.getType());
            Frame frame = new Frame();
            // Uses partial tick 0 and a fresh PoseStack. The Frame keeps every quad the renderer
            // emits under its render type, and its toString is what gets printed.
            renderer.render(entity, 0f, new PoseStack(), frame, LIGHT, OverlayTexture.NO_OVERLAY);
            System.out.println("minerals: placed " + id + " (item " + block.asItem() + ", render shape " + level.getBlockState(pos).getRenderShape()
                    + ") -> " + entity.getClass().getSimpleName() + " of type " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())
                    + "; " + renderer.getClass().getSimpleName() + " drew " + frame);
            pos = pos.above();
        }
    }

    /** Job 10: tinted glint types, cached by tint without alpha, and their buffers kept apart until flushed. */
    private static void glint() {
        Identifier source = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_item.png");
        // This call comes before the glint texture asset is added, so the printed result is the
        // uncached fallback; the loop below asks for the same tint again once the texture exists.
        System.out.println("glint: without the glint texture, type(0x336699) = " + RuneLinkGlint.type(0x336699) + " (fallback, not cached)");
        // The host's resource pack: a grey pixel and a half-transparent white one.
        Minecraft.getInstance().addAsset(source, png(0xFF808080, 0x80FFFFFF));
        // 0x336699 and 0xFF336699 differ only in alpha, while 0xCC3300 is another colour. Masking
        // with 0xFFFFFF gives 0x336699 for both of the first two, so they name the same dynamic
        // texture.
        for (int tint : new int[]{0x336699, 0xFF336699, 0xCC3300}) {
            RenderType type = RuneLinkGlint.type(tint);
            // pixels reads the two pixels of the tinted texture made for this colour, which
            // matches the two-pixel source image added above.
            System.out.println("glint: type(0x" + Integer.toHexString(tint) + ") = " + type + ", texture pixels " + pixels(tint & 0xFFFFFF));
        }
        // Reference equality here means both tints resolved to one cached RenderType.
        System.out.println("glint: 0x336699 and 0xFF336699 share one entry: " + (RuneLinkGlint.type(0x336699) == RuneLinkGlint.type(0xFF336699)));

        // The checks below compare buffer identities: the same object from two getBuffer calls
        // means one batch is still open, and a different object means the earlier batch was
        // flushed.
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(786432));
        RenderType glint = RuneLinkGlint.type(0x336699), sheet = Sheets.translucentItemSheet();
        // The frame's buffer source, where LinkingGlintBufferMixin hands out and flushes the linking batches.
        VertexConsumer linking = buffers.getBuffer(glint), vanilla = buffers.getBuffer(sheet);
        System.out.println("glint: getBuffer(" + glint + ") -> linking buffer " + linking(buffers, glint, linking) + ", the same one again "
                + (buffers.getBuffer(glint) == linking) + "; getBuffer(" + sheet + ") -> "
                + (linking(buffers, sheet, vanilla) ? "a linking buffer" : "the vanilla buffer"));
        // Ends only the glint type's batch, so the next getBuffer for it must return a new object
        // for the first printed flag to be true.
        buffers.endBatch(glint);
        VertexConsumer next = buffers.getBuffer(glint);
        // This is evaluated now, before the sheet and full flushes below change the source's
        // buffers, and printed together with their results.
        String flushed = "glint: endBatch(" + glint + ") flushed by RuneLinkGlint: " + (next != linking)
                + "; next getBuffer starts a new batch: " + linking(buffers, glint, next);
        // Ending the sheet's batch should leave the glint batch alone. leftToVanilla is true only
        // if the sheet buffer is new and the glint buffer is still next.
        buffers.endBatch(sheet);
        boolean leftToVanilla = buffers.getBuffer(sheet) != vanilla && buffers.getBuffer(glint) == next;
        // After a full flush, a glint buffer different from next shows the linking batch was ended
        // too.
        buffers.endBatch();
        System.out.println(flushed + "; endBatch(" + sheet + ") left to vanilla: " + leftToVanilla
                + "; endBatch() flushes the linking batches too: " + (buffers.getBuffer(glint) != next));
    }

    /** Whether a buffer the source handed out is RuneLinkGlint's linking batch for the type. */
    private static boolean linking(MultiBufferSource.BufferSource buffers, RenderType type, VertexConsumer buffer) {
        return buffer == RuneLinkGlint.buffer(buffers, type);
    }

    /** Job 11: astral and plain trims on worn armour and on the item, without and with a shader pack. */
    private static void trims(ServerLevel level) {
        // The host runs with Iris loaded (IrisShaderCompatibility looks for it once); no shader pack yet.
        FabricLoader.getInstance().addLoadedMod("iris");
        // The trim materials the server loaded: the mod's astral one from its data, and vanilla's gold, which
        // vanilla's data would hold; and a pattern.
        Registry<TrimMaterial> materials = level.getServer().registryAccess().lookupOrThrow(Registries.TRIM_MATERIAL);
        // The coast pattern is a direct holder and is not registered anywhere.
        Holder<TrimPattern> coast = Holder.direct(new TrimPattern(Identifier.withDefaultNamespace("coast")));
        // The astral material is looked up by AstralTrims.MATERIAL's location, while gold is
        // registered here, so the list holds one astral trim and one plain trim sharing the
        // pattern.
        List<ArmorTrim> trims = List.of(new ArmorTrim(materials.wrapAsHolder(materials.getValue(AstralTrims.MATERIAL.location())), coast),
                new ArmorTrim(materials.wrapAsHolder(Registry.register(materials,
                        ResourceKey.create(Registries.TRIM_MATERIAL, Identifier.withDefaultNamespace("gold")), new TrimMaterial("gold"))), coast));
        // The same atlas goes to the armour layer and is used below to name the sprite an astral
        // trim drew with.
        TextureAtlas armorTrimAtlas = new TextureAtlas(Identifier.withDefaultNamespace("textures/atlas/armor_trims.png"));
        // The armour layer's renderTrim, where AstralArmorTrimMixin draws astral trims, and the item renderer's
        // getModel and render, where AstralTrimItemMixin wraps and draws an astral-trimmed stack's model.
        HumanoidArmorLayer armour = new HumanoidArmorLayer(armorTrimAtlas);
        ItemRenderer items = new ItemRenderer();
        ArmorMaterial diamond = new ArmorMaterial("diamond");
        // Shaders off first, then on, with both trims inside each, which prints four lines:
        // off-astral, off-gold, on-astral, on-gold.
        for (boolean pack : new boolean[]{false, true}) {
            IrisApi.getInstance().getConfig().setShadersEnabledAndApply(pack);
            for (ArmorTrim trim : trims) {
                String asset = trim.material().value().assetName();
                String prefix = "trims: " + materials.getKey(trim.material().value()) + " trim (asset name " + asset + "), shader pack "
                        + (pack ? "on" : "off") + ", isAstral " + AstralTrims.isAstral(trim);
                // A worn chestplate, so not leggings.
                Frame worn = new Frame();
                armour.renderTrim(diamond, new PoseStack(), worn, LIGHT, trim, new HumanoidModel<>(), false);
                // Vanilla draws trims into the armour trims sheet. When that type is absent, the
                // line lists the types actually used and the sprite for the chestplate's outer
                // trim texture.
                String armor = worn.drawn.containsKey(Sheets.armorTrimsSheet()) ? "vanilla trim drawn"
                        : "drawn into " + worn.drawn.keySet() + " with sprite " + armorTrimAtlas.getSprite(trim.outerTexture(diamond)) + ", vanilla cancelled";
                ItemStack stack = new ItemStack(Items.DIAMOND_CHESTPLATE);
                stack.set(DataComponents.TRIM, trim);
                // The model is replaced on each pass because the trim quad's sprite name depends
                // on the material's asset name. Only the unsided query (side null) returns quads:
                // the chestplate and its trim overlay.
                items.setItemModel(Items.DIAMOND_CHESTPLATE, (state, side, random) -> side == null ? List.of(quad("minecraft:item/diamond_chestplate"),
                        quad("minecraft:trims/items/chestplate_trim_" + asset)) : List.of());
                // getModel may return a wrapping AstralTrimItemModel, which the printed line
                // checks with instanceof.
                BakedModel model = items.getModel(stack, level, null, 0);
                Frame frame = new Frame();
                // The item is drawn in the GUI context, not left-handed, into a fresh Frame.
                items.render(stack, ItemDisplayContext.GUI, false, new PoseStack(), frame, LIGHT, OverlayTexture.NO_OVERLAY, model);
                System.out.println(prefix + "; armour: " + armor + "; item " + (model instanceof AstralTrimItemModel ? "(wrapped)" : "(vanilla)") + " drew " + frame);
            }
        }
        // Turns shaders back off so bobbing and later runs start without a pack.
        IrisApi.getInstance().getConfig().setShadersEnabledAndApply(false);
    }

    /** Job 12: the bob of the world pass and of the hand pass inside it, and what undoes each while it draws. */
    private static void bobbing() {
        // Sets the returned model-view matrix to identity turned 0.4 radians about Y. The callback
        // multiplies points by copies of it, so both the bobbed and unbobbed points include this
        // turn.
        Matrix4f modelView = RenderSystem.getModelViewMatrix().identity().rotateY(0.4f);
        // Before any pass runs, the texture matrix is compared to identity within 1e-6.
        System.out.println("bobbing: before any pass, the astral plane's texture matrix is identity: " + astralPlane().equals(new Matrix4f(), 1e-6f));
        // The game renderer's world pass (renderLevel) with the hand pass inside it (renderItemInHand), each
        // swayed by bobView, where AstralViewBobbingMixin keeps what undoes the pass's bob.
        Matrix4f projection = new Matrix4f().perspective(1.2f, 16f / 9f, 0.05f, 256f);
        Map<String, Matrix4f> drawnWith = new HashMap<>();
        // The callback gets each pass's name and pose stack. The "world after hand" call only
        // compares the current matrix with the one stored for "world" and returns.
        GameRenderer renderer = new GameRenderer(projection, (pass, poses) -> {
            if (pass.equals("world after hand")) {
                System.out.println("bobbing: back in the world pass after the hand pass, the world pass's matrix again: "
                        + astralPlane().equals(drawnWith.get("world"), 1e-6f));
                return;
            }
            // With w = 1, translations in the matrices apply to the point.
            Vector4f point = new Vector4f(1f, 1.5f, -4f, 1f);
            // The unbobbed point uses modelView times projection for the world pass and modelView
            // alone for the hand pass. Copies are made so neither shared matrix is changed.
            Vector4f unbobbed = new Matrix4f(modelView).mul(pass.equals("world") ? projection : new Matrix4f()).transform(new Vector4f(point));
            // The bobbed point uses the pose stack's last pose, which holds whatever the pass
            // applied.
            Vector4f bobbed = new Matrix4f(modelView).mul(poses.last().pose()).transform(new Vector4f(point));
            // Stores each pass's texture matrix so the later world-after-hand call has something
            // to compare against.
            drawnWith.put(pass, astralPlane());
            System.out.println("bobbing: " + pass + " pass bobbed a point from " + text(unbobbed) + " to " + text(bobbed)
                    + "; the astral plane's texture matrix takes it back to " + text(astralPlane().transform(new Vector4f(bobbed))));
        });
        renderer.walked = 0.3f;
        renderer.bob = 0.05f;
        // Draws at partial tick 0 and time 0 with a fresh PoseStack; the hand pass and the
        // world-after-hand callback happen inside this call.
        renderer.renderLevel(0f, 0L, new PoseStack());
        System.out.println("bobbing: after the world pass, identity again: " + astralPlane().equals(new Matrix4f(), 1e-6f));
    }

    private static Matrix4f astralPlane() {
        // Reads the texture transform matrix from the setup of the astral plane armour trim type
        // built with false.
        return AstralPlaneRenderType.armorTrim(false).setup().textureTransform().getMatrix();
    }

    private static String text(Vector4f v) {
        // Prints x, y and z to four decimals and drops w.
        return String.format("(%.4f, %.4f, %.4f)", v.x, v.y, v.z);
    }

    private static BakedQuad quad(String sprite) {
        // Builds a new block atlas on each call and looks up the sprite by the parsed identifier.
        return new BakedQuad(new TextureAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(Identifier.parse(sprite)));
    }

    private static String pixels(int rgb) {
        // Looks up the texture named after the colour's hex, so 0x336699 maps to
        // dynamic/linking_glint/336699. Both pixels are read as hex strings.
        var texture = (DynamicTexture) Minecraft.getInstance().getTextureManager()
                .getTexture(Identifier.fromNamespaceAndPath("astral_repository", "dynamic/linking_glint/" + Integer.toHexString(rgb)));
        return Integer.toHexString(texture.getPixels().getPixel(0, 0)) + " " + Integer.toHexString(texture.getPixels().getPixel(1, 0));
    }

    private static byte[] png(int... argb) {
        // Builds a single-row image whose width equals the number of colours, with one ARGB pixel
        // each.
        BufferedImage image = new BufferedImage(argb.length, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, argb.length, 1, argb, 0, argb.length);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException failure) {
            // ImageIO.write declares IOException, so it is rethrown unchecked to keep png usable
            // in expressions.
            throw new UncheckedIOException(failure);
        }
    }

    /** The frame's buffers as the host sees them: the quads drawn into each render type. */
    private static final class Frame implements MultiBufferSource {
        /**
         * Insertion order keeps the render types in the order they were first asked for, so the
         * printed frame reads in drawing order.
         */
        final Map<RenderType, List<BakedQuad>> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Repeated requests for one type share its list, so every quad drawn under that type
            // lands together.
            List<BakedQuad> quads = drawn.computeIfAbsent(renderType, type -> new ArrayList<>());
            // Only the quad is recorded; pose, colour, light and overlay are dropped.
            return (pose, quad, red, green, blue, alpha, light, overlay) -> quads.add(quad);
        }

        @Override public String toString() { return drawn.toString(); }
    }

    private VisualRuns() {}
}
