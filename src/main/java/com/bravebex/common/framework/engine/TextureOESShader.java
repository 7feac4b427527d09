/*
 * Supplies GLSL source for drawing an external OES texture, the kind that receives camera or video
 * frames through an EGL image. The vertex stage moves a_Position by u_MVP and passes a_UV on. The
 * fragment stage samples the texture and scales its alpha by u_Alpha.
 */
package com.bravebex.common.framework.engine;

public class TextureOESShader extends BaseShader {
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
        // GLSL ES requires the #extension directive before any non-preprocessor token, so it must
        // stay ahead of the precision line. It is what makes samplerExternalOES available.
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform float u_Alpha;\n" +
                "uniform samplerExternalOES u_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "   vec4 color = texture2D(u_Texture, texCoord);\n" +
                "   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n" +
                "}";
    }
}
