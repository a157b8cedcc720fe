// The sound chip's write port (SN76489): registers 0, 2, 4 tone periods, 6 noise control,
// 1, 3, 5, 7 attenuations
final class InputPorts implements I8BitIoDevice {
    char[] registers = new char[8];
    private int latch = 0;

    public final boolean init(char port) {
        return reset();
    }

    public final boolean reset() {
        for (int i = 0; i < 8; i++) {
            registers[i] = (char) ((i & 1) == 1 ? 15 : 0);
        }
        latch = 0;
        return true;
    }

    public final char read(char port) {
        return 0xFF;
    }

    public final void writePort(char port, char value) {
        // A byte with bit 7 set is a latch byte: bits 4-6 pick the register, and it still carries
        // data below.
        if ((value & 0x80) == 0x80) {
            latch = value >> 4 & 7;
        }
        // Attenuations keep 4 bits and noise control keeps 3, taken whole from every byte, whether
        // latch or data.
        if (latch == 6 || (latch & 1) == 1) {
            registers[latch] = (char) (value & (latch == 6 ? 7 : 0x0F));
        } else if ((value & 0x80) == 0x80) {
            // Tone periods are 10 bits: a latch byte sets the low four bits and a data byte the
            // upper six. For example, 0xAE then 0x3F gives 0x3F << 4 | 0x0E = 0x3FE.
            registers[latch] = (char) (registers[latch] & 0x3F0 | value & 0x0F);
        } else {
            registers[latch] = (char) (registers[latch] & 0x0F | (value & 0x3F) << 4);
        }
    }
}
