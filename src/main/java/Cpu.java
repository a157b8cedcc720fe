/*
 * Adapts a Z80Core to BaseEmulator: the core calls back here for memory and ports, which go to the
 * machine's memory array and port tables. init must come before reset or execute, because it
 * builds the core. Setting the static interruptPending requests an NMI, which the next execute
 * raises before running. cycleCount adds up T-states across all execute calls.
 */
import com.codingrodent.microprocessor.IBaseDevice;
import com.codingrodent.microprocessor.IMemory;
import com.codingrodent.microprocessor.Z80.Z80Core;

// The Z80: the instruction set is Z80Processor's, memory and ports are BaseEmulator's
final class Cpu implements IMemory, IBaseDevice {
    /**
     * reset leaves this count untouched.
     */
    public static int cycleCount = 0;
    public static char status = 0;
    public static boolean interruptPending = false;

    private BaseEmulator machine = null;
    private Z80Core core = null;

    public final boolean init(BaseEmulator machine) {
        this.machine = machine;
        core = new Z80Core(this, this);
        return true;
    }

    public final void reset() {
        core.reset();
        status = 0;
    }

    // Runs whole instructions until at least the given T-states have passed; 1 while halted
    public final char execute(int cycles) {
        if (interruptPending) {
            interruptPending = false;
            core.setNMI();
        }
        int done = 0;
        // The instruction that crosses the budget is finished, so done can overshoot: a 10-T-state
        // instruction starting at 995 of 1000 ends the call at 1005.
        while (done < cycles) {
            long before = core.getTStates();
            core.executeOneInstruction();
            done += (int) (core.getTStates() - before);
        }
        cycleCount += done;
        status = (char) (core.getHalt() ? 1 : 0);
        return status;
    }

    public final int readByte(int address) {
        return machine.memory[address & 0xFFFF];
    }

    public final int readWord(int address) {
        // Little-endian: the low byte is at address and the high byte at address + 1; readByte
        // masks the address, so 0xFFFF wraps to 0.
        return readByte(address) | readByte(address + 1) << 8;
    }

    public final void writeByte(int address, int data) {
        machine.writeMemory((char) (address & 0xFFFF), (char) data);
    }

    public final void writeWord(int address, int data) {
        writeByte(address, data);
        // writeMemory keeps only the low 8 bits, so data >> 8 stores just the high byte.
        writeByte(address + 1, data >> 8);
    }

    public final int IORead(int port) {
        return machine.readPort((char) port);
    }

    public final void IOWrite(int port, int data) {
        machine.writePort((char) port, (char) data);
    }
}
