/*
 * A flat rectangle that blends two textures through DoubleTextureShader using the u_Progress
 * uniform. It is sized by width and height only. Textures created by setImageBitmap are owned and
 * deleted on replacement or dismiss, while textures passed to setSharedTexture are only bound to
 * mesh slots 0 and 1.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.DoubleTextureShader;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;

public class DoubleImageControl
    extends MeshControl {

    private float progress = 0f;

    private SharedTexture sharedTexture1 = null;
    private SharedTexture sharedTexture2 = null;

    private Mesh mesh = new Mesh();
    private MeshBuilder meshBuilder = new MeshBuilder(mesh);

    @Override
    public void init() {
        super.init();
        meshBuilder.set(true, false);

        mesh.setShader(DoubleTextureShader.class);

        // Sends the initial progress, since setProgress skips values equal to the field and would
        // otherwise never send 0.
        setProgressParam(progress);

        setMesh(mesh);
    }

    @Override
    public void dismiss() {
        // Only owned textures are deleted. The slots are cleared afterwards either way.
        if(sharedTexture1 != null) {
            sharedTexture1.deleteTexture();
            sharedTexture1 = null;
        }

        if(sharedTexture2 != null) {
            sharedTexture2.deleteTexture();
            sharedTexture2 = null;
        }

        mesh.setSharedTexture(0, null);
        mesh.setSharedTexture(1, null);
        super.dismiss();
    }

    @Override
    public void updateSize() {
        super.updateSize();
        // Depth is not passed, unlike the curved variants.
        meshBuilder
            .setSize(getWidth(), getHeight())
            .buildRectangle();
    }

    /**
     * These textures are not recorded as owned, so dismiss will not delete them.
     */
    public void setSharedTexture(SharedTexture sharedTexture1, SharedTexture sharedTexture2) {
        mesh.setSharedTexture(0, sharedTexture1);
        mesh.setSharedTexture(1, sharedTexture2);
    }

    /**
     * The old owned pair is deleted before the new one is created. The recycle flags go to
     * SharedTexture.setBitmap unchanged.
     */
    public void setImageBitmap(Bitmap bitmap1, boolean needRecycle1, Bitmap bitmap2, boolean needRecycle2) {
        if(sharedTexture1 != null) {
            sharedTexture1.deleteTexture();
            sharedTexture1 = null;
        }
        if(sharedTexture2 != null) {
            sharedTexture2.deleteTexture();
            sharedTexture2 = null;
        }
        sharedTexture1 = new SharedTexture();
        sharedTexture1.setBitmap(bitmap1, needRecycle1);
        mesh.setSharedTexture(0, sharedTexture1);

        sharedTexture2 = new SharedTexture();
        sharedTexture2.setBitmap(bitmap2, needRecycle2);
        mesh.setSharedTexture(1, sharedTexture2);
    }

    public void setImageBitmap(Bitmap bitmap1, Bitmap bitmap2) {
        setImageBitmap(bitmap1, true, bitmap2, true);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // An unchanged value does not reset the uniform.
        if(this.progress != progress) {
            this.progress = progress;
            setProgressParam(progress);
        }
    }

    private void setProgressParam(float progress) {
        mesh.setParam("u_Progress", GlEngine.PARAM_UNIFORM_1F, progress);
    }

}
