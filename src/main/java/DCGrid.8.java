import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGrid extends GridBase {

    private static int stepCount;
    private static Image backgroundImage2;

    private static String[] menuLabels;
    public static boolean busy;
    private static Object[] itemCache;

    public static StageChain player;
    private static Attempts board;
    public static boolean exitRequested;
    private static int pageCount;
    private static int earnedPoints;
    private static Hashtable settings;
    private static int delta;
    private static int lastDelta;
    private static String label;
    // Selects the status line shown in the info panel.
    private static int connectionMode;
    private static int cooldown;
    private static int frameCounter;
    // Set after a hint is drawn over the layers; the next centered panel repaints the layers first.
    private static boolean dirty;
    public static Sprite[] sprites;
    public static int[] buffer;
    // Position given to the panels that are built here.
    public static int buttonX;
    public static int buttonY;
    private static byte[] fontData;

    private static Image cachedImage;

    private static boolean initialized;
    // [0][0] holds the entry count, [1] the sorted upper-case letters.
    private static int[][] cellFlags;
    private static int cellCount;
    private static char[] charBuffer;
    private static char[] charsB;

    private static void checkPrerequisites(Object[] ctx) {
        if (!player.isUnlocked()) {
            ((int[]) ctx[4])[1] = 36;
            return;
        }
        if (!board.isReady()) {
            ((int[]) ctx[4])[1] = 40;
            return;
        }
        requestScreen(ctx, 12);
    }

    public static final void setPhase(Object[] ctx, int value) {
        ((int[]) ctx[4])[1] = value;
    }

    private static void paintScreen(Object[] g, Graphics g2D) {
        // State slot 1 holds a requested next state; -1 means nothing is pending, and only then is
        // anything drawn.
        if (((int[]) g[4])[1] != -1) {
            return;
        }

        int itemWidth, itemHeight, x, y;

        // States above 1000 draw the layers with a hint taken from panel table 11; 1003 to 1005
        // draw the layers with no hint box.
        if (((int[]) g[4])[0] > 1000) {
            paintLayers(g, g2D);

            if (((int[]) g[4])[0] != 1003 && ((int[]) g[4])[0] != 1004 && ((int[]) g[4])[0] != 1005) {
                // Hint box near the bottom with arrows above and below
                itemWidth = CanvasUtil.getItemWidth(((Object[][]) g[11])[((int[]) g[4])[3]]);
                itemHeight = CanvasUtil.getBoxHeight(((Object[][]) g[11])[((int[]) g[4])[3]]);
                x = (Resources.getScreenWidth() - itemWidth) >> 1;
                // Puts the box 25 pixels above the bottom edge, leaving room for the arrow drawn 2
                // pixels below it.
                y = Resources.getScreenHeight() - 25 - itemHeight;
                CanvasUtil.fillPanel(g2D, x, y, itemWidth, CanvasUtil.getBoxHeight(((Object[][]) g[11])[((int[]) g[4])[3]]), 0);
                CanvasUtil.drawItem(((Object[][]) g[11])[((int[]) g[4])[3]], g2D, x, y);

                sprites[164].draw(g2D, x + (itemWidth >> 1), y - 2);
                sprites[163].draw(g2D, x + (itemWidth >> 1), y + itemHeight + 2);

                // The hint covers part of the layers, so the next centered panel redraws the
                // layers first.
                dirty = true;
            }
        } else if (isBoardPhase(((int[]) g[4])[0])) {
            paintLayers(g, g2D);

            itemWidth = CanvasUtil.getItemWidth(((Object[][]) g[10])[((int[]) g[4])[0]]);
            itemHeight = CanvasUtil.getItemHeight(((Object[][]) g[10])[((int[]) g[4])[0]]);
            x = (Resources.getScreenWidth() - itemWidth) >> 1;
            y = 10;

            paintPanel(g, g2D, x, y, itemWidth, itemHeight, 4);
            CanvasUtil.drawItem(((Object[][]) g[10])[((int[]) g[4])[0]], g2D, x, y);
        } else if (isRowIndex(((int[]) g[4])[0]) || ((int[]) g[4])[0] == 16) {
            itemWidth = CanvasUtil.getItemWidth(((Object[][]) g[10])[((int[]) g[4])[0]]);
            itemHeight = CanvasUtil.getItemHeight(((Object[][]) g[10])[((int[]) g[4])[0]]);
            x = (Resources.getScreenWidth() - itemWidth) >> 1;
            y = Resources.getScreenHeight() - Resources.getFontHeight() - itemHeight - 5;

            // States 11 to 15 also draw sprite 157 with frames 0 to 4 (state minus 11) and the two
            // sprites beside it; state 16 shows only the player.
            boolean drawMultiplier = (((int[]) g[4])[0] >= 11 && ((int[]) g[4])[0] <= 15);
            int playerX = Resources.getScreenWidth() / 5;
            // Background
            int bgY, bgY2;

            bgY = 0;
            bgY2 = 0;

            // Progress
            int barY = ((Resources.getScreenHeight() - Resources.getFontHeight() + (player.getWidth() << 1)) >> 2);
            int progY = barY;
            // Slot 9 of the state array sets the height of the progress band above the bar.
            progY -= ((int[]) g[4])[9] + 5;

            if (initialized == false) {
                initialized = true;
            }
            CanvasUtil.fillGradient(g2D, bgY2, bgY, Resources.getScreenWidth(), Resources.getScreenHeight(), 0xbb7722, 0xa34411, 4);
            // Bar
            g2D.setColor(196, 119, 35);
            g2D.fillRect(0, barY - ((int[]) g[4])[9], Resources.getScreenWidth(), 3);
            g2D.fillRect(0, progY, Resources.getScreenWidth(), ((int[]) g[4])[9] - 5);

            barY -= 3;

            if (drawMultiplier || ((int[]) g[4])[0] == 16) {
                sprites[2].draw(g2D, playerX, barY);
                player.render(g2D, playerX, barY, false);
            }

            if (((int[]) g[4])[0] >= 11 && ((int[]) g[4])[0] <= 15) {
                int index = ((int[]) g[4])[0] - 11;
                int textX = x + itemWidth;

                sprites[157].setFrame(index);
                sprites[157].draw(g2D, textX, y - 3);

                textX -= sprites[157].getFrameWidth();
                int textY = y - 3 - sprites[157].getFrameHeight() + (sprites[157].getHeight() >> 1);

                sprites[165].draw(g2D, textX, textY);

                textX += sprites[157].getWidth();
                sprites[166].draw(g2D, textX, textY);
            }

            // Sub-panel
            paintPanel(g, g2D, x, y, itemWidth, itemHeight, 0);
            CanvasUtil.drawItem(((Object[][]) g[10])[((int[]) g[4])[0]], g2D, x, y);
        } else {
            if (dirty) {
                // Repaint the layers once after a hint
                dirty = false;
                paintLayers(g, g2D);
            }

            // Centered panel
            itemWidth = CanvasUtil.getItemWidth(((Object[][]) g[10])[((int[]) g[4])[0]]);
            itemHeight = CanvasUtil.getItemHeight(((Object[][]) g[10])[((int[]) g[4])[0]]);
            x = (Resources.getScreenWidth() - itemWidth) >> 1;
            y = (Resources.getScreenHeight() - itemHeight) >> 1;

            paintPanel(g, g2D, x, y, itemWidth, itemHeight, 0);
            CanvasUtil.drawItem(((Object[][]) g[10])[((int[]) g[4])[0]], g2D, x, y);
        }

        if (hasPendingDialog(g)) {
            CanvasUtil.fillPanel(g2D, 0, 0, Resources.getScreenWidth(), CanvasUtil.getBoxHeight((Object[]) g[5]), 0);
            CanvasUtil.drawItem((Object[]) g[5], g2D, 0, 0);
        } else if (board.isPending(false)) {
            sprites[173].draw(g2D, sprites[173].getFrameWidth(), sprites[173].getFrameHeight());
        }
    }

    private static boolean hasPendingDialog(Object[] g) {
        // A dialog only covers the top of the screen once the state is 1000 or above.
        return (((boolean[]) g[3])[1] && !isPreGame(g));
    }

    private static boolean isBoardPhase(int value) {
        return (value >= 0 && value <= 8);
    }

    private static void paintLayers(Object[] g, Graphics g2D) {
        // Background
        int displayX, displayY;
        displayX = ((Resources.getScreenWidth() - ((Sprite[]) g[12])[0].getWidth()) >> 1) - ((Sprite[]) g[12])[0].getOffsetX();
        displayY = ((Resources.getScreenHeight() - ((Sprite[]) g[12])[0].getHeight()) >> 1) - ((Sprite[]) g[12])[0].getOffsetY();

        // Fills with the gradient first whenever the background sprite does not cover the whole
        // screen, so nothing stale shows around it.
        if ((((Sprite[]) g[12])[0].getWidth() < Resources.getScreenWidth() || ((Sprite[]) g[12])[0].getHeight() < Resources.getScreenHeight()) || displayY + ((Sprite[]) g[12])[0].getHeight() + ((Sprite[]) g[12])[0].getOffsetY() < Resources.getScreenHeight()) {
            CanvasUtil.fillGradient(g2D, 0, 0, Resources.getScreenWidth(), Resources.getScreenHeight(), 0xbb7722, 0xa34411, 4);
        }

        for (int i = 0; i < ((Sprite[]) g[12]).length; i++) {
            if (((Sprite[]) g[12])[i] != null) {
                ((Sprite[]) g[12])[i].draw(g2D, displayX, displayY);
            }
        }

        int[] offsets = {4, 5, 7, 8};

        // At most four board entries are drawn, each with its own offset from fontData; entries 2
        // and 3 are drawn as the lower row.
        for (int i = 0; i < board.getCount() && i < 4; i++) {
            StageChain temp;

            if ((temp = board.getEntry(i)) != null) {
                boolean lowerRow = i >= 2;
                temp.loadOffsets(fontData, offsets[i]);
                temp.render(g2D, displayX, displayY, lowerRow);
                // Offsets are reset after each render so the next entry starts from a clean state.
                temp.resetOffsets();
            }
        }

        ((Sprite[]) g[12])[25].draw(g2D, displayX, displayY);
    }

    private static void paintPanel(Object[] g, Graphics g2D, int x, int y, int w, int h, int option) {
        // Panel
        if (isBoardPhase(((int[]) g[4])[0])) {
            CanvasUtil.fillGradient(g2D, x, y, w, h, 0xf4cd6d, 0xf4ecd9, 4);
        } else {
            CanvasUtil.fillGradient(g2D, x, y, w, h, 0x9ea876, 0xc0c233, 4);
        }
        CanvasUtil.fillPanel(g2D, x, y, w, h, option);
    }

    private static void releaseResources(Object[] g) {
        // Sprites
        for (int i = 0; i < sprites.length; i++) {
            // Only sprites marked 2 in the ctx[2] table are released, and their mark is cleared so
            // they can be loaded again.
            if (((byte[]) g[2])[i] == 2 && sprites[i] != null) {
                sprites[i] = null;
                ((byte[]) g[2])[i] = 0;
            }
        }

        // Background
        g[12] = null;
        cachedImage = null;
    }

    private static boolean isPreGame(Object[] g) {
        // States below 1000 count as pre-game.
        return (((int[]) g[4])[0] < 1000);
    }

    private static int currentState(Object[] ctx) {
        return ((int[]) ctx[4])[0];
    }

    private static void playRandomSound() {
        int sndId = 65553;
        // Picks one of three sounds with about equal odds, assuming nextRandom returns a value
        // that is not negative; a negative remainder keeps the first sound.
        int rnd = CanvasUtil.nextRandom() % 3;

        if (rnd == 1) {
            sndId = 65554;
        } else if (rnd == 2) {
            sndId = 65555;
        }

        Resources.playSound(sndId, -1);
        Resources.flushSound();
    }

    private static int daysSinceEpoch() {
        // Whole days in UTC since the epoch; 86400000 is the number of milliseconds in a day.
        return (int) (System.currentTimeMillis() / 86400000);
    }

    private static void buildListPanel(Object[] ctx, Hashtable data, Hashtable keys) {
        // One row per table title
        int total = keys.size();
        ((Object[][]) ctx[10])[91] = new Object[30];
        CanvasUtil.initPanel(((Object[][]) ctx[10])[91]);
        CanvasUtil.setLayout(((Object[][]) ctx[10])[91], 0, total, 0);
        CanvasUtil.setTitle(((Object[][]) ctx[10])[91], Resources.getString(201));

        for (int i = 0; i < total; i++) {
            // keys maps the strings "0", "1", ... to keys of data, so keys must hold every index
            // from 0 to size-1, and each entry needs a "tl" title, or the lookup or cast fails.
            Hashtable item = (Hashtable) data.get(keys.get("" + i));
            CanvasUtil.addItem(((Object[][]) ctx[10])[91], i, 0, (String) item.get("tl"), (Image[]) null, 512);
        }

        CanvasUtil.setAlign(((Object[][]) ctx[10])[91], 0, 0);
        CanvasUtil.setAlign(((Object[][]) ctx[10])[91], 5, 1);
        CanvasUtil.setPosition(((Object[][]) ctx[10])[91], buttonX, buttonY);
    }

    private static void buildTablePanel(Object[] ctx, Hashtable data, String key) {
        // Table panel; the first row of "td" holds the column names
        Hashtable theData = (Hashtable) data.get(key);
        String[][] tmp = (String[][]) theData.get("td");

        ((Object[][]) ctx[10])[92] = new Object[30];
        CanvasUtil.initPanel(((Object[][]) ctx[10])[92]);
        // One row more than tmp.length leaves space for the single "..." row that can be added
        // below, because the header row of tmp is itself never added.
        CanvasUtil.setLayout(((Object[][]) ctx[10])[92], 1, tmp.length + 1, 0);
        CanvasUtil.setTitle(((Object[][]) ctx[10])[92], (String) theData.get("tl"));

        int itemType = -1;
        int count;

        // itemType stays -1 when no column is named "rank"; then no row gets a rank prefix and no
        // gap marker is added.
        for (count = 0; count < tmp[0].length; count++) {
            if (tmp[0][count].equals("rank")) {
                itemType = count;
                break;
            }
        }

        String str;
        int prev = 1;
        int next;
        boolean sep = false;

        for (int i = 1, j = 0; i < tmp.length; i++) {
            str = "";

            // The next-to-last column is followed by ": " and the last column has nothing after
            // it. For example, rank, name and score columns with values 3, ann and 120 give "3.
            // ann: 120". The rank check comes first, so a rank column in one of the last two
            // places takes the ". " ending.
            for (int k = 0; k < tmp[i].length; k++) {
                if (k == itemType) {
                    str = str + tmp[i][k] + ". ";
                } else if (k == tmp[i].length - 2) {
                    str = str + tmp[i][k] + ": ";
                } else if (k == tmp[i].length - 1) {
                    str = str + tmp[i][k];
                } else {
                    str = str + tmp[i][k] + " ";
                }
            }

            if (itemType > -1) {
                if (!sep) { // mark only the first gap in the ranking
                    // Ranks are expected in ascending order; a jump of more than one, for example
                    // from 3 to 7, means rows were left out, so a "..." row goes in before the row
                    // with rank 7. Once sep is set, prev is no longer updated and later gaps get
                    // no marker.
                    if ((next = Integer.parseInt(tmp[i][itemType])) > prev + 1) {
                        CanvasUtil.addItem(((Object[][]) ctx[10])[92], j++, 1, "...", (Image[]) null, 0);
                        sep = true;
                    }

                    prev = next;
                }
            }

            CanvasUtil.addItem(((Object[][]) ctx[10])[92], j++, 1, str, (Image[]) null, 0);
        }

        CanvasUtil.setAlign(((Object[][]) ctx[10])[92], 5, 1);
        CanvasUtil.setPosition(((Object[][]) ctx[10])[92], buttonX, buttonY);
    }

    private static void buildInfoPanel(Object[] ctx) {
        // Initialize info panel

        ((Object[][]) ctx[10])[82] = new Object[30];
        CanvasUtil.initPanel(((Object[][]) ctx[10])[82]);
        CanvasUtil.setLayout(((Object[][]) ctx[10])[82], 1, 5, 0);
        CanvasUtil.setTitle(((Object[][]) ctx[10])[82], Resources.getString(227));

        String str = Resources.formatString(Resources.getString(229), new String[]{player.getName()});
        CanvasUtil.addItem(((Object[][]) ctx[10])[82], 0, 1, str, (Image[]) null, 0);

        // A label shorter than four characters is replaced by a fixed string; label must not be
        // null.
        if (label.length() < 4) {
            str = Resources.formatString(Resources.getString(230), new String[]{Resources.getString(244)});
        } else {
            str = Resources.formatString(Resources.getString(230), new String[]{"" + label});
        }

        CanvasUtil.addItem(((Object[][]) ctx[10])[82], 1, 1, str, (Image[]) null, 0);

        str = Resources.formatString(Resources.getString(231), new String[]{player.getTotal() + ""});
        CanvasUtil.addItem(((Object[][]) ctx[10])[82], 2, 1, str, (Image[]) null, 0);
        str = Resources.formatString(Resources.getString(232), new String[]{player.getAccrued() + ""});
        CanvasUtil.addItem(((Object[][]) ctx[10])[82], 3, 1, str, (Image[]) null, 0);

        switch (connectionMode) {
            case 0:
                CanvasUtil.addItem(((Object[][]) ctx[10])[82], 4, 1, "\\n" + Resources.getString(233), (Image[]) null, 0);
                CanvasUtil.setAlign(((Object[][]) ctx[10])[82], 30, 0);
                break;
            case 1:
            case 2:
                CanvasUtil.addItem(((Object[][]) ctx[10])[82], 4, 1, "\\n" + Resources.getString(234), (Image[]) null, 0);
                CanvasUtil.setAlign(((Object[][]) ctx[10])[82], 12, 0);
                break;
            case 3:
                CanvasUtil.addItem(((Object[][]) ctx[10])[82], 4, 1, "\\n" + Resources.getString(235), (Image[]) null, 0);
                break;
            default: {
            }
        }
        CanvasUtil.setAlign(((Object[][]) ctx[10])[82], 5, 1);
        CanvasUtil.setPosition(((Object[][]) ctx[10])[82], buttonX, buttonY);
    }

    private static void startGame(Object[] ctx, String nick) {
        player.unlock();
        player.setName(nick);
        fillItemRows(ctx);

        // When slot 3 is 4, the prerequisites are checked before the result is resolved.
        if (((int[]) ctx[4])[3] == 4) {
            checkPrerequisites(ctx);
        } else {
            resolveResult(ctx);
        }
    }

    private static void queueAction(Object[] ctx) {
        // Remember the current state and switch to state 99, once.
        if (((int[]) ctx[4])[0] != 99 && ((int[]) ctx[4])[0] != -1 && ((int[]) ctx[4])[1] != 99) {
            ((int[]) ctx[4])[2] = ((int[]) ctx[4])[0];
            ((int[]) ctx[4])[1] = 99;
        }
    }

    private static void requestScreen(Object[] ctx, int index) {
        // While busy, any index but 5 saves the current state and switches to state 101.
        if (busy && index != 5) {
            ((int[]) ctx[4])[7] = ((int[]) ctx[4])[0];
            ((int[]) ctx[4])[1] = 101;
        } else {
            ((int[]) ctx[4])[4] = index;
        }
    }

    private static void initPanels(Object[] ctx) {
        ctx[6] = null;
        ctx[11] = null;

        // Rebuilds the panel table; every panel index used here, up to 107, must fit within these
        // 108 slots.
        ctx[10] = new Object[108][];

        ((Object[][]) ctx[10])[99] = new Object[30];
        CanvasUtil.initPanel(((Object[][]) ctx[10])[99]);
        CanvasUtil.setLayout(((Object[][]) ctx[10])[99], 1, 1, 3);
        CanvasUtil.addItem(((Object[][]) ctx[10])[99], 0, 1, Resources.getString(48), (Image[]) null, 0);

        CanvasUtil.setPosition(((Object[][]) ctx[10])[99], buttonX, buttonY);
        CanvasUtil.setAlign(((Object[][]) ctx[10])[99], 15, 0);
        CanvasUtil.setAlign(((Object[][]) ctx[10])[99], -1, 1);
    }

    public static void allocateBuffers(Object[] ctx) {
        ctx[7] = new int[11];
        ctx[11] = new byte[3];
        ctx[2] = new int[2];
        ctx[10] = new byte[4][];
        ctx[8] = new String[2][];
        ctx[9] = new String[2][];

        ((int[]) ctx[7])[3] = 0;
        // The length of slot 3 follows cellCount at the time of the call.
        ctx[3] = new int[cellCount];
        ctx[4] = new int[3];
        ctx[5] = new int[2];
        ctx[13] = createIntList();
        ctx[6] = new int[2];
    }

    public static void buildSortTable() {
        // The table is built only once; later calls return at once while cellFlags is non-null.
        if (cellFlags == null) {
            cellFlags = createIntList();

            // Each letter is upper-cased and then merged into cellFlags[1] in ascending order, so
            // the resulting table is sorted whatever order this string uses; a duplicate letter is
            // found and skipped, never inserted twice.
            StringBuffer strBuff = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9");
            char c;

            for (int i = 0; i < strBuff.length(); i++) {
                int[] letters = cellFlags[1];
                int low = 0;
                int high = cellFlags[0][0];

                c = Character.toUpperCase(strBuff.charAt(i));

                // Linear search through the sorted letters.
                while (true) {
                    // low == high means every stored letter is smaller than c, so the letter
                    // belongs at the end of the list.
                    if (low != high) {
                        if (letters[low] < c) {
                            ++low;
                            continue;
                        } else if (letters[low] == c) {
                            break;
                        } else {
                            // Insert before the first larger letter.
                            char c2 = c;
                            int pos = low;
                            int[][] cellFlags2 = cellFlags;
                            int tmpTotal = cellFlags2[0][0];

                            // Grows the list by one entry before shifting, so the arraycopy below
                            // has room for tmpTotal - pos entries moved one slot right; reserve
                            // must run first or the shift could run past the end of the array.
                            reserve(cellFlags2, 1);
                            // Make room inside.
                            System.arraycopy(cellFlags2[1], pos, cellFlags2[1], pos + 1, tmpTotal - pos);
                            // Insert.
                            cellFlags2[1][pos] = c2;
                        }
                    } else {
                        // Not found: append at the end.
                        add(cellFlags, c);
                    }

                    // Move to next char.
                    break;
                }
            }
        }
    }

    public static void clearKeyboardBuffers() {
        // Release the character buffers
        charBuffer = null;
        charsB = null;
    }

    public static final void setSecondaryIndex(Object[] ctx, int value) {
        ((int[]) ctx[7])[1] = value;
    }

    public static final void setPrimaryIndex(Object[] ctx, int value) {
        ((int[]) ctx[7])[0] = value;
    }


}
