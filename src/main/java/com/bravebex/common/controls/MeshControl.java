/*
 * A control that draws one Mesh through the GL engine each frame with the control's alpha. Drawing
 * is skipped while the mesh waits for its texture, and also when the control's visibility test for
 * that sub-screen reports the control invisible. The mesh it holds is destroyed on dismiss;
 * replacing it destroys the old one only when asked.
 */
package com.bravebex.common.controls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;

public class MeshControl extends Control {

    private Mesh mesh = null;

    public MeshControl() {
    }

    @Override
    public void dismiss() {
        if (mesh != null) {
            // The base dismiss runs only after the current mesh is destroyed.
            mesh.destroy();
        }

        super.dismiss();
    }

    @Override
    public void onDraw(
            @NonNull final GlEngine glEngine,
            @NonNull final float[] matrix,
            @NonNull final float[] headView,
            @NonNull final float[] perspective,
            final int subScreen
    ) {
        super.onDraw(glEngine, matrix, headView, perspective, subScreen);

        // Nothing is drawn while the mesh's texture is still waiting.
        if (mesh != null && isVisible() && !mesh.isTextureWaiting()) {
            mesh.update();

            calcModelViewProjection(matrix, perspective, subScreen);
            // The model-view-projection matrix is computed first, because the visibility test for
            // the sub-screen reads it.
            if (getVisibilityTestResult(subScreen) != VISIBILITY_INVISIBLE) {
                mesh.setAlpha(getAlpha());
                glEngine.drawMesh(modelViewProjection, mesh);
            }
        }
    }

    public Mesh getMesh() {
        return mesh;
    }

    public void setMesh(@Nullable final Mesh mesh) {
        setMesh(mesh, false);
    }

    /**
     * When this is false, the old mesh is left alive and the caller stays responsible for it.
     */
    public void setMesh(@Nullable final Mesh mesh, final boolean destroy_old_mesh) {
        if (this.mesh != mesh) {
            if (destroy_old_mesh) {
                destroyMesh();
            }

            this.mesh = mesh;
        }
    }

    private void destroyMesh() {
        if (mesh != null) {
            mesh.destroy();
        }
    }
}
