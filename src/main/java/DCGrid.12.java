import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGrid extends GridBase {
    private static int currentState;
    private static int stepCount;
    private static Image backgroundImage;
    private static Object[] dialogItems;
    private static Attempts board;
    private static int cafeId;
    private static String label;
    private static int connectionMode;
    private static Sprite[] buttons;
    private static Hashtable cacheA;
    private static String statusText;
    private static int contentHeight;
    public static int currentCell;
    public static int[] buffer;
    private static byte[] fontData;
    public static Object[] canvasBuffer;
    private static Object[] boardCells;
    private static int cellPixels;
    private static int cellSize;
    private static int gapLeft;
    private static int gapRight;
    private static int boardCols;
    private static int[] boardBounds;
    private static int[] offsetPos;
    private static int[] layoutBounds;
    private static int padding;
    private static int[][] boxLayout;
    private static int[][] buttonLayout;
    private static int[][] infoLayout;
    private static String[] answerWords;
    private static String[] clueWords;
    private static int panelWidth;
    private static String hintText;
    private static String[] helpLines;
    private static String[] lastWord;
    private static int lastActionTick;
    private static int lastIndex;
    private static boolean layoutReady;
    public static boolean debugMode;
    private static int[][] entryTable;
    private static byte[][] occupancy;
    private static int baseTime;
    private static int elapsedFrames;
    private static int scaleFactor;
    private static int angleFactor;
    private static Image[] tileImages;
    private static int[] cursorPos3;
    private static int[] cellRect;

    /**
     * The panel height is stored in 13-bit fixed point and capped at the screen height.
     * layoutBounds[1] is updated even when boardCells is null, using the last panelWidth.
     */
    private static void updateLayout() {
        if (boardCells != null) {
            int height = 0;
            if (debugMode) {
                height += hintText != null ? (helpLines = CanvasUtil.splitLines(hintText, Display.screenWidth - 8)).length * CanvasUtil.fontHeight : CanvasUtil.fontHeight;
                // Keeps the hint block at least 21 pixels tall with small fonts.
                if (CanvasUtil.fontHeight < 21) {
                    height += 21 - CanvasUtil.fontHeight;
                }
                height += 4;
                if (lastWord != null) {
                    measureLabels(cursorPos3, lastWord, 1);
                    cursorPos3[1] += 4;
                    if (height < cursorPos3[1]){
                        height = cursorPos3[1];
                    }
                }
                height += maxInt(Resources.bottomMargin(), 21);
            }

            if (height >= Display.screenHeight){
                height = Display.screenHeight;
            }

            panelWidth = toFixed(height);
            layoutReady = true;
        }

        layoutBounds[1] = Display.screenHeight - fromFixed(panelWidth);
    }

    public static void showPopup(String text, int ticks) {
        // A new popup replaces the current one only when none is showing, or when the current one
        // was given a positive duration.
        if (lastWord == null || DCGrid.lastIndex > 0) {
            lastWord = CanvasUtil.wrapText(text, Display.screenWidth - 16);
            lastActionTick = baseTime;
            DCGrid.lastIndex = ticks;
            updateLayout();
        }
    }

    public static void drawTimerBar() {
        int fillWidthPx;
        int alpha;
        int color1;
        int color2;

        getRangeAt(buttonLayout, cursorPos3, 0, 0);
        CanvasUtil.drawImagePart(canvasBuffer, cursorPos3, 28, 0, 0, 15, 11);
        getRangeAt(buttonLayout, cursorPos3, 2, 0);
        CanvasUtil.drawImagePart(canvasBuffer, cursorPos3, 28, 31, 0, 3, 11);
        getRangeAt(buttonLayout, cursorPos3, 1, 0);
        CanvasUtil.drawImagePart(canvasBuffer, cursorPos3, 28, 15, 0, 16, 11);
        CanvasUtil.flushBuffer(canvasBuffer);

        alpha = 0;
        // The pulse is a triangle wave with a period of 500 frames, scaled to 0..256. For example,
        // 375 frames folds to 125 and gives alpha 128.
        if (elapsedFrames > 0) {
            alpha = elapsedFrames % 500;
            if (alpha > 250){
                alpha = 500 - alpha;
            }
            alpha = (alpha << 8) / 250;
        }

        color1 = CanvasUtil.blendColor(alpha, 16700726, 16777164);
        color2 = CanvasUtil.blendColor(alpha, 16753176, 16777164);
        // scaleFactor is 13-bit fixed point, so 8192 fills the full width.
        fillWidthPx = (cursorPos3[2] * scaleFactor) / 8192;

        CanvasUtil.drawBar((Graphics)canvasBuffer[1], cursorPos3[0], cursorPos3[1] + 2, fillWidthPx, 2, color1, color2, 1);
        if (elapsedFrames > 0){
            Animator.drawSequence(canvasBuffer, cursorPos3, 40, 2000 - elapsedFrames, 2000, 0, 0);
        }
    }

    public static void drawCell(int[] cell, int refreshIndex) {
        int y = cell[1];
        int x = cell[0];
        // xEnd is the ceiling of cell[0] in 13-bit fixed point and baseY is its floor. They differ
        // only when cell[0] has a fraction, which is what triggers the extra shape at the end.
        int xEnd = fromFixed(x + 8192 - 1);
        int baseY = fromFixed(x);
        int power = (Display.pointsTable[5 + cell[1]] * 100) / 10;

        CanvasUtil.drawLabel(canvasBuffer, Resources2.getString(48), 0, padding, 1);

        int[][] box = boxLayout;

        for (int row = 0; row < 5; row++){
            for(int col = 0; col < 3; col++){
                int tile;
                int w;
                int h;
                getRangeAt(box, cursorPos3, row, col);
                w = (row & 1) + 1 << 3;
                h = (((col & 1) + 1) << 3);

                if ((row & 1) == 1 && (col & 1) == 1){
                    CanvasUtil.fillRect(canvasBuffer, cursorPos3, 16051418);
                }else if ((row & 1) == 0){
                    if (col > 1){
                        tile = (col + 1);
                    }else{
                        tile = col;
                    }
                    CanvasUtil.drawTile(canvasBuffer, cursorPos3, 4, (row >> 1) << 3, tile << 3, w, h);
                    CanvasUtil.flushBuffer(canvasBuffer);
                }else{
                    CanvasUtil.drawTile(canvasBuffer, cursorPos3, 5, 0, (col >> 1) << 3, w, h);
                    CanvasUtil.flushBuffer(canvasBuffer);
                }
            }
        }

        int power2 = power;
        int yStart = baseY;
        getRangeAt(boxLayout, cursorPos3, 1, 1);
        int x2 = cursorPos3[0] - 4;
        int y2 = cursorPos3[1] - 4;
        int width = cursorPos3[2];
        int centerX = x2 + (width + gapLeft - gapRight >> 1);
        // Moves the number left an extra 14 pixels once it has two digits.
        int iconX = centerX - 14 - (yStart >= 9 ? 14 : 0);
        CanvasUtil.drawNumber(canvasBuffer, 7, yStart + 1, iconX, y2);
        CanvasUtil.flushBuffer(canvasBuffer);
        CanvasUtil.drawString(canvasBuffer, "/10", centerX + 1, y2 + 21 - CanvasUtil.fontHeight);
        int barY = y2 + cursorPos3[3] - 11;
        CanvasUtil.drawHBar(canvasBuffer, 2, x2, barY, width, 11, 2);
        if (power2 > 0){
            CanvasUtil.drawHBar(canvasBuffer, 3, x2, barY, 4 + (width - 4) * power2 / 100, 11, 2);
        }
        boolean locked = xEnd >= Resources2.lockThreshold();

        // The same xEnd and refreshIndex always give the same seed, so the 5x5 pattern and label
        // stay stable between repaints.
        int seed = xEnd * 10 + refreshIndex;

        getRangeAt(boxLayout, cursorPos3, 3, 1);
        if (locked) {
            CanvasUtil.drawIconInRect(canvasBuffer, 6, cursorPos3, 40);
        } else {
            int top = cursorPos3[1] - 4;
            int left = cursorPos3[0];
            int gridTop = top + (cursorPos3[3] - CanvasUtil.fontHeight - 31 >> 1);
            Resources2.fontRandom.setSeed(seed);
            int bits = Resources2.fontRandom.nextInt();
            int sy = gridTop;

            // 5x5 pattern of squares chosen by the seeded random bits
            for (int gridRow = 0; gridRow < 5; gridRow++) {
                int sx = left + (cursorPos3[2] - 31 >> 1);

                for (int gridCol = 0; gridCol < 5; gridCol++) {
                    if ((bits & 1) != 0){
                        drawSquare(0, 7, sx, sy);
                    }else{
                        drawSprite(1, seed / 10 + 1, 7, sx, sy);
                    }

                    sx += 6;
                    // Uses the low 25 bits of one random int, one bit per square, row by row.
                    bits >>= 1;
                }

                sy += 6;
            }

            CanvasUtil.flushBuffer(canvasBuffer);
            String text = Resources2.labels[Resources2.letterOffsets[seed % 10] - Resources2.letterOffsets[0] >> 1];
            int textX = left + (cursorPos3[2] - CanvasUtil.textWidth(text, 0) >> 1);
            int textY = top + cursorPos3[3] - CanvasUtil.fontHeight;
            CanvasUtil.drawString(canvasBuffer, text, textX, textY);
        }

        getRange(boxLayout, cursorPos3);
        int trackY = cursorPos3[1] + (cursorPos3[3] >> 1);

        int max = cell[2];

        CanvasUtil.drawSlider(canvasBuffer, Display.screenWidth >> 1, trackY, cursorPos3[2] + 8, 8, y < max - 1 ? 16777215 : 12875555, y > 0 ? 16777215 : 12875555);
        if (baseY != xEnd) {
            int shapeType;
            // The fraction remaining to the next whole step is multiplied by 3 to choose one of
            // three shapes.
            int flashPhase = 8192 - cell[0] & 0x1ffe;
            shapeType = fromFixed(flashPhase * 3);
            cursorPos3[2] >>= 1;
            cursorPos3[0] += cursorPos3[2];
            if (shapeType == 0) {
                cursorPos3[1] -= 3;
                cursorPos3[3] -= 5;
                cursorPos3[2] = (cursorPos3[2] << 2) / 5;
                cursorPos3[0] -= cursorPos3[2] + 1;
                CanvasUtil.drawFrame(canvasBuffer, 8, cursorPos3[0], cursorPos3[1], cursorPos3[2], cursorPos3[3], 16051418);
            } else if (shapeType == 1) {
                cursorPos3[1] -= 11;
                cursorPos3[3] -= -3;
                cursorPos3[2] = 12;
                cursorPos3[0] -= cursorPos3[2] + 1;
                CanvasUtil.drawImageRegion(canvasBuffer, 10, 12, 12, 0, cursorPos3[0], cursorPos3[1]);
                CanvasUtil.drawImageRegion(canvasBuffer, 10, 12, 12, 2, cursorPos3[0], cursorPos3[1] + cursorPos3[3] - 12);
                cursorPos3[3] -= 24;
                cursorPos3[1] += 12;
                CanvasUtil.drawImagePart(canvasBuffer, cursorPos3, 10, 0, 0, 12, 12);
            } else {
                cursorPos3[1] -= 6;
                cursorPos3[3] -= 2;
                cursorPos3[2] = (cursorPos3[2] * 3) / 4;
                CanvasUtil.drawFrame(canvasBuffer, 11, cursorPos3[0], cursorPos3[1], cursorPos3[2], cursorPos3[3], 16051418);
            }
        }
    }

    private static void drawSquare(int style, int size, int x, int y) {
        int fill;
        if (style == 1) {
            fill = 13293921;
        } else if (style == 2) {
            fill = 16736561;
        } else {
            fill = 16777159;
        }

        CanvasUtil.fillRectColor(canvasBuffer, x + 1, y + 1, size - 2, size - 2, fill);
        ((Graphics)canvasBuffer[1]).setColor(8807710);
        ((Graphics)canvasBuffer[1]).drawRect(x, y, size - 1, size - 1);
    }

    private static void drawSprite(int image, int frame, int size, int x, int y) {
        CanvasUtil.drawImageRegion(canvasBuffer, image, size, size, frame, x, y);
    }

    public static void setTitles(String left, String center) {
        clueWords = new String[] { null, left, center };
        refresh();
    }

    public static void drawMenu(int drawStringX) {
        getRange(infoLayout, cursorPos3);
        int[] pos = cursorPos3;

        pos[0] -= 4;
        pos[1] -= 4;
        pos[2] += 8;
        pos[3] += 8;
        CanvasUtil.fillGradientRect(canvasBuffer, cursorPos3, 10397814, 12632627);

        getRangeFor(infoLayout, cursorPos3, 0);
        for(int i = 0; i < answerWords.length; ++i) {
            CanvasUtil.drawWrapped(canvasBuffer, answerWords[i], 1, cursorPos3, 50, 0);
            cursorPos3[1] += CanvasUtil.lineSpacing;
        }

        getRangeFor(infoLayout, cursorPos3, 1);

        CanvasUtil.drawIconInRect(canvasBuffer, 29, cursorPos3, 50);
        cursorPos3[0] -= 55 - cursorPos3[2] >> 1;
        cursorPos3[2] = 55;

        Animator.drawSequence(canvasBuffer, cursorPos3, 40, baseTime, 10000, 0, 0);

        for(int i = 0; i < 2; i++) {
            getRangeAt(infoLayout, cursorPos3, 1, i + 3);
            CanvasUtil.drawIconInRect(canvasBuffer, i + 30, cursorPos3, 50);
            getRangeAt(infoLayout, cursorPos3, 2, i + 3);
            String text = Resources2.getString(i == 0 ? 45 : 44);
            CanvasUtil.drawTextInRect(canvasBuffer, text, 0, cursorPos3, 0, 50, drawStringX);
            getRangeAt(infoLayout, cursorPos3, 3, i + 3);
            CanvasUtil.drawWrapped(canvasBuffer, clueWords[i + 1], 0, cursorPos3, 100, 50);
        }
    }

    /**
     * The width is the widest label, and the height is the item height times the label count.
     */
    private static void measureLabels(int[] output, String[] labels, int font) {
        output[0] = 0;

        for(int i = 0; i < labels.length; i++) {
            int width = CanvasUtil.textWidth(labels[i], 1);
            if (output[0] < width) {
                output[0] = width;
            }
        }

        output[1] = CanvasUtil.itemHeight(1) * labels.length;
    }

    public static void spawnEffect(int type, int data) {
        switch(type) {
            case 1:
            case 3:
                addEntry(type, data, type == 1 ? 1000 : 600, true);
                break;
            case 4:
                // A data value of 10 or more selects message 17, the last one. Otherwise pairs of
                // values share a message.
                int id = data >= 10 ? 5 : data / 2;
                showPopup(Resources2.messages[id + 12], 3000);
                break;
            // Also restarts the 2000-frame pulse countdown that drawTimerBar reads.
            case 6:
            case 7:
            case 8:
                addTimedEntry(type, data, 2000);
                elapsedFrames = 2000;
                break;
            case 9:
            default:
                break;
            case 10:
                addTimedEntry(type, data, 1000);
                break;
            case 11:
                // Converts a percentage to 13-bit fixed point, so 50 becomes 4096.
                angleFactor = (data << 13) / 100;
                break;
        }
    }

    /**
     * The upper 16 bits of data give a start delay in hundreds of ticks, so a value of 3<<16
     * starts 300 ticks later. The low 16 bits become the key.
     */
    private static void addTimedEntry(int type, int data, int time) {
        cellRect[0] = type;
        cellRect[1] = baseTime + (data >> 16) * 100;
        cellRect[2] = time;
        cellRect[3] = data & '\uffff';
        insertEntry(cellRect);
    }

    /**
     * Adds the main entry, and when on is set also adds one entry per cell of the word, each with
     * the kind-1 key 65536|x<<8|y. Each cell entry starts 120 ticks after the one before and lasts
     * 400, so the cells light up in sequence. data packs orientation in bit 0 and word index above
     * it.
     */
    public static void addEntry(int type, int data, int timer, boolean on) {
        cellRect[0] = type;
        cellRect[3] = data;
        cellRect[1] = baseTime;
        cellRect[2] = timer;
        insertEntry(cellRect);
        if (on) {
            cellRect[0] = type | 16;
            int y = data >> 1;
            int x = data & 1;
            int i = 0;

            while(locateCell(boardCells, cursorPos3, x, y, i)) {
                cellRect[3] = 65536 | cursorPos3[0] << 8 | cursorPos3[1];
                cellRect[1] = baseTime + i * 120;
                cellRect[2] = 400;
                int key = cellRect[3];
                int j = 0;

                // drop an existing entry for the same cell before adding the new one
                while((j = findActiveSlot(j)) >= 0) {
                    if (entryAt(entryTable, (j << 2) + 3) == key) {
                        removeEntry(j);
                        break;
                    }

                    ++j;
                }

                insertEntry(cellRect);
                ++i;
            }
        }

        return;
    }

    /**
     * eSTART is the age of the entry in ticks. A delayed entry has a negative age until its start
     * is reached.
     */
    public static void drawEntries() {
        int xOff = -fromFixed(offsetPos[0]);
        int yOff = -fromFixed(offsetPos[1]);

        for(int i = 0; (i = findActiveSlot(i)) >= 0; ++i) {
            loadEntry(cellRect, i);
            int eTYPE = cellRect[0];
            int eDUR = cellRect[2];
            int eSTART = baseTime - cellRect[1];

            switch(eTYPE) {
                case 1:
                case 3: {
                    int color = eTYPE == 1 ? 14155594 : 16736561;
                    int orientation = cellRect[3] & 1;
                    int wordIndex = cellRect[3] >> 1 & 255;
                    int[] rect = cursorPos3;
                    locateCell(boardCells, rect, orientation, wordIndex, 0);
                    rect[0] = boardBounds[0] + rect[0] * cellSize - 4;
                    rect[1] = boardBounds[1] + rect[1] * cellSize - 4;
                    int extra = ((String[][]) boardCells[8])[orientation][wordIndex].length() - 1;
                    rect[2] = cellPixels + (orientation ^ 1) * extra * cellSize + 8;
                    rect[3] = cellPixels + orientation * extra * cellSize + 8;
                    rect[0] += xOff;
                    rect[1] += yOff;
                    int radius;
                    // The radius shrinks linearly from cellPixels to 0 over the duration. The
                    // colour fades toward white, and the opacity falls from 255 to 128. For
                    // example, with eDUR=1000 and eSTART=500, opacity is 500*256/2000+128 = 192.
                    if ((radius = (cellPixels * (eDUR - eSTART)) / eDUR) >= 1) {
                        int inset = (eSTART >> 6) - 4;
                        color = CanvasUtil.blendColor((eSTART << 8) / eDUR, color, 16777215);
                        int opacity = ((eDUR - eSTART) * 256) / (eDUR << 1) + 128;
                        CanvasUtil.fillCircle(canvasBuffer, rect, color | opacity << 24, inset, radius);
                    }
                    break;
                }

                case 2:
                case 4:
                case 5:
                case 9:
                default:
                    break;

                case 6:
                case 7:
                case 8:
                    // A negative age means the delayed start has not yet been reached, so nothing
                    // is drawn.
                    if (eSTART >= 0) {
                        int cellX = cellRect[3] >> 8 & 255;
                        int cellY = cellRect[3] & 255;
                        int iconX = xOff + cellX * cellSize + (cellPixels - 19 >> 1);
                        int iconY = yOff + cellY * cellSize + (cellPixels - 17 >> 1);
                        int icon = eTYPE + 32 - 6;
                        // The icon rises 24 pixels over its lifetime.
                        iconY -= (eSTART * 24) / eDUR;
                        CanvasUtil.drawIcon(canvasBuffer, icon, iconX, iconY);
                    }
                    break;

                case 10: {
                    int cellX = cellRect[3] >> 8 & 255;
                    int cellY = cellRect[3] & 255;
                    int[] rect = cursorPos3;
                    int margin = boardCols >> 1;
                    rect[0] = boardBounds[0] + cellX * cellSize - margin;
                    rect[1] = boardBounds[1] + cellY * cellSize - margin;
                    rect[2] = cellPixels + (margin << 1);
                    rect[3] = cellPixels + (margin << 1);
                    rect[0] += xOff;
                    rect[1] += yOff;
                    Animator.drawSequence(canvasBuffer, rect, 40, eSTART, eDUR, 0, 0);
                    break;
                }
            }
        }

    }

    /**
     * Returns the first slot at or after the given one whose first word is nonzero, or -1 past the
     * end. Slots are four ints each, and entryTable[0][0] holds the used length in ints, not in
     * slots.
     */
    private static int findActiveSlot(int slot) {
        for(int pos = slot << 2; pos < entryTable[0][0]; pos += 4) {
            if (entryAt(entryTable, pos) != 0) {
                return slot;
            }
            slot++;
        }

        return -1;
    }

    private static void loadEntry(int[] entry, int slot) {
        System.arraycopy(entryTable[1], slot << 2, entry, 0, 4);
    }

    /**
     * Reuses the first slot whose type word is 0, otherwise grows the table by one slot and writes
     * there. It returns the slot index, and slot indexes stay stable because freed slots are only
     * zeroed, never compacted.
     */
    private static int insertEntry(int[] entry) {
        int slot = 0;

        for(int pos = 0; pos < entryTable[0][0]; pos += 4) {
            if (entryAt(entryTable, pos) == 0) {
                storeEntry(entry, slot);
                return slot;
            }

            ++slot;
        }

        growBy(entryTable, 4);
        storeEntry(entry, slot);
        return slot;
    }

    /**
     * Marking the cells must follow the copy, since the owner byte names this slot. The key in
     * entry[3] decides which cells, if any, are marked.
     */
    private static void storeEntry(int[] entry, int slot) {
        System.arraycopy(entry, 0, entryTable[1], slot << 2, entry.length);
        applyCellOwner(slot, entry[3], true);
    }

    /**
     * Only the type word is cleared, which marks the slot free. The cells are released only when
     * the key carries a kind in bits 16 to 19, matching what storeEntry marked.
     */
    private static void removeEntry(int slot) {
        int pos = slot << 2;
        if (entryAt(entryTable, pos) != 0) {
            int key;
            if (((key = entryAt(entryTable, pos + 3)) & 983040) != 0){
                applyCellOwner(slot, key, false);
            }
            entryTable[1][pos] = 0;
        }
    }

    /**
     * The key kind lives in bits 16 to 19. Kind 1 (65536) names one cell as x in bits 8 to 15 and
     * y in bits 0 to 7. Kind 2 (131072) names a whole word, with orientation in bit 0 and word
     * index in bits 1 to 8, so every cell that locateCell yields is marked.
     */
    private static void applyCellOwner(int slot, int key, boolean set) {
        int kind;
        if ((kind = key & 983040) == 65536) {
            setCellOwner(slot, key >> 8 & 255, key & 255, set);
        } else if (kind == 131072) {
            int wordIndex = key >> 1 & 255;
            int orientation = key & 1;
            int i = 0;

            while(locateCell(boardCells, cursorPos3, orientation, wordIndex, i)) {
                setCellOwner(slot, cursorPos3[0], cursorPos3[1], set);
                ++i;
            }
        }
    }

    /**
     * Occupancy stores slot+1, so 0 means free. This caps the usable slots at 255 before the byte
     * wraps. On release, a cell is cleared only if it still belongs to this slot, so a later owner
     * is kept.
     */
    private static void setCellOwner(int slot, int cellX, int cellY, boolean set) {
        if (set) {
            occupancy[cellX][cellY] = (byte)(slot + 1);
        } else if ((occupancy[cellX][cellY] & 255) == slot + 1) {
            occupancy[cellX][cellY] = 0;
        }

    }

    public static final int minInt(int a, int b) {
        return a < b ? a : b;
    }

    private static int maxInt(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Returns a result in 0..mod-1 for positive mod. For example, -3 mod 5 gives 2.
     */
    public static int floorMod(int value, int mod) {
        int i;
        return (i = value % mod) < 0 ? i + mod : i;
    }

    // values are fixed-point with 13 fractional bits
    private static int fromFixed(int val) {
        return val < 0 ? -(-val >> 13) : val >> 13;
    }

    /**
     * Converts an integer to 13-bit fixed point. Any magnitude of 2^18 (262144) or more overflows
     * the int.
     */
    private static int toFixed(int val) {
        return val < 0 ? -(-val << 13) : val << 13;
    }

    /**
     * Multiplies two 13-bit fixed-point values by splitting each magnitude into integer and
     * fraction parts, so no intermediate needs the full 26 fractional bits. For example 1.5 * 2.0
     * (12288 * 16384): upperA=1, lowerA=4096, upperB=2, lowerB=0, giving 16384 + 0 + 8192 + 0 =
     * 24576, which is 3.0. The sign is applied at the end, and a zero factor returns 0 at once.
     */
    private static int fixedMultiply(int a, int b) {
        if (a != 0 && b != 0) {
            int signA = 0;
            int signB = 0;
            if (a < 0) {
                signA = 1;
                a = -a;
            }

            if (b < 0) {
                signB = 1;
                b = -b;
            }

            int upperA = a >> 13;
            int lowerA = a & 8191;
            int upperB = b >> 13;
            int lowerB = b & 8191;
            int product = (upperA * upperB << 13)
                + upperA * lowerB
                + upperB * lowerA
                + ((lowerA * lowerB) >> 13);
            if ((signA ^ signB) == 1){
                product = -product;
            }
            return product;
        } else {
            return 0;
        }
    }

}
