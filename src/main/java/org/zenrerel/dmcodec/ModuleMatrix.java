package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

public final class ModuleMatrix {
    public ModuleMatrix(SemaBuffer codewords) {
    }

    public SemaBuffer decoratedMatrix() {
        return new SemaBuffer(0);
    }
}
