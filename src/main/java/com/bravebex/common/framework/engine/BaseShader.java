/*
 * Compiles and links a GLSL program from the vertex and fragment source a subclass supplies, then
 * caches the locations of a fixed set of attribute and uniform names and of any custom parameters
 * registered beforehand. Callers run build on a thread with a current GL context, then bind before
 * drawing and read the cached locations to feed data. destroy releases the program.
 */
package com.bravebex.common.framework.engine;

import android.opengl.GLES20;
import android.support.annotation.NonNull;

import com.bravebex.common.opengl.GLUtils;

import java.util.ArrayList;

public abstract class BaseShader {
	
	protected int shaderId = -1;
	protected int attrPositionId = -1;
	/**
	 * Four channels indexed by name suffix: slot 0 is a_UV or u_Texture, slot 1 is a_UV2 or
	 * u_Texture2, and so on; -1 means not found or not built.
	 */
	protected int[] attrUVId = {-1, -1, -1, -1};
	protected int[] unifTextureId = {-1, -1, -1, -1};
	protected int attrColorsId = -1;
	protected int unifMVPId = -1;
	protected int unifAlphaId = -1;

	private ArrayList<ShaderParam> customParams = null;

	protected abstract String getFragmentShader();
	protected abstract String getVertexShader();

	public void build() {
		shaderId = GLES20.glCreateProgram();
		int vertexShader = GLUtils.loadGLShader(GLES20.GL_VERTEX_SHADER, getVertexShader());
		int fragmentShader = GLUtils.loadGLShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader());
		GLES20.glAttachShader(shaderId, vertexShader);
		GLES20.glAttachShader(shaderId, fragmentShader);
		GLES20.glLinkProgram(shaderId);
		// Shaders attached to the program can be flagged for deletion right away; GL frees them
		// once the program is deleted.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);

		// GL returns -1 for a name the program doesn't declare or that the compiler drops as
		// unused, so a subclass need not use every standard name.
		attrUVId[0] = GLES20.glGetAttribLocation(shaderId, "a_UV");
		attrUVId[1] = GLES20.glGetAttribLocation(shaderId, "a_UV2");
		attrUVId[2] = GLES20.glGetAttribLocation(shaderId, "a_UV3");
		attrUVId[3] = GLES20.glGetAttribLocation(shaderId, "a_UV4");

		attrPositionId = GLES20.glGetAttribLocation(shaderId, "a_Position");
		attrColorsId = GLES20.glGetAttribLocation(shaderId, "a_Colors");
		unifMVPId = GLES20.glGetUniformLocation(shaderId, "u_MVP");
		unifAlphaId = GLES20.glGetUniformLocation(shaderId, "u_Alpha");
		unifTextureId[0] = GLES20.glGetUniformLocation(shaderId, "u_Texture");
		unifTextureId[1] = GLES20.glGetUniformLocation(shaderId, "u_Texture2");
		unifTextureId[2] = GLES20.glGetUniformLocation(shaderId, "u_Texture3");
		unifTextureId[3] = GLES20.glGetUniformLocation(shaderId, "u_Texture4");

		// Only params registered before this call get a location; later ones are not looked up
		// unless build runs again.
		if (customParams != null) {
			int type;
			for (ShaderParam param : customParams) {
				type = param.getType();
				// 0 = uniform, 1 = attribute
				if (type == GlEngine.PARAM_TYPE_UNIFORM) {
					param.setParamId(GLES20.glGetUniformLocation(shaderId, param.getName()));
				} else if (type == GlEngine.PARAM_TYPE_ATTRIBUTE) {
					param.setParamId(GLES20.glGetAttribLocation(shaderId, param.getName()));
				}
			}
		}
	}

	/**
	 * Returns false only when the id is negative, so calling this before build has no GL effect.
	 */
	public boolean bind() {
		if (shaderId >= 0) {
			GLES20.glUseProgram(shaderId);
			return true;
		}

		return false;
	}

	public void destroy() {
		if (shaderId > 0) {
			GLES20.glDeleteProgram(shaderId);
			shaderId = -1;
		}
	}

	public int getShaderId() {
		return shaderId;
	}

	public int getAttrUVId() {
		return attrUVId[0];
	}

	/**
	 * Channels outside 0 to 3 return -1, the same value GL uses for a missing location.
	 */
	public int getAttrUVId(int chanel) {
		if (chanel >= 0 && chanel < 4)
			return attrUVId[chanel];
		else
			return -1;
	}

	public int getAttrPositionId() {
		return attrPositionId;
	}

	public int getUnifTextureId() {
		return unifTextureId[0];
	}

	public int getUnifTextureId(int chanel) {
		if (chanel >= 0 && chanel < 4)
			return unifTextureId[chanel];
		else
			return -1;
	}

	public int getAttrColorsId() {
		return attrColorsId;
	}

	public int getUnifMVPId() {
		return unifMVPId;
	}

	public int getUnifAlphaId() {
		return unifAlphaId;
	}

	/**
	 * Types other than 0 and 1 are silently ignored; register before build so the location gets
	 * resolved.
	 */
	public void registerParam(@NonNull String name, int type) {
		if (type < 0 || type >= 2) {
			return;
		}

		if (customParams == null) {
			customParams = new ArrayList<>();
		}

		customParams.add(new ShaderParam(name, type));
	}

	/**
	 * Returns the internal list itself, or null when nothing was registered.
	 */
	public ArrayList<ShaderParam> getCustomParams() {
		return customParams;
	}
}
