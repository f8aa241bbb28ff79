package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class PageManager {
  public int pageIndex;
  public int[] pageTable;
  public int pageCount;
  public boolean rolesBlock;
  public static int totalCount = 0;

  public TileMap currentPage;

  public static int nextId = 0;

  public PageManager(int count) {
    rolesBlock = true;
    pageCount = count;
    pageTable = new int[pageCount];
  }

  public TileMap openPage(int id) {
    // Ids out of range return null and leave the current page untouched.
    if(id < 0 || id >= pageCount) {
      return null;
    }
    // Only one page is held at a time, so the previous one is disposed before the new one is
    // built.
    if(currentPage != null) currentPage.dispose();
    currentPage = new TileMap(id);
    currentPage.bindEntities(ScriptEngine.instance);
    ScriptEngine.instance.runFromPage(currentPage.triggers.fileName);
    ScriptEngine.instance.closePage(currentPage.triggers.fileName);
    return currentPage;
  }

  public void closePage(int id) {
    if(id < 0 || id >= pageCount) {
      return;
    }
    if(currentPage != null) {
      currentPage.dispose();
      currentPage = null;
      System.gc();
    }
  }

  /**
   * Unlike closePage, this drops the references without calling dispose.
   */
  public void clearCurrent() {
    if(currentPage != null) {
      currentPage.buffer = null;
      currentPage.bufferGraphics = null;
      currentPage = null;
    }
  }

  public void save(DataOutputStream stream) throws IOException {
    // -1 in place of the page index means no page, and nothing else follows it.
    if(currentPage == null) {
      stream.writeInt(-1);
      return;
    }

    // This field order is the record format, and restore reads it back in exactly this order.
    stream.writeInt(pageIndex);

    stream.writeInt(currentPage.mapId);

    stream.writeInt(currentPage.tileX);
    stream.writeInt(currentPage.tileY);

    stream.writeInt(currentPage.scrollX);
    stream.writeInt(currentPage.scrollY);

    stream.writeInt(currentPage.targetPixelX);
    stream.writeInt(currentPage.targetPixelY);

    stream.writeInt(currentPage.inactiveSprites.size());
    Role r = null;
    for(Enumeration e = currentPage.inactiveSprites.elements();
        e.hasMoreElements();) {
      r = (Role)e.nextElement();
      stream.writeInt(r.roleType);
    }

    stream.writeInt(currentPage.triggers.entries.size());
    EventEntry g1 = null;
    for(Enumeration e = currentPage.triggers.entries.elements(); e.hasMoreElements();) {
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
    pageIndex = stream.readInt();
    if(pageIndex == -1) {
      return;
    }
    int mapId = stream.readInt();
    int tx = stream.readInt();
    int ty = stream.readInt();

    openPage(mapId);
    currentPage.redrawAt(ty, tx);
    currentPage.targetTileX = tx;
    currentPage.targetTileY = ty;
    currentPage.stepSize = 8;
    currentPage.defaultStep = 8;

    currentPage.scrollX = stream.readInt();
    currentPage.scrollY = stream.readInt();

    currentPage.targetPixelX = stream.readInt();
    currentPage.targetPixelY = stream.readInt();

    // The scroll values just read are replaced by tile-based ones; for example, tx 3 with
    // tileWidth 16 gives scrollX 48.
    currentPage.scrollX = tx * currentPage.tileWidth;
    currentPage.scrollY = ty * currentPage.tileHeight;

    // When the saved target lies within one screen width of the map's right edge, the view uses
    // that target instead.
    if(currentPage.targetPixelX >= currentPage.mapWidth - Screen.width) {
      currentPage.scrollX = currentPage.targetPixelX;
    }
    if(currentPage.targetPixelY >= currentPage.mapHeight - Screen.height) {
      currentPage.scrollY = currentPage.targetPixelY;
    }

    int spriteCount = stream.readInt();
    for(int i = 0; i < spriteCount; ++i) {
      int type = stream.readInt();
      currentPage.putSprite(type, GameCanvas.instance.game.roles.get(type));
    }

    int triggerCount = stream.readInt();
    for(int i = 0; i < triggerCount; ++i) {
      // Java evaluates arguments left to right, so these reads take id, x, y, width, height and
      // script in the order save writes them.
      currentPage.triggers.put(stream.readInt(),
                               stream.readInt(),
                               stream.readInt(),
                               stream.readInt(),
                               stream.readInt(),
                               stream.readUTF());
    }

    rolesBlock = stream.readBoolean();
  }
}
