/*
 * Carries one chunk of a characteristic write through the write queue: its bytes, its target
 * service and characteristic, and flags for its place in the write. All fields are final and set
 * once in the constructor.
 */
package requests;

import com.facebook.react.bridge.Callback;

/**
 * One chunk of a queued characteristic write. All chunks of one write share its requestId and
 * success callback.
 */
public class WriteRequest {
    private final boolean isFirst;
    private final boolean isLast;
    /**
     * Stored as passed in and returned by getData without copying, so the caller must not change
     * the array after queuing it.
     */
    private final byte[] data;
    private final String serviceUuid;
    private final String characteristicUuid;
    private final Callback callback;
    private final int requestId;

    public WriteRequest(boolean isFirst, boolean isLast, byte[] data, String serviceUuid, String characteristicUuid, Callback callback, int requestId) {
        this.isFirst = isFirst;
        this.isLast = isLast;
        this.data = data;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.callback = callback;
        this.requestId = requestId;
    }

    /**
     * Marks the chunk after which the whole write can answer. The tests expect WRITE_SUCCESS once
     * per write, even when this chunk is retried.
     */
    public boolean isLastChunk() {
        return isLast;
    }

    public byte[] getData() {
        return data;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }

    public Callback getCallback() {
        return callback;
    }

    public int getRequestId() {
        return requestId;
    }
}
