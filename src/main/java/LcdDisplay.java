/**
 * Emulates a tile-and-sprite video chip with 16 KB of video RAM reached through two ports: odd
 * ports carry control bytes and status, and even ports carry data. Control writes come in pairs
 * that either set the read or write address or load one of eight registers, and register writes
 * choose the video mode and the table base addresses. renderFrame draws into the shared 272×208
 * frameBuffer, placing the 256×192 picture 8 pixels in from the top and left edges. It uses one of
 * four mode renderers and, in every mode but text and blank, adds the sprite layer on top.
 * pollCollision, called once per frame by the emulator, updates the sprite collision flag and
 * raises the CPU interrupt when register 1 enables it.
 */
final class LcdDisplay implements I8BitIoDevice {
    /**
     * Sixteen levels per channel, stored as signed bytes and unpacked by PaletteColor's masking.
     * Entries 0 and 1 both give 0,0,0.
     */
    static byte[] redLevels = {0, 0, 33, 94, 84, 125, (byte) 212, 66, (byte) 252, (byte) 255, (byte) 212, (byte) 230, 33, (byte) 201, (byte) 204, (byte) 255};
    static byte[] greenLevels = {0, 0, (byte) 200, (byte) 220, 85, 118, 82, (byte) 235, 85, 121, (byte) 193, (byte) 206, (byte) 176, 91, (byte) 204, (byte) 255};
    static byte[] blueLevels = {0, 0, 66, 120, (byte) 237, (byte) 252, 77, (byte) 245, 84, 120, 84, (byte) 128, 59, (byte) 186, (byte) 204, (byte) 255};

    /**
     * Public and static, so it is reachable without this object. The constructor clears it and
     * init allocates 272 × 208 = 56576 ints.
     */
    public static int[] frameBuffer = null;


    PaletteColor[] palette;
    private char[] videoRam = null;
    private int patternBase = 0;
    private int tileMapBase = 0;
    private int attributeBase = 0;
    private int spritePatternBase = 0;
    private int spriteBase = 0;
    private int colorHigh = 0;
    private int colorLow = 0;
    private int videoMode = 0;
    /**
     * Last value written to each of the eight registers, masked to 8 bits.
     */
    private char[] registers = new char[8];
    /**
     * Bit 0x20 is set by collision detection, and bit 0x80 is flipped by each status read.
     */
    private char statusFlags = 0;
    /**
     * 1 while waiting for the first control byte and 0 after it. Data writes go through only while
     * it is 1.
     */
    private int writePhase = 0;
    /**
     * First byte of a control pair, used later as the low address byte or as a register value.
     */
    private char latchedByte = 0;
    private char writePointer = 0;
    private char readPointer = 0;
    /**
     * For each video mode, masks applied to registers 2 to 5 before they are shifted into table
     * bases. Mode 2 keeps only bit 7 of register 3 and bit 2 of register 4, so its color and
     * pattern tables sit at 0 or 0x2000.
     */
    static byte[][] bankTable = {{0x0F, (byte) 0xFF, 0x07, 0x7F}, {0x0F, (byte) 0xFF, 0x07, 0x7F}, {0x0F, (byte) 0x80, 0x04, 0x7F}, {0x0F, (byte) 0xFF, 0x07, 0x7F}};

    public LcdDisplay() {
        frameBuffer = null;
    }

    public final boolean init(char port) {
        frameBuffer = new int[56576];
        palette = new PaletteColor[128];
        for (int i = 0; i < 128; i++) {
            // Entries 16 to 127 repeat the 16 base colors.
            palette[i] = new PaletteColor(redLevels[i % 16], greenLevels[i % 16], blueLevels[i % 16]);
        }
        return reset();
    }

    public final boolean reset() {
        char[] initialRegisters = {0, 0, 0, 0, 0, 0, 0, 0};
        videoRam = new char[0x4000];
        for (int i = 0; i < 8; i++) {
            registers[i] = initialRegisters[i];
        }
        // Set to 1 so the next control byte is taken as the first of a pair. Reallocating videoRam
        // already yields zeros; the loop below writes them again.
        writePhase = 1;
        writePointer = 0;
        readPointer = 0;
        statusFlags = 0;
        videoMode = 0;
        colorLow = 0;
        colorHigh = 0;
        patternBase = 0;
        tileMapBase = 0;
        attributeBase = 0;
        spritePatternBase = 0;
        spriteBase = 0;
        int addr = 0;
        while (addr < 0x4000) {
            videoRam[addr] = '\0';
            addr++;
        }
        return true;
    }

    public final char read(char port) {
        char value = 0;
        // A status read returns the flags, then flips bit 7 and clears 0x20 while keeping the
        // other bits. So 0xA0 reads as 0xA0 and leaves 0x00, while 0x00 leaves 0x80. The read also
        // restarts the control pair, dropping a half-written one.
        if ((port & 1) == 1) {
            value = statusFlags;
            statusFlags = 0x80;
            statusFlags = (char) (statusFlags ^ value);
            statusFlags = (char) (statusFlags & ~0x20);
            writePhase = 1;
        } else {
            // Data reads use their own pointer, which wraps at 0x3FFF to stay inside the 16 KB
            // array.
            value = videoRam[readPointer];
            readPointer++;
            readPointer &= 0x3FFF;
        }
        return value;
    }

    public final void writePort(char port, char value) {
        if ((port & 1) == 1) {
            // Control port: the first byte is latched, the second selects the command
            if (writePhase != 0) {
                latchedByte = value;
                writePhase--;
            } else {
                writePhase++;
                // The top two bits choose the command, and 0xC0 only completes the pair. Example:
                // 0x34 then 0x52 gives 0x52 & 0xC0 = 0x40, so writePointer becomes 0x34 | 0x12 <<
                // 8 = 0x1234.
                switch (value & 0xC0) {
                    case 0:
                        // For command 0 the second byte is below 0x40, so value << 8 keeps the
                        // pointer under 0x4000. The masking leaves only the latched low byte
                        // before the high byte is merged in.
                        readPointer = (char) (readPointer & 0xFF00);
                        readPointer = (char) (readPointer | (latchedByte & 0xFF));
                        readPointer &= 0xFF;
                        readPointer = (char) (readPointer | (value << 8));
                        break;
                    case 128:
                        // The low three bits of the second byte give the register number, and the
                        // latched first byte is the value.
                        writeRegister((char) (value & 7), latchedByte);
                        break;
                    case 64:
                        writePointer = (char) (writePointer & 0xFF00);
                        writePointer = (char) (writePointer | (latchedByte & 0xFF));
                        writePointer &= 0xFF;
                        writePointer = (char) (writePointer | ((value & 0x3F) << 8));
                        break;
                }
            }
        } else if (writePhase > 0) {
            videoRam[writePointer] = value;
            writePointer++;
            writePointer &= 0x3FFF;
        }
    }

    /**
     * videoMode is set by writeRegister; any value other than 0 to 3 only fills the backdrop.
     */
    public final void renderFrame() {
        switch (videoMode) {
            case 0:
                drawText(frameBuffer, 272);
                break;
            case 1:
                drawGraphics1(frameBuffer, 272);
                break;
            case 2:
                drawGraphics2(frameBuffer, 272);
                break;
            case 3:
                drawMulticolour(frameBuffer, 272);
                break;
            default:
                drawBlank(frameBuffer, 272);
                break;
        }
    }

    /**
     * Collision detection runs in every mode except text (mode 0). The interrupt flag is raised on
     * every call while register 1 bit 0x20 is set, whatever the status flags hold.
     */
    public final boolean pollCollision(Cpu cpu) {
        if (videoMode > 0) {
            detectSpriteCollision();
        }
        if ((registers[1] & 0x20) == 32) {
            Cpu.interruptPending = true;
            return true;
        } else {
            return false;
        }
    }



    /**
     * Text mode draws 40 columns of 6-pixel-wide characters by 24 rows, using the top six bits of
     * each pattern byte, in colorHigh on colorLow. When register 1 bit 0x40 is clear, the whole
     * 272×208 frame is filled with colorLow instead.
     */
    private void drawText(int[] pFrameBuffer, int nPitch) {
        int offset3 = 0;
        if ((registers[1] & 0x40) == 64) {
            // 272 × 16 >> 1 = 2176, which is 8 rows down. Adding 16 columns centers the 240-pixel
            // text area in the 272-pixel width.
            offset3 += nPitch * 16 >> 1;
            offset3 += 16;
            int ptr1 = tileMapBase;
            int rows = 24;
            while (rows != 0) {
                int column = 0;
                while (column < 40) {
                    // Each name byte selects 8 pattern bytes, one for each pixel line.
                    int ptr2 = patternBase + (videoRam[ptr1] << 3);
                    int line = 0;
                    while (line < 8) {
                        char tileRow = videoRam[ptr2++];
                        pFrameBuffer[offset3++] = palette[(tileRow & 0x80) != 128 ? colorLow : colorHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 0x40) != 64 ? colorLow : colorHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 0x20) != 32 ? colorLow : colorHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 0x10) != 16 ? colorLow : colorHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 8) != 8 ? colorLow : colorHigh].packedRgb;
                        pFrameBuffer[offset3] = palette[(tileRow & 4) != 4 ? colorLow : colorHigh].packedRgb;
                        // The sixth pixel does not advance the offset, so pitch - 5 lands on the
                        // first pixel of the next line: 5 + 267 = 272.
                        offset3 += nPitch - 5;
                        line++;
                    }

                    // After 8 lines the offset is 8 rows down. This steps back up and 6 pixels
                    // right, to the next character cell.
                    offset3 += 6 - nPitch * 8;
                    column++;
                    ptr1++;
                }

                rows--;
                // After 40 cells the offset has moved 240 pixels along. This moves it to the first
                // cell of the next character row, 8 pixel rows down.
                offset3 += nPitch * 8 - 240;
            }

        } else {
            int row = 0;
            while (row < 208) {
                for (int j = 0; j < 272; j++) {
                    pFrameBuffer[offset3 + j] = palette[colorLow].packedRgb;
                }

                row++;
                offset3 += nPitch;
            }

        }
    }

    /**
     * Graphics 1 draws 32×24 tiles of 8×8 pixels, starting 8 pixels in from the top and left
     * edges.
     */
    private void drawGraphics1(int[] pFrameBuffer, int nPitch) {
        int offset3 = 0;
        if ((registers[1] & 0x40) == 64) {
            offset3 += nPitch * 16 >> 1;
            offset3 += 8;
            int ptr1 = tileMapBase;
            int rows = 24;
            while (rows != 0) {
                int column = 0;
                while (column < 32) {
                    int ptr2 = patternBase + (videoRam[ptr1] << 3);
                    // One color byte per group of 8 tiles: high nibble foreground, low nibble background
                    int colors = videoRam[attributeBase + (videoRam[ptr1] >> 3)];
                    int foreground = colors >> 4;
                    colors &= 0xF;
                    int line = 0;
                    while (line < 8) {
                        char tileRow = videoRam[ptr2++];
                        pFrameBuffer[offset3++] = palette[(tileRow & 0x80) != 128 ? colors : foreground].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 0x40) != 64 ? colors : foreground].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 0x20) != 32 ? colors : foreground].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 0x10) != 16 ? colors : foreground].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 8) != 8 ? colors : foreground].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 4) != 4 ? colors : foreground].packedRgb;
                        pFrameBuffer[offset3++] = palette[(tileRow & 2) != 2 ? colors : foreground].packedRgb;
                        pFrameBuffer[offset3] = palette[(tileRow & 1) != 1 ? colors : foreground].packedRgb;
                        // The stepping is the same as in text mode, but with 8-pixel cells: 7
                        // increments plus pitch - 7.
                        offset3 += nPitch - 7;
                        line++;
                    }

                    offset3 += 8 - nPitch * 8;
                    column++;
                    ptr1++;
                }

                rows--;
                // 32 cells of 8 pixels cover 256 pixels of the row.
                offset3 += nPitch * 8 - 256;
            }

            // Sprites are drawn after the tiles so that they cover them.
            drawSprites(pFrameBuffer, nPitch);
            return;
        } else {
            int row = 0;
            while (row < 208) {
                for (int j = 0; j < 272; j++) {
                    pFrameBuffer[offset3 + j] = palette[colorLow].packedRgb;
                }

                row++;
                offset3 += nPitch;
            }

        }
    }

    /**
     * Graphics 2 walks the tiles like graphics 1, but every pattern line has its own color byte
     * instead of one byte per 8 names.
     */
    private void drawGraphics2(int[] pFrameBuffer, int nPitch) {
        int offset3 = 0;
        if ((registers[1] & 0x40) == 64) {
            offset3 += nPitch * 16 >> 1;
            offset3 += 8;
            int thirdPatternBase = patternBase;
            int thirdAttributeBase = attributeBase;
            int ptr = tileMapBase;
            // The screen is split into three thirds, each with its own pattern and color tables
            int third = 0;
            while (third < 3) {
                int rows = 8;
                while (rows != 0) {
                    int column = 0;
                    while (column < 32) {
                        // A name n starts its pattern and color lines at n × 8 within the current
                        // third. 256 names × 8 bytes = 2048, which is the step to the next third.
                        int ptr3 = thirdPatternBase + (videoRam[ptr] << 3);
                        int ptr4 = thirdAttributeBase + (videoRam[ptr] << 3);
                        for (int line = 0; line < 8; line++) {
                            int color = videoRam[ptr4++];
                            char tileRow = videoRam[ptr3++];
                            // These locals shadow the colorHigh and colorLow fields, so the
                            // register 7 colors stay untouched.
                            int colorHigh = color >> 4 & 0xFF;
                            int colorLow = color & 0xF;
                            pFrameBuffer[offset3++] = palette[(tileRow & 0x80) != 128 ? colorLow : colorHigh].packedRgb;
                            pFrameBuffer[offset3++] = palette[(tileRow & 0x40) != 64 ? colorLow : colorHigh].packedRgb;
                            pFrameBuffer[offset3++] = palette[(tileRow & 0x20) != 32 ? colorLow : colorHigh].packedRgb;
                            pFrameBuffer[offset3++] = palette[(tileRow & 0x10) != 16 ? colorLow : colorHigh].packedRgb;
                            pFrameBuffer[offset3++] = palette[(tileRow & 8) != 8 ? colorLow : colorHigh].packedRgb;
                            pFrameBuffer[offset3++] = palette[(tileRow & 4) != 4 ? colorLow : colorHigh].packedRgb;
                            pFrameBuffer[offset3++] = palette[(tileRow & 2) != 2 ? colorLow : colorHigh].packedRgb;
                            pFrameBuffer[offset3] = palette[(tileRow & 1) != 1 ? colorLow : colorHigh].packedRgb;
                            offset3 += nPitch - 7;
                        }

                        offset3 += 8 - nPitch * 8;
                        column++;
                        ptr++;
                    }

                    rows--;
                    offset3 += nPitch * 8 - 256;
                }

                third++;
                thirdPatternBase += 2048;
                thirdAttributeBase += 2048;
            }

            drawSprites(pFrameBuffer, nPitch);
            return;
        } else {
            int row = 0;
            while (row < 208) {
                for (int j = 0; j < 272; j++) {
                    pFrameBuffer[offset3 + j] = palette[colorLow].packedRgb;
                }

                row++;
                offset3 += nPitch;
            }

        }
    }

    /**
     * Multicolour mode: every tile cell is filled from the nibbles of two pattern bytes, with no
     * per-pixel bits.
     */
    private void drawMulticolour(int[] pFrameBuffer, int nPitch) {
        int offset3 = 0;
        if ((registers[1] & 0x40) == 64) {
            offset3 += nPitch * 16 >> 1;
            offset3 += 8;
            int ptr1 = tileMapBase;
            int row = 0;
            while (row < 24) {
                int column = 0;
                while (column < 32) {
                    // Each tile is drawn as 4x4-pixel color blocks taken from the pattern data
                    int ptr2 = patternBase + (videoRam[ptr1] << 3) + ((row & 3) << 1);
                    // The high nibble colors the left four pixels and the low nibble the right
                    // four, for the top four lines of the cell.
                    int topHigh = videoRam[ptr2] >> 4 & 0xF;
                    int topLow = videoRam[ptr2] & 0xF;
                    int line = 0;
                    while (line < 4) {
                        pFrameBuffer[offset3++] = palette[topHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[topHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[topHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[topHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[topLow].packedRgb;
                        pFrameBuffer[offset3++] = palette[topLow].packedRgb;
                        pFrameBuffer[offset3++] = palette[topLow].packedRgb;
                        pFrameBuffer[offset3] = palette[topLow].packedRgb;
                        offset3 += nPitch - 7;
                        line++;
                    }

                    ptr2++;
                    topHigh = videoRam[ptr2] >> 4 & 0xF;
                    topLow = videoRam[ptr2] & 0xF;
                    int lowerLine = 0;
                    while (lowerLine < 4) {
                        pFrameBuffer[offset3++] = palette[topHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[topHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[topHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[topHigh].packedRgb;
                        pFrameBuffer[offset3++] = palette[topLow].packedRgb;
                        pFrameBuffer[offset3++] = palette[topLow].packedRgb;
                        pFrameBuffer[offset3++] = palette[topLow].packedRgb;
                        pFrameBuffer[offset3] = palette[topLow].packedRgb;
                        offset3 += nPitch - 7;
                        lowerLine++;
                    }

                    // Steps back up 8 rows and right 8 pixels to the next cell.
                    offset3 += 8 - 8 * nPitch;
                    column++;
                    ptr1++;
                }

                row++;
                offset3 += nPitch * 8 - 256;
            }

            drawSprites(pFrameBuffer, nPitch);
            return;
        } else {
            int row = 0;
            while (row < 208) {
                for (int j = 0; j < 272; j++) {
                    pFrameBuffer[offset3 + j] = palette[colorLow].packedRgb;
                }

                row++;
                offset3 += nPitch;
            }

        }
    }

    /**
     * Fills the whole frame, border included, with the register 7 low color.
     */
    private void drawBlank(int[] pFrameBuffer, int nPitch) {
        int offset3 = 0;
        int row = 0;
        while (row < 208) {
            for (int i = 0; i < 272; i++) {
                pFrameBuffer[offset3 + i] = palette[colorLow].packedRgb;
            }

            row++;
            offset3 += nPitch;
        }

    }

    /**
     * Each entry is 4 bytes: y, x, pattern name and attribute, where bit 0x80 is early clock and
     * the low nibble is the color. Entries are drawn from the last listed one down to entry 0, so
     * lower entries end up on top.
     */
    private void drawSprites(int[] pFrameBuffer, int nPitch) {
        // Count sprites up to the 0xD0 terminator in the attribute table
        int spritecounter = 0;
        int spriteaddress = spriteBase;
        // At most 32 entries are counted. The entry whose y byte is 0xD0 is not drawn.
        while (spritecounter < 32 && videoRam[spriteaddress] != 0xD0) {
            spritecounter++;
            spriteaddress += 4;
        }
        // Register 1 bit 2 clear selects 8×8 sprites here; when it is set, the 16×16 path below is
        // used.
        if ((registers[1] & 2) != 2) {
            // Steps from one past the last counted entry back to the last entry. With no sprites,
            // the loop never runs.
            spriteaddress -= 4;
            while (spritecounter != 0) {
                int xbase = videoRam[spriteaddress + 3] & 0x80;
                int x;
                if (xbase != 128) {
                    x = videoRam[spriteaddress + 1];
                } else {
                    // The early-clock bit moves the sprite 32 pixels left, which can make x
                    // negative.
                    x = videoRam[spriteaddress + 1] - 32;
                }
                int nColorSprite = videoRam[spriteaddress + 3] & 0xF;
                // Only sprites that fit fully within the width and have a nonzero color are drawn;
                // others are skipped rather than clipped.
                if (x <= 248 && x >= 0 && nColorSprite != 0) {
                    // Starts at the top-left of the 256×192 area, 8 rows and 8 pixels into the
                    // frame.
                    int nOffsetSprite = nPitch * 8 + 8 + x;
                    int offset = spritePatternBase + (videoRam[spriteaddress + 2] << 3);
                    int lines_left;
                    if ((lines_left = videoRam[spriteaddress + 0] + 1) < 192) {
                        nOffsetSprite += nPitch * lines_left;
                        lines_left = lines_left <= 184 ? 8 : 192 - lines_left;
                    } else {
                        offset += 256 - lines_left;
                        lines_left -= lines_left <= 248 ? lines_left : 248;
                    }
                    while (lines_left != 0) {
                        int data = videoRam[offset];
                        int bit = 0;
                        while (bit < 8) {
                            // Only set bits are painted, so clear bits leave what is underneath.
                            if ((data & 0x80) == 128) {
                                pFrameBuffer[nOffsetSprite] = palette[nColorSprite].packedRgb;
                            }
                            bit++;
                            data <<= 1;
                            nOffsetSprite++;
                        }
                        lines_left--;
                        offset++;
                        // After 8 pixel increments, pitch - 8 returns to the sprite's x on the
                        // next line.
                        nOffsetSprite += nPitch - 8;
                    }
                }
                spritecounter--;
                spriteaddress -= 4;
            }
            return;
        }
        spriteaddress -= 4;
        while (spritecounter != 0) {
            int xbase = videoRam[spriteaddress + 3] & 0x80;
            int x;
            if (xbase != 128) {
                x = videoRam[spriteaddress + 1];
            } else {
                x = videoRam[spriteaddress + 1] - 32;
            }
            int nColorSprite = videoRam[spriteaddress + 3] & 0xF;
            if (x <= 240 && x >= 0 && nColorSprite != 0) {
                int nOffsetSprite = nPitch * 8 + 8 + x;
                // A 16×16 sprite uses four consecutive 8-byte patterns, so the low two bits of the
                // name are dropped. Bytes 0–15 form the left column and bytes 16–31 the right.
                int offset = spritePatternBase + ((videoRam[spriteaddress + 2] & 0xFC) << 3);
                int lines_left;
                if ((lines_left = videoRam[spriteaddress + 0] + 1) < 192) {
                    nOffsetSprite += nPitch * lines_left;
                    // The vertical rules are the same as for 8×8 but with 16 lines. A first line
                    // of 180 draws 12 lines. Above the top, first lines over 240 draw (first line
                    // - 240) lines.
                    lines_left = lines_left <= 176 ? 16 : 192 - lines_left;
                } else {
                    offset += 256 - lines_left;
                    lines_left -= lines_left <= 240 ? lines_left : 240;
                }

                while (lines_left != 0) {
                    int data1 = videoRam[offset];
                    // Each pixel line paints the left half from data1 and, 8 pixels further right,
                    // the right half from data2.
                    int data2 = videoRam[offset + 16];
                    int bit = 0;
                    while (bit < 8) {
                        if ((data1 & 0x80) == 128) {
                            pFrameBuffer[nOffsetSprite] = palette[nColorSprite].packedRgb;
                        }
                        if ((data2 & 0x80) == 128) {
                            pFrameBuffer[nOffsetSprite + 8] = palette[nColorSprite].packedRgb;
                        }
                        bit++;
                        data2 <<= 1;
                        data1 <<= 1;
                        nOffsetSprite++;
                    }

                    lines_left--;
                    offset++;
                    nOffsetSprite += nPitch - 8;
                }
            }
            spritecounter--;
            spriteaddress -= 4;
        }

    }

    /**
     * Sets status bit 0x20 when two listed sprites of color 15 have set pixels that meet, and
     * stops at the first such pair. Every status bit except 0x80 is cleared first, so the flag
     * reflects only the current frame.
     */
    private void detectSpriteCollision() {
        statusFlags &= 0x80;
        int spritecounter = 0;
        int spriteaddress = spriteBase;
        while (spritecounter < 32 && videoRam[spriteaddress] != 0xD0) {
            spritecounter++;
            spriteaddress += 4;
        }
        if ((registers[1] & 2) == 2) {
            int count1 = 0;
            int spriteaddress1 = spriteBase;
            while (count1 < spritecounter) {
                // Only entries whose color nibble is 15 take part, and each pair i < j is tested
                // once.
                if ((videoRam[spriteaddress1 + 3] & 0xF) == 15) {
                    int count2 = count1 + 1;
                    int spriteaddress2 = spriteaddress1 + 4;
                    while (count2 < spritecounter) {
                        if ((videoRam[spriteaddress2 + 3] & 0xF) == 15) {
                            // Distances are taken modulo 256, so values below 16 or above 240 mean
                            // the sprites are within 16 lines in either direction. Example: y1 =
                            // 20 and y2 = 10 gives 10, while y1 = 10 and y2 = 20 gives 246.
                            int yCoord = videoRam[spriteaddress1 + 0] - videoRam[spriteaddress2 + 0] & 0xFF;
                            if (yCoord < 16 || yCoord > 240) {
                                int xCoord;
                                if ((xCoord = videoRam[spriteaddress1 + 1] - videoRam[spriteaddress2 + 1] & 0xFF) < 16 || xCoord > 240) {
                                    int offset1 = spritePatternBase + ((videoRam[spriteaddress1 + 2] & 0xFC) << 3);
                                    int offset2 = spritePatternBase + ((videoRam[spriteaddress2 + 2] & 0xFC) << 3);
                                    // The upper sprite's pattern is advanced by the distance so
                                    // that the overlapping rows line up. A distance of 10 leaves 6
                                    // rows to compare.
                                    if (yCoord < 16) {
                                        offset2 += yCoord;
                                    } else {
                                        yCoord = 256 - yCoord;
                                        offset1 += yCoord;
                                    }
                                    // After the swap, offset1 belongs to the sprite further right
                                    // and xCoord is the horizontal gap, so shifting its row right
                                    // by xCoord aligns it with the other sprite. Example: x1 = 5
                                    // and x2 = 12 gives 249, which becomes 7 with the offsets
                                    // swapped.
                                    if (xCoord > 240) {
                                        xCoord = 256 - xCoord;
                                        int tmp = offset1;
                                        offset1 = offset2;
                                        offset2 = tmp;
                                    }
                                    while (yCoord < 16) {
                                        // The left-column byte forms the high 8 bits and the
                                        // right-column byte the low 8, so bit 15 is the leftmost
                                        // pixel.
                                        int line1 = (videoRam[offset1] << 8) + videoRam[offset1 + 16];
                                        int line2;
                                        if (((line2 = (videoRam[offset2] << 8) + videoRam[offset2 + 16]) & line1 >> xCoord) != 0) {
                                            break;
                                        }
                                        yCoord++;
                                        offset1++;
                                        offset2++;
                                    }
                                    // yCoord below 16 means the loop stopped on an overlap.
                                    if (yCoord < 16) {
                                        statusFlags |= 0x20;
                                        return;
                                    }
                                }
                            }
                        }
                        count2++;
                        spriteaddress2 += 4;
                    }
                }
                count1++;
                spriteaddress1 += 4;
            }
        } else {
            // For 8×8 sprites the test is the same, with 8-bit rows and distance limits of 8 and
            // 248.
            int count1 = 0;
            int spriteaddress1 = spriteBase;
            while (count1 < spritecounter) {
                if ((videoRam[spriteaddress1 + 3] & 0xF) == 15) {
                    int count2 = count1 + 1;
                    int spriteaddress2 = spriteaddress1 + 4;
                    while (count2 < spritecounter) {
                        if ((videoRam[spriteaddress2 + 3] & 0xF) == 15) {
                            int yCoord = videoRam[spriteaddress1 + 0] - videoRam[spriteaddress2 + 0] & 0xFF;
                            if (yCoord < 8 || yCoord > 248) {
                                int xCoord;
                                if ((xCoord = videoRam[spriteaddress1 + 1] - videoRam[spriteaddress2 + 1] & 0xFF) < 8 || xCoord > 248) {
                                    // No & 0xFC here, because each 8×8 sprite uses a single
                                    // pattern.
                                    int offset1 = spritePatternBase + (videoRam[spriteaddress1 + 2] << 3);
                                    int offset2 = spritePatternBase + (videoRam[spriteaddress2 + 2] << 3);
                                    if (yCoord < 8) {
                                        offset2 += yCoord;
                                    } else {
                                        yCoord = 256 - yCoord;
                                        offset1 += yCoord;
                                    }
                                    if (xCoord > 248) {
                                        xCoord = 256 - xCoord;
                                        int tmp = offset1;
                                        offset1 = offset2;
                                        offset2 = tmp;
                                    }
                                    while (yCoord < 8 && (videoRam[offset2] & videoRam[offset1] >> xCoord) == 0) {
                                        yCoord++;
                                        offset1++;
                                        offset2++;
                                    }
                                    if (yCoord < 8) {
                                        statusFlags |= 0x20;
                                        return;
                                    }
                                }
                            }
                        }
                        count2++;
                        spriteaddress2 += 4;
                    }
                }
                count1++;
                spriteaddress1 += 4;
            }
        }
    }

    /**
     * The new value is stored in registers only after the switch, so cases 0 and 1 combine it with
     * the other mode register's stored value.
     */
    private void writeRegister(char reg, char value) {
        switch (reg & 255) {
            case 0:
                // Mode bits from registers 0 and 1 select the video mode
                int x = (value & 0xE) >> 1;
                x |= registers[1] & 0x18;
                switch (x) {
                    case 16:
                        x = 0;
                        break;
                    case 0:
                        x = 1;
                        break;
                    case 1:
                        x = 2;
                        break;
                    case 8:
                        x = 3;
                        break;
                    default:
                        x = videoMode;
                        break;
                }
                // The table bases are recomputed only when the mode changes, because the bank
                // masks differ per mode.
                if (x != videoMode) {
                    // Base steps: 1 KB for the tile map, 64 bytes for colors, 2 KB for patterns,
                    // 128 bytes for sprite attributes and 2 KB for sprite patterns. Example in
                    // mode 2: register 4 = 0x04 gives 0x04 << 11 = 0x2000.
                    tileMapBase = (registers[2] & bankTable[x][0]) << 10;
                    attributeBase = (registers[3] & bankTable[x][1]) << 6;
                    patternBase = (registers[4] & bankTable[x][2]) << 11;
                    spriteBase = (registers[5] & bankTable[x][3]) << 7;
                    spritePatternBase = registers[6] << 11;
                    videoMode = x;
                }
                break;
            case 1:
                x = value & 0x18;
                x |= (registers[0] & 0xE) >> 1;
                switch (x) {
                    case 16:
                        x = 0;
                        break;
                    case 0:
                        x = 1;
                        break;
                    case 1:
                        x = 2;
                        break;
                    case 8:
                        x = 3;
                        break;
                    default:
                        x = videoMode;
                        break;
                }
                if (x != videoMode) {
                    tileMapBase = (registers[2] & bankTable[x][0]) << 10;
                    attributeBase = (registers[3] & bankTable[x][1]) << 6;
                    patternBase = (registers[4] & bankTable[x][2]) << 11;
                    spriteBase = (registers[5] & bankTable[x][3]) << 7;
                    spritePatternBase = registers[6] << 11;
                    videoMode = x;
                }
                break;
            case 2:
                tileMapBase = (value & bankTable[videoMode][0]) << 10;
                break;
            case 3:
                attributeBase = (value & bankTable[videoMode][1]) << 6;
                break;
            case 4:
                patternBase = (value & bankTable[videoMode][2]) << 11;
                break;
            case 5:
                spriteBase = (value & bankTable[videoMode][3]) << 7;
                break;
            case 6:
                value &= 0x3F;
                spritePatternBase = value << 11;
                break;
            case 7:
                // colorHigh is the text foreground. colorLow is the text background and the color
                // used for the disabled-display and blank fills.
                colorHigh = value >> 4 & 0xF;
                colorLow = value & 0xF;
                break;
        }
        // reg comes from value & 7, so the index is always 0 to 7.
        registers[reg] = (char) (value & 0xFF);
    }

}
