/*
 * Supplies GLSL source for drawing from up to four textures: the vertex shader passes a three-part
 * UV through, and the fragment shader picks a texture from its third part and scales alpha by
 * u_Alpha.
 */
package com.bravebex.common.framework.engine;

public class MultiTextureShader extends BaseShader {
	@Override
	protected String getVertexShader(){
		return 			" uniform mat4 u_MVP;\n" +
						"attribute vec4 a_Position;\n" +
						"attribute vec3 a_UV;\n" +
						"varying vec3 texCoord;\n" +
						"void main() {\n" +
						"    texCoord = a_UV;\n" +
						"    gl_Position = u_MVP * a_Position;\n" +
						"}";

	}
	
	@Override
	protected String getFragmentShader(){
		// z at or below 0 picks u_Texture, up to 1 u_Texture2, up to 2 u_Texture3, and above 2
		// u_Texture4; z is interpolated, so a primitive whose vertices differ in z can mix
		// textures.
		return 		"precision mediump float;\n" +
						"uniform float u_Alpha;\n" +
						"uniform sampler2D u_Texture;\n" +
						"uniform sampler2D u_Texture2;\n" +
						"uniform sampler2D u_Texture3;\n" +
						"uniform sampler2D u_Texture4;\n" +
						"varying vec3 texCoord;\n" +
						"void main() {\n" +
						"   vec4 color;\n" +
						"  if(texCoord.z>2.0) color = texture2D(u_Texture4, texCoord.xy);\n"+
						"  else if(texCoord.z>1.0) color = texture2D(u_Texture3, texCoord.xy);\n"+
						"  else if(texCoord.z>0.0) color = texture2D(u_Texture2, texCoord.xy);\n"+
						"  else color = texture2D(u_Texture, texCoord.xy);\n"+
						"   gl_FragColor = vec4(color.rgb, u_Alpha*color.a);\n" +
						"}";

	}
}
