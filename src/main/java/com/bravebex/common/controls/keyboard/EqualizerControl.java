/*
 * Draws a control as a textured quad that shows one of two sprites from the same texture, choosing
 * per pixel by distance from the quad's centre, so a central disc of the active sprite grows with
 * a power level. init installs the shader, the base UV set and the initial value; setSprites
 * stores the sprite pair and shares their texture; updateSize copies their geometry and UVs into
 * the mesh. setPowerValue maps a raw level to the 0..1 uniform the fragment shader compares
 * against.
 */
package com.bravebex.common.controls.keyboard;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.MeshControl;
import com.bravebex.common.framework.engine.BaseShader;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.utils.HLog;

public class EqualizerControl extends MeshControl {

    private static final String TAG = EqualizerControl.class.getSimpleName();

    private Mesh mesh = new Mesh();
    private Sprite normalSprite = null;
    private Sprite activeSprite = null;

    private float powerValue = 0f;
    private float maxPowerValue = 10f;

    @Override
    public void init() {
        super.init();

        mesh.setShader(EqualizerShader.class);
        // UV set 0 spans the unit square, giving the fragment shader a position relative to the
        // quad that is independent of the sprites' own texture regions.
        mesh.setUV(0, new float[] {
           0f, 0f,
           1f, 0f,
           0f, 1f,
           1f, 1f
        });
        setMesh(mesh);
        setValueParam(powerValue);
    }

    @Override
    public void updateSize() {
        super.updateSize();

        // Nothing is copied into the mesh until both sprites are set.
        if (normalSprite != null && activeSprite != null) {
            final float width = getWidth();
            final float height = getHeight();

            normalSprite.setSize(width, height);
            activeSprite.setSize(width, height);

            // UV set 1 carries the normal sprite's region and set 2 the active sprite's, matching
            // a_UV2 and a_UV3 in the vertex shader.
            mesh.setVertices(normalSprite.getVertices());
            mesh.setUV(1, normalSprite.getUV());
            mesh.setUV(2, activeSprite.getUV());
        }
    }



    @Override
    public void dismiss() {

        mesh.setSharedTexture(null);
        normalSprite = null;
        activeSprite = null;

        super.dismiss();
    }

    public void setSprites(Sprite normalSprite, Sprite activeSprite) {
        // The shader samples a single u_Texture, so both sprites must share one texture; otherwise
        // the call only logs and keeps the previous sprites.
        if (normalSprite != null && activeSprite != null && normalSprite.equalsTexture(activeSprite)) {
            // New Sprite instances are built from the arguments, so the resizing in updateSize
            // acts on these instances rather than on the caller's.
            this.normalSprite = new Sprite(normalSprite);
            this.activeSprite = new Sprite(activeSprite);
            mesh.setSharedTexture(this.normalSprite.getSharedTexture());

            invalidateSize();

        } else {
            HLog.e(TAG, "Sprites is null or SharedTextures is not equals!");
        }
    }


    public void setPowerValue(float powerValue) {
        // The maximum only grows, so later levels are scaled against the largest level seen so
        // far, starting from 10.
        this.maxPowerValue = Math.max(this.maxPowerValue, powerValue);

        final float minMumLevel = 0.2f;
        // Maps the level onto 0.2..1 and clamps it. With max 10 and level 5, the result is 0.2 +
        // 0.5 * 0.8 = 0.6; level 0 gives 0.2; level 20 raises max to 20 and gives 1.0; level -10
        // gives -0.6, which is clamped to 0.
        this.powerValue = Math.max(0, Math.min(1, minMumLevel + (powerValue / this.maxPowerValue) * (1f - minMumLevel)));

        setValueParam(this.powerValue);
    }

    private void setValueParam(float value) {
        mesh.setParam("u_Value", GlEngine.PARAM_UNIFORM_1F, value);
    }



    public static class EqualizerShader extends BaseShader {

        public EqualizerShader() {
            registerParam("u_Value", GlEngine.PARAM_TYPE_UNIFORM);
        }

        @Override
        protected String getVertexShader() {
            return  "uniform mat4 u_MVP;\n" +
                    "attribute vec4 a_Position;\n" +
                    "attribute vec2 a_UV;\n" +
                    "attribute vec2 a_UV2;\n" +
                    "attribute vec2 a_UV3;\n" +
                    "varying vec2 texCoord;\n" +
                    "varying vec2 texCoord1;\n" +
                    "varying vec2 texCoord2;\n" +
                    "void main() {\n" +
                    "    texCoord = a_UV;\n" +
                    "    texCoord1 = a_UV2;\n" +
                    "    texCoord2 = a_UV3;\n" +
                    "    gl_Position = u_MVP * a_Position;\n" +
                    "}";
        }

        @Override
        protected String getFragmentShader() {

            return "precision mediump float;\n" +
                    "uniform float u_Value;\n" +
                    "uniform sampler2D u_Texture;\n" +
                    "varying vec2 texCoord;\n" +
                    "varying vec2 texCoord1;\n" +
                    "varying vec2 texCoord2;\n" +
                    "void main() {\n" +
                    "   gl_FragColor = texture2D(u_Texture, (distance(vec2(0.5, 0.5), texCoord) * 2.0 > u_Value)?texCoord1:texCoord2);\n" +
                    "}";
        }

    }
}
