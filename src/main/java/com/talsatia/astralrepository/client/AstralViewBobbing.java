package com.talsatia.astralrepository.client;

import org.joml.Matrix4f;

/**
 * View-bobbing compensation. The game's world and hand passes each bob their view once; this keeps,
 * for each pass, the matrix that takes the bobbed view back to the unbobbed one, so the astral plane
 * can hold still while the view bobs. The hand pass runs inside the world pass.
 */
public final class AstralViewBobbing {
    private static final Matrix4f worldCompensation = new Matrix4f();
    private static final Matrix4f handCompensation = new Matrix4f();
    private static final Matrix4f unbobbed = new Matrix4f();
    private static boolean inWorld;
    private static boolean inHand;

    private AstralViewBobbing() {}

    public static void beginWorld() {
        inWorld = true;
        worldCompensation.identity();
    }

    public static void endWorld() {
        inWorld = false;
    }

    public static void beginHand() {
        inHand = true;
        handCompensation.identity();
    }

    public static void endHand() {
        inHand = false;
    }

    /** The view just before the bob: the model-view matrix applied after the pose. */
    public static void beforeBob(Matrix4f modelView, Matrix4f pose) {
        // The game goes on to change these very matrices, so they are copied.
        modelView.mul(pose, unbobbed);
    }

    /** The view just after the bob; the current pass keeps what undoes the change. */
    public static void afterBob(Matrix4f modelView, Matrix4f pose) {
        if (!inWorld && !inHand) return;
        final var bobbed = modelView.mul(pose, new Matrix4f());
        unbobbed.mul(bobbed.invert(), inHand ? handCompensation : worldCompensation);
    }

    /** What undoes the bob of the pass being drawn; identity outside the passes or without a bob. */
    static Matrix4f compensation() {
        if (inHand) return new Matrix4f(handCompensation);
        return inWorld ? new Matrix4f(worldCompensation) : new Matrix4f();
    }
}
