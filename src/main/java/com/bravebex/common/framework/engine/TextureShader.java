/*
 * Supplies GLSL source for drawing an ordinary 2D texture through BaseShader. The vertex stage
 * transforms a_Position by u_MVP and forwards a_UV. The fragment stage keeps the sampled RGB and
 * multiplies the texel alpha by u_Alpha.
 */
package com.bravebex.common.framework.engine;

public class TextureShader extends BaseShader {

    @Override
    protected String getVertexShader() {
        return " uniform mat4 u_MVP;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_UV;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "    texCoord = a_UV;\n" +
                "    gl_Position = u_MVP * a_Position;\n" +
                "}";
    }

    @Override
    protected String getFragmentShader() {
        // Unlike the OES variant, this one needs no extension and samples a regular sampler2D.
        return "precision mediump float;\n" +
                "uniform float u_Alpha;\n" +
                "uniform sampler2D u_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "   vec4 color = texture2D(u_Texture, texCoord);\n" +
                "   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n" +
                "}";
    }
}
