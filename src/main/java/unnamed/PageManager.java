/*
 * Holds one open TileMap at a time and writes or reads its state through a data stream. openMap
 * disposes any previous map, builds the new one, binds its entities to the script engine, then
 * runs and closes its trigger page. restore reads fields in the order save writes them and calls
 * openMap to rebuild the map before applying them. The count given to the constructor bounds the
 * ids that openMap and closeMap accept.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class PageManager {
  public int sceneId;
  public int[] pageTable;
  public int mapCount;
  public boolean rolesBlock;
  public static int totalCount = 0;

  public TileMap currentMap;

  public static int nextId = 0;

  public PageManager(int count) {
    rolesBlock = true;
    mapCount = count;
    // One slot per map id, all starting at zero.
    pageTable = new int[mapCount];
  }

  public TileMap openMap(int id) {
    // Ids out of range return null and leave the current map untouched.
    if(id < 0 || id >= mapCount) {
      return null;
    }
    // Only one map is held at a time, so the previous one is disposed before the new one is
    // built.
    if(currentMap != null) currentMap.dispose();
    currentMap = new TileMap(id);
    currentMap.bindEntities(ScriptEngine.instance);
    ScriptEngine.instance.runFromPage(currentMap.triggers.fileName);
    ScriptEngine.instance.closePage(currentMap.triggers.fileName);
    return currentMap;
  }

  public void closeMap(int id) {
    if(id < 0 || id >= mapCount) {
      return;
    }
    if(currentMap != null) {
      currentMap.dispose();
      currentMap = null;
      // Requests a collection once the held map has been disposed and dropped.
      System.gc();
    }
  }

  /**
   * Unlike closeMap, this drops the references without calling dispose.
   */
  public void clearCurrent() {
    if(currentMap != null) {
      currentMap.buffer = null;
      currentMap.bufferGraphics = null;
      currentMap = null;
    }
  }

  public void save(DataOutputStream stream) throws IOException {
    // -1 in place of the scene id means no map, and nothing else follows it.
    if(currentMap == null) {
      stream.writeInt(-1);
      return;
    }

    // Record layout is scene id, map id, tile x and y, scroll x and y, target pixel x and y,
    // sprite count and types, trigger count and entries, then rolesBlock; restore reads the same
    // sequence.
    stream.writeInt(sceneId);

    stream.writeInt(currentMap.mapId);

    stream.writeInt(currentMap.tileX);
    stream.writeInt(currentMap.tileY);

    stream.writeInt(currentMap.scrollX);
    stream.writeInt(currentMap.scrollY);

    stream.writeInt(currentMap.targetPixelX);
    stream.writeInt(currentMap.targetPixelY);

    stream.writeInt(currentMap.inactiveSprites.size());
    Role r = null;
    for(Enumeration e = currentMap.inactiveSprites.elements();
        e.hasMoreElements();) {
      r = (Role)e.nextElement();
      // Only the type is stored; restore looks the role up again by this type.
      stream.writeInt(r.roleType);
    }

    stream.writeInt(currentMap.triggers.entries.size());
    EventEntry g1 = null;
    for(Enumeration e = currentMap.triggers.entries.elements(); e.hasMoreElements();) {
      g1 = (EventEntry)e.nextElement();
      stream.writeInt(g1.id);
      stream.writeInt(g1.area.x);
      stream.writeInt(g1.area.y);
      stream.writeInt(g1.area.width);
      stream.writeInt(g1.area.height);
      stream.writeUTF(g1.script);
    }

    stream.writeBoolean(rolesBlock);
  }

  public void restore(DataInputStream stream) throws IOException {
    sceneId = stream.readInt();
    if(sceneId == -1) {
      return;
    }
    int mapId = stream.readInt();
    int tx = stream.readInt();
    int ty = stream.readInt();

    openMap(mapId);
    // redrawAt is given the row first, then the column.
    currentMap.redrawAt(ty, tx);
    currentMap.targetTileX = tx;
    currentMap.targetTileY = ty;
    currentMap.stepSize = 8;
    currentMap.defaultStep = 8;

    // These reads keep the stream aligned even though the next lines replace both scroll values.
    currentMap.scrollX = stream.readInt();
    currentMap.scrollY = stream.readInt();

    currentMap.targetPixelX = stream.readInt();
    currentMap.targetPixelY = stream.readInt();

    // Scroll starts at the saved tile times tile size, e.g. tile x 3 with 16-pixel tiles gives 48.
    currentMap.scrollX = tx * currentMap.tileWidth;
    currentMap.scrollY = ty * currentMap.tileHeight;

    // Near the far edge the saved target pixel wins, e.g. map width 320 and screen width 240 with
    // target 80 gives scrollX 80.
    if(currentMap.targetPixelX >= currentMap.mapWidth - Screen.width) {
      currentMap.scrollX = currentMap.targetPixelX;
    }
    if(currentMap.targetPixelY >= currentMap.mapHeight - Screen.height) {
      currentMap.scrollY = currentMap.targetPixelY;
    }

    int spriteCount = stream.readInt();
    for(int i = 0; i < spriteCount; ++i) {
      int type = stream.readInt();
      // Each sprite is rebuilt from the game's role for that type.
      currentMap.putSprite(type, GameCanvas.instance.game.roles.get(type));
    }

    int triggerCount = stream.readInt();
    for(int i = 0; i < triggerCount; ++i) {
      // Java evaluates arguments left to right, so these reads take id, x, y, width, height and
      // script in the order save writes them.
      currentMap.triggers.put(stream.readInt(),
                               stream.readInt(),
                               stream.readInt(),
                               stream.readInt(),
                               stream.readInt(),
                               stream.readUTF());
    }

    rolesBlock = stream.readBoolean();
  }
}
