/*
 * Holds one shader parameter as five values: a type code, a count, the value object, an offset and
 * a transpose flag. The constructor and set() assign all five in one call, so set() lets a caller
 * reuse an instance for a new parameter instead of allocating one. Each field also has its own
 * getter and setter.
 */
package com.bravebex.common.framework.engine;

class ShaderParamItem {
    private int type;
    private int count;
    private Object object;
    private int offset;
    /**
     * The false default is always overwritten, because the constructor assigns transpose from its
     * argument.
     */
    private boolean transpose = false;

    ShaderParamItem(final int type, final int count, boolean transpose, final Object value, final int offset) {
        this.type = type;
        this.count = count;
        object = value;
        this.offset = offset;
        this.transpose = transpose;
    }

    void set(final int type, final int count, boolean transpose, final Object value, final int offset) {
        this.type = type;
        this.count = count;
        object = value;
        this.offset = offset;
        this.transpose = transpose;
    }

    public int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    Object getObject() {
        return object;
    }

    void setObject(Object object) {
        this.object = object;
    }

    int getOffset() {
        return offset;
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    boolean isTranspose() {
        return transpose;
    }

    void setTranspose(boolean transpose) {
        this.transpose = transpose;
    }
}
