import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The MIDlet in MicroEmulator's Headless host, on a cartridge that draws what controller 1 reads
public class MicroVisionMIDletTest {
    static final byte[] CARTRIDGE = {
        0x55, (byte) 0xAA, 0, 0, 0, 0, 0, 0, 0, 0, 0x2F, (byte) 0x80,  // header, start at 0x802F
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  // RST jumps, unused
        (byte) 0xC3, 0x24, (byte) 0x80,                   // NMI: jp 0x8024
        (byte) 0xE5, 0x2A, 0x00, 0x70, 0x23, 0x22, 0x00, 0x70, (byte) 0xE1, (byte) 0xED, 0x45,
                                                          // push hl; (0x7000) += 1; pop hl; retn
        0x21, 0x5C, (byte) 0x80,                          // 0x802F: ld hl,0x805C
        0x01, (byte) 0xA1, 0x12, (byte) 0xED, (byte) 0xB3, // 18 bytes to the control port
        0x01, (byte) 0xA0, 0x08, (byte) 0xED, (byte) 0xB3, // pattern 0
        (byte) 0xD3, (byte) 0x80, (byte) 0xDB, (byte) 0xFC, (byte) 0xE6, 0x0F, 0x57, // 0x803C: d = keypad
        (byte) 0xD3, (byte) 0xC0, (byte) 0xDB, (byte) 0xFC, 0x07, 0x07, 0x07, 0x07,
        (byte) 0xE6, (byte) 0xF0, (byte) 0xB2, 0x5F,      // e = joystick << 4 | d
        0x3E, 0x00, (byte) 0xD3, (byte) 0xA1, 0x3E, 0x60, (byte) 0xD3, (byte) 0xA1, // VRAM 0x2000
        0x7B, (byte) 0xD3, (byte) 0xA0, 0x18, (byte) 0xE0, // out e; jr 0x803C
        0x00, (byte) 0x80, (byte) 0xE0, (byte) 0x81, 0x06, (byte) 0x82, (byte) 0x80, (byte) 0x83,
        0x00, (byte) 0x84, 0x36, (byte) 0x85, 0x07, (byte) 0x86, 0x04, (byte) 0x87, 0x00, 0x40,
        (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55};
    static final int WHITE = 0xFFFFFF;
    static final int MAGENTA = 0xC95BBA;
    static MicroVisionMIDlet midlet = null;

    @BeforeClass
    public static void startInHost() throws Exception {
        // The test classes' folder is on the classpath: /game.rom is found there
        FileOutputStream out = new FileOutputStream(new File("target/test-classes", "game.rom"));
        out.write(CARTRIDGE);
        out.close();
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "272", "208", "MicroVisionMIDlet"});
        for (int i = 0; i < 500 && !(MIDletBridge.getCurrentMIDlet() instanceof MicroVisionMIDlet); i++) {
            Thread.sleep(10);
        }
        midlet = (MicroVisionMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    // Waits up to two seconds for tile 0's first two pixels, its foreground and background, to show these colours
    static void assertPixels(int foreground, int background) throws Exception {
        int[] frame = LcdDisplay.frameBuffer;
        for (int i = 0; i < 200 && (frame[8 * 272 + 8] != foreground || frame[8 * 272 + 9] != background); i++) {
            Thread.sleep(10);
        }
        assertEquals(foreground, frame[8 * 272 + 8]);
        assertEquals(background, frame[8 * 272 + 9]);
    }

    @Test
    public void drawsWhatTheControllerReads() throws Exception {
        MicroCanvas canvas = MicroVisionMIDlet.canvas;
        assertPixels(WHITE, WHITE);
        canvas.keyPressed(Canvas.KEY_NUM1);
        assertPixels(WHITE, MAGENTA);
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertPixels(MAGENTA, MAGENTA);
        canvas.keyReleased(Canvas.KEY_NUM1);
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertPixels(WHITE, WHITE);
    }

    @Test
    public void pauseAppStopsTheCpuAndStartAppResumesIt() throws Exception {
        midlet.pauseApp();
        Thread.sleep(200);
        int cycles = Cpu.cycleCount;
        Thread.sleep(200);
        assertEquals(cycles, Cpu.cycleCount);
        midlet.startApp();
        Thread.sleep(200);
        assertTrue(Cpu.cycleCount != cycles);
    }

    @Test
    public void rightSoftKeyTurnsOnFrameSkipping() throws Exception {
        MicroVisionMIDlet.canvas.keyPressed(-7);
        assertTrue(MicroVisionMIDlet.frameSkip);
        midlet.pauseApp();
        Thread.sleep(200);
        int drawn = 0;
        for (int i = 0; i < 18; i++) {
            LcdDisplay.frameBuffer[8 * 272 + 8] = 1;
            midlet.emulator.tickTimers();
            drawn += LcdDisplay.frameBuffer[8 * 272 + 8] == 1 ? 0 : 1;
        }
        MicroVisionMIDlet.canvas.keyPressed(-7);
        midlet.startApp();
        assertEquals(2, drawn);
        assertFalse(MicroVisionMIDlet.frameSkip);
    }

    // Once a second the frame is stretched to the cycles the host runs, so the game sees 60 NMIs a second
    @Test
    public void frameInterruptsComeAboutSixtyTimesASecond() throws Exception {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            int before = midlet.emulator.memory[0x7000] | midlet.emulator.memory[0x7001] << 8;
            Thread.sleep(1000);
            count = (midlet.emulator.memory[0x7000] | midlet.emulator.memory[0x7001] << 8) - before & 0xFFFF;
            if (count > 0 && count <= 120) {
                break;
            }
        }
        assertTrue(count > 0 && count <= 120);
    }

    @Test
    public void imageWithoutTheHeaderIsNotLoaded() {
        midlet.emulator.getGame("/bios.rom");
        assertEquals(0x55, midlet.emulator.memory[0x8000]);
    }
}
