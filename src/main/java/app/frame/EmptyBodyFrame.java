/*
 * Frame holding only the unit id passed to BaseFrame, with a body encoded from an empty string.
 */
package app.frame;

/**
 * 空包体数据帧
 */
public final class EmptyBodyFrame extends BaseFrame {

    public EmptyBodyFrame(byte[] mUnitId) {
        super(mUnitId);
    }

    @Override
    public final byte[] getBody() {
        return TextCodec.toBytes("");
    }

}
