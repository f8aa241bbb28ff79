package unnamed;

public class OffsetTable {
    public short[] values;
    public short[] counts;
    public int size;

    public OffsetTable(int size) {
        this.size = size;
        this.values = new short[size];
        this.counts = new short[size];
    }

    public int getSize() {
        return this.size;
    }

    /**
     * For example, a count of 3 with minFrameTime 80 gives 160, and a count of 0 gives -80. The
     * product is an int widened to long.
     */
    public long getOffset(int index) {
        return (this.counts[index] - 1) * GameCanvas.instance.game.minFrameTime;
    }

    public int getValue(int index) {
        return this.values[index];
    }
}
