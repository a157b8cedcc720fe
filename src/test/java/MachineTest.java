import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Z80 code run by Cpu on BaseEmulator's memory, writing to the video chip through the ports
public class MachineTest {
    static final int[] PROGRAM = {
        0x3E, 0x04, 0xD3, 0xA1, 0x3E, 0x87, 0xD3, 0xA1,   // register 7 = 0x04: dark blue
        0x3E, 0x20, 0xD3, 0xA1, 0x3E, 0x81, 0xD3, 0xA1,   // register 1 = 0x20: NMI on, display off
        0x76};                                            // halt
    static final int[] NMI = {
        0x3E, 0x0F, 0xD3, 0xA1, 0x3E, 0x87, 0xD3, 0xA1,   // 0x0066: register 7 = 0x0F: white
        0x76};                                            // halt

    @Test
    public void codeDrawsThroughTheVideoPortsAndTheFrameInterruptWakesIt() {
        BaseEmulator machine = new BaseEmulator();
        machine.initialize();
        Cpu cpu = new Cpu();
        cpu.init(machine);
        LcdDisplay video = new LcdDisplay();
        machine.attachDevice(0xA0, 0x20, video, true, true);
        for (int i = 0; i < PROGRAM.length; i++) {
            machine.writeMemory((char) i, (char) PROGRAM[i]);
        }
        for (int i = 0; i < NMI.length; i++) {
            machine.writeMemory((char) (0x66 + i), (char) NMI[i]);
        }
        cpu.reset();
        assertEquals(1, cpu.execute(1000));
        video.renderFrame();
        assertEquals(0x5455ED, LcdDisplay.frameBuffer[0]);
        assertTrue(video.pollCollision(cpu));
        assertEquals(1, cpu.execute(1000));
        video.renderFrame();
        assertEquals(0xFFFFFF, LcdDisplay.frameBuffer[0]);
        assertTrue(Cpu.cycleCount >= 2000);
    }
}
