import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGrid extends GridBase {
    public static Object[] canvasBuffer;
    public static Object[] boardState;

    private static int fontHeight;
    private static int baseTime;
    
    private static int roundCount;
    private static int panelWidth;
    private static int elapsedFrames;
    private static int animationTick;
    
    private static int scaleFactor;
    private static int angleFactor;
    
    private static int cellPixels;
    private static int cellStride;
    private static int[] boardBounds;
    private static int[] frameBounds;
    private static int boardPixelWidth;
    private static int boardCols;
    
    private static byte[][] occupancy;
    private static Image cursorImage;

    private static int padding;
    private static int boardTop;
    public static int cursorPos2;
    private static int[][] boxLayout;
    private static int[][] buttonLayout;
    private static Sprite barBackground;

    private static Object[] itemCache;
    private static Attempts board;
    private static int delta;
    public static StageChain player;
    

    private static int currentState;
    private static int lastIndex;
    
    private static boolean layoutReady;
    private static Hashtable cacheA;
    private static int contentHeight;
    
    private static int earnedPoints;
    private static int pageCount;
    private static int cafeId;
    private static int bonusPoints;
    private static int totalPoints;
    private static int[] offsets;
    private static int[] offsetPos;
    private static int[] cursorPos3;

    private static int[] barSizes;
    private static int[] barOffsets;
    private static int[] tempRect;
    private static int[] cellRect;

    private static int[] layoutBounds;
    private static int[] drawOffsets;
    private static int[][] frameLayout;
    private static int[][] infoLayout; 
    private static String[] clueWords;
    private static String[] answerWords;

    private static Image[] tileImages;
    private static int highlightColor;
    private static char[] charBuffer;
    
    public static byte[][] assetBytes;
    public static int currentCell;
    private static Object[] boardCells;
    
    private static String statusText;
    private static String[] helpLines;
    private static String[] lastWord;
    private static String hintText;
    
    private static int lastActionTick;
    private static int stepCount;
    public static boolean debugMode;

    private static int gapRight;
    private static int gapLeft;
    public static void initLayout() {
        layoutBounds[0] = Display.width;
        layoutBounds[1] = Display.height;
        
        fontHeight = CanvasUtil.getFontHeight(0);
        // Cells are one pixel taller than the font on each side. The stride is one less than the
        // cell, so neighbours share a border line.
        cellPixels = fontHeight + 2;
        cellStride = cellPixels - 1;

        // For example, fontHeight 14 gives cellPixels 16 and stride 15. With 10 columns, the board
        // is 16 + 15*9 = 151 px.
        boardPixelWidth = cellPixels + cellStride * (boardCols - 1);
        boardBounds = new int[] { 0, 0, boardPixelWidth, boardPixelWidth };

        // The frame reaches 10 px past the board on every side, hence the -10 origin and the +20
        // size.
        frameBounds[0] = -10;
        frameBounds[1] = -10;
        frameBounds[2] = boardPixelWidth + 20;
        frameBounds[3] = boardPixelWidth + 20;

        updateLayout();
 
        gapLeft = 21;
        gapRight = CanvasUtil.stringWidth("/10", 0);        
        // A box must fit both the label plus the "/10" text and a 31 px image plus one text line.
        int iFontHeight = maxInt(gapLeft + gapRight, 31 + CanvasUtil.lineHeight);
        boxLayout = createSeries(new int[] { 8, iFontHeight, 8, iFontHeight, 8 }, new int[] { 8, iFontHeight, 8 });
        
        padding = 4;
        boardTop = padding + CanvasUtil.headerLineHeight + padding;
        cursorPos2 = boardTop + sum(boxLayout, 1) + 8;
        
        // The shift applies to the whole difference, because - binds tighter than >>, so this
        // centres the boxes horizontally.
        setBounds(boxLayout, Display.width - sum(boxLayout, 0) >> 1, boardTop);
        
        int buttonWidth = Display.width - (Display.width >> 1) - 15 - 3;
        buttonLayout = createSeries(new int[] { 15, buttonWidth, 3 }, new int[] { 11 });
        setBounds(buttonLayout, Display.width - sum(buttonLayout, 0) >> 1, 0);
        
        frameLayout = createSeries(new int[] { 192, 24, boardPixelWidth - 4 - 8 + 20, 8 }, new int[] { 32, boardPixelWidth - 32 - 32 + 20, 32 });
        setBounds(frameLayout, -222, -12 + 2);
        
        // Text-dependent layout is only built once the board, clue words and texts are all loaded;
        // before that infoLayout keeps its previous value.
        if(boardCells != null && clueWords != null && Resources2.texts != null) {
            String s, s1;
            answerWords = CanvasUtil.wrapText(Resources2.getText(46), Display.width);
            measureLabels(cursorPos3, answerWords, 1);
            int fh = CanvasUtil.lineHeight;
            int li = 14;
            infoLayout = createSeries(new int[] { 0, li, 0, 0, 0 },
                                        new int[] { cursorPos3[1], 58, 0, fh, fh });
            li = Display.width - 2 * padding;
            s = clueWords[1];
            s1 = new StringBuffer().append(s).append(" ").toString();
            // setCapped is called repeatedly on the same column, so that column ends up sized for
            // the widest of these labels, capped at the screen width minus padding.
            setCapped(infoLayout, 0, 3, CanvasUtil.stringWidth(s1, 0), li);
            
            s = clueWords[2];
            s1 = new StringBuffer().append(s).append(" ").toString();
            setCapped(infoLayout, 0, 3, CanvasUtil.stringWidth(s1, 0), li);

            setCapped(infoLayout, 0, 2, CanvasUtil.stringWidth(Resources2.getText(44), 0), li);
            setCapped(infoLayout, 0, 2, CanvasUtil.stringWidth(Resources2.getText(45), 0), li);
            
            distribute(infoLayout, 0, new int[] { 2, 0, 1, 0, 2 }, cursorPos3[0], li);
            
            adjustWeights(infoLayout, 1, 4, Display.height);
            setBounds(infoLayout, Display.width - sum(infoLayout, 0) >> 1, Display.height - Resources.getBarHeight() - sum(infoLayout, 1) >> 1);
        }
    }

    public static void clampTimer() {
        // Keeps the debug message timeout at no more than 500 ticks.
        if (lastIndex > 500) {
            lastIndex = 500;
        }
    }
    
    /**
     * Each call advances the clocks by a fixed 20 regardless of nFrames, so timing is counted in
     * calls, not in elapsed frames.
     */
    public static void updateFrame(int nFrames) {
        baseTime += 20;
        animationTick += 20;
        
        if (debugMode) {
            if(lastIndex > 0) {
                // In debug mode the shown word times out once more than lastIndex ticks have
                // passed since the last action; lastIndex is zeroed so this runs only once per
                // message.
                if(baseTime - lastActionTick > lastIndex) {
                    lastIndex = 0;
                    lastWord = null;
                    updateLayout();
                }
            }
        }
        
        if (elapsedFrames > 0) {
            elapsedFrames -= 20;
        }

        // Drop expired cell effects
        int arraySize;
        int iPreviousIndex = baseTime;
        // findActiveSlot returns the next active slot at or after the given index, or a negative
        // value to stop. Removing the current slot is fine because the scan resumes one past it.
        for (arraySize = 0; (arraySize = findActiveSlot(arraySize)) >= 0; arraySize++) {
            loadEntry(cellRect, arraySize);
            // An entry holds a start time at [1] and a duration at [2]; it expires once start plus
            // duration falls behind the current time.
            if (cellRect[1] + cellRect[2] < iPreviousIndex) {
                removeEntry(arraySize);
            }
        }

        int i = fromFixed(roundCount);
        // The bar height is eased in fixed point, but the bar only needs repainting when its
        // whole-pixel height changes, so layoutReady is raised only then.
        roundCount = limitedStep(roundCount, panelWidth, 512, 2048);
        if (i != fromFixed(roundCount)) {
            layoutReady = true;
        }
        
        int[] iPreviousPosition = cursorPos3;
        iPreviousPosition[2] = 0;
        iPreviousPosition[3] = 0;
        setViewRect(iPreviousPosition);

        if (hasSelection(boardCells)) {
            int[] iLastHorizontalPosition = tempRect;
            computeWordCell(boardCells, iLastHorizontalPosition, 0);
            iLastHorizontalPosition[0] = boardBounds[0] + iLastHorizontalPosition[0] * cellStride;
            iLastHorizontalPosition[1] = boardBounds[1] + iLastHorizontalPosition[1] * cellStride;
            int wordLength = getSelectedWord(boardCells).length();
            // Slot [9] of boardCells[7] is 0 or 1 and picks the word's axis; the span goes on
            // width when it is 0 and on height when it is 1. With 5 letters, stride 15 and
            // cellPixels 16, the long side is 4*15+16 = 76.
            iLastHorizontalPosition[2] = ((((int[]) boardCells[7])[9] ^ 1)) * (wordLength - 1) * cellStride + cellPixels;
            iLastHorizontalPosition[3] = ((((int[]) boardCells[7])[9])) * (wordLength - 1) * cellStride + cellPixels;
            // The view first grows to hold the selected word, then the board with a 40 px margin,
            // then is resized to the viewport around its center, so later calls cannot undo the
            // word fit.
            layoutRect(iPreviousPosition, iLastHorizontalPosition, layoutBounds, cellStride);
        }
        
        layoutRect(iPreviousPosition, boardBounds, layoutBounds, 40);
        layoutRect(iPreviousPosition, (int[]) null, layoutBounds, 0);

        // Targets are converted to fixed point so moveTowards can ease them with sub-pixel steps.
        arraySize = iPreviousPosition.length;
        while(arraySize-- > 0) {
            iPreviousPosition[arraySize] = toFixed(iPreviousPosition[arraySize]);
        }
        
        moveTowards(offsetPos, iPreviousPosition, 512, 2048);
        setViewRect(iPreviousPosition);
        // The corner-button target is the cursor cell origin in fixed point, shifted by 4096
        // fixed-point units.
        iPreviousPosition[0] = toFixed(iPreviousPosition[0]) + 4096;
        iPreviousPosition[1] = toFixed(iPreviousPosition[1]) + 4096;
        moveTowards(offsets, iPreviousPosition, 2048, 16384);
        // While elapsedFrames is still counting down, the scale eases toward 8192 instead of
        // angleFactor.
        scaleFactor = limitedStep(scaleFactor, elapsedFrames > 0 ? 8192 : angleFactor, 256, 512);
    }

    public static void drawHeader() {
        CanvasUtil.drawBackdrop(canvasBuffer, 0, Display.height >> 1, 0, 61, 97, 47);
        CanvasUtil.finishBackdrop(canvasBuffer);
    }

    public static void drawCursor() {
        int iOrigin = boardBounds[1] + (boardBounds[3] >> 1) - fromFixed(offsetPos[1]);
        CanvasUtil.drawBackdrop(canvasBuffer, -fromFixed(offsetPos[0]), iOrigin, 0, 47, 97, 61);
    }

    public static void markDirty() {
        layoutReady = true;
    }

    public static void drawFooter() {
        CanvasUtil.setClip(canvasBuffer, 0, 0, Display.width, Display.height - fromFixed(roundCount));
    }
    
    public static void drawBoard() {
        drawOffsets[0] = fromFixed(offsetPos[0]);
        drawOffsets[1] = fromFixed(offsetPos[1]);
        drawOffsets[2] = Display.width;
        drawOffsets[3] = Display.height - fromFixed(roundCount);

        // Frame around the board, built from a 4x3 grid of image pieces
        int topOffset = 0;
        // Rows 0, 1 and 3 and every column are cut from image 23 using the running offsets into
        // barOffsets and barSizes. Row 2 is the stretchable middle: its centre is a flat fill and
        // its sides come from image 24.
        for (int i = 0; i < 4; i++) {
            int leftOffset = 0;
            for (int j = 0; j < 3; j++) {
                getRangeAt(frameLayout, cursorPos3, i, j);
                cursorPos3[0] -= drawOffsets[0];
                cursorPos3[1] -= drawOffsets[1];
                if (i == 2) {
                    if (j == 1) {
                        CanvasUtil.fillRect(canvasBuffer, cursorPos3, 16446946);
                    } else {
                        CanvasUtil.drawImageRegion(canvasBuffer, cursorPos3, 24, 0, j == 0 ? 0 : 32, 32, 32);
                    }
                } else {
                    CanvasUtil.drawImageRegion(canvasBuffer, cursorPos3, 23, topOffset, leftOffset, barOffsets[i], barSizes[j]);
                }
                leftOffset += barSizes[j];
            }
            topOffset += barOffsets[i];
        }
        
        int[] ptr1 = boardBounds;
        int[] offsets2 = offsetPos;
        ((Graphics)canvasBuffer[1]).setColor(14402189);
        ((Graphics)canvasBuffer[1]).drawRect(ptr1[0] - fromFixed(offsets2[0]) - 1, ptr1[1] - fromFixed(offsets2[1]) - 1, ptr1[2] - 1 + 2, ptr1[3] - 1 + 2);
        
        // The selection is only drawn when a word actually exists at the selected axis and index.
        boolean hasSelection = hasSelection(boardCells) && !hasNoWordAt(boardCells, ((int[]) boardCells[7])[9], ((int[]) boardCells[7])[10]);

        // Range of visible cells
        int[] ptrs = cursorPos3; 
        int[] drawOffsets2 = drawOffsets;
        int[] cellStrides = new int[] {cellStride, cellStride};
        int[] ptr5 = drawOffsets2;
        int[] ptr4 = ptrs;
        // Computes the visible cell range per axis, end exclusive. A negative scroll starts at 0.
        // For example, offset 20, view 100 and stride 15 give cells 1 up to 8.
        int axis = 0;
        while (axis < 2) {
            ptr4[axis] = (ptr5[axis] < 0) ? 0 : ptr5[axis] / cellStrides[axis];
            ptr4[axis + 2] = (ptr5[axis] + ptr5[axis + 2] - 1) / cellStrides[axis] + 1;
            axis++;
        }

        // The end is clamped to the board size so cells past the board are never indexed.
        int iVisibleCols = minInt(((int[])boardCells[2])[0], cursorPos3[2]);
        int iVisibleRows = minInt(((int[])boardCells[2])[1], cursorPos3[3]);

        // Three passes draw kind 0, then 1, then 2, so raised or flashing tiles land on top of
        // their flat neighbours.
        for (int pass = 0; pass < 3; pass++) {
            // cursorPos3 and ptrs are the same array, so this is the first visible row.
            int y = cursorPos3[1] * cellStride - drawOffsets[1];
            for (int row = ptrs[1]; row < iVisibleRows; row++) {
                int x = ptrs[0] * cellStride - drawOffsets2[0];
                for (int col = ptrs[0]; col < iVisibleCols; col++) {

                    boolean isCellSelected = hasSelection && (((int[][])boardCells[12])[col][row] & 0x800) != 0;
                    boolean hasLetter = (((int[][])boardCells[12])[col][row]) != 0;
                    boolean isCellMarked = (((int[][])boardCells[12])[col][row] & 0x1000) != 0;
                    boolean hasFlash = occupancy[col][row] != 0;
                    int flashAge = 0;
                    if (hasFlash) {
                        int[] rect = cellRect;
                        int cy = row;
                        int cx = col;
                        int[] cellOut = rect;
                        // occupancy stores the slot index plus one, so zero means the cell has no
                        // effect.
                        if(occupancy[cx][cy] != 0) loadEntry(cellOut, (occupancy[cx][cy] & 0xff) - 1);
                        flashAge = baseTime - cellRect[1];
                    }

                    int drawLayer;
                    int drawKind;
                    int dx = 0;
                    if (!hasLetter) {
                        drawLayer = -1;
                        drawKind = 1;
                    } else if (hasFlash && cellRect[0] == 17) {
                        drawLayer = 1;
                        drawKind = 2;
                        if (flashAge > 0) {
                            // The offset grows from 0 to 3 over the first half of the effect and
                            // then falls back, giving a one-off hop. A raw 6 maps to 7-6 = 1.
                            dx = flashAge * 6 / cellRect[2];
                            if (dx > 3) {
                                dx = 6 - dx + 1;
                            }
                            if (dx < 0) {
                                dx = 0;
                            }
                        }
                    } else if (isCellMarked) {
                        drawLayer = 1;
                        drawKind = 2;
                    } else {
                        drawLayer = 0;
                        drawKind = 0;
                    }

                    // Selected cells are skipped here because drawMarkers paints them with their
                    // highlight.
                    if (!isCellSelected && drawKind == pass) {
                        if (drawLayer == -1) {
                            drawSprite(19, highlightColor, cellPixels, x - dx, y - dx);
                        } else {
                            drawTile(drawLayer, cellPixels, x - dx, y - dx);
                        }
                        if (hasLetter) {
                            drawTileContent(col, row, x - dx, y - dx);
                        }
                    }
                    x += cellStride;
                }
                y += cellStride;
            }
        }
    }
    
    private static void drawTileContent(int col, int row, int x, int y) {
        // The low 6 bits are a frame index. It is only drawn on cells without a letter, so a
        // letter always replaces it.
        int flags = (((int[][])boardCells[12])[col][row]) & 0x3f;
        char ch = (((char[][])boardCells[0])[col][row]);
        if (flags > 0 && ch == 0) {
            CanvasUtil.drawFrame(canvasBuffer, 20, flags, x + 2, y + 2);
        }
        if (ch > 0) {
            int iLetterWidth = CanvasUtil.charWidth(ch);
            // The +1 rounds the centring offset up when the spare space is odd.
            CanvasUtil.drawChar(canvasBuffer, ch, x + (cellPixels - iLetterWidth + 1 >> 1), y + (cellPixels - fontHeight + 1 >> 1));
        }
    }
    
    public static void drawMarkers() {
        int length = getSelectedWord(boardCells).length();
        int iLogicalX = boardBounds[0] - fromFixed(offsetPos[0]);
        int iLogicalY = boardBounds[1] - fromFixed(offsetPos[1]);
        int iSelectionX = ((int[])boardCells[7])[10];
        int iSelectionY = ((int[])boardCells[7])[9];
        // Pass 0 draws unmarked cells and pass 1 draws marked ones (bit 12), so marked cells are
        // painted on top.
        for (int pass = 0; pass < 2; pass++) {
            int segmentIndex = 0;
            while (locateCell(boardCells, cursorPos3, iSelectionY, iSelectionX, segmentIndex)) {
                int col = cursorPos3[0];
                int row = cursorPos3[1];
                int isSelected = ((((int[][])boardCells[12])[col][row] >> 12) & 1);
                if (pass == isSelected) {
                    int cellX = iLogicalX + col * cellStride;
                    int cellY = iLogicalY + row * cellStride;
                    int segmentStart = iSelectionY == 0 ? cellX : cellY;
                    int segmentLength = cellPixels;
                    // The first segment extends 3 px before the cell and the last one 3 px after
                    // it, so the rounded outline only shows at the word's ends.
                    if (segmentIndex == 0) {
                        segmentStart -= 3;
                        segmentLength += 3;
                    } else if (segmentIndex == length - 1) {
                        segmentLength += 3;
                    }
                    boolean horizontal = ((iSelectionY ^ 1)) == 0;
                    boolean clipped;
                    if (horizontal) {
                        // Each segment is clipped to its own strip along the word, so the
                        // oversized boxes from neighbours do not overdraw each other's edges.
                        clipped = CanvasUtil.clipTo(canvasBuffer, 0, segmentStart, ((int[])canvasBuffer[0])[0], segmentLength);
                    } else {
                        clipped = CanvasUtil.clipTo(canvasBuffer, segmentStart, 0, segmentLength, ((int[])canvasBuffer[0])[0]);
                    }
                    if (clipped) {
                        int fillColor = isSelected != 0 ? 14155594 : 16316648;
                        int strokeColor = isSelected != 0 ? 8760064 : 11096355;
                        // A single-cell segment with no extension uses a square box, and the ends
                        // use rounded ones.
                        if (segmentLength == cellPixels) {
                            CanvasUtil.drawBox(canvasBuffer, cellX - 3, cellY - 3,
                                                     cellPixels + 3 + 3, cellPixels + 3 + 3,
                                                     fillColor, strokeColor);
                        } else {
                            CanvasUtil.drawRoundBox(canvasBuffer, cellX - 3, cellY - 3,
                                                     cellPixels + 3 + 3, cellPixels + 3 + 3, 3,
                                                     fillColor, strokeColor);
                        }

                        // Dotted lines are drawn only on sides facing another letter of the word,
                        // marking the borders between cells.
                        if (horizontal) {
                            if (segmentIndex > 0) {
                                drawDottedLine(cellX - 1, cellY, iSelectionY, cellPixels + 2, strokeColor);
                            }
                            if (segmentIndex < length - 1) {
                                drawDottedLine(cellX - 1, cellY + cellPixels - 1, iSelectionY, cellPixels + 2, strokeColor);
                            }
                        } else {
                            if (segmentIndex > 0) {
                                drawDottedLine(cellX, cellY - 1, iSelectionY, cellPixels + 2, strokeColor);
                            }
                            if (segmentIndex < length - 1) {
                                drawDottedLine(cellX + cellPixels - 1, cellY - 1, iSelectionY, cellPixels + 2, strokeColor);
                            }
                        }
                        drawTileContent(col, row, cellX, cellY);
                        CanvasUtil.restoreClip(canvasBuffer);
                    }
                }
                segmentIndex++;
            }
        }
    }

    // Plots every second pixel; direction 1 steps along x, 0 along y.
    private static void drawDottedLine(int x, int y, int iSelectionY, int length, int color) {
        Graphics gfx = (Graphics) canvasBuffer[1];
        gfx.setColor(color);
        for (; length > 0; length -= 2) {
            gfx.fillRect(x, y, 1, 1);
            x += iSelectionY << 1;
            y += (iSelectionY ^ 1) << 1;
        }
    }
    
    public static void drawCornerButtons() {
        cursorPos3[0] = fromFixed(offsets[0]) - fromFixed(offsetPos[0]);
        cursorPos3[1] = fromFixed(offsets[1]) - fromFixed(offsetPos[1]);        
        int[] v = cursorPos3;
        // After 4000 ticks, each 2000-tick cycle starts with two 400-tick pulses. The triangle
        // wave moves the inset from 1 to about -2 and back again.
        int iAnimationPhase = (animationTick - 4000) % 2000;
        int iPulseOffset = 1;
        if (animationTick >= 4000 && iAnimationPhase < 800) {
            int half = iAnimationPhase % 400;
            if (half >= 200) {
                half = 400 - half - 1;
            }
            iPulseOffset = 1 - (half << 2) / 200;
        }
        
        int iButtonSize = 5;
        int iBoxSize = 10;
        int inset = -iPulseOffset;
        int x = v[0] - iButtonSize - inset;
        int y = v[1] - iButtonSize - inset;
        int iCellSize = cellPixels + iBoxSize + (inset << 1);
        int iCellSize2 = cellPixels + iBoxSize + (inset << 1);
        // Each corner image is 10 px, and each corner is clipped so only its own quarter of image
        // 22 shows.
        if (CanvasUtil.clipTo(canvasBuffer, x, y, iBoxSize, iBoxSize)) {
            CanvasUtil.drawImage(canvasBuffer, 22, x, y);
            CanvasUtil.restoreClip(canvasBuffer);
        }
        
        if (CanvasUtil.clipTo(canvasBuffer, x + iCellSize - iBoxSize, y, iBoxSize, iBoxSize)) {
            CanvasUtil.drawImage(canvasBuffer, 22, x + iCellSize - 2 * iBoxSize, y);
            CanvasUtil.restoreClip(canvasBuffer);
        }
        
        if (CanvasUtil.clipTo(canvasBuffer, x, y + iCellSize2 - iBoxSize, iBoxSize, iBoxSize)) {
            CanvasUtil.drawImage(canvasBuffer, 22, x, y + iCellSize2 - 2 * iBoxSize);
            CanvasUtil.restoreClip(canvasBuffer);
        }
        
        if (CanvasUtil.clipTo(canvasBuffer, x + iCellSize - iBoxSize, y + iCellSize2 - iBoxSize, iBoxSize, iBoxSize)) {
            CanvasUtil.drawImage(canvasBuffer, 22, x + iCellSize - 2 * iBoxSize, y + iCellSize2 - 2 * iBoxSize);
            CanvasUtil.restoreClip(canvasBuffer);
        }        
    }
    
    public static void resetAnimation() {
        animationTick = 0;
    }
    
    private static void setViewRect(int[] rect) {
        rect[0] = boardBounds[0] + ((int[])boardCells[5])[0] * cellStride;
        rect[1] = boardBounds[1] + ((int[])boardCells[5])[1] * cellStride;
        rect[2] = cellPixels;
        rect[3] = cellPixels;
    }
    
    // Widens dst to cover src plus the gap, limited to the viewport size;
    // with src null, dst is resized to the viewport around its center.
    private static void layoutRect(int[] dst, int[] src, int[] viewport, int gap) {
        int length = dst.length >> 1;
        int axis = 0;
        while (axis < length) {
            if (src == null) {
                // Resizing about the centre moves the start by half the size change; for example,
                // size 200 to viewport 160 shifts the start by +20.
                dst[axis] += dst[axis + length] - viewport[axis] >> 1;
                dst[axis + length] = viewport[axis];
            } else {
                // A zero-size rectangle is first collapsed to the centre of src, so it grows from
                // there.
                if (dst[axis + length] == 0) {
                    dst[axis] = src[axis] + (src[axis + length] >> 1);
                } else if (dst[axis + length] >= viewport[axis]) {
                    // An axis already as large as the viewport is left unchanged.
                    axis++; continue;
                }
                int min = minInt(dst[axis], src[axis] - gap);
                int max = maxInt(dst[axis] + dst[axis + length], src[axis] + src[axis + length] + gap);
                int size = max - min;
                if (size > viewport[axis]) {
                    dst[axis] += dst[axis + length] - viewport[axis] >> 1;
                    dst[axis + length] = viewport[axis];
                    // When the union is too big, the view keeps the viewport size and is slid just
                    // enough to show min, or else max.
                    if (min > dst[axis]) {
                        dst[axis] = min;
                    } else if (max < dst[axis] + dst[axis + length]) {
                        dst[axis] = max - dst[axis + length];
                    }
                } else {
                    dst[axis] = min;
                    dst[axis + length] = size;
                }
            }
            axis++;
        }
    }

    public static Image createIcon(int index, int size, int mask) {
        Object[] iconTile = new Object[3];
        CanvasUtil.bindImage(iconTile, tileImages[index]);
        CanvasUtil.fillSurface(iconTile, mask);
        CanvasUtil.drawImage(iconTile, 17, 0, 0);
        // The stroke is 11% of the size, at least 3 px; for example, size 20 gives 2, which is
        // raised to 3.
        int lineWidth = size * 11 / 100;
        if(lineWidth < 3) lineWidth = 3;
        CanvasUtil.drawBar(iconTile, 18, 2, 2, lineWidth, 11, 1);
        return tileImages[index];
    }

    public static void drawMessages() {
        int iBarHeight = fromFixed(roundCount);
        int y = Display.height - iBarHeight;
        // The bar tiles and the white fill are only repainted when layoutReady is set; the flag is
        // cleared here, so each change is painted once.
        if (layoutReady) {
            for (int x = 0; x < Display.width; x += 32) {
                CanvasUtil.drawImage(canvasBuffer, 25, x, y);
            }
        }
        
        if (panelWidth > 0) {
            CanvasUtil.drawImageAnchored(canvasBuffer, 27, Display.width - 2, y, 40, 0);
            CanvasUtil.drawImageAnchored(canvasBuffer, 26, Display.width - 18 - 4, y + 2, 40, 0);
        }
        
        if (layoutReady) {
            CanvasUtil.fillArea(canvasBuffer, 0, y + 2, Display.width, iBarHeight - 2, 0xffffff);
        }
        
        if(!layoutReady )  return;
        layoutReady = false;
        
        int x = 4;
        // A pending message takes the place of the help text.
        if (lastWord != null) {
            for (int i = 0; i < lastWord.length; i++) {
                CanvasUtil.drawStringAligned(canvasBuffer, lastWord[i], 0, y + 4 + i * CanvasUtil.headerLineHeight, 1);
            }
        } else {
            if (hasSelection(boardCells)) {
                y += 4;
                ((Graphics) canvasBuffer[1]).drawImage(cursorImage, x, y, 0);
                x += 32 + 4;
                int gap = 21;
                y += gap - CanvasUtil.lineHeight;
                int length = helpLines.length;
                for (int i = 0; i < length; i++) {
                    String s = helpLines[i];
                    CanvasUtil.drawString(canvasBuffer, s, x, y);
                    // Only the first help line is indented past the cursor image; later lines
                    // start at the left margin.
                    x = 4;
                    y += CanvasUtil.lineHeight;
                }
            }            
        }
    }

    public static final void updateHoverText() {
        if (hasSelection(boardCells)) {
            int iSelectionX = ((int[])boardCells[7])[9];
            int charFlags = getCellFlagBits(boardCells);
            
            int length = getSelectedWord(boardCells).length();
            int digits1 = CanvasUtil.digitCount(charFlags);
            int digits2 = CanvasUtil.digitCount(length);

            Object[] image = new Object[3];
            CanvasUtil.bindImage(image, cursorImage);
            CanvasUtil.fillSurface(image, 16777215);
            CanvasUtil.drawRoundBox(image, 0, 0, ((int[])image[0])[0], ((int[])image[0])[1], 2, 16768879, 11705421);
            // Numbers are right-aligned in a two-digit field of 7 px glyphs; one digit is shifted
            // by 7.
            CanvasUtil.drawNumber(image, 21, charFlags, 2 + (2 - digits1) * 7, 2, 7, 8);
            // Glyph 10 or 11 is chosen by the selection axis.
            CanvasUtil.drawGlyph(image, 21, 7, 8, 10 + iSelectionX, 16, 2);
            CanvasUtil.drawNumber(image, 21, length, 2 + (2 - digits2) * 7, 11, 7, 8);
            CanvasUtil.drawGlyph(image, 21, 7, 8, 13, 16, 11);
            CanvasUtil.drawGlyph(image, 21, 7, 8, 12, 23, 11);
            hintText = hasSelection(boardCells) ? ((String[][]) boardCells[9])[((int[])boardCells[7])[9]][((int[])boardCells[7])[10]] : null;
        } else {
            hintText = null;
        }
        updateLayout();
    }
}
