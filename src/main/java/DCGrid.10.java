import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class DCGrid extends GridBase
{
  private static int tick;
  public static Object[] activeGrid;
  private static Sprite frameSprite;
  private static Sprite cellSprite;
  private static Sprite markerSprite;
  private static Object[] pendingGrid;
  public static Panel panel;
  private static Hashtable resourceTable;
  private static int layoutX;
  private static int layoutY;
  private static int layoutMode;
  private static Sprite[] sprites;
  private static String statusText;
  private static Layout layout;
  private static byte[] saveBuffer;
  private static Font[] fonts;
  private static int[][] colorTable;
  private static int cellCount;
  private static int highlightColor;
  public static Object[] canvasBuffer;
  private static Object[] boardCells;
  private static int boardCols;
  private static String[] answerWords;
  private static String[] clueWords;
  private static int roundCount;
  private static String[] lastWord;
  private static int lastIndex;
  private static int[][] entryTable;
  private static byte[][] occupancy;
  private static int baseTime;
  private static int elapsedFrames;
  private static int scaleFactor;
  private static int angleFactor;
  private static int[] offsets;
  private static Image[] tileImages;
  private static Image cursorImage;
  private static int[] cursorPos3;

  private static boolean revealCell(Object[] grid, int row, int col, boolean applyBonus, int orderIndex)
  {
    // Cell flags as used here: 0x300 marks a playable cell, 0x1000 a revealed one and 0x4000 a
    // recorded mistake. Only playable, unrevealed cells go on.
    int flags = ((int[][]) grid[12])[row][col];
    if((flags & 0x300) == 0 || (flags & 0x1000) != 0) return false;

    // A cell with nothing typed (grid[0] holds '\0') is neither right nor wrong, so it changes
    // nothing.
    if(((char[][]) grid[0])[row][col] == '\0') return false;

    // Read before anything is set, so a cell gets its mistake counted and its streak broken at
    // most once, and a later correct reveal of it adds no counters.
    boolean alreadyMistake = (((int[][]) grid[12])[row][col] & 0x4000) != 0;

    // The typed letter (grid[0]) is compared with the solution letter (grid[1]).
    if(((char[][]) grid[1])[row][col] == ((char[][]) grid[0])[row][col])
    {
      ((int[][]) grid[12])[row][col] |= 0x1000;

      if(!alreadyMistake)
      {
        bumpCounter(grid, applyBonus ? 1 : 2);
        bumpCounter(grid, 0);
      }

      if(applyBonus)
      {
        int cellKey = row << 8 | col;
        int streak = ((int[]) grid[7])[6];
        // bonus tier reached by the current streak, -1 when none
        int zonePts = cyclicDistance(streak, 30, 30) == 0 ? 2
            : cyclicDistance(streak, 0, 30) == 0 ? 1
            : cyclicDistance(streak, 0, 10) == 0 ? 0 : -1;
        if(zonePts >= 0)
        {
          ((int[]) grid[4])[zonePts] += 1;
          logPair(grid, 6 + zonePts, cellKey);
        }

        logPair(grid, 11, percentDone(grid));

        // A cell that was already a mistake still reveals but does not extend the streak.
        if(!alreadyMistake)
        {
          ((int[]) grid[7])[6]++;
          ((int[]) grid[7])[7]++;
        }
      }
      else
      {
        logPair(grid, 10, orderIndex << 16 | row << 8 | col);
      }

      // n is the direction: 0 walks down rows (row += 1), 1 walks across columns (col += 1).
      // grid[10][n] and grid[10][n + 2] hold the start row and start column of each word.
      words:
      for(int n = 0; n < 2; n++)
      {
        int wordIndex = -1;
        if((wordIndex = findWordIndex(grid, row, col, n)) < 0) continue;

        int wordLen = ((String[][]) grid[8])[n][wordIndex].length();
        boolean wordComplete = true;

        int checkRow = ((byte[][]) grid[10])[n][wordIndex];
        int checkCol = ((byte[][]) grid[10])[n + 2][wordIndex];
        for(int i = 0; i < wordLen; i++)
        {
          // One unrevealed cell skips this word: it is neither logged nor counted as complete.
          if((((int[][]) grid[12])[checkRow][checkCol] & 0x1000) == 0) continue words;
          wordComplete &= (((int[][]) grid[12])[checkRow][checkCol] & 0x4000) == 0;
          checkRow += n ^ 1;
          checkCol += n;
        }

        // A word counts as complete only when every cell was revealed with no mistake on it.
        if(wordComplete)
        {
          if(applyBonus) { ((int[]) grid[7])[2]++; logPair(grid, 4, ((int[]) grid[7])[2]); }
        }

        logPair(grid, 1, wordIndex << 1 | n);
      }
      return true;
    }
    else
    {
      // A wrong letter flags the cell, counts one mistake, and resets the counter in grid[7][2] to
      // 0.
      if(!alreadyMistake)
      {
        ((int[][]) grid[12])[row][col] |= 0x4000;
        bumpCounter(grid, 0);
        if(applyBonus) ((int[]) grid[7])[6]++;
        ((int[]) grid[7])[2] = 0;
      }
    }
    return false;
  }

  private static void bumpCounter(Object[] grid, int counterIndex)
  {
    ((int[]) grid[3])[counterIndex]++;
    // Global statistics keep the same counters offset by 15.
    Statistics.counters[counterIndex + 15]++;
  }

  /**
   * The log in grid[13] takes entries in pairs: an event type, then its value.
   */
  private static void logPair(Object[] grid, int typeA, int typeB)
  {
    add((int[][]) grid[13], typeA);
    add((int[][]) grid[13], typeB);
  }

  public static final boolean isFinished(Object[] grid)
  {
    return ((byte[]) grid[11])[1] != 0;
  }

  private static int percentDone(Object[] grid)
  {
    // Uses only the last digit of the streak, in percent: a streak of 27 gives 7 * 100 / 10 = 70.
    return ((int[]) grid[7])[6] % 10 * 100 / 10;
  }

  private static int cyclicDistance(int current, int target, int range)
  {
    // Below the target it is the plain gap, so 5 against target 10 gives 5 and never 0.
    return current < target ? target - current : (current - target + 1) % range;
  }

  public static final boolean moveToNextUnsolved(Object[] grid, int direction)
  {
    // The cursor cell is checked first so that, if it is now revealed, the search below passes
    // over it.
    checkCell(grid, ((int[]) grid[5])[0], ((int[]) grid[5])[1]);
    checkComplete(grid);
    int start = cursorOffset(grid, (int[]) grid[5]) + 1;
    String selectedWord = getSelectedWord(grid);
    int wordLen = selectedWord.length();

    for(int i = 0; i < wordLen; i++)
    {
      // floorMod wraps the search round the word: with a length of 5 and a start of 4, the offsets
      // tried are 4, 0, 1, 2, 3.
      computeWordCell(grid, (int[]) grid[6], floorMod(start + i, wordLen));
      if((((int[][]) grid[12])[((int[]) grid[6])[0]][((int[]) grid[6])[1]] & 0x1000) == 0)
      {
        ((int[]) grid[5])[0] = ((int[]) grid[6])[0];
        ((int[]) grid[5])[1] = ((int[]) grid[6])[1];
        return true;
      }
    }
    return false;
  }

  public static final boolean eraseLastLetter(Object[] grid)
  {
    if(hasSelection(grid))
    {
      int start = cursorOffset(grid, (int[]) grid[5]);
      // Walks backward from the cursor and clears the nearest typed letter that is not yet
      // revealed. Revealed letters are never erased.
      for(int i = start; i >= 0; i--)
      {
        computeWordCell(grid, (int[]) grid[6], i);
        if((((int[][]) grid[12])[((int[]) grid[6])[0]][((int[]) grid[6])[1]] & 0x1000) == 0)
        {
          if(((char[][]) grid[0])[((int[]) grid[6])[0]][((int[]) grid[6])[1]] > '\0')
          {
            ((char[][]) grid[0])[((int[]) grid[6])[0]][((int[]) grid[6])[1]] = '\0';
            ((int[]) grid[5])[0] = ((int[]) grid[6])[0];
            ((int[]) grid[5])[1] = ((int[]) grid[6])[1];
            return true;
          }
        }
      }
    }
    return false;
  }

  public static final void selectNextWord(Object[] grid, int direction)
  {
    refreshSelection(grid);
    int offset = ((int[]) grid[7])[10];
    int dir = ((int[]) grid[7])[9];

    // With no current selection the search starts from the first word in direction 0.
    if(offset < 0) { offset = 0; dir = 0; }

    int startOffset = offset;
    int startDirection = dir;

    while(true)
    {
      offset++;
      // Running past the last word of one direction moves on to the other direction, so both lists
      // are searched in turn.
      if(offset >= ((String[][]) grid[8])[dir].length) { dir ^= 1; offset = 0; }
      else if(offset < 0) { dir ^= 1; offset = ((String[][]) grid[8])[dir].length - 1; }

      int unsolved = findUnfilledOffset(grid, dir, offset);
      if(unsolved >= 0)
      {
        moveCursor(grid, dir, offset);
        computeWordCell(grid, (int[]) grid[5], unsolved);
        return;
      }

      // Stops after one full cycle back to the starting word, when no word has an unfilled cell.
      if(offset == startOffset && dir == startDirection) return;
    }
  }

  public static final void checkComplete(Object[] grid)
  {
    if(((byte[]) grid[11])[1] != 0) return;

    for(int y = 0; y < ((int[]) grid[2])[0]; y++)
    {
      for(int x = 0; x < ((int[]) grid[2])[1]; x++)
      {
        // Empty solution cells are blocks. Any other cell whose typed letter differs stops the
        // check.
        if(((char[][]) grid[1])[y][x] == '\0' || ((char[][]) grid[1])[y][x] == ((char[][]) grid[0])[y][x]) continue;
        return;
      }
    }

    revealAll(grid);
    ((byte[]) grid[11])[1] = 1;
  }

  public static final void revealAll(Object[] grid)
  {
    // rank counts only the cells that actually revealed, giving each one an order index.
    int rank = 0;
    for(int y = 0; y < ((int[]) grid[2])[0]; y++)
    {
      for(int x = 0; x < ((int[]) grid[2])[1]; x++)
        if(revealCell(grid, y, x, true, rank))
          rank++;
    }
  }

  public static final void checkAllCells(Object[] grid)
  {
    for(int y = 0; y < ((int[]) grid[2])[0]; y++)
      for(int x = 0; x < ((int[]) grid[2])[1]; x++)
        checkCell(grid, y, x);
  }

  private static void checkCell(Object[] grid, int row, int col)
  {
    // Mode 0 in grid[7][0] checks the cell alone. Mode 1 reveals a word only once all of its typed
    // letters match.
    if(((int[]) grid[7])[0] == 0)
    {
      revealCell(grid, row, col, true, 0);
    }
    else if(((int[]) grid[7])[0] == 1)
    {
      for(int n = 0; n < 2; n++)
      {
        int wordIndex = -1;
        if((wordIndex = findWordIndex(grid, row, col, n)) < 0) continue;

        String word = ((String[][]) grid[8])[n][wordIndex];
        int wordLen = word.length();
        int checkRow = ((byte[][]) grid[10])[n][wordIndex];
        int checkCol = ((byte[][]) grid[10])[n + 2][wordIndex];
        boolean fullMatch = true;

        for(int i = 0; i < wordLen; i++)
        {
          if(word.charAt(i) != ((char[][]) grid[0])[checkRow][checkCol]) { fullMatch = false; break; }
          checkRow += n ^ 1;
          checkCol += n;
        }

        if(fullMatch)
        {
          checkRow = ((byte[][]) grid[10])[n][wordIndex];
          checkCol = ((byte[][]) grid[10])[n + 2][wordIndex];
          int rank = 0;
          for(int i = 0; i < wordLen; i++)
          {
            if(revealCell(grid, checkRow, checkCol, true, rank))
              rank++;
            checkRow += n ^ 1;
            checkCol += n;
          }
        }
      }
    }
  }

  public static final boolean applyCell(Object[] grid, int row, int col, boolean applyBonus, int orderIndex)
  {
    ((char[][]) grid[0])[row][col] = ((char[][]) grid[1])[row][col];
    return revealCell(grid, row, col, applyBonus, orderIndex);
  }

  public static final void revealWordAtCursor(Object[] grid)
  {
    String selectedWord = getSelectedWord(grid);
    if(selectedWord != null)
    {
      int wordLen = selectedWord.length();
      int checkRow = ((byte[][]) grid[10])[((int[]) grid[7])[9]][((int[]) grid[7])[10]];
      int checkCol = ((byte[][]) grid[10])[((int[]) grid[7])[9] + 2][((int[]) grid[7])[10]];
      int rank = 0;
      for(int i = 0; i < wordLen; i++)
      {
        if(applyCell(grid, checkRow, checkCol, false, rank))
          rank++;
        checkRow += ((int[]) grid[7])[9] ^ 1;
        checkCol += ((int[]) grid[7])[9];
      }
    }
  }

  public static final void revealSameLetters(Object[] grid)
  {
    char targetChar = ((char[][]) grid[1])[((int[]) grid[5])[0]][((int[]) grid[5])[1]];
    if(targetChar > '\0')
    {
      int rank = 0;
      for(int y = 0; y < ((int[]) grid[2])[0]; y++)
        for(int x = 0; x < ((int[]) grid[2])[1]; x++)
          if(((char[][]) grid[1])[y][x] == targetChar && applyCell(grid, y, x, false, rank))
            rank++;
    }
  }

  /**
   * The field order here must match loadState exactly. The grid is written as a square of size by
   * size, with the size stored in one byte.
   */
  public static final void saveState(Object[] grid, DataOutputStream stream)
  {
    try
    {
      stream.writeInt(((int[]) grid[7])[1]);
      int size = ((int[]) grid[2])[0];
      stream.writeByte(size);
      for(int i = 0; i < size; i++)
        for(int j = 0; j < size; j++)
          stream.writeChar(((char[][]) grid[0])[i][j]);

      stream.writeInt(((int[]) grid[7])[4]);
      stream.writeInt(((int[]) grid[7])[5]);
      for(int i = 0; i < 3; i++) stream.writeInt(((int[]) grid[4])[i]);
      // cellCount sets how many counters are written, and loadState reads back the same number.
      for(int i = 0; i < cellCount; i++) stream.writeInt(((int[]) grid[3])[i]);
      stream.writeByte(((int[]) grid[7])[3]);
      stream.writeByte(((int[]) grid[7])[9]);
      stream.writeByte(((int[]) grid[7])[10]);
      stream.writeByte(((int[]) grid[5])[0]);
      stream.writeByte(((int[]) grid[5])[1]);
      stream.writeByte(((int[]) grid[7])[2]);
    }
    catch(Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  public static final void loadState(Object[] grid, DataInputStream stream)
  {
    try
    {
      int score = stream.readInt();
      ((int[]) grid[7])[1] = score;
      int size = stream.readByte();
      grid[0] = new char[size][size];
      for(int i = 0; i < size; i++)
        for(int j = 0; j < size; j++)
          ((char[][]) grid[0])[i][j] = stream.readChar();

      ((int[]) grid[7])[4] = stream.readInt();
      ((int[]) grid[7])[5] = stream.readInt();
      for(int i = 0; i < 3; i++) ((int[]) grid[4])[i] = stream.readInt();
      for(int i = 0; i < cellCount; i++) ((int[]) grid[3])[i] = stream.readInt();
      ((int[]) grid[7])[3] = stream.readByte();
      ((int[]) grid[7])[9] = stream.readByte();
      ((int[]) grid[7])[10] = stream.readByte();
      ((int[]) grid[5])[0] = stream.readByte();
      ((int[]) grid[5])[1] = stream.readByte();
      ((int[]) grid[7])[2] = stream.readByte() & 0xFF;
      // Runs after every field is restored, so it sees the loaded letters and cursor.
      loadLevel(grid, false, true);
    }
    catch(Throwable thrown)
    {
      throw rethrow(thrown);
    }
  }

  /**
   * Layout: byte 0 holds the flags, byte 1 the percent revealed, bytes 2 to 4 the streak counters
   * and bytes 5 to 7 the bonus tiers. From bit 64 on there is one bit per playable cell. Returns
   * the number of bytes used.
   */
  public static final int packState(Object[] grid, byte[] buffer)
  {
    clearBytes(buffer, (byte) 0);
    int offset = 0;
    // Bit 0x1 marks a finished grid, and the per-cell data is dropped. Bit 0x2 marks one in
    // progress.
    if(((byte[]) grid[11])[1] != 0)
    {
      ((byte[]) grid[11])[0] = (byte)(((byte[]) grid[11])[0] & ~0x2 | 0x1);
    }
    else
    {
      ((byte[]) grid[11])[0] = (byte)(((byte[]) grid[11])[0] | 0x2);
    }
    offset++;
    buffer[0] = ((byte[]) grid[11])[0];
    offset++;
    offset++;
    // Counters are cut to one byte, and unpackState reads them back as 0 to 255.
    buffer[2] = (byte) ((int[]) grid[7])[6];
    offset++;
    buffer[3] = (byte) ((int[]) grid[7])[7];
    offset++;
    buffer[4] = (byte) ((int[]) grid[7])[8];

    if((((byte[]) grid[11])[0] & 0x2) != 0)
    {
      for(int i = 0; i < 3; i++) buffer[offset++] = (byte) ((int[]) grid[4])[i];

      // one bit per playable cell, starting at byte 8
      int flagBits = 64;
      int totalCells = 0;
      int revealedCells = 0;
      for(int y = 0; y < ((int[]) grid[2])[0]; y++)
      {
        for(int x = 0; x < ((int[]) grid[2])[1]; x++)
        {
          if((((int[][]) grid[12])[y][x] & 0x300) != 0)
          {
            totalCells++;
            if((((int[][]) grid[12])[y][x] & 0x1000) != 0) revealedCells++;
            boolean isRevealed = (((int[][]) grid[12])[y][x] & 0x1000) != 0;
            byte b = (byte)(isRevealed ? 1 : 0);
            buffer[flagBits >> 3] |= (byte)((b & 0x1) << (flagBits & 0x7));
            flagBits++;
          }
        }
      }
      buffer[1] = (byte)(revealedCells * 100 / totalCells);
      // A grid with any progress never shows 0%: 1 revealed cell out of 300 rounds down to 0 and
      // becomes 1.
      if(revealedCells > 0 && buffer[1] == 0) buffer[1] = 1;
      // Rounds up to whole bytes: 10 playable cells end at bit 74, so 10 bytes are used.
      offset = ((flagBits - 1) >> 3) + 1;
    }
    return offset;
  }

  private static void unpackState(Object[] grid, byte[] buffer)
  {
    int offset = 0;
    offset++;
    ((byte[]) grid[11])[0] = buffer[0];
    offset++;
    offset++;
    ((int[]) grid[7])[6] = buffer[2] & 0xFF;
    offset++;
    ((int[]) grid[7])[7] = buffer[3] & 0xFF;
    offset++;
    ((int[]) grid[7])[8] = buffer[4] & 0xFF;

    if((((byte[]) grid[11])[0] & 0x2) != 0)
    {
      for(int i = 0; i < 3; i++) ((int[]) grid[4])[i] = buffer[offset++] & 0xFF;

      // Must visit cells in the same row-major order as packState so that each bit matches its
      // cell.
      int flagBits = 64;
      for(int y = 0; y < ((int[]) grid[2])[0]; y++)
      {
        for(int x = 0; x < ((int[]) grid[2])[1]; x++)
        {
          if((((int[][]) grid[12])[y][x] & 0x300) != 0)
          {
            if(((buffer[flagBits >> 3] >> (flagBits & 0x7)) & 0x1) != 0)
            {
              ((char[][]) grid[0])[y][x] = ((char[][]) grid[1])[y][x];
              ((int[][]) grid[12])[y][x] |= 0x1000;
            }
            flagBits++;
          }
        }
      }
    }
  }

  public static void clearFlags(byte[] buffer)
  {
    if(buffer != null)
    {
      // Keeps only the finished bit and clears the percent byte.
      buffer[0] = (byte)(buffer[0] & 0x1);
      buffer[1] = 0;
    }
  }

  public static void loadImages()
  {
    Animator.init();
    tileImages = new Image[20];
    for(int i = 0; i < 20; i++) tileImages[i] = Image.createImage(15, 15);
    cursorImage = Image.createImage(32, 21);
  }

  public static void releaseResources()
  {
    boardCells = null;
    clueWords = null;
    answerWords = null;
    canvasBuffer = null;
  }

  public static void startGame(Object[] grid, boolean newGame)
  {
    boardCells = grid;
    boardCols = ((int[]) grid[2])[0];

    // Reuses the occupancy array when the board size is unchanged and only zeroes it.
    if(occupancy == null || occupancy.length != boardCols)
    {
      occupancy = new byte[boardCols][boardCols];
    }
    else
    {
      for(int i = 0; i < boardCols; i++) clearBytes(occupancy[i], (byte) 0);
    }

    entryTable[0][0] = 0;
    baseTime = 0;
    lastWord = null;
    lastIndex = 0;
    if(newGame)
    {
      roundCount = 0;
      highlightColor = ((int[]) boardCells[7])[1] / 10;
    }

    initLayout();
    updateHoverText();
    setViewRect(cursorPos3);
    offsets[0] = toFixed(cursorPos3[0]) + 4096;
    offsets[1] = toFixed(cursorPos3[1]) + 4096;
    // Maps percentDone from 0 to 100 onto 0 to 8192: 50 gives 4096.
    angleFactor = scaleFactor = (percentDone(boardCells) << 13) / 100;
    elapsedFrames = 0;
  }

}
