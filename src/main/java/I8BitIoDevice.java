/**
 * Device on the 8-bit port bus: BaseEmulator calls init on attach, reset in loadBios.
 */
interface I8BitIoDevice {
    boolean init(char port);

    boolean reset();

    char read(char port);

    void writePort(char port, char value);
}
