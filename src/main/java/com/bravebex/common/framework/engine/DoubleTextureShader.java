/*
 * Draws a textured surface split at a horizontal texture coordinate: fragments left of u_Progress
 * sample u_Texture2 and the rest sample u_Texture, with alpha scaled by u_Alpha.
 */
package com.bravebex.common.framework.engine;

public class DoubleTextureShader extends BaseShader {

	public static final String PROGRESS_PARAM = "u_Progress";

	/**
	 * Registering here, before build runs, lets build look up the location of u_Progress.
	 */
	public DoubleTextureShader(){
		// 0 = uniform parameter
		registerParam(PROGRESS_PARAM, GlEngine.PARAM_TYPE_UNIFORM);
	}

	@Override
	protected String getVertexShader() {
		return
			"uniform mat4 u_MVP;\n" +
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
		// With u_Progress 0.3, texCoord.x 0.2 shows u_Texture2 and 0.5 shows u_Texture; 0 shows
		// only u_Texture, and a value above 1 shows only u_Texture2.
		return
			"precision mediump float;\n" +
			"uniform float u_Alpha;\n" +
			"uniform sampler2D u_Texture, u_Texture2;\n" +
			"uniform float u_Progress;\n" +
			"varying vec2 texCoord;\n" +
			"void main() {\n" +
			"   vec4 color;\n" +
			"   if(texCoord.x >= u_Progress)\n" +
			"       color = texture2D(u_Texture, texCoord);\n" +
			"   else\n" +
			"       color = texture2D(u_Texture2, texCoord);\n" +
			"   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n" +
			"}";

	}

}
