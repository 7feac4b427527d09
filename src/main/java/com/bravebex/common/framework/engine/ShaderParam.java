/*
 * Holds a shader parameter's name and int type, both fixed at construction, plus an id that
 * callers assign later through setParamId.
 */
package com.bravebex.common.framework.engine;

class ShaderParam {
    private final String name;
    private final int type;
    private int paramId;

    ShaderParam(final String name, final int type) {
        this.name = name;
        this.type = type;
    }

    int getParamId() {
        return paramId;
    }

    void setParamId(final int paramId) {
        this.paramId = paramId;
    }

    String getName() {
        return name;
    }

    int getType() {
        return type;
    }
}
