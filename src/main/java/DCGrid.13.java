public class DCGrid extends GridBase {

	private static String statusText;
	public static int[] buffer;

	private static byte[] fontData;
	private static int gapRight;

	// Moves every coordinate of start towards end, scaled by the largest difference
	private static void moveTowards(int start[], int end[], int accel,
			int velocity) {
		int n = start.length;
		int i;
		int diff = 0;

		// Compute maximum difference
		for (i = 0; i < n; i++) {
			int p = end[i] - start[i];
			if (p < 0) {
				p = -p;
			}
			if (p > diff) {
				diff = p;
			}
		}

		// Velocity as a fixed-point fraction of the maximum difference
		int vel;
		if (velocity == 0) {
			vel = 0;
		} else if (diff == 0) {
			// With no difference the fraction is unbounded, so the result saturates with the sign
			// of velocity.
			vel = (velocity < 0 ? -Integer.MAX_VALUE : Integer.MAX_VALUE);
		} else {
			int num = velocity;
			int den = diff;
			boolean negNum = false;
			boolean negDen = false;

			if (num < 0) {
				negNum = true;
				num = -num;
			}
			if (den < 0) {
				negDen = true;
				den = -den;
			}

			// Normalise numerator upwards and strip trailing zeros of the denominator
			int numShift = 0;
			int denShift = 0;
			// Shifts num up until bit 30 is set and den down past its trailing zero bits, so the
			// integer division keeps as many significant bits as possible; den is never zero here
			// because diff == 0 is handled above.
			for (; (num & 1 << 30 - numShift) == 0; numShift++) {
			}
			for (; (den & 1 << denShift) == 0; denShift++) {
			}
			// The result is rescaled so that 8192 stands for one whole difference, e.g. velocity
			// 4096 over diff 8192 gives 512, one sixteenth of the remaining distance.
			int shift = 13 - (numShift + denShift);
			int quotient = (num << numShift) / (den >> denShift);

			if (shift > 0) {
				vel = quotient << shift;
			} else {
				vel = quotient >> -shift;
			}
			if (negNum ^ negDen) {
				vel = -vel;
			}
		}

		// Compute new positions
		if ((vel += accel) >= 8192) {
			// Direct travel
			for (i = 0; i < n; i++) {
				start[i] = end[i];
			}
		} else {
			// New gradient step
			for (i = 0; i < n; i++) {
				start[i] += fixedMultiply(vel, end[i] - start[i]);
			}
		}
	}

	/**
	 * Moves start towards target by a scaled share of the difference plus velocity, returning
	 * target exactly when the step would pass it, so there is never any overshoot.
	 */
	private static int limitedStep(int start, int target, int accel,
			int velocity) {
		int diff = target - start; // Difference between start and target
		int frac = fixedMultiply(diff, accel); // Scale gradient by acceleration
		int proposedChange;

		// Calculate new velocity
		if (diff < 0) {
			if ((proposedChange = frac - velocity) < diff) {
				return target;
			}
		} else {
			if ((proposedChange = frac + velocity) > diff) {
				return target;
			}
		}
		return start + proposedChange;
	}

	private static void clearBytes(byte[] target, byte value) {
		int n = target.length;

		for (int index = 0; index < n; index++) {
			target[index] = 0;
		}
	}

	public static final void clearInts(int[] target, int value) {
		int n = target.length;

		for (int index = 0; index < n; index++) {
			target[index] = 0;
		}
	}

	public static final void applyPercentOffset(int[] target, int[] region,
			int percentX, int percentY) {
		target[0] = region[0] + (region[2] - target[2]) * percentX / 100;
		target[1] = region[1] + (region[3] - target[3]) * percentY / 100;
	}

	public static final char[] formatTime(String template, char[] buffer,
			int time) {
		char[] chars = template.toCharArray();
		int minutes = time / 60;
		int seconds = time % 60;
		int hours = minutes;
		int pos1 = template.indexOf('m');
		int pos2 = template.indexOf('s');
		int pos3 = template.indexOf('h');

		// Without an hours field, totals of 100 or more are shown as 99 in both fields.
		if (pos3 < 0 && hours >= 100) {
			hours = 99;
			seconds = 99;
		} else {
			hours = hours % 60;
		}

		chars[pos1] = (char) ('0' + (hours / 10));
		chars[pos1 + 1] = (char) ('0' + (hours % 10));
		chars[pos2] = (char) ('0' + (seconds / 10));
		chars[pos2 + 1] = (char) ('0' + (seconds % 10));

		if (pos3 >= 0) { // If hours are used then output for them
			minutes = time / 60 / 60 % 60;
			if (minutes >= 100) {
				minutes = 66;
			}
			chars[pos3] = (char) ('0' + (minutes / 10));
			chars[pos3 + 1] = (char) ('0' + (minutes % 10));
		}

		return chars;
	}

	private static int[][] createIntList() {
		return new int[][] { { 0 }, new int[4] };
	}

	public static final int size(int[][] data) {
		return data[0][0];
	}

	private static int get2(int[][] data, int index) {
		// A negative index counts back from the current size, so -1 gives the last element.
		return data[1][(index >= 0 ? index : data[0][0] + index)];
	}

	/**
	 * data[0][0] holds the size and data[1] the backing array, which may be longer; the parameter
	 * i is not read.
	 */
	public static final int removeFirst(int[][] data, int i) {
		int result = data[1][0];

		if (1 < data[0][0]) {
			System.arraycopy(data[1], 1, data[1], 0, data[0][0] - 1);
		}
		data[0][0]--;

		return result;
	}

	private static void add(int[][] data, int value) {
		growBy(data, 1);
		data[1][data[0][0] - 1] = value;
	}

	private static void growBy(int[][] data, int value) {
		data[0][0] += value;
		if (value > 0) {
			if (data[0][0] > data[1].length) {
				int n;

				// Doubles the capacity until the new size fits; a zero-length backing array would
				// never grow, and createIntList starts with length 4.
				for (n = data[1].length; n < data[0][0]; n <<= 1) {
				}
				int[] list = new int[n];
				System.arraycopy(data[1], 0, list, 0, data[1].length);
				data[1] = list;
			}
		}
	}

	/**
	 * Only valid when the first size entries of data[1] are sorted in ascending order; returns -1
	 * when the key is absent.
	 */
	private static int binarySearch(int[][] a, int key) {
		int low = 0;
		int high = a[0][0];

		while (low < high) {
			int mid = (low + high) >> 1;
			int midVal = a[1][mid];

			if (key < midVal)
				high = mid;
			else if (key > midVal)
				low = mid + 1;
			else
				return mid; // key found
		}
		return -1; // key not found.
	}

	public static int[] newState() {
		return new int[] {
				0,      // Position
				0, 10, 0, 0, 0, 0  // Value, limit
		};
	}

	public static int getValue(int[] state) {
		return state[1];
	}

	public static void updatePosition(int[] state) {
		// The target is state[1] converted to fixed point, so state[0] follows the value smoothly
		// instead of jumping to it.
		state[0] = limitedStep(state[0], toFixed(state[1]), 128, 256);
	}

	public static boolean moveBy(int[] state, int offset) {
		int oldValue = state[1];

		// Clamps the value to the range 0 to limit - 1, where the limit is state[2], 10 by
		// default.
		state[1] += offset;
		if (state[1] < 0) {
			state[1] = 0;
		} else if (state[1] >= state[2]) {
			state[1] = state[2]-1;
		}
		return oldValue != state[1];
	}

	/**
	 * Layout: data[0] holds both lengths and two start offsets, data[1] and data[2] copy a and b,
	 * and data[3] and data[4] hold their prefix sums, one longer than each list.
	 */
	private static int[][] createSeries(int[] a, int[] b) {
		int[][] data = new int[5][];

		data[0] = new int[] { a.length, b.length, 0, 0 };

		data[1] = new int[a.length];
		System.arraycopy(a, 0, data[1], 0, a.length);

		data[2] = new int[b.length];
		System.arraycopy(b, 0, data[2], 0, b.length);

		data[3] = new int[a.length + 1];
		data[4] = new int[b.length + 1];

		updatePrefixSums(data);

		return data;
	}

	private static void updatePrefixSums(int[][] data) {
		for (int i = 0; i < 2; i++) {
			int n = data[0][i];

			// Each prefix sum starts at its offset from data[0][2] or data[0][3], e.g. offset 5
			// with values {2, 3} gives {5, 7, 10}.
			data[i + 3][0] = data[0][i + 2];

			for (int j = 0; j < n; j++) {
				data[i + 3][j + 1] = data[i + 3][j] + data[i + 1][j];
			}
		}
	}

	private static void setCapped(int[][] data, int whichList, int index,
			int value, int maxSum) {
		int oldValue;

		// Only an increase is applied; it is trimmed so the sum of the first list stays within
		// maxSum when maxSum is positive.
		if ((oldValue = data[1][index]) < value) {
			// Trim value so that it does not exceed maximum sum
			int currentSum = sum(data, 0);

			if (maxSum > 0 && currentSum - oldValue + value > maxSum) {
				value = maxSum - currentSum + oldValue;
			}
			data[1][index] = value;
			updatePrefixSums(data);
		}
	}

	private static void distribute(int[][] data, int whichList, int[] weights,
			int total, int maxValue) {
		// Find total subject to maximum
		int sumWeights = 0;
		int n = data[0][0];

		if (total > maxValue) {
			total = maxValue;
		}

		// Subject to weights
		for (int i = 0; i < n; i++) {
			sumWeights += weights[i];
			total -= data[1][i];
		}

		// total is now the spare left after the current values; a positive weight takes a
		// proportional share of what remains, and a non-positive weight adds its absolute value.
		if (total <= 0) {
			return; // Don't distribute if no spare
		}

		// Distribute the total    
		for (int i = 0; i < n; i++) {
			int amount;

			if (weights[i] > 0) {
				// The weight is removed from sumWeights after each share, so the last positive
				// weight takes the whole remainder and no rounding loss is left behind.
				amount = total * weights[i] / sumWeights;
				sumWeights -= weights[i];
			} else {
				amount = -weights[i];
			}
			data[1][i] += amount;
			total -= amount;
		}
	}

	private static void adjustWeights(int[][] info, int whichList,
			int increase, int maxSum) {
		// Sum the current weights
		int n = info[0][1];
		int sumWeights = 0;

		for (int i = 0; i < n; i++) {
			sumWeights += info[2][i];
		}

		// Find increase, if maximum weights exceeded then divide sum equally
		if (maxSum > 0) {
			// When there is not room for an increase of 4 per entry, the remaining room is split
			// equally instead; a share below 1 leaves the weights unchanged.
			if (maxSum - sumWeights - (n << 2) < 0) {
				if ((increase = (maxSum - sumWeights) / n) < 1)
					return;
			}
		}

		for (int i = 0; i < n; i++) {
			info[2][i] += increase;
		}

		// Update prefix sums
		updatePrefixSums(info);
	}

	private static void setBounds(int[][] data, int first, int last) {
		data[0][2] = first;
		data[0][3] = last;
		updatePrefixSums(data);
	}

	private static int sum(int[][] data, int whichList) {
		int sumOfWeights = 0;

		for (int i = data[0][whichList]; --i >= 0;) {
			sumOfWeights += data[whichList + 1][i];
		}
		return sumOfWeights;
	}

	private static void getRangeAt(int[][] data, int[] result, int first,
			int last) {
		result[0] = data[3][first];
		result[1] = data[4][last];
		result[2] = data[1][first];
		result[3] = data[2][last];
	}

	private static void getRangeFor(int[][] data, int[] result, int index) {
		result[0] = data[3][0];
		result[1] = data[4][index];
		result[2] = data[3][data[0][0]] - result[0];
		result[3] = data[2][index];
	}

	private static void getRange(int[][] data, int[] result) {
		result[0] = data[3][0];
		result[1] = data[4][0];
		result[2] = data[3][data[0][0]] - result[0];
		result[3] = data[4][data[0][1]] - result[1];
	}
}
