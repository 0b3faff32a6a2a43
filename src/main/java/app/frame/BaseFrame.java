package app.frame;

/**
 * A frame addressed to one unit: it keeps the unit id, and subclasses supply the body.
 */
public abstract class BaseFrame {

    public final byte[] unitId;

    public BaseFrame(byte[] unitId) {
        this.unitId = unitId;
    }

    public abstract byte[] getBody();
}
