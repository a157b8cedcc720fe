/*
 * Holds the 64K memory and two 256-entry port tables that route port reads and writes to attached
 * devices. initialize must run before anything else, since every array starts out null.
 * attachDevice fills the tables for one direction or both and records each device once, so that
 * loadBios can clear memory and reset every attached device.
 */
import java.util.Vector;

class BaseEmulator {
    char[] memory = null;
    private I8BitIoDevice[] readDevices = null;
    private I8BitIoDevice[] writeDevices = null;
    private Vector devices = new Vector();

    public final void initialize() {
        memory = new char[0x10000];
        readDevices = new I8BitIoDevice[256];
        writeDevices = new I8BitIoDevice[256];
    }

    public boolean loadBios() {
        for (int i = 0; i < memory.length; i++) {
            memory[i] = 0;
        }
        for (int i = 0; i < devices.size(); i++) {
            ((I8BitIoDevice) devices.elementAt(i)).reset();
        }
        return true;
    }

    public final void writeMemory(char address, char value) {
        // Only the low byte is kept, so cells stay in 0-255; a char address reaches all 65536
        // cells.
        memory[address] = (char) (value & 0xFF);
    }

    public final boolean attachDevice(int port, int range, I8BitIoDevice device, boolean read, boolean write) {
        // Ports wrap at 256: port 0xF0 with range 0x20 fills 0xF0-0xFF, then 0x00-0x0F. A later
        // attach replaces an earlier device on the same port, in the directions it asks for.
        for (int i = port; i < port + range; i++) {
            if (read) {
                readDevices[i & 0xFF] = device;
            }
            if (write) {
                writeDevices[i & 0xFF] = device;
            }
        }
        if (!devices.contains(device)) {
            devices.addElement(device);
        }
        return device.init((char) port);
    }

    public final char readPort(char port) {
        I8BitIoDevice device = readDevices[port & 0xFF];
        // A port with no reading device reads 0xFF.
        return null == device ? 0xFF : device.read((char) (port & 0xFF));
    }

    public final void writePort(char port, char value) {
        I8BitIoDevice device = writeDevices[port & 0xFF];
        if (null != device) {
            device.writePort((char) (port & 0xFF), (char) (value & 0xFF));
        }
    }
}
