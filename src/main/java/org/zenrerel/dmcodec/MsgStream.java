package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

public final class MsgStream {
    public MsgStream(String message) {
    }

    public SemaBuffer messageBuffer() {
        return new SemaBuffer(0);
    }
}
