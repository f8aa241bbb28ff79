/*
 * Holds the shared game state: seven config ints read from the "/GM.gmp" resource, and the tables
 * built from them for animations, roles, pages, slots, effects, text boxes and music. The
 * constructor loads the config before building anything, because four tables take their sizes from
 * stats. reset tears down the per-session tables with cleanUp and rebuilds them. getActiveRole
 * looks up the role whose key is stats[6].
 */
package unnamed;

import Ast2Lib.Ast2Game.GameLet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public class GameContext {
    public Canvas canvas;
    public GameLet game;
    public boolean paused = false;
    public AnimationTable cache;
    public RoleIndex roleIndex;
    public IntStateMap effects;
    public KeyState state;
    public ElementRegistry textBoxes;
    public ImageSet images;
    public PageManager stage;
    /**
     * Seven ints in file order: entries 1, 2, 3 and 5 size the stage, cache, roles and items, and
     * entry 6 keys the active role.
     */
    public int[] stats;
    public SlotPool items;
    public EntryRegistry roles;
    public MidiPlayer music;
    public int minFrameTime = 80;

    public GameContext(GameLet game, Canvas canvas) {
        this.stats = new int[7];
        this.game = game;
        this.canvas = canvas;
        // Must run first, because the tables below read their sizes from stats.
        this.loadConfig();
        this.state = new KeyState();
        this.roleIndex = new RoleIndex();
        this.images = new ImageSet();
        this.cache = new AnimationTable(this.stats[2]);
        this.roles = new EntryRegistry(this.stats[3]);
        this.stage = new PageManager(this.stats[1]);
        this.items = new SlotPool(this.stats[5]);
        this.effects = new IntStateMap();
        this.textBoxes = new ElementRegistry(this);
        this.music = new MidiPlayer();
    }

    /**
     * Rebuilds only the per-session tables with the same stats. state, roleIndex and images
     * survive a reset.
     */
    public void reset() {
        this.cleanUp();
        this.cache = new AnimationTable(this.stats[2]);
        this.roles = new EntryRegistry(this.stats[3]);
        this.stage = new PageManager(this.stats[1]);
        this.items = new SlotPool(this.stats[5]);
        this.effects = new IntStateMap();
        this.textBoxes = new ElementRegistry(this);
        this.music = new MidiPlayer();
    }

    public Role getActiveRole() {
        // Returns null while roles is null, or when no role has the key stats[6].
        return this.roles == null ? null : this.roles.get(this.stats[6]);
    }

    private void cleanUp() {
        if (this.stage != null) {
            this.stage.clearCurrent();
            this.stage = null;
        }

        if (this.roles != null) {
            this.roles.clear();
            this.roles = null;
        }

        if (this.cache != null) {
            this.cache.clear();
            this.cache = null;
        }

        if (this.items != null) {
            this.items.clear();
            this.items = null;
        }

        if (this.effects != null) {
            this.effects.clear();
            this.effects = null;
        }

        if (this.textBoxes != null) {
            this.textBoxes.clear();
            this.textBoxes = null;
        }

        if (this.music != null) {
            this.music.release();
            this.music = null;
        }

        // Images are released through ImageSet's static releaseAll rather than through the images
        // field.
        ImageSet.releaseAll();
    }

    private void loadConfig() {
        String path = "/GM.gmp";
        // path.getClass() is String's class, and the leading slash makes the lookup start at the
        // classpath root.
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));

        try {
            for(int i = 0; i < 7; ++i) {
                this.stats[i] = stream.readInt();
            }

            stream.close();
            stream = null;
            path = null;
        } catch (Exception e) {
            this.stats = null;
        }

    }
}
