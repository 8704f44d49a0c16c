package com.talsatia.astralrepository.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class AstralViewBobbingTest {
    @Test
    void eachPassUndoesItsOwnBobOnTheMatricesTheGameGoesOnChanging() {
        Matrix4f modelView = new Matrix4f().rotateY(0.4f).translate(0f, -1.6f, 0f);
        Matrix4f world = new Matrix4f().perspective(1.2f, 1.5f, 0.05f, 256f);
        AstralViewBobbing.beginWorld();
        Matrix4f worldBack = bob(modelView, world, 0.03f, -0.02f, 0.04f);

        Matrix4f hand = new Matrix4f();
        AstralViewBobbing.beginHand();
        assertTrue(AstralViewBobbing.compensation().equals(new Matrix4f(), 1e-6f));
        bob(modelView, hand, -0.01f, -0.05f, -0.06f);
        AstralViewBobbing.endHand();
        assertTrue(AstralViewBobbing.compensation().equals(worldBack, 1e-6f));
        AstralViewBobbing.endWorld();
        assertTrue(AstralViewBobbing.compensation().equals(new Matrix4f(), 1e-6f));
    }

    /** Bobs the pose in place between the two hooks; the compensation then maps the bobbed view back. */
    private static Matrix4f bob(Matrix4f modelView, Matrix4f pose, float x, float y, float roll) {
        Matrix4f unbobbed = new Matrix4f(modelView).mul(pose);
        AstralViewBobbing.beforeBob(modelView, pose);
        pose.translate(x, y, 0f).rotateZ(roll);
        AstralViewBobbing.afterBob(modelView, pose);
        Matrix4f back = AstralViewBobbing.compensation();
        assertTrue(back.mul(new Matrix4f(modelView).mul(pose), new Matrix4f()).equals(unbobbed, 1e-5f));
        assertFalse(back.equals(new Matrix4f(), 1e-4f));
        return back;
    }
}
