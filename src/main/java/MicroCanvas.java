/*
 * Shows the emulator's frame buffer full screen and turns key events into controller input; the
 * static controllers field must be set before any key arrives. The right soft key, -7, only
 * toggles frame skipping and never reaches the controllers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class MicroCanvas extends Canvas {
    public static CanvasDevice controllers = null;

    MicroCanvas() {
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        // A 272x208 buffer with scan length 272 is drawn at the top left, without alpha.
        g.drawRGB(LcdDisplay.frameBuffer, 0, 272, 0, 0, 272, 208, false);
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            // The right soft key toggles frame skipping
            MicroVisionMIDlet.frameSkip = !MicroVisionMIDlet.frameSkip;
        } else {
            // -6 goes with game action 0, so setKey treats it as the keypad fire bit.
            controllers.setKey(keyCode, keyCode == -6 ? 0 : getGameAction(keyCode), true);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode != -7) {
            controllers.setKey(keyCode, keyCode == -6 ? 0 : getGameAction(keyCode), false);
        }
    }
}
