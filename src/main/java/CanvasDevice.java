/*
 * Keeps two active-low bytes for each controller, joystick and keypad, and a port write chooses
 * which set read returns. A written port in 0x80-0x9F selects keypad mode, and any other written
 * port selects joystick mode. setKey changes only controller 1's bytes, so controller 2 stays at
 * 0x7F after reset.
 */
import javax.microedition.lcdui.Canvas;

// The two hand controllers: active low, 0x7F with nothing pressed
final class CanvasDevice implements I8BitIoDevice {
    // The keypad's codes for the keys 0-9, * and #
    private static final String KEYS = "0123456789*#";
    private static final char[] KEY_CODES = {0x0A, 0x0D, 0x07, 0x0C, 0x02, 0x03, 0x0E, 0x05, 0x01, 0x0B, 0x09, 0x06};

    private char[] joystick = {0x7F, 0x7F};
    private char[] keypad = {0x7F, 0x7F};
    private boolean keypadMode = false;

    public final boolean init(char port) {
        return reset();
    }

    public final boolean reset() {
        for (int i = 0; i < 2; i++) {
            joystick[i] = 0x7F;
            keypad[i] = 0x7F;
        }
        keypadMode = false;
        return true;
    }

    public final char read(char port) {
        // Bit 1 of the port picks the controller: 0xFC reads controller 1 and 0xFE reads
        // controller 2.
        return (keypadMode ? keypad : joystick)[(port & 2) >> 1];
    }

    public final void writePort(char port, char value) {
        keypadMode = (port & 0xE0) == 0x80;
    }

    // A key of the phone, pressed or released, for controller 1
    public final void setKey(int keyCode, int gameAction, boolean pressed) {
        int key = KEYS.indexOf(keyCode);
        if (key >= 0) {
            if (pressed) {
                // Bits 4-6 are kept and the low nibble becomes the key's code, so the last digit
                // pressed wins; for example, * gives 0x70 | 0x09 = 0x79.
                keypad[0] = (char) (keypad[0] & 0x70 | KEY_CODES[key]);
            } else if ((keypad[0] & 0x0F) == KEY_CODES[key]) {
                keypad[0] |= 0x0F;
            }
            return;
        }
        char[] controller = joystick;
        int bit = 0;
        // Key code -6 clears bit 6 of the keypad byte instead of a joystick bit; a game action
        // matching no case leaves bit at 0, so nothing changes.
        if (keyCode == -6) {
            controller = keypad;
            bit = 0x40;
        } else {
            switch (gameAction) {
                case Canvas.UP:
                    bit = 0x01;
                    break;
                case Canvas.RIGHT:
                    bit = 0x02;
                    break;
                case Canvas.DOWN:
                    bit = 0x04;
                    break;
                case Canvas.LEFT:
                    bit = 0x08;
                    break;
                case Canvas.FIRE:
                    bit = 0x40;
                    break;
            }
        }
        // Active low: pressing clears the bit and releasing sets it. UP, LEFT and FIRE from 0x7F
        // give 0x7F & ~0x49 = 0x36.
        if (pressed) {
            controller[0] &= ~bit;
        } else {
            controller[0] |= bit;
        }
    }
}
