/*
 * Supplies GLSL source for drawing an external OES texture, such as a SurfaceTexture stream, on a
 * mesh, transformed by u_MVP and faded by u_Alpha.
 */
package com.bravebex.browser.components

import com.bravebex.common.framework.engine.BaseShader

class BrowserOESShader : BaseShader() {
    override fun getVertexShader(): String {
        return " uniform mat4 u_MVP;\n" +
                "attribute vec4 a_Position;\n" +
                "attribute vec2 a_UV;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "    texCoord = a_UV;\n" +
                "    gl_Position = u_MVP * a_Position;\n" +
                "}"
    }

    /**
     * Each sample is swizzled with .bgra, which swaps red and blue. A fully transparent texel is
     * replaced with opaque white before u_Alpha scales the alpha, so empty regions show as white
     * rather than see-through.
     */
    override fun getFragmentShader(): String {
        return "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform float u_Alpha;\n" +
                "uniform samplerExternalOES u_Texture;\n" +
                "varying vec2 texCoord;\n" +
                "void main() {\n" +
                "   vec4 color = texture2D(u_Texture, texCoord).bgra;\n" +
                "   if(color.a==0.0)color = vec4(1.0, 1.0, 1.0, 1.0);\n" +
                "   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n" +
                "}"
    }
}
