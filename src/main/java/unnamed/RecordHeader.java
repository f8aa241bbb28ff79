package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class RecordHeader {
    public int offsetX;
    public int offsetY;
    public byte mode;
    public byte wait;
    public byte direction;

    /**
     * The record is 7 bytes: two signed shorts, then mode, wait and direction as single bytes, in
     * this order.
     */
    public RecordHeader(DataInputStream stream) throws IOException {
        this.offsetX = stream.readShort();
        this.offsetY = stream.readShort();
        this.mode = stream.readByte();
        this.wait = stream.readByte();
        this.direction = stream.readByte();
    }
}
