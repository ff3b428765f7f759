/*
 * Pairs a type string, fixed and non-null from construction, with a cmd string that stays null
 * until setCmd and can change later.
 */
package com.dalravik.edit.iseven.entity;

import kotlin.jvm.internal.Intrinsics;

public final class TransformTypeModel {
    private String cmd;
    private final String type;

    public TransformTypeModel( String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.type = type;
    }

    public final String getCmd() {
        return this.cmd;
    }

    public final String getType() {
        return this.type;
    }

    public final void setCmd(String cmd) {
        this.cmd = cmd;
    }

}
