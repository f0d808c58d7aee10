package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import sango.Sango;

/** Starts the real MIDlet in MicroEmulator's headless host and drives its current canvas as the phone would. */
final class Phone {

    static Sango midlet;

    static synchronized Sango start() throws Exception {
        if (midlet == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "sango.Sango" });
                }
            });
            host.setDaemon(true);
            host.start();
            // the MIDlet's own thread must make its Display first: Display.getDisplay is not thread-safe
            for (int i = 0; i < 600 && (midlet == null || MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() == null
                    || Display.getDisplay(midlet).getCurrent() == null); i++) {
                Thread.sleep(50);
                if (MIDletBridge.getCurrentMIDlet() instanceof Sango) {
                    midlet = (Sango) MIDletBridge.getCurrentMIDlet();
                }
            }
        }
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the current screen is of the given class. */
    static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 200 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return current();
    }

    /** Presses the key of a game action (Canvas.UP, FIRE, ...) on the current canvas, then paints it. */
    static void press(int gameAction) throws Exception {
        Canvas c = (Canvas) current();
        key(c.getKeyCode(gameAction));
        paint();
    }

    /** Presses a key code (-7 is the right soft key) on the current canvas. */
    static void key(int keyCode) throws Exception {
        call("keyPressed", int.class, Integer.valueOf(keyCode));
    }

    static void paint() throws Exception {
        call("paint", Graphics.class, Image.createImage(176, 208).getGraphics());
    }

    private static void call(String name, Class type, Object arg) throws Exception {
        Object target = current(); // the screen may change while the method is looked up
        for (Class k = target.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod(name, new Class[] { type });
                m.setAccessible(true);
                m.invoke(target, new Object[] { arg });
                return;
            } catch (NoSuchMethodException e) {
            }
        }
    }
}
