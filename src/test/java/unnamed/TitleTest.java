/*
 * Checks the title menu: it opens at step 0 with cursor 1, UP cannot go below 1, DOWN stops at
 * entry 3, and FIRE there ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {

    @Test
    public void titleMenuMovesOverItsEntriesAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        MenuCanvas menu = (MenuCanvas) Phone.waitFor(MenuCanvas.class);
        Phone.paint();
        assertEquals(0, menu.step);
        assertEquals(1, menu.cursor);
        Phone.press(Canvas.UP);
        assertEquals(1, menu.cursor);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        assertEquals(3, menu.cursor);
        Phone.key(menu.getKeyCode(Canvas.FIRE));
        // Polls for up to 100 × 50 ms, about 5 s, until the emulator's current MIDlet is no longer
        // this one.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
