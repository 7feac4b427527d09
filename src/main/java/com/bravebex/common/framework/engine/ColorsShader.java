/*
 * Untextured shader pair: each vertex's a_Colors is interpolated across the primitive and drawn as
 * is, with only its alpha scaled by u_Alpha, so alpha 0.8 with u_Alpha 0.5 gives 0.4.
 */
package com.bravebex.common.framework.engine;

public class ColorsShader extends BaseShader {

	@Override
	protected String getVertexShader() {
		return
			" uniform mat4 u_MVP;\n" +
			"attribute vec4 a_Position;\n" +
			"attribute vec4 a_Colors;\n" +
			"varying vec4 color;\n"+
			"void main() {\n" +
			"    color = a_Colors;\n" +
			"    gl_Position = u_MVP * a_Position;\n" +
			"}";
	}

	@Override
	protected String getFragmentShader() {
		return
			"precision mediump float;\n" +
			"uniform float u_Alpha;\n" +
			"varying vec4 color;\n" +
			"void main() {\n" +
			"   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n" +
			"}";

	}

}
