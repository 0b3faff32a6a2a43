/*
 * Checks that both empty-body frame types return a zero-length body, even though they are given a
 * non-empty unit.
 */
package app.frame;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmptyBodyFramesTest {
    @Test
    public void giveEmptyBody() {
        byte[] unit = {1, 2};
        // Both types are used through BaseFrame, so the check covers the inherited getBody path.
        for (BaseFrame frame : new BaseFrame[] {new EmptyBodyFrame(unit), new EmptyBodyPacket(unit)}) {
            assertArrayEquals(new byte[0], frame.getBody());
        }
    }
}
