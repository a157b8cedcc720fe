/*
 * Wires one CanvasDevice and one InputPorts to a fresh BaseEmulator, then drives them through the
 * ports, or through setKey for keys. The controllers are read on 0xE0-0xFF and take mode writes on
 * 0x80-0x9F and 0xC0-0xDF. The sound chip takes writes on 0xE0-0xFF, so those writes never change
 * the controllers' mode.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

// The controllers and the sound chip attached to BaseEmulator's ports as Emulator.start() attaches them
public class PortDevicesTest {
    BaseEmulator machine = new BaseEmulator();
    CanvasDevice controllers = new CanvasDevice();
    InputPorts sound = new InputPorts();

    @Before
    public void attach() {
        machine.initialize();
        machine.attachDevice(0xE0, 0x20, controllers, true, false);
        machine.attachDevice(0xC0, 0x20, controllers, false, true);
        machine.attachDevice(0x80, 0x20, controllers, false, true);
        machine.attachDevice(0xE0, 0x20, sound, false, true);
    }

    @Test
    public void joystickReadsTheStickAndLeftFireActiveLow() {
        // Any write to 0xC0-0xDF selects joystick mode; 0x7F is idle, with every active-low bit
        // set.
        machine.writePort((char) 0xC0, (char) 0);
        assertEquals(0x7F, machine.readPort((char) 0xFC));
        controllers.setKey(0, Canvas.UP, true);
        controllers.setKey(0, Canvas.LEFT, true);
        controllers.setKey(0, Canvas.FIRE, true);
        assertEquals(0x36, machine.readPort((char) 0xFC));
        controllers.setKey(0, Canvas.UP, false);
        controllers.setKey(0, Canvas.RIGHT, true);
        // Releasing UP and pressing RIGHT gives (0x36 | 0x01) & ~0x02 = 0x35. 0xE0 and 0xFC both
        // have bit 1 clear, so both read controller 1, while 0xFF reads controller 2.
        assertEquals(0x35, machine.readPort((char) 0xE0));
        assertEquals(0x7F, machine.readPort((char) 0xFF));
    }

    @Test
    public void keypadReadsTheKeyCodeAndRightFireUntilJoystickModeIsSet() {
        machine.writePort((char) 0x80, (char) 0);
        controllers.setKey(Canvas.KEY_STAR, 0, true);
        // * maps to code 0x09: 0x70 | 0x09 = 0x79.
        assertEquals(0x79, machine.readPort((char) 0xFC));
        controllers.setKey(Canvas.KEY_NUM4, 0, true);
        controllers.setKey(-6, 0, true);
        controllers.setKey(Canvas.KEY_STAR, 0, false);
        // 4 maps to 0x02, giving 0x72, and -6 clears bit 6 to make 0x32. Releasing * changes
        // nothing, because 0x09 is no longer showing.
        assertEquals(0x32, machine.readPort((char) 0xFC));
        controllers.setKey(Canvas.KEY_NUM4, 0, false);
        // Releasing 4 gives 0x32 | 0x0F = 0x3F; the fire bit stays clear.
        assertEquals(0x3F, machine.readPort((char) 0xFC));
        assertEquals(0x7F, machine.readPort((char) 0xFE));
        machine.writePort((char) 0xC0, (char) 0);
        // Back in joystick mode, whose byte is still 0x7F.
        assertEquals(0x7F, machine.readPort((char) 0xFC));
    }

    @Test
    public void soundChipTakesLatchAndDataBytes() {
        machine.writePort((char) 0xFF, (char) 0xAE);
        machine.writePort((char) 0xFF, (char) 0x3F);
        // 0xAE latches register 2 with low nibble 0xE, and 0x3F adds the upper six bits: 0x3FE.
        assertEquals(0x3FE, sound.registers[2]);
        machine.writePort((char) 0xFF, (char) 0x15);
        // A lone data byte replaces only the upper six bits: 0x15 << 4 | 0xE = 0x15E.
        assertEquals(0x15E, sound.registers[2]);
        machine.writePort((char) 0xFF, (char) 0xD7);
        // 0xD7 latches register 5, which takes 7 & 0x0F = 7.
        assertEquals(7, sound.registers[5]);
        machine.writePort((char) 0xFF, (char) 0xED);
        // 0xED latches register 6, which keeps 0xED & 7 = 5; register 7 still holds reset's 15.
        assertEquals(5, sound.registers[6]);
        assertEquals(15, sound.registers[7]);
    }

    @Test
    public void portWithoutDeviceReadsFFAndDropsWrites() {
        machine.writePort((char) 0x40, (char) 0);
        // No device is attached at 0x40 in either direction.
        assertEquals(0xFF, machine.readPort((char) 0x40));
    }
}
