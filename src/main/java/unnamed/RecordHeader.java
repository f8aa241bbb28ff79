package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class RecordHeader {
    public int x;
    public int y;
    public byte mode;
    public byte wait;
    public byte direction;

    /**
     * The record is 7 bytes: two signed shorts, then mode, wait and direction as single bytes, in
     * this order.
     */
    public RecordHeader(DataInputStream stream) throws IOException {
        this.x = stream.readShort();
        this.y = stream.readShort();
        this.mode = stream.readByte();
        this.wait = stream.readByte();
        this.direction = stream.readByte();
    }
}
