/*
 * Checks that AstralViewBobbing gives each render pass a compensation matrix that maps the bobbed
 * view back to the unbobbed one. The pass named "world after hand" must reuse the world pass's
 * matrix, and once the frame ends the compensation reads back as identity.
 */
package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class AstralViewBobbingTest {
    @Test
    void eachPassUndoesItsOwnBobOnTheMatricesTheGameGoesOnChanging() {
        // The model-view matrix is rotated and lowered rather than left as identity, so the
        // compensation is tested on a matrix the game has already changed.
        Matrix4f modelView = RenderSystem.getModelViewMatrix().identity().rotateY(0.4f).translate(0f, -1.6f, 0f);
        Matrix4f projection = new Matrix4f().perspective(1.2f, 1.5f, 0.05f, 256f);
        Map<String, Matrix4f> compensation = new HashMap<>();
        // The callback runs once per pass, reads the compensation current during that pass and
        // records it under the pass's name.
        GameRenderer renderer = new GameRenderer(projection, (pass, poses) -> {
            Matrix4f back = AstralViewBobbing.compensation();
            compensation.put(pass, back);
            // This pass is only recorded; the check after the frame compares it with the world
            // pass.
            if (pass.equals("world after hand")) return;
            // What the pass draws with: the bobbed view, which the compensation maps back to the unbobbed one.
            Matrix4f unbobbed = new Matrix4f(modelView).mul(pass.equals("world") ? projection : new Matrix4f());
            // Compensation times the bobbed model-view times the pose must match the unbobbed
            // value within 1e-5. The world pass includes the projection, and other passes use an
            // identity matrix.
            assertTrue(back.mul(new Matrix4f(modelView).mul(poses.last().pose()), new Matrix4f()).equals(unbobbed, 1e-5f));
            // With a nonzero bob the compensation must differ from identity, so the check above
            // cannot pass trivially.
            assertFalse(back.equals(new Matrix4f(), 1e-4f));
        });
        // A nonzero walked distance and bob make the renderer apply a bob in this frame.
        renderer.walked = 0.3f;
        renderer.bob = 0.05f;
        renderer.renderLevel(0f, 0L, new PoseStack());
        assertTrue(compensation.get("world after hand").equals(compensation.get("world"), 1e-6f));
        // Outside a frame, the compensation is identity again.
        assertTrue(AstralViewBobbing.compensation().equals(new Matrix4f(), 1e-6f));
    }
}
