/**
 * Packs three color levels into one 0xRRGGBB int, masking each to its low byte.
 */
public final class PaletteColor {
    public int packedRgb;
    public PaletteColor(int nRedLevel, int nGreenLevel, int nBlueLevel) {
        packedRgb = ((nRedLevel & 0xFF) << 16) + ((nGreenLevel & 0xFF) << 8) + (nBlueLevel & 0xFF);
    }
}
