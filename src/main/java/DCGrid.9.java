import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class DCGrid extends GridBase {
	public static boolean active;
	private static CanvasUtil canvasUtil;
	public static Object[] currentLevelData;
	private static Sprite sprite;
	private static Sprite otherSprite;
	private static Object[] levelState;
	public static StageChain stageChain;
	private static Attempts attempts;
	private static int counter;
	private static String label;
	private static int cafeId;
	private static int gridValue;
	private static AdBanner adBanner;
	public static Hashtable table;
	public static int[] values;
	public static Sprite[] sprites;
	private static int[] levelPackIds;
	private static int[][] cellFlags;
	public static byte[][] savedLevels;
	private static char[] alphabet;
	private static char[] upperAlphabet;

	public static final void loadLevel(Object[] state, boolean reset, boolean restore) {
		int setting = Display.settings[4];
		((int[])state[7])[0] = setting;

		try {
			int level = ((int[])state[7])[1];
			Object[] target = state;
			if (alphabet == null) {
				DataInputStream stream;
				alphabet = (stream = Resources.openStream(65540)).readUTF().toCharArray();
				stream.close();
				int length;
				upperAlphabet = new char[length = alphabet.length];

				for (int i = 0; i < length; ++i) {
					char upper;
					int index;
					// Greek letters are mapped to their capitals by hand
					if ((upper = Character.toUpperCase(alphabet[i])) == alphabet[i] && (index = "άέήίαβγδεζηθικλμνξοπρςστυφχψωϊϋόύώ".indexOf(upper)) >= 0) {
						upper = "ΆΈΉΊΑΒΓΔΕΖΗΘΙΚΛΜΝΞΟΠΡΣΣΤΥΦΧΨΩΪΫΌΎΏ".charAt(index);
					}

					upperAlphabet[i] = upper;
				}
			}

			int pack = level / 10;
			int indexInPack = level % 10;
			// Levels come in packs of ten, so level 23 reads pack 2 and skips two levels inside
			// it.
			byte[] data = Resources.loadBytes(levelPackIds[pack]);
			int pos = 0;

			// skip the levels before the wanted one in this pack
			for (int skipped = 0; skipped < indexInPack; ++skipped) {
				// Each stored level opens with one size byte, then per direction a word count, two
				// position bytes per word, and for each word a zero-terminated byte run.
				++pos;

				for (int dir = 0; dir < 2; ++dir) {
					byte count = data[pos++];
					// Shifting left by one doubles the count, stepping over the row and column
					// bytes of every word at once.
					pos += count << 1;

					for (int word = 0; word < count; ++word) {
						// These runs hold both answer and clue bytes, and only the clue ends with
						// a zero, so scanning to the first zero skips a whole word.
						while (data[pos++] != 0) {
						}
					}
				}
			}

			((int[])target[2])[0] = data[pos++];
			((int[])target[2])[1] = ((int[])target[2])[0];
			StringBuffer buffer = new StringBuffer();

			for (int dir = 0; dir < 2; ++dir) {
				byte count = data[pos++];
				((byte[][])target[10])[dir] = new byte[count];
				((byte[][])target[10])[dir + 2] = new byte[count];
				((String[][])target[8])[dir] = new String[count];
				((String[][])target[9])[dir] = new String[count];

				for (int word = 0; word < count; ++word) {
					((byte[][])target[10])[dir][word] = data[pos++];
					((byte[][])target[10])[dir + 2][word] = data[pos++];
				}

				for (int word = 0; word < count; ++word) {
					buffer.delete(0, buffer.length());

					// the answer ends with the index of a space
					while (true) {
						// Letter bytes are stored one above their alphabet index, so byte 1 means
						// alphabet[0]; a zero byte here would give index -1 and throw.
						int letter = (data[pos++] & 255) - 1;
						// The space entry of the alphabet ends the answer; it is never appended,
						// so answers hold only the uppercase letters.
						if (alphabet[letter] == ' ') {
							break;
						}
						buffer.append(upperAlphabet[letter]);
					}

					((String[][])target[8])[dir][word] = buffer.toString();
					// The answer length is kept so a clue containing a percent sign can show one
					// underscore per answer letter.
					int length = buffer.length();
					buffer.delete(0, length);
					// The first clue letter is always uppercased; later letters are taken as
					// stored until a zero byte ends the clue.
					buffer.append(Character.toUpperCase(alphabet[(data[pos++] & 255) - 1]));

					int letter;
					do {
						if ((letter = data[pos++] & 255) != 0) {
							buffer.append(alphabet[letter - 1]);
						}
					} while (letter != 0);

					((String[][])target[9])[dir][word] = buffer.toString();
					// Character 37 is the percent sign; such clues are passed through
					// Resources2.format with a blank of underscores as argument 0, so a
					// five-letter answer fills in "_____".
					if (((String[][])target[9])[dir][word].indexOf(37) >= 0) {
						buffer.delete(0, buffer.length());

						for (int i = 0; i < length; ++i) {
							buffer.append('_');
						}

						Resources2.formatArgs[0] = buffer.toString();
						((String[][])target[9])[dir][word] = Resources2.format(((String[][])target[9])[dir][word], 1);
					}
				}
			}
		} catch (IOException e) {
		}

		// The cell index must be built before the reset or restore below, since both read and
		// write the flags in state[12].
		buildCellIndex(state);
		if (reset) {
			((byte[])state[11])[1] = 0;
			((int[])state[7])[3] = 0;
			((int[])state[7])[4] = 0;
			((int[])state[7])[5] = 0;
			((int[])state[7])[2] = 0;
			((byte[])state[11])[0] = 0;
			((int[])state[7])[6] = 0;
			((int[])state[7])[7] = 0;
			((int[])state[7])[8] = 0;
			((byte[])state[11])[2] = 0;
			// A fresh grid of zero chars means every cell starts empty.
			state[0] = new char[((int[])state[2])[0]][((int[])state[2])[1]];
			((int[])state[4])[0] = 5;
			((int[])state[4])[1] = 2;
			((int[])state[4])[2] = 1;
			clearInts((int[])state[3], 0);
			((int[])state[7])[10] = 0;
			((int[])state[7])[9] = 0;
			computeWordCell(state, (int[])state[5], 0);
			((int[][])state[13])[0][0] = 0;
		} else {
			// When the entries are kept, the correct-letter flag is computed again from them,
			// since buildCellIndex has just replaced the flag grid.
			markConflicts(state);
		}

		if (restore && savedLevels[((int[])state[7])[1]] != null) {
			unpackState(state, savedLevels[((int[])state[7])[1]]);
		}

		if (((int[])state[7])[10] >= 0) {
			// The highlighted word is marked again because the flag grid was rebuilt without
			// highlight bits.
			markRun(state, ((int[])state[7])[9], ((int[])state[7])[10], 2048);
		}

	}

	// Counts the words of every level in all ten packs.
	public static int[] countRowCells() {
		// This holds 100 levels, ten packs of ten; a pack holding more levels would overflow the
		// array.
		int[] counts = new int[100];
		int level = 0;

		for (int pack = 0; pack < 10; ++pack) {
			byte[] data = Resources.loadBytes(levelPackIds[pack]);
			int pos = 0;

			while (pos < data.length) {
				++pos;

				for (int dir = 0; dir < 2; ++dir) {
					byte count = data[pos++];
					pos += count << 1;

					for (int word = 0; word < count; ++word) {
						while (data[pos++] != 0) {
						}
					}

					counts[level] += count;
				}

				++level;
			}
		}

		return counts;
	}

	private static void buildCellIndex(Object[] state) {
		state[12] = new int[((int[])state[2])[0]][((int[])state[2])[1]];
		state[1] = new char[((int[])state[2])[0]][((int[])state[2])[1]];

		for (int dir = 0; dir < 2; ++dir) {
			int wordCount = ((String[][])state[8])[dir].length;

			for (int word = 0; word < wordCount; ++word) {
				int length = ((String[][])state[8])[dir][word].length();
				int row = ((byte[][])state[10])[dir][word];
				int col = ((byte[][])state[10])[dir + 2][word];
				String answer = ((String[][])state[8])[dir][word];
				((int[][])state[12])[row][col] |= 1024;

				for (int i = 0; i < length; i++) {
					((int[][])state[12])[row][col] |= 256 << dir;
					((char[][])state[1])[row][col] = answer.charAt(i);
					// Direction 0 advances the row and direction 1 the column.
					row += dir & 1 ^ 1;
					col += dir & 1;
				}
			}
		}

		// number the word starts row by row
		int number = 1;

		// This bound is the column count but walks rows; it only works because the grid is square.
		for (int row = 0; row < ((int[])state[2])[1]; row++) {
			int col = 0;

			while (true) {
				int[] line = ((int[][])state[12])[row];
				int found = -1;

				for (int i = col; i < line.length; i++) {
					if ((line[i] & 1024) == 1024) {
						found = i;
						break;
					}
				}

				if (found < 0) {
					break;
				}

				((int[][])state[12])[row][found] |= number++;
				col = found + 1;
			}
		}
	}

	private static void markConflicts(Object[] state) {
		for (int row = 0; row < ((int[])state[2])[0]; ++row) {
			for (int col = 0; col < ((int[])state[2])[1]; ++col) {
				// Mask 768 is both word bits, so only letter cells holding a typed letter equal to
				// the answer get bit 4096.
				if ((((int[][])state[12])[row][col] & 768) != 0
					&& ((char[][])state[0])[row][col] != 0
					&& ((char[][])state[1])[row][col] == ((char[][])state[0])[row][col]) {
					((int[][])state[12])[row][col] |= 4096;
				}
			}
		}

	}

	private static void markRun(Object[] state, int dir, int word, int flag) {
		int length = ((String[][])state[8])[dir][word].length();
		int row = ((byte[][])state[10])[dir][word];
		int col = ((byte[][])state[10])[dir + 2][word];

		for (int i = 0; i < length; i++) {
			((int[][])state[12])[row][col] |= 2048;
			row += dir ^ 1;
			col += dir;
		}

	}

	public static final boolean hasSelection(Object[] state) {
		return ((int[])state[7])[10] >= 0;
	}

	public static final int randomCell(Object[] state) {
		int random = CanvasUtil.random.nextInt();
		int dir = random & 1;
		// The result packs word index and direction as word * 2 + dir, the same form logPair
		// receives.
		return (random >>> 1) % ((String[][])state[8])[dir].length << 1 | dir;
	}

	private static int findWordIndex(Object[] state, int row, int col, int dir) {
		int mask = 256 << dir;
		if ((((int[][])state[12])[row][col] & mask) == 0) {
			return -1;
		}

		// walk back to the first cell of the word
		while (row >= 0 && col >= 0 && (((int[][])state[12])[row][col] & mask) != 0) {
			row -= dir ^ 1;
			col -= dir;
		}

		int startRow = row + (dir ^ 1);
		int startCol = col + dir;
		int wordCount = ((String[][])state[8])[dir].length;

		for (int word = 0; word < wordCount; ++word) {
			if (((byte[][])state[10])[dir][word] == startRow && ((byte[][])state[10])[dir + 2][word] == startCol) {
				return word;
			}
		}

		return -1;
	}

	public static final int cursorIndexInWord(Object[] state, int[] position) {
		if (((int[])state[7])[10] >= 0
			&& position[((int[])state[7])[9] ^ 1] == ((byte[][])state[10])[2 - ((int[])state[7])[9]][((int[])state[7])[10]]) {
			int index;
			return (index = position[((int[])state[7])[9]]
				- ((byte[][])state[10])[((int[])state[7])[9] * 3][((int[])state[7])[10]]) >= 0
				&& index < getSelectedWord(state).length()
					? index
					: -1;
		} else {
			return -1;
		}
	}

	public static final void moveCursor(Object[] state, int dir, int word) {
		if (dir != ((int[])state[7])[9] || ((int[])state[7])[10] != word) {
			int oldDir = ((int[])state[7])[9];
			int oldWord = ((int[])state[7])[10];
			Object[] target = state;
			// When a word is left after typing, an event is logged only if every cell is filled
			// and at least one is not marked correct; one empty cell cancels it.
			if (oldWord >= 0 && ((byte[])target[11])[2] != 0) {
				boolean changed = false;

				for (int i = 0; locateCell(target, (int[])target[6], oldDir, oldWord, i); ++i) {
					if (((char[][])target[0])[((int[])target[6])[0]][((int[])target[6])[1]] == 0) {
						changed = false;
						break;
					}

					if ((((int[][])target[12])[((int[])target[6])[0]][((int[])target[6])[1]] & 4096) == 0) {
						changed = true;
					}
				}

				if (changed) {
					logPair(target, 3, oldWord << 1 | oldDir);
				}
			}

			((byte[])state[11])[2] = 0;
			logPair(state, 5, word << 1 | dir);
		}

		((int[])state[7])[9] = dir;
		((int[])state[7])[10] = word;
		Object[] target = state;

		for (int row = 0; row < ((int[])target[2])[0]; row++) {
			for (int col = 0; col < ((int[])target[2])[1]; col++) {
				((int[][])target[12])[row][col] &= -2049;
			}
		}

		if (word >= 0) {
			markRun(state, dir, word, 2048);
		}

	}

	private static void computeWordCell(Object[] state, int[] cell, int offset) {
		if (hasSelection(state)) {
			cell[0] = ((byte[][])state[10])[((int[])state[7])[9]][((int[])state[7])[10]] + (((int[])state[7])[9] ^ 1) * offset;
			cell[1] = ((byte[][])state[10])[((int[])state[7])[9] + 2][((int[])state[7])[10]] + ((int[])state[7])[9] * offset;
		}

	}

	private static int cursorOffset(Object[] state, int[] position) {
		return position[((int[])state[7])[9]] - ((byte[][])state[10])[((int[])state[7])[9] * 3][((int[])state[7])[10]];
	}

	public static final String getSelectedWord(Object[] state) {
		return hasSelection(state)
			? ((String[][])state[8])[((int[])state[7])[9]][((int[])state[7])[10]]
			: null;
	}

	public static final int getCellFlagBits(Object[] state) {
		byte row = ((byte[][])state[10])[((int[])state[7])[9]][((int[])state[7])[10]];
		byte col = ((byte[][])state[10])[((int[])state[7])[9] + 2][((int[])state[7])[10]];
		return ((int[][])state[12])[row][col] & 63;
	}

	public static final boolean hasNoWordAt(Object[] state, int dir, int word) {
		return findUnfilledOffset(state, dir, word) < 0;
	}

	public static final boolean isCellWrong(Object[] state, int[] cell) {
		return (((int[][])state[12])[cell[0]][cell[1]] & 4096) != 0;
	}

	private static int findUnfilledOffset(Object[] state, int dir, int word) {
		for (int offset = 0; locateCell(state, (int[])state[6], dir, word, offset); ++offset) {
			if ((((int[][])state[12])[((int[])state[6])[0]][((int[])state[6])[1]] & 4096) == 0) {
				return offset;
			}
		}

		return -1;
	}

	private static boolean locateCell(Object[] state, int[] cell, int dir, int word, int offset) {
		if (offset >= ((String[][])state[8])[dir][word].length()) {
			return false;
		} else {
			cell[0] = ((byte[][])state[10])[dir][word] + offset * (dir ^ 1);
			cell[1] = ((byte[][])state[10])[dir + 2][word] + offset * dir;
			return true;
		}
	}

	public static final void selectCell(Object[] state, int row, int col, int dir) {
		refreshSelection(state);
		((int[])state[5])[0] = row;
		((int[])state[5])[1] = col;
		int[] position = (int[])state[5];
		int[] size = (int[])state[2];
		int[] clamped = position;
		int index = position.length;

		// keep the cursor inside the grid
		while (index-- > 0) {
			if (clamped[index] < 0) {
				clamped[index] = 0;
			} else if (clamped[index] >= size[index]) {
				clamped[index] = size[index] - 1;
			}
		}

		if (!selectWordAt(state, ((int[])state[5])[0], ((int[])state[5])[1], dir)) {
			moveCursor(state, 0, -1);
		}

	}

	private static void refreshSelection(Object[] state) {
		checkCell(state, ((int[])state[5])[0], ((int[])state[5])[1]);
		checkComplete(state);
	}

	public static final void moveSelection(Object[] state, int rowStep, int colStep) {
		// Direction is taken from the column step, so horizontal moves prefer across words and
		// vertical moves prefer down words.
		selectCell(state, ((int[])state[5])[0] + rowStep, ((int[])state[5])[1] + colStep, colStep & 1);
	}

	// Tries the preferred direction first, then the other one.
	private static boolean selectWordAt(Object[] state, int row, int col, int preferred) {
		for (int pass = 0; pass < 2; ++pass) {
			int dir;
			// Pass 0 uses the preferred direction and pass 1 the other; "other" is the opposite of
			// the current direction.
			int other = ~(dir = preferred + pass & 1) & 1;
			int same = dir & 1;
			// For down words the fixed coordinate is the column and the running one is the row,
			// and for across words the reverse.
			int fixedCoord = other * col + same * row;
			int runCoord = other * row + same * col;

			for (int word = 0; word < ((String[][])state[8])[dir].length; word++) {
				byte line = ((byte[][])state[10])[2 - dir][word];
				if (line == fixedCoord) {
					byte start = ((byte[][])state[10])[dir * 3][word];
					if (runCoord >= start && runCoord < start + ((String[][])state[8])[dir][word].length()) {
						moveCursor(state, dir, word);
						return true;
					}
				}
			}
		}

		return false;
	}

	public static final void jumpToNearestEmpty(Object[] state) {
		if (hasSelection(state)) {
			refreshSelection(state);
			int other = ((int[])state[7])[9] ^ 1;
			int length = ((String[][])state[8])[((int[])state[7])[9]][((int[])state[7])[10]].length();
			int offset = cursorOffset(state, (int[])state[5]);

			// search outwards from the cursor, alternating sides
			for (int step = 1; step < (length << 1); step++) {
				int index;
				// Steps 1, 2, 3, 4 reach offsets -1, +1, -2, +2 from the cursor, skipping any that
				// fall outside the word.
				if ((index = offset + (step >> 1) * (((step & 1) << 1) - 1)) >= 0 && index < length) {
					computeWordCell(state, (int[])state[6], index);
					// The jump goes to the nearest cell that also belongs to a word in the other
					// direction, and selects that word.
					if ((((int[][])state[12])[((int[])state[6])[0]][((int[])state[6])[1]] & 256 << other) != 0) {
						((int[])state[5])[0] = ((int[])state[6])[0];
						((int[])state[5])[1] = ((int[])state[6])[1];
						selectWordAt(state, ((int[])state[5])[0], ((int[])state[5])[1], other);
						return;
					}
				}
			}

		}
	}

	public static boolean containsTableChar(int id) {
		char[] chars;
		if ((chars = Resources.loadChars(id, 4)) != null) {
			for (int index = chars.length; --index >= 0;) {
				// cellFlags must be kept sorted for binarySearch to find the allowed letters.
				if (binarySearch(cellFlags, chars[index]) >= 0) {
					return true;
				}
			}
		}

		return false;
	}

	public static final boolean tryFillCell(Object[] state, char[] letters, boolean fromStart) {
		int flags;
		if (((flags = ((int[][])state[12])[((int[])state[5])[0]][((int[])state[5])[1]]) & 768) != 0
			&& (flags & 4096) == 0) {
			int current = -1;
			if (!fromStart) {
				char letter = ((char[][])state[0])[((int[])state[5])[0]][((int[])state[5])[1]];
				char[] candidates = letters;
				int count = letters.length;

				for (int i = 0; i < count; ++i) {
					if (candidates[i] == letter) {
						current = i;
						break;
					}
				}
			}

			// cycle to the next usable letter after the current one
			for (int next = current, tried = 0; tried < letters.length; ++tried) {
				// The search wraps around the letters and tries each one once; when no letter was
				// current it starts at index 0.
				next = (next + 1) % letters.length;
				if (binarySearch(cellFlags, letters[next]) >= 0) {
					((char[][])state[0])[((int[])state[5])[0]][((int[])state[5])[1]] = letters[next];
					((int[][])state[12])[((int[])state[5])[0]][((int[])state[5])[1]] &= -4097;
					((byte[])state[11])[2] = 1;
					return true;
				}
			}
		}

		return false;
	}

	public static final void setCellLetter(Object[] state, char letter) {
		int flags;
		// Only letter cells that are not already marked correct can be changed.
		if (((flags = ((int[][])state[12])[((int[])state[5])[0]][((int[])state[5])[1]]) & 768) != 0
			&& (flags & 4096) == 0) {
			((char[][])state[0])[((int[])state[5])[0]][((int[])state[5])[1]] = letter;
			((int[][])state[12])[((int[])state[5])[0]][((int[])state[5])[1]] &= -4097;
			((byte[])state[11])[2] = 1;
		}

	}
}
