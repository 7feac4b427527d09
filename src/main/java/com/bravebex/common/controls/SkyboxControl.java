/*
 * Draws a six-faced box textured from a single image laid out as a grid of three columns and two
 * rows, one cell per face. updateSize rebuilds the box's 24 vertices, UVs and indices from the
 * control's width, height and depth. In stereo mode onDraw draws nothing until both textures have
 * ids. It gives eye 1 the left texture and the other eyes the right texture, and holds eye 2 back
 * until another eye has drawn. Requests for a target alpha are held until the mesh has a loaded
 * texture.
 */
package com.bravebex.common.controls;

import android.support.annotation.NonNull;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;

public class SkyboxControl extends MeshControl {
    private SharedTexture leftTexture = null;
    private SharedTexture rightTexture = null;
    /**
     * Pending target alpha, or -1 when none is waiting for a texture.
     */
    private float requestTargetAlpha = -1;
    private boolean stereo = false;
    /**
     * Set after any draw by an eye other than 2; reset by init and setStereo.
     */
    private boolean firstTextureShown = false;
    private Mesh mesh = new Mesh();

    @Override
    public void init() {
        super.init();
        requestTargetAlpha = getControlAlpha();
        setMesh(mesh);
        firstTextureShown = false;
    }

    @Override
    public void dismiss() {
        leftTexture = null;
        mesh.setSharedTexture(null);
    }

    @Override
    public void updateSize() {
        super.updateSize();
        float width = getWidth();
        float height = getHeight();
        float depth = getDepth();

        // Each face gets its own four vertices, in the same corner order as its UVs below, so
        // faces that share a corner can map it to different cells of the image.
        mesh.setVertices(new float[] {
            // front
            0       , 0        , depth  ,  //0
            0       , height   , depth  ,  //1
            width   , 0        , depth  ,  //2
            width   , height   , depth  ,  //3
            // right
            width   , 0        , depth  ,  //2
            width   , height   , depth  ,  //3
            width   , 0        , 0      ,  //7
            width   , height   , 0      ,  //4
            // back
            width   , 0        , 0      ,  //7
            width   , height   , 0      ,  //4
            0       , 0        , 0      ,  //6
            0       , height   , 0      ,  //5
            // left
            0       , 0        , 0      ,  //6
            0       , height   , 0      ,  //5
            0       , 0        , depth  ,  //0
            0       , height   , depth  ,  //1
            // bottom
            width   , 0        , depth  ,  //2
            width   , 0        , 0      ,  //7
            0       , 0        , depth  ,  //0
            0       , 0        , 0      ,  //6
            // top
            0       , height   , depth,    //1
            0       , height   , 0,        //5
            width   , height   , depth,    //3
            width   , height   , 0         //4
        });

        // Moves each UV slightly inside its cell so that sampling at a cell edge does not pick up
        // pixels from the neighbouring face.
        final float delta = 0.0005f;

        // The top row (v from 0 to .5) holds front, right and back, and the bottom row (v from .5
        // to 1) holds left, bottom and top. For example, the front cell spans u from 0 to 1/3,
        // inset to .0005 through about .3328.
        mesh.setUV(new float[] {
            // front
            convert(0, 3) + delta,       delta, //t0
            convert(0, 3) + delta, .5f - delta,//t1
            convert(1, 3) - delta,       delta,//t2
            convert(1, 3) - delta,.5f - delta,//t3
            // right
            convert(1, 3) + delta,       delta, //t2
            convert(1, 3) + delta, .5f - delta,//t3
            convert(2, 3) - delta,       delta, //t7
            convert(2, 3) - delta, .5f - delta,//t4
            // back
            convert(2, 3) + delta,       delta, //t7
            convert(2, 3) + delta, .5f - delta,//t4
            convert(3, 3) - delta,       delta, //t6
            convert(3, 3) - delta, .5f - delta,//t5
            // left
            convert(0, 3) + delta, .5f + delta,//t6
            convert(0, 3) + delta, 1 - delta,  //t5
            convert(1, 3) - delta, .5f + delta,//t0
            convert(1, 3) - delta, 1 - delta,  //t1
            // bottom
            convert(2, 3) - delta, 1 - delta,  //t2
            convert(2, 3) - delta, .5f + delta,//t7
            convert(1, 3) + delta, 1 - delta,  //t0
            convert(1, 3) + delta, .5f + delta,//t6
            // top
            convert(2, 3) + delta, .5f + delta,//t1
            convert(2, 3) + delta, 1 - delta,  //t5
            convert(3, 3) - delta, .5f + delta,//t3
            convert(3, 3) - delta, 1 - delta   //t4
        });

        // Front, right, back and left follow one another directly, while bottom and top are joined
        // to the previous face by repeating 15,16 and 19,20.
        mesh.setIndices(new short[] {
            0,1,2,
            3,4,
            5,6,7,
            8,9,10,
            11,12,
            13,14,15,15,16,
            16,17,18,19,19,20,
            20,21,22,23
        });
    }

    public void setStereo(boolean stereo) {
        this.stereo = stereo;
        firstTextureShown = false;
    }

    @Override
    public void onDraw(@NonNull GlEngine engine, @NonNull float[] view, @NonNull float[] head, @NonNull float[] perspective, int eye) {
        if(stereo) {
            if (leftTexture == null || rightTexture == null) return;
            int leftId = leftTexture.getTextureId();
            int rightId = rightTexture.getTextureId();
            // eye 2 waits until the other eye has been drawn once
            if (leftId <= 0 || rightId <= 0 || eye == 2 && !firstTextureShown) return;
        }
        // Eye 1 always gets the left texture. The other eyes get the right one only in stereo mode
        // and once its id is at least 1; otherwise they fall back to the left.
        mesh.setSharedTexture(stereo && eye != 1 && rightTexture != null && rightTexture.getTextureId() >= 1 ? rightTexture : leftTexture);

        super.onDraw(engine, view, head, perspective, eye);
        // A requested alpha is applied once the mesh has a real texture id, then cleared so that
        // it reaches the parent only once.
        if(requestTargetAlpha >= 0 && mesh.getTextureId() > 0) {
            super.setTargetAlpha(requestTargetAlpha);
            requestTargetAlpha = -1;
        }

        if(eye != 2) firstTextureShown = true;
    }

    public void setSharedTexture(SharedTexture left, SharedTexture right) {
        this.leftTexture = left;
        this.rightTexture = right;
    }

    /**
     * Only records the value; onDraw passes it to the parent once a texture is available.
     */
    @Override
    public void setTargetAlpha(float value) {
        requestTargetAlpha = value;
    }

    /**
     * Returns a fraction of a grid span; for example, convert(2, 3) is about .667.
     */
    private float convert(int value, int normal) {
        return value / (float)normal;
    }
}
