/*
 * Builds the canvas and emulator only on the first startApp, loading the BIOS, starting the
 * emulator and then loading the game image. Later startApp calls only clear the shared paused flag
 * and show the canvas, and pauseApp only sets that flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MicroVisionMIDlet extends MIDlet {
    public static boolean frameSkip = false;
    public static MicroCanvas canvas = null;
    Emulator emulator = null;

    protected final void startApp() {
        if (null == emulator) {
            canvas = new MicroCanvas();
            emulator = new Emulator();
            emulator.loadBiosFromResource("/bios.rom");
            emulator.start();
            emulator.getGame("/game.rom");
        }
        Emulator.paused = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
        Emulator.paused = true;
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
