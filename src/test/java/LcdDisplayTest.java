/*
 * Each test gets a fresh machine and video device and programs registers and video RAM through
 * control port 0xA1 and data port 0xA0. It then calls renderFrame or pollCollision and checks
 * pixels of the static frame buffer or bit 5 of the status read back from 0xA1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

// The video chip attached at 0xA0 as Emulator attaches it, written through BaseEmulator's ports
public class LcdDisplayTest {
    /**
     * As colour indices the tests use 2 green, 4 dark blue, 6 dark red, 8 medium red, 9 light red,
     * 10 dark yellow, 3 light green, 12 dark green, 13 magenta and 15 white; black shows where
     * nothing draws.
     */
    static final int BLACK = 0x000000;
    static final int GREEN = 0x21C842;
    static final int DARK_BLUE = 0x5455ED;
    static final int DARK_RED = 0xD4524D;
    static final int MEDIUM_RED = 0xFC5554;
    static final int LIGHT_RED = 0xFF7978;
    static final int DARK_YELLOW = 0xD4C154;
    static final int LIGHT_GREEN = 0x5EDC78;
    static final int DARK_GREEN = 0x21B03B;
    static final int MAGENTA = 0xC95BBA;
    static final int WHITE = 0xFFFFFF;

    BaseEmulator machine = new BaseEmulator();
    LcdDisplay video = new LcdDisplay();

    @Before
    public void attach() {
        machine.initialize();
        machine.attachDevice(0xA0, 0x20, video, true, true);
    }

    void register(int number, int value) {
        // The value goes first, then the register number tagged with bit 7.
        machine.writePort((char) 0xA1, (char) value);
        machine.writePort((char) 0xA1, (char) (0x80 | number));
    }

    void videoRam(int address, int... bytes) {
        // The address goes out low byte first, then the high byte with bit 6 set; the multi-byte
        // calls rely on later data bytes landing at consecutive addresses.
        machine.writePort((char) 0xA1, (char) (address & 0xFF));
        machine.writePort((char) 0xA1, (char) (0x40 | address >> 8));
        for (int i = 0; i < bytes.length; i++) {
            machine.writePort((char) 0xA0, (char) bytes[i]);
        }
    }

    // A pixel of the 256x192 picture, which starts 8 pixels in from the frame's edges
    static int pixel(int x, int y) {
        return LcdDisplay.frameBuffer[(y + 8) * 272 + x + 8];
    }

    @Test
    public void textModeDrawsSixPixelsACharacterInRegister7Colours() {
        register(1, 0x50);
        register(4, 0x01);
        register(7, 0xF4);
        videoRam(0x0800, 0x84);
        video.renderFrame();
        // With register 4 = 0x01, patterns start at 0x0800, so character 0 in every cell uses 0x84
        // = 10000100. Its six leftmost bits give white, four dark blue, then white, from register
        // 7's nibbles, and column 6 starts the next character with white. Text begins 8 pixels
        // into the picture.
        int[] expected = {WHITE, DARK_BLUE, DARK_BLUE, DARK_BLUE, DARK_BLUE, WHITE, WHITE};
        for (int x = 0; x < 7; x++) {
            assertEquals(expected[x], pixel(x + 8, 0));
        }
    }

    @Test
    public void graphicsOneTakesOneColourByteForEightPatterns() {
        register(1, 0x40);
        register(2, 0x01);
        register(3, 0x40);
        register(4, 0x01);
        // Name entry 0 at 0x0400 holds 8, whose first row at 0x0800 + 8*8 = 0x0840 is 0x80.
        // Patterns 8-15 share colour byte 0x1000 + 8/8 = 0x1001: foreground 2, background 12. Cell
        // 1 uses pattern 0 with colour byte 0, so x 8 is black.
        videoRam(0x0400, 8);
        videoRam(0x0840, 0x80);
        videoRam(0x1001, 0x2C);
        video.renderFrame();
        assertEquals(GREEN, pixel(0, 0));
        assertEquals(DARK_GREEN, pixel(1, 0));
        assertEquals(DARK_GREEN, pixel(0, 1));
        assertEquals(BLACK, pixel(8, 0));
    }

    @Test
    public void graphicsTwoGivesEachThirdItsTablesAndMasksTheirAddresses() {
        register(0, 0x02);
        register(1, 0x40);
        register(2, 0x06);
        register(3, 0xFF);
        register(4, 0x03);
        // Address 0x1900 is entry 256 of the name table at 0x1800: row 8, y 64, the second third.
        // Its pattern 5 is read at 0x0800 + 5*8 = 0x0828 and its colours at 0x2000 + 0x0828 =
        // 0x2828.
        videoRam(0x1900, 5);
        videoRam(0x0828, 0x80);
        videoRam(0x2828, 0x6A);
        video.renderFrame();
        assertEquals(DARK_RED, pixel(0, 64));
        assertEquals(DARK_YELLOW, pixel(1, 64));
        assertEquals(BLACK, pixel(0, 0));
    }

    @Test
    public void multicolourTakesTheBlocksFromThePatternTable() {
        register(1, 0x48);
        register(2, 0x01);
        register(4, 0x01);
        // Pattern 2 at 0x0810 gives the row-0 cell two bytes, each two 4x4 blocks: 0x9A colours
        // the top half 9 and 10, and 0x3D the bottom half 3 and 13.
        videoRam(0x0400, 2);
        videoRam(0x0810, 0x9A, 0x3D);
        video.renderFrame();
        assertEquals(LIGHT_RED, pixel(0, 0));
        assertEquals(DARK_YELLOW, pixel(4, 3));
        assertEquals(LIGHT_GREEN, pixel(3, 4));
        assertEquals(MAGENTA, pixel(7, 7));
    }

    @Test
    public void spritesAreDrawnAtEightAndSixteenPixels() {
        register(1, 0x40);
        register(5, 0x36);
        register(6, 0x07);
        // The entry is y 9, x 20, pattern 4, colour 8, with 0xD0 ending the list; the sprite shows
        // at y 10. Row 0 at 0x3820 sets x 20-21. With 0x42, the right half comes from 0x3830,
        // whose bit 0 lands at x 20 + 15 = 35.
        videoRam(0x1B00, 9, 20, 4, 0x08, 0xD0);
        videoRam(0x3820, 0xC0);
        videoRam(0x3830, 0x01);
        video.renderFrame();
        assertEquals(MEDIUM_RED, pixel(21, 10));
        assertEquals(BLACK, pixel(22, 10));
        assertEquals(BLACK, pixel(35, 10));
        register(1, 0x42);
        video.renderFrame();
        assertEquals(MEDIUM_RED, pixel(21, 10));
        assertEquals(MEDIUM_RED, pixel(35, 10));
    }

    @Test
    public void overlappingSpritesSetTheCollisionFlag() {
        register(1, 0x40);
        register(5, 0x36);
        register(6, 0x07);
        // Both sprites use pattern 1's full first row, at x 50-57 and 53-60, so they overlap on x
        // 53-57.
        videoRam(0x1B00, 50, 50, 1, 0x0F, 50, 53, 1, 0x0F, 0xD0);
        videoRam(0x3808, 0xFF);
        // Cleared first, so the next check shows pollCollision left it unset.
        Cpu.interruptPending = false;
        assertFalse(video.pollCollision(null));
        assertFalse(Cpu.interruptPending);
        assertEquals(0x20, machine.readPort((char) 0xA1) & 0x20);
        // The second sprite moves to x 150; after the next poll, bit 5 reads 0.
        videoRam(0x1B05, 150);
        video.pollCollision(null);
        assertEquals(0, machine.readPort((char) 0xA1) & 0x20);
    }

    @Test
    public void sixteenPixelSpritesCollideOnlyWherePixelsMeet() {
        register(1, 0x42);
        register(5, 0x36);
        register(6, 0x07);
        // Pattern 0: the left four pixels of all 16 lines; pattern 4: those of its first line only
        videoRam(0x3800, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0, 0xF0);
        videoRam(0x3820, 0xF0);
        // Pattern 0 at x 50 and 52 meets at x 52-53. Then pattern 4 at x 50 and 60 keeps the
        // 16-pixel boxes overlapping, but the drawn pixels, 50-53 and 60-63, do not; the 0xD0 at
        // 0x1B08 still ends the list.
        videoRam(0x1B00, 50, 50, 0, 0x0F, 50, 52, 0, 0x0F, 0xD0);
        video.pollCollision(null);
        assertEquals(0x20, machine.readPort((char) 0xA1) & 0x20);
        videoRam(0x1B00, 50, 50, 4, 0x0F, 50, 60, 4, 0x0F);
        video.pollCollision(null);
        assertEquals(0, machine.readPort((char) 0xA1) & 0x20);
    }
}
