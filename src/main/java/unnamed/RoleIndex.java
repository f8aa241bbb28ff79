/*
 * Loads a shared table of stat ids and names from the "/Roles/setup" resource into static fields,
 * so each new instance replaces it. indexOf turns a stat id into the slot that Role.getStat reads.
 * getStat reads a stat from the role keyed by stats[3].
 */
package unnamed;

import java.io.DataInputStream;

public class RoleIndex {
    public static byte[] ids;
    public static String[] names;
    public static int count;

    public RoleIndex() {
        DataInputStream stream = DataUtil.openResource("/Roles/setup");
        this.load(stream);
        DataUtil.close(stream);
    }

    public static int firstStat() {
        return getStat((byte) 1);
    }

    public static int thirdStat() {
        return getStat((byte) 3);
    }

    public static int fifthStat() {
        return getStat((byte) 5);
    }

    public static int getStat(byte statId) {
        if (GameCanvas.instance.game.roles == null) {
            // With no role registry, or no role at that key, a stat reads as 1 rather than 0.
            return 1;
        }
        Role role = GameCanvas.instance.game.roles.get(GameCanvas.instance.game.stats[3]);
        if (role == null) {
            return 1;
        }
        return role.getStat(statId);
    }

    public static int indexOf(byte statId) {
        if (count == 0 || ids == null) {
            // A missing table is loaded here on demand; while the resource yields a count of 0,
            // every call loads it again.
            new RoleIndex();
        }

        for (int i = 0; i < count; ++i) {
            if (statId == ids[i]) {
                return i;
            }
        }

        return -1;
    }

    public void load(DataInputStream stream) {
        try {
            // After 4 skipped bytes, a short count precedes that many pairs of UTF-16 name and
            // byte id. A read error is swallowed, leaving later slots null or 0.
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            count = stream.readShort();
            names = new String[count];
            ids = new byte[count];

            for (int i = 0; i < count; ++i) {
                names[i] = DataUtil.readUtf16(stream);
                ids[i] = stream.readByte();
            }

        } catch (Exception e) {
        }
    }
}
