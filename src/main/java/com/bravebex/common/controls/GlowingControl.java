/*
 * Draws a rectangle whose interior is transparent and whose edges fade from a tint colour at an
 * inner line to nothing at the outer edge. init wires a mesh to the nested GlowingShader and
 * pushes the colour, border and padding uniforms. updateSize rebuilds the rectangle geometry and
 * sends its size, and the border setters push new values only when they differ. The shader places
 * each fragment by its local position against a band whose width is border minus padding.
 */
package com.bravebex.common.controls;

import android.support.annotation.NonNull;

import com.bravebex.common.framework.engine.BaseShader;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;

public class GlowingControl extends MeshControl {

    /**
     * Together with padding this sets the glow band width, border - padding, which is 2.15 local
     * units with these defaults.
     */
    private float border = 2.25f;
    private float padding = 0.1f;
    /**
     * Sent as u_Color in init; the shader draws any colour with a channel at or below 0.05 as
     * white.
     */
    private float[] tintColor = new float[] {1f, 1f, 1f};

    private Mesh mesh = new Mesh();
    private MeshBuilder meshBuilder = new MeshBuilder(mesh);

    @Override
    public void init() {
        super.init();
        meshBuilder.set(false, false);
        mesh.setShader(GlowingShader.class);
        setColorParam(tintColor);
        setBorderParam(border);
        setPaddingParam(padding);
        setMesh(mesh);
    }

    @Override
    public void dismiss() {
        // Drops the shared texture reference before the base teardown.
        mesh.setSharedTexture(null);
        super.dismiss();
    }

    /**
     * Geometry and u_Size change together, because the shader finds its edges by comparing vertex
     * positions with u_Size; a new size array is sent on each call.
     */
    @Override
    public void updateSize() {
        super.updateSize();
        meshBuilder.setSize(getWidth(), getHeight()).buildRectangle();
        setSizeParam(new float[]{getWidth(), getHeight()});
    }

    public float getBorder() {
        return border;
    }


    /**
     * Pushes the uniform only on a real change.
     */
    public void setBorder(final float border) {
        if (this.border != border) {
            this.border = border;
            setBorderParam(border);
        }
    }

    /**
     * Also sets the border, so one call updates both terms of the band width.
     */
    public void setPadding(final float border, final float padding) {
        setBorder(border);
        if (this.padding != padding) {
            this.padding = padding;
            setPaddingParam(padding);
        }
    }

    private void setColorParam(final float[] color) {
        mesh.setParam("u_Color", GlEngine.PARAM_UNIFORM_3FV, color);
    }

    private void setBorderParam(final float border) {
        mesh.setParam("u_Border", GlEngine.PARAM_UNIFORM_1F, Float.valueOf(border));
    }

    private void setPaddingParam(final float padding) {
        mesh.setParam("u_ScreenPadding", GlEngine.PARAM_UNIFORM_1F, Float.valueOf(padding));
    }

    private void setSizeParam(@NonNull final float[] size) {
        // Sends one vec2 read from index 0 of the array.
        mesh.setParam("u_Size", GlEngine.PARAM_UNIFORM_2FV, 1, size, 0);
    }

    /**
     * Registers the four names set through the mesh above as uniform parameters.
     */
    public static class GlowingShader extends BaseShader {
        public GlowingShader() {
            super();
            registerParam("u_Size", GlEngine.PARAM_TYPE_UNIFORM);
            registerParam("u_Color", GlEngine.PARAM_TYPE_UNIFORM);
            registerParam("u_Border", GlEngine.PARAM_TYPE_UNIFORM);
            registerParam("u_ScreenPadding", GlEngine.PARAM_TYPE_UNIFORM);
        }

        @Override
        protected String getVertexShader() {
            // Passes the untransformed xy position on, so the fragment shader measures edges in
            // the same units as u_Size.
            return "" +
                    "uniform mat4 u_MVP;\n" +
                    "attribute vec4 a_Position;\n" +
                    "varying vec2 v_CurrentPosition;\n" +
                    "void main() {\n" +
                    "    v_CurrentPosition = a_Position.xy;" +
                    "    gl_Position = u_MVP * a_Position;\n" +
                    "}";
        }

        @Override
        protected String getFragmentShader() {
            // Fragments inside the inset rectangle are fully transparent. Side strips fade
            // linearly from the tint at alpha 0.7 on the inner line to alpha 0 at the outer edge,
            // and corners fade by distance from the inner corner point. Example: with a band of
            // 2.15, a fragment at x=1 in the left strip gets t = 1/2.15 ≈ 0.47, so rgb is about
            // 0.47 times the tint and alpha about 0.33. The final branch covers the top strip,
            // where y lies above u_Size.y minus the band.
            return "" +
                    "precision mediump float;\n" +
                    "uniform vec2 u_Size;\n" +
                    "varying vec2 v_CurrentPosition;\n" +
                    "uniform vec3 u_Color;\n" +
                    "uniform float u_Border;\n" +
                    "uniform float u_ScreenPadding;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec4 black = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                    "    vec4 color;\n" +
                    "    if (u_Color.r > 0.05 && u_Color.g > 0.05 && u_Color.b > 0.05) {\n" +
                    "        color = vec4(u_Color, 0.7);\n" +
                    "    } else {\n" +
                    "        color = vec4(1.0, 1.0, 1.0, 0.7);\n" +
                    "    }\n" +
                    "    float bloomBorder = u_Border - u_ScreenPadding;\n" +
                    "    if (v_CurrentPosition.x > bloomBorder && v_CurrentPosition.x < (u_Size.x - bloomBorder) " +
                    "&& v_CurrentPosition.y > bloomBorder && v_CurrentPosition.y < (u_Size.y - bloomBorder)) {\n" +
                    "        gl_FragColor = black;\n" +
                    "        return;\n" +
                    "    }\n" +
                    "    if (v_CurrentPosition.x > (u_Size.x - bloomBorder)) {\n" +
                    "     if (v_CurrentPosition.y > (u_Size.y - bloomBorder)) {\n" +
                    "         float currRadius = length(v_CurrentPosition - (u_Size - bloomBorder));\n" +
                    "         gl_FragColor = mix(color, black, currRadius / bloomBorder);\n" +
                    "     } else if (v_CurrentPosition.y < bloomBorder){\n" +
                    "         float currRadius = length(vec2( v_CurrentPosition.x - (u_Size.x - bloomBorder), bloomBorder - v_CurrentPosition.y));\n" +
                    "         gl_FragColor = mix(color, black, currRadius / bloomBorder);\n" +
                    "     } else {\n" +
                    "        gl_FragColor = mix(black, color, (u_Size.x - v_CurrentPosition.x) / bloomBorder);\n" +
                    "     }\n" +
                    "    } else if(v_CurrentPosition.x < bloomBorder) {" +
                    "      if (v_CurrentPosition.y > (u_Size.y - bloomBorder)) {" +
                    "           float currRadius = length(vec2(bloomBorder - v_CurrentPosition.x, v_CurrentPosition.y - (u_Size.y - bloomBorder)));\n" +
                    "           gl_FragColor = mix(color, black, currRadius / bloomBorder);\n" +
                    "      } else if (v_CurrentPosition.y < bloomBorder) {\n" +
                    "         float currRadius = length(bloomBorder - v_CurrentPosition);\n" +
                    "         gl_FragColor = mix(color, black, currRadius / bloomBorder);\n" +
                    "      } else {\n" +
                    "        gl_FragColor = mix(black, color, v_CurrentPosition.x / bloomBorder);\n" +
                    "      }\n" +
                    "    } else if (v_CurrentPosition.y < bloomBorder) {\n" +
                    "        gl_FragColor = mix(black, color, v_CurrentPosition.y / bloomBorder);\n" +
                    "    } else {\n" +
                    "        gl_FragColor = mix(black, color, (u_Size.y - abs(v_CurrentPosition.y)) / bloomBorder);\n" +
                    "    }" +
                    "}";
        }
    }
}
