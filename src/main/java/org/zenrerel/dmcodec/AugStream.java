package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

public final class AugStream {
    public AugStream(SemaBuffer message) {
    }

    public void augment() {
    }

    public SemaBuffer augmentedBuffer() {
        return new SemaBuffer(0);
    }
}
