/*
 * Packet that is also a BaseFrame, holding only a unit id, with a body encoded from an empty
 * string.
 */
package app.frame;

/**
 * 空包体数据包
 */
public final class EmptyBodyPacket extends BaseFrame {

    public EmptyBodyPacket(byte[] mUnitId) {
        super(mUnitId);
    }

    @Override
    public final byte[] getBody() {
        return TextCodec.toBytes("");
    }

}
