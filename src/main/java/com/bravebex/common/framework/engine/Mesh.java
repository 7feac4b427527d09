/*
 * Mesh keeps geometry on the CPU side (XYZ positions, up to four UV channels, RGBA colors and
 * 16-bit indices) and, when update() runs, uploads it to GL buffer objects: one interleaved vertex
 * buffer and an optional element buffer. Setters only store array references and raise dirty
 * flags, so no GL call happens until update(), which like every GLES20 call needs a current GL
 * context on the calling thread. update() also recomputes the feature bitmask, the byte offsets
 * and the stride that the renderer reads back through the getters. Per-channel textures and named
 * shader parameters are held here for the renderer as well.
 */
package com.bravebex.common.framework.engine;

import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.components.SharedTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

public class Mesh {

    /**
     * Byte sizes used when allocating direct buffers and when turning float counts into the byte
     * offsets and stride GL expects.
     */
    public static final int BYTES_PER_FLOAT = 4;
    public static final int BYTES_PER_SHORT = 2;
    public static final int FLOATS_PER_VERTEX = 3;// XYZ, ignore W for our purposes
    public static final int FLOATS_PER_UV = 2;
    public static final int FLOATS_PER_COLOR = 4;   //RGBA
    public static final int SHORTS_PER_INDEX = 2;

    /**
     * Slots in the buffers array, also accepted by getBuffer.
     */
    public static final int BUFFER_TYPE_VERTICES = 0;
    public static final int BUFFER_TYPE_INDICES = 1;

    private String name = null;
    private float[] vertices = null;
    private short[] indices = null;
    private float[] colors = null;
    private float[][] uvs = null;
    /**
     * One past the highest UV channel ever assigned; it never shrinks.
     */
    private int uvsCount = 0;
    /**
     * Floats per UV entry per vertex; setUvSize only allows 2 or 3.
     */
    private int uvSize = 2;
    private int drawType = GLES20.GL_STATIC_DRAW;
    private int drawMode = GLES20.GL_TRIANGLE_STRIP;
    private float alpha = 1;
    /**
     * GL buffer names, where 0 means no buffer is allocated for that slot.
     */
    private int[] buffers = new int[2];
    private int verticesCount = 0;
    private int indicesOffset = 0;
    private int indicesCount = 0;
    private SharedTexture[] sharedTextures = null;
    /**
     * GL texture target per channel; a value of 0 or less marks the channel unused, and channel 0
     * starts as 2D.
     */
    private int[] textureType = {GLES20.GL_TEXTURE_2D, 0, 0, 0};
    private int texturesCount = 1;

    private int flags = 0;

    /**
     * Dirty flags raised by the setters and cleared by update(), which rebuilds only the affected
     * buffers.
     */
    private boolean verticesChanged = false;
    private boolean colorsChanged = false;
    private boolean uvChanged = false;
    private boolean indicesChanged = false;
    private boolean ready = false;

    /**
     * Byte offset of each UV channel inside one interleaved vertex, or -1 for a channel never laid
     * out.
     */
    private int[] uvPointers = null;
    private int colorsPointer = -1;
    private int bufferStride = 0;

    private Class<? extends BaseShader> shaderClass = null;
    private HashMap<String, ShaderParamItem> paramsList = null;

    public void update() {
        // Starts from the stored flags with the custom-shader bit recomputed; the result is only
        // written back when some buffer was rebuilt.
        int flags = this.flags & ~GlEngine.FLAG_CUSTOM_SHADER;

        // 4: custom shader
        if (shaderClass != null) {
            flags |= GlEngine.FLAG_CUSTOM_SHADER;
        }

        boolean changed = false;
        int index;

        if (indicesChanged) {
            ready = false;
            changed = true;

            indicesChanged = false;
            flags &= ~GlEngine.FLAG_INDICES;

            // Clearing the indices releases the element buffer, so drawing falls back to plain
            // vertex order.
            if (indices == null) {
                if (buffers[BUFFER_TYPE_INDICES] > 0) {
                    GLES20.glDeleteBuffers(1, buffers, BUFFER_TYPE_INDICES);

                    buffers[BUFFER_TYPE_INDICES] = 0;
                }
            } else {
                if (buffers[BUFFER_TYPE_INDICES] <= 0) {
                    GLES20.glGenBuffers(1, buffers, BUFFER_TYPE_INDICES);
                }

                // GL reads from native memory, so the data goes through a direct buffer in native
                // byte order.
                final ShortBuffer indicesDataBuffer = ByteBuffer
                        .allocateDirect(indices.length * SHORTS_PER_INDEX).order(ByteOrder.nativeOrder())
                        .asShortBuffer();

                indicesDataBuffer.put(indices).position(0);

                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[BUFFER_TYPE_INDICES]);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indicesDataBuffer.capacity() * SHORTS_PER_INDEX, indicesDataBuffer, GLES20.GL_STATIC_DRAW);
                // Unbinding leaves no element buffer bound for the GL code that follows.
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

                // 8: index buffer
                flags |= GlEngine.FLAG_INDICES;
            }
        }

        // Positions, UVs and colors share one interleaved buffer, so a change to any of them
        // rebuilds the whole buffer.
        if (verticesChanged || uvChanged || colorsChanged) {
            ready = false;
            changed = true;

            verticesChanged = false;
            uvChanged = false;
            colorsChanged = false;

            flags &= ~(GlEngine.FLAG_TEXTURE | GlEngine.FLAG_COLORS);
            boolean hasUV = uvs != null;
            boolean hasColors = colors != null;

            // 1: uv data
            if (hasUV) {
                flags |= GlEngine.FLAG_TEXTURE;
            }

            // 2: color data
            if (hasColors) {
                flags |= GlEngine.FLAG_COLORS;
            }

            boolean destroyVertexBuffer = true;

            if (vertices != null) {
                destroyVertexBuffer = false;
                // Trailing floats that do not fill a full XYZ are ignored, e.g. 14 floats give 4
                // vertices.
                verticesCount = vertices.length / FLOATS_PER_VERTEX;

                if (buffers[BUFFER_TYPE_VERTICES] <= 0) {
                    GLES20.glGenBuffers(1, buffers, BUFFER_TYPE_VERTICES);
                }

                int floatsPerVertex = FLOATS_PER_VERTEX;
                int dataSize = vertices.length;

                if (hasColors) {
                    floatsPerVertex += FLOATS_PER_COLOR;
                    dataSize += colors.length;
                }

                if (hasUV) {
                    if (uvPointers == null) {
                        uvPointers = new int[]{-1, -1, -1, -1};
                    }

                    index = 0;
                    int offset = 0;

                    // Null channels take no space and get no new pointer. Example with uvSize 2
                    // and channels 0 and 2 set: channel 0 sits at (0+3)*4 = 12 bytes, channel 2 at
                    // (2+3)*4 = 20 bytes, and offset ends at 4 floats.
                    for (float[] uv : uvs) {
                        if (uv != null) {
                            dataSize += uv.length;

                            uvPointers[index] = (offset + FLOATS_PER_VERTEX) * BYTES_PER_FLOAT;

                            offset += uvSize;
                        }

                        index++;
                    }

                    floatsPerVertex += offset;
                }

                // dataSize is the sum of all source array lengths, so every array is expected to
                // hold exactly one entry per vertex.
                FloatBuffer vertexDataBuffer = ByteBuffer
                        .allocateDirect(dataSize * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())
                        .asFloatBuffer();

                int c = 0;
                int uc = 0;
                int cc = 0;

                // colors are stored after the position and all uv channels
                if (hasColors) {
                    // Example with one UV channel of size 2 plus colors: floatsPerVertex is 3+4+2
                    // = 9, so colors start at (9-4)*4 = 20 bytes and the stride is 36 bytes.
                    colorsPointer = (floatsPerVertex - FLOATS_PER_COLOR) * BYTES_PER_FLOAT;
                } else {
                    colorsPointer = -1;
                }

                bufferStride = floatsPerVertex * BYTES_PER_FLOAT;

                // Each vertex is written as XYZ, then uvSize floats from every non-null channel in
                // channel order, then RGBA. uc advances once per vertex because all channels share
                // the same per-vertex index.
                for (index = 0; index < verticesCount; index++) {
                    vertexDataBuffer.put(vertices[c++]);
                    vertexDataBuffer.put(vertices[c++]);
                    vertexDataBuffer.put(vertices[c++]);

                    if (hasUV) {
                        for (float[] uv : uvs) {
                            if (uv != null) {
                                vertexDataBuffer.put(uv[uc]);
                                vertexDataBuffer.put(uv[uc + 1]);

                                if (uvSize == 3) {
                                    vertexDataBuffer.put(uv[uc + 2]);
                                }
                            }
                        }

                        uc += uvSize;
                    }

                    if (hasColors) {
                        vertexDataBuffer.put(colors[cc++]);
                        vertexDataBuffer.put(colors[cc++]);
                        vertexDataBuffer.put(colors[cc++]);
                        vertexDataBuffer.put(colors[cc++]);
                    }
                }

                vertexDataBuffer.position(0);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[BUFFER_TYPE_VERTICES]);
                // drawType is passed as the usage hint, GL_STATIC_DRAW unless setDrawType changed
                // it.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexDataBuffer.capacity() * BYTES_PER_FLOAT, vertexDataBuffer, drawType);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }

            // With no vertices the vertex buffer is released, which also leaves the mesh not
            // ready.
            if ((destroyVertexBuffer) && (buffers[BUFFER_TYPE_VERTICES] > 0)) {
                GLES20.glDeleteBuffers(1, buffers, BUFFER_TYPE_VERTICES);

                buffers[BUFFER_TYPE_VERTICES] = 0;
            }
        }

        if (changed) {
            // Ready means the element buffer exists exactly when indices exist and a vertex buffer
            // exists; e.g. indices set but vertices null gives false.
            ready = ((indices == null) == (buffers[BUFFER_TYPE_INDICES] <= 0)) && (buffers[BUFFER_TYPE_VERTICES] > 0);
            this.flags = flags;
        }
    }

    public int getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isReady() {
        return this.ready;
    }

    public int getVerticesCount() {
        return verticesCount;
    }

    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    public int getDrawMode() {
        return drawMode;
    }

    public float[] getVertices() {
        return vertices;
    }

    public void setVertices(float[] vertices) {
        this.vertices = vertices;
        this.verticesChanged = true;
    }

    public short[] getIndices() {
        return indices;
    }

    public void setIndices(short[] indices) {
        this.indices = indices;
        this.indicesChanged = true;
    }

    public float[] getColors() {
        return colors;
    }

    public void setColors(float[] colors) {
        this.colors = colors;
        this.colorsChanged = true;
    }

    public float[] getUV() {
        return uvs[0];
    }

    public float[] getUV(int chanel) {
        return uvs[chanel];
    }

    public int getUvSize() {
        return uvSize;
    }

    public void setUvSize(int size) {
        // Any size other than 3 falls back to 2.
        this.uvSize = size == 3 ? 3 : 2;
    }

    /**
     * Writes channel 0 and makes uvsCount at least 1 without lowering a higher count.
     */
    public void setUV(float[] uv) {
        if (uvs == null) {
            uvs = new float[4][];
        }

        uvs[0] = uv;

        if (uvsCount == 0) {
            uvsCount = 1;
        }

        this.uvChanged = true;
    }

    /**
     * The channel indexes a four-slot array, so only 0 to 3 are accepted.
     */
    public void setUV(int chanel, float[] uv) {
        if (uvs == null) {
            uvs = new float[4][];
        }

        uvs[chanel] = uv;

        if (chanel >= uvsCount) {
            uvsCount = chanel + 1;
        }

        this.uvChanged = true;
    }

    public int getUvCount() {
        return uvsCount;
    }

    public int getDrawType() {
        return drawType;
    }

    public void setDrawType(int drawType) {
        this.drawType = drawType;
    }

    /**
     * Deletes the GL buffers, so it needs the GL context, and resets data and draw settings to
     * their defaults.
     */
    public void destroy() {
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i] > 0) {
                GLES20.glDeleteBuffers(1, buffers, i);
                buffers[i] = 0;
            }
        }

        this.name = null;
        this.vertices = null;
        this.indices = null;
        this.colors = null;
        this.uvs = null;

        this.drawType = GLES20.GL_STATIC_DRAW;
        this.drawMode = GLES20.GL_TRIANGLE_STRIP;
        this.alpha = 1;

        this.verticesCount = 0;
        this.indicesCount = 0;

        this.flags = 0;
        this.ready = false;
    }

    public int getTextureId() {
        return getTextureId(0);
    }

    public int getTextureId(int chanel) {
        final SharedTexture sharedTexture = getSharedTexture(chanel);

        return sharedTexture != null ? sharedTexture.getTextureId() : -1;
    }

    public SharedTexture getSharedTexture() {
        return getSharedTexture(0);
    }

    public SharedTexture getSharedTexture(int chanel) {
        // Out-of-range channels or an unset texture array give null instead of throwing, which
        // getTextureId turns into -1.
        return (sharedTextures != null && chanel >= 0 && chanel <= 3) ? sharedTextures[chanel] : null;
    }

    public void setSharedTexture(@Nullable SharedTexture sharedTexture) {
        setSharedTexture(0, sharedTexture);
    }

    /**
     * Attaching a texture to a channel with no type enables it as a 2D target, which also raises
     * texturesCount.
     */
    public void setSharedTexture(int chanel, @Nullable SharedTexture sharedTexture) {
        if (sharedTextures == null) {
            sharedTextures = new SharedTexture[4];
        }

        sharedTextures[chanel] = sharedTexture;

        if (textureType[chanel] <= 0) {
            setTextureType(chanel, GLES20.GL_TEXTURE_2D);
        }
    }

    public void setTextureType(int type) {
        textureType[0] = type;
    }

    public void setTextureType(int chanel, int type) {
        textureType[chanel] = type;

        // texturesCount only grows, and only for a positive type, so clearing a type leaves the
        // count unchanged.
        if (chanel >= texturesCount && type > 0) {
            texturesCount = chanel + 1;
        }
    }

    public int getTexturesCount() {
        return texturesCount;
    }

    public int getTextureType() {
        return textureType[0];
    }

    public int getTextureType(int chanel) {
        return textureType[chanel];
    }

    public int[] getTextureTypes() {
        return textureType;
    }

    public int getBuffer(int type) {
        return buffers[type];
    }

    public float getAlpha() {
        return alpha;
    }

    int getIndicesCount() {
        // An explicit count wins; otherwise the full index array is drawn, or nothing when there
        // are no indices.
        return indicesCount > 0 ? indicesCount : indices == null ? 0 : indices.length;
    }

    int getIndicesOffset() {
        return indicesOffset > 0 ? indicesOffset : 0;
    }

    public void setIndicesOffset(int indicesOffset) {
        // Stored in bytes because GL takes a byte offset into the element buffer, e.g. starting at
        // index 6 stores 12.
        this.indicesOffset = indicesOffset * BYTES_PER_SHORT;
    }

    public void setIndicesCount(int indicesCount) {
        this.indicesCount = indicesCount;
    }

    public int getVerticesPointer() {
        // Positions are always the first three floats of each interleaved vertex.
        return 0;
    }

    public int getUvPointer() {
        return uvPointers != null ? uvPointers[0] : 0;
    }

    public int getUvPointer(int chanel) {
        return uvPointers == null ? 0 : uvPointers[chanel];
    }

    public int getColorsPointer() {
        return colorsPointer;
    }

    public int getBufferStride() {
        return bufferStride;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean hasTexture() {
        return (flags & GlEngine.FLAG_TEXTURE) != 0;
    }

    public boolean isTextureWaiting() {
        return hasTexture() && !isTexturesReady();
    }

    /**
     * A channel counts as ready when it is unused (type of 0 or less) or its shared texture
     * reports an id of 0 or more.
     */
    public boolean isTexturesReady() {
        return (textureType[0] <= 0 || getTextureId(0) >= 0)
                && (textureType[1] <= 0 || getTextureId(1) >= 0)
                && (textureType[2] <= 0 || getTextureId(2) >= 0)
                && (textureType[3] <= 0 || getTextureId(3) >= 0);
    }

    public void setShader(@Nullable Class<? extends BaseShader> shaderClass) {
        this.shaderClass = shaderClass;
    }

    public Class<? extends BaseShader> getShaderClass() {
        return shaderClass;
    }

    /**
     * An existing parameter of the same name is updated in place rather than replaced, so the map
     * holds one item per name.
     */
    public void setParam(@NonNull String name, int type, int count, boolean transpose, @NonNull Object object, int offset) {
        if (paramsList == null) {
            paramsList = new HashMap<>();
        } else {
            ShaderParamItem item = paramsList.get(name);

            if (item != null) {
                item.set(type, count, transpose, object, offset);

                return;
            }
        }

        paramsList.put(name, new ShaderParamItem(type, count, transpose, object, offset));
    }

    public void setParam(@NonNull String name, int type, @NonNull Object object) {
        // A single value with transpose on and offset 0.
        setParam(name, type, 1, true, object, 0);
    }

    public void setParam(@NonNull String name, int type, int count, @NonNull Object object, int offset) {
        // Same as the full form with transpose on.
        setParam(name, type, count, true, object, offset);
    }

    HashMap<String, ShaderParamItem> getParamsList() {
        return paramsList;
    }

}
