/*
 * Shader pair that samples u_Texture at a_UV and multiplies the texel by the per-vertex a_Colors
 * tint.
 */
package com.bravebex.common.framework.engine;

public class ColoredTextureShader extends BaseShader {

	@Override
	protected String getVertexShader() {
		return
			" uniform mat4 u_MVP;\n" +
			"attribute vec4 a_Position;\n" +
			"attribute vec4 a_Colors;\n" +
			"attribute vec2 a_UV;\n" +
			"varying vec2 texCoord;\n" +
			"varying vec4 tint;\n" +
			"void main() {\n" +
			"    tint = a_Colors;\n" +
			"    texCoord = a_UV;\n" +
			"    gl_Position = u_MVP * a_Position;\n" +
			"}";
	}

	@Override
	protected String getFragmentShader() {
		// Alpha is u_Alpha times texel alpha times tint alpha, so a tint of (1,1,1,1) with u_Alpha
		// 1 shows the texture unchanged, and u_Alpha 0.5 halves its alpha.
		return
			"precision mediump float;\n" +
			"uniform float u_Alpha;\n" +
			"uniform sampler2D u_Texture;\n" +
			"varying vec2 texCoord;\n" +
			"varying vec4 tint;\n" +
			"void main() {\n" +
			"   vec4 color = texture2D(u_Texture, texCoord);\n" +
			"   gl_FragColor = vec4(color.rgb*tint.rgb, u_Alpha*color.a*tint.a);\n" +
			"}";

	}

}
