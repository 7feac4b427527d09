/*
 * Draws Mesh objects through GLES20, picking one of four built-in shaders from the mesh's flag
 * bits, or building a custom shader class the first time it is needed and caching it per class.
 * The shaders are built in create() and released in destroy(), so create() must run before the
 * first drawMesh. Frame code calls onNewFrame, then drawMesh for each mesh, then onFinishFrame.
 * drawMesh binds the mesh's vertex buffer, enables the position, color and UV attributes, binds
 * the textures, sets the MVP and alpha uniforms, and then lets bindParameters push the mesh's
 * named values into the shader's custom parameters before drawing and disabling the attributes
 * again. debugMeshes counts the meshes actually drawn in each frame.
 */
package com.bravebex.common.framework.engine;

import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.utils.HLog;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Draws meshes with the built-in or a custom shader.
 */
public class GlEngine {
    /**
     * Type codes that bindParameters compares with ShaderParamItem.getType(), one GLES20 call per
     * code. A plain V suffix means a Java array read from getOffset(), and a VB suffix means an
     * NIO buffer read from its current position. Only distinct values matter, since the codes are
     * only compared for equality.
     */
    public static final int PARAM_UNIFORM_1F = 0;
    public static final int PARAM_UNIFORM_1FV = 1;
    public static final int PARAM_UNIFORM_1FVB = 2;
    public static final int PARAM_UNIFORM_1I = 3;
    public static final int PARAM_UNIFORM_1IV = 4;
    public static final int PARAM_UNIFORM_1IVB = 5;

    public static final int PARAM_UNIFORM_2FV = 7;
    public static final int PARAM_UNIFORM_2FVB = 8;

    public static final int PARAM_UNIFORM_2IV = 10;
    public static final int PARAM_UNIFORM_2IVB = 11;

    public static final int PARAM_UNIFORM_3FV = 12;
    public static final int PARAM_UNIFORM_3FVB = 13;

    public static final int PARAM_UNIFORM_3IV = 14;
    public static final int PARAM_UNIFORM_3IVB = 15;

    public static final int PARAM_UNIFORM_4FV = 16;
    public static final int PARAM_UNIFORM_4FVB = 17;
    public static final int PARAM_UNIFORM_4IV = 18;
    public static final int PARAM_UNIFORM_4IVB = 19;

    public static final int PARAM_UNIFORM_2MV = 20;
    public static final int PARAM_UNIFORM_2MVB = 21;

    public static final int PARAM_UNIFORM_3MV = 22;
    public static final int PARAM_UNIFORM_3MVB = 23;

    public static final int PARAM_UNIFORM_4MV = 24;
    public static final int PARAM_UNIFORM_4MVB = 25;

    /**
     * Attribute codes set one constant generic vertex attribute value through glVertexAttrib*, not
     * a per-vertex array.
     */
    public static final int PARAM_ATTRIBUTE_1F = 26;
    public static final int PARAM_ATTRIBUTE_1FV = 27;
    public static final int PARAM_ATTRIBUTE_1FVB = 28;

    public static final int PARAM_ATTRIBUTE_2FV = 29;
    public static final int PARAM_ATTRIBUTE_2FVB = 30;

    public static final int PARAM_ATTRIBUTE_3FV = 31;
    public static final int PARAM_ATTRIBUTE_3FVB = 32;

    public static final int PARAM_ATTRIBUTE_4FV = 33;
    public static final int PARAM_ATTRIBUTE_4FVB = 34;


    public static final int PARAM_TYPE_UNIFORM = 0;
    public static final int PARAM_TYPE_ATTRIBUTE = 1;


    /**
     * Bits ORed together in Mesh.getFlags(). For example FLAG_TEXTURE | FLAG_COLORS = 3 selects
     * coloredTextureShader, and FLAG_CUSTOM_SHADER overrides both.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_TEXTURE = 1;
    public static final int FLAG_COLORS = 1 << 1;
    public static final int FLAG_CUSTOM_SHADER = 1 << 2;
    public static final int FLAG_INDICES = 1 << 3;

    private static final String TAG = GlEngine.class.getSimpleName();
    private MultiTextureShader multiTextureShader;
    private TextureShader textureShader;
    private ColorsShader colorsShader;
    private ColoredTextureShader coloredTextureShader;
    /**
     * Reset by onNewFrame and incremented only when drawMesh reaches its draw call, so skipped
     * meshes are not counted.
     */
    private int debugMeshes = 0;
    private boolean showDebugInfo = false;

    /**
     * One instance per custom shader class, built on first use in drawMesh and reused for every
     * later mesh of that class. destroy() releases and forgets all of them, so a later draw builds
     * a fresh instance.
     */
    private HashMap<Class<? extends BaseShader>, BaseShader> shaderHashMap;

    /**
     * Only allocates the shader objects; nothing is built until create().
     */
    public GlEngine() {
        multiTextureShader = new MultiTextureShader();
        textureShader = new TextureShader();
        colorsShader = new ColorsShader();
        coloredTextureShader = new ColoredTextureShader();

        shaderHashMap = new HashMap<>();
    }

    public void create() {
        textureShader.build();
        multiTextureShader.build();
        colorsShader.build();
        coloredTextureShader.build();
    }

    /**
     * Releases the built-in shaders first, then every cached custom shader, and empties the cache.
     */
    public void destroy() {
        coloredTextureShader.destroy();
        multiTextureShader.destroy();
        textureShader.destroy();
        colorsShader.destroy();

        for (BaseShader shader : shaderHashMap.values()) {
            shader.destroy();
        }

        shaderHashMap.clear();
    }

    public void onNewFrame() {
        debugMeshes = 0;
    }

    public void onFinishFrame() {
        if (showDebugInfo) {
            HLog.d(TAG, "debugMeshes: " + debugMeshes);
        }
    }

    /**
     * Returns quietly when the mesh is not ready, no shader matches, the shader fails to bind, or
     * a textured mesh's textures are not ready.
     */
    public void drawMesh(@NonNull float[] modelViewProjection, @NonNull Mesh mesh) {
        if (!mesh.isReady()) {
            return;
        }

        final int flags = mesh.getFlags();
        final boolean hasTexture = (flags & FLAG_TEXTURE) != 0;
        final boolean hasColors = (flags & FLAG_COLORS) != 0;
        final boolean isCustomShader = (flags & FLAG_CUSTOM_SHADER) != 0;
        BaseShader shader = null;

        // The custom path tries the cache first, then reflection, which needs a no-argument
        // constructor that is not private. If newInstance fails, the exception is logged, shader
        // stays null and the mesh is skipped with a second log line.
        if (isCustomShader) {
            Class<? extends BaseShader> shaderClass = mesh.getShaderClass();

            if (shaderClass != null) {
                try {
                    shader = shaderHashMap.get(shaderClass);

                    if (shader == null) {
                        shader = shaderClass.newInstance();
                        shader.build();
                        shaderHashMap.put(shaderClass, shader);
                    }
                } catch (Exception e) {
                    HLog.e(TAG, e);
                }
            }

            if (shader == null) {
                HLog.e(TAG, "Can't create, find or build shader! " + shaderClass);
            }
        } else {
            // Built-in choice: texture with colors gives coloredTextureShader; texture alone gives
            // textureShader when UVs are 2 floats and multiTextureShader otherwise (say uvSize 3);
            // colors alone gives colorsShader. With neither flag, shader stays null and nothing is
            // drawn.
            if (hasTexture && hasColors) {
                shader = coloredTextureShader;
            } else if (hasTexture) {
                if (mesh.getUvSize() == 2) {
                    shader = textureShader;
                } else {
                    shader = multiTextureShader;
                }
            } else if (hasColors) {
                shader = colorsShader;
            }
        }

        // The order of the checks matters: bind() runs before the texture check, so a mesh whose
        // textures are not ready still leaves its shader bound but draws nothing.
        if (shader == null || !shader.bind() || hasTexture && !mesh.isTexturesReady()) {
            return;
        }

        final boolean hasIndices = (flags & FLAG_INDICES) != 0;

        // -1 marks that no color attribute was enabled, so the cleanup at the end skips disabling
        // it.
        int colorsParam;
        int attrPositionParam = shader.getAttrPositionId();
        colorsParam = -1;
        int bufferStride = mesh.getBufferStride();

        // All attributes read from this one interleaved buffer with the same byte stride. While it
        // is bound, the pointer values act as byte offsets into it, not as client memory.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.getBuffer(Mesh.BUFFER_TYPE_VERTICES));

        // Positions are always three floats per vertex.
        GLES20.glEnableVertexAttribArray(attrPositionParam);
        GLES20.glVertexAttribPointer(attrPositionParam, 3, GLES20.GL_FLOAT, false,
                bufferStride, mesh.getVerticesPointer());

        // Colors are four floats per vertex, at the mesh's own offset within each stride.
        if (hasColors) {
            colorsParam = shader.getAttrColorsId();
            GLES20.glEnableVertexAttribArray(colorsParam);
            GLES20.glVertexAttribPointer(colorsParam, 4, GLES20.GL_FLOAT, false,
                    bufferStride, mesh.getColorsPointer());
        }

        // Each UV set i feeds its own attribute. A shader that lacks the attribute for set i
        // returns a negative id, and that set is skipped, both here and in the cleanup.
        if (hasTexture) {
            int uvcount = mesh.getUvCount();

            for (int i = 0; i < uvcount; i++) {
                int id = shader.getAttrUVId(i);

                if (id >= 0) {
                    GLES20.glEnableVertexAttribArray(id);
                    GLES20.glVertexAttribPointer(id, mesh.getUvSize(), GLES20.GL_FLOAT, false,
                            bufferStride, mesh.getUvPointer(i));
                }
            }

            // Texture i goes to texture unit i, and the shader's i-th sampler is told that unit.
            // For i = 1 this activates GL_TEXTURE1, binds the texture to its target (such as
            // GL_TEXTURE_2D) and sets the sampler uniform to 1. A type of 0 or less leaves that
            // unit untouched.
            int[] types = mesh.getTextureTypes();
            int count = mesh.getTexturesCount();

            for (int i = 0; i < count; i++) {
                int type = types[i];

                if (type > 0) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                    GLES20.glBindTexture(type, mesh.getTextureId(i));
                    GLES20.glUniform1i(shader.getUnifTextureId(i), i);
                }
            }
        }

        // Sends one untransposed 4x4 matrix read from index 0, so modelViewProjection needs at
        // least 16 floats.
        GLES20.glUniformMatrix4fv(shader.getUnifMVPId(), 1, false, modelViewProjection, 0);
        GLES20.glUniform1f(shader.getUnifAlphaId(), mesh.getAlpha());

        // Custom parameters are applied after the built-in uniforms, so a custom entry that maps
        // to the same location as the MVP or alpha uniform overwrites it.
        ArrayList<ShaderParam> params = shader.getCustomParams();
        HashMap<String, ShaderParamItem> paramsList = mesh.getParamsList();

        bindParameters(params, paramsList);

        // Indices are unsigned shorts, so each index must be at most 65535. getIndicesOffset() is
        // a byte offset into the element buffer, which is unbound after the draw.
        if (hasIndices) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.getBuffer(Mesh.BUFFER_TYPE_INDICES));
            GLES20.glDrawElements(mesh.getDrawMode(), mesh.getIndicesCount(), GLES20.GL_UNSIGNED_SHORT,
                    mesh.getIndicesOffset());
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        } else {
            GLES20.glDrawArrays(mesh.getDrawMode(), 0, mesh.getVerticesCount());
        }

        // Restores the default array-buffer binding so the next mesh or caller does not read from
        // this mesh's buffer by accident.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Disables exactly the attributes enabled above, using the same negative-id skips, so
        // attribute state does not leak into the next mesh's draw.
        if (hasTexture) {
            int uvcount = mesh.getUvCount();

            for (int i = 0; i < uvcount; i++) {
                int id = shader.getAttrUVId(i);

                if (id >= 0) {
                    GLES20.glDisableVertexAttribArray(id);
                }
            }
        }

        if (colorsParam >= 0) {
            GLES20.glDisableVertexAttribArray(colorsParam);
        }
        if (attrPositionParam >= 0) {
            GLES20.glDisableVertexAttribArray(attrPositionParam);
        }
        debugMeshes += 1;
    }

    /**
     * Matches each of the shader's declared parameters by name against the mesh's map. A parameter
     * is skipped when its location is negative or the mesh has no item under that name. The item's
     * type code chooses the GL call, and the cast must fit the stored object. A mismatch, such as
     * an Integer under PARAM_UNIFORM_1F or a null object, throws, and the throw is logged for that
     * parameter alone before the loop goes on.
     */
    private void bindParameters(@Nullable ArrayList<ShaderParam> params,
                                @Nullable HashMap<String, ShaderParamItem> paramsMap) {
        if (params == null || paramsMap == null) {
            return;
        }

        if (params.isEmpty() || paramsMap.isEmpty()) {
            return;
        }

        for (ShaderParam param : params) {
            int paramId = param.getParamId();

            if (paramId < 0) {
                continue;
            }

            ShaderParamItem paramItem = paramsMap.get(param.getName());

            if (paramItem == null) {
                continue;
            }

            try {
                switch (paramItem.getType()) {
                    case PARAM_UNIFORM_1F:
                        // The cast unboxes a Float; any other boxed type throws
                        // ClassCastException.
                        GLES20.glUniform1f(paramId, (float) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_1FV:
                        // For vector uniforms, count is the number of vectors, not floats. For
                        // example, a 2FV item with count 3 and offset 4 reads floats 4 through 9
                        // of the array.
                        GLES20.glUniform1fv(paramId, paramItem.getCount(), (float[]) paramItem.getObject(),
                                paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_1FVB:
                        GLES20.glUniform1fv(paramId, paramItem.getCount(), (FloatBuffer) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_1I:
                        GLES20.glUniform1i(paramId, (int) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_1IV:
                        GLES20.glUniform1iv(paramId, paramItem.getCount(), (int[]) paramItem.getObject(),
                                paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_1IVB:
                        GLES20.glUniform1iv(paramId, paramItem.getCount(), (IntBuffer) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_2FV:
                        GLES20.glUniform2fv(paramId, paramItem.getCount(),
                                (float[]) paramItem.getObject(), paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_2FVB:
                        GLES20.glUniform2fv(paramId, paramItem.getCount(),
                                (FloatBuffer) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_2IV:
                        GLES20.glUniform2iv(paramId, paramItem.getCount(),
                                (int[]) paramItem.getObject(), paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_2IVB:
                        GLES20.glUniform2iv(paramId, paramItem.getCount(),
                                (IntBuffer) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_3FV:
                        GLES20.glUniform3fv(paramId, paramItem.getCount(),
                                (float[]) paramItem.getObject(), paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_3FVB:
                        GLES20.glUniform3fv(paramId, paramItem.getCount(),
                                (FloatBuffer) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_3IV:
                        GLES20.glUniform3iv(paramId, paramItem.getCount(),
                                (int[]) paramItem.getObject(), paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_3IVB:
                        GLES20.glUniform3iv(paramId, paramItem.getCount(),
                                (IntBuffer) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_4FV:
                        GLES20.glUniform4fv(paramId, paramItem.getCount(),
                                (float[]) paramItem.getObject(), paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_4FVB:
                        GLES20.glUniform4fv(paramId, paramItem.getCount(),
                                (FloatBuffer) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_4IV:
                        GLES20.glUniform4iv(paramId, paramItem.getCount(),
                                (int[]) paramItem.getObject(), paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_4IVB:
                        GLES20.glUniform4iv(paramId, paramItem.getCount(),
                                (IntBuffer) paramItem.getObject());
                        break;


                    // Matrix codes send count matrices. The OpenGL ES 2.0 standard rejects
                    // transpose = true with GL_INVALID_VALUE, so items meant to take effect must
                    // keep isTranspose() false.
                    case PARAM_UNIFORM_2MV:
                        GLES20.glUniformMatrix2fv(paramId, paramItem.getCount(),
                                paramItem.isTranspose(), (float[]) paramItem.getObject(),
                                paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_2MVB:
                        GLES20.glUniformMatrix2fv(paramId, paramItem.getCount(),
                                paramItem.isTranspose(), (FloatBuffer) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_3MV:
                        GLES20.glUniformMatrix3fv(paramId, paramItem.getCount(),
                                paramItem.isTranspose(), (float[]) paramItem.getObject(),
                                paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_3MVB:
                        GLES20.glUniformMatrix3fv(paramId, paramItem.getCount(),
                                paramItem.isTranspose(), (FloatBuffer) paramItem.getObject());
                        break;

                    case PARAM_UNIFORM_4MV:
                        GLES20.glUniformMatrix4fv(paramId, paramItem.getCount(),
                                paramItem.isTranspose(), (float[]) paramItem.getObject(),
                                paramItem.getOffset());
                        break;

                    case PARAM_UNIFORM_4MVB:
                        GLES20.glUniformMatrix4fv(paramId, paramItem.getCount(),
                                paramItem.isTranspose(), (FloatBuffer) paramItem.getObject());
                        break;


                    // These values are what a shader attribute reads while its vertex array is
                    // disabled.
                    case PARAM_ATTRIBUTE_1F:
                        GLES20.glVertexAttrib1f(paramId, (float) paramItem.getObject());
                        break;

                    case PARAM_ATTRIBUTE_1FV:
                        GLES20.glVertexAttrib1fv(paramId, (float[]) paramItem.getObject(),
                                paramItem.getOffset());
                        break;

                    case PARAM_ATTRIBUTE_1FVB:
                        GLES20.glVertexAttrib1fv(paramId, (FloatBuffer) paramItem.getObject());
                        break;


                    case PARAM_ATTRIBUTE_2FV:
                        GLES20.glVertexAttrib2fv(paramId, (float[]) paramItem.getObject(),
                                paramItem.getOffset());
                        break;

                    case PARAM_ATTRIBUTE_2FVB:
                        GLES20.glVertexAttrib2fv(paramId, (FloatBuffer) paramItem.getObject());
                        break;


                    case PARAM_ATTRIBUTE_3FV:
                        GLES20.glVertexAttrib3fv(paramId, (float[]) paramItem.getObject(),
                                paramItem.getOffset());
                        break;

                    case PARAM_ATTRIBUTE_3FVB:
                        GLES20.glVertexAttrib3fv(paramId, (FloatBuffer) paramItem.getObject());
                        break;


                    case PARAM_ATTRIBUTE_4FV:
                        GLES20.glVertexAttrib4fv(paramId, (float[]) paramItem.getObject(),
                                paramItem.getOffset());
                        break;

                    case PARAM_ATTRIBUTE_4FVB:
                        GLES20.glVertexAttrib4fv(paramId, (FloatBuffer) paramItem.getObject());
                        break;
                }
            } catch (Exception ex) {
                HLog.e(TAG, param.getName() + " " + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    /**
     * When true, onFinishFrame logs the number of meshes drawn in the frame.
     */
    public void setShowDebugInfo(boolean showDebugInfo) {
        this.showDebugInfo = showDebugInfo;
    }
}
