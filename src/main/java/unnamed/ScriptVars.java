/*
 * Reads a table of typed integer slots, parses each slot's text into numbers and evaluates it.
 * load evaluates all slots in initial mode, applies resolveLinks, then stores the slot for kind 13
 * in result. evaluateAll with isUpdate true re-evaluates into a caller's array. Slots are found
 * through RoleIndex.indexOf, and a kind without a slot reads as 0 or null.
 */
package unnamed;

import java.io.DataInputStream;

public class ScriptVars {
	public int[] values;
	public String[] strings;
	public int count, result;
	public int[][] expressions;
	public byte[] types;
	public boolean sumAllowed = true;

	public ScriptVars(DataInputStream input) {
		load(input);
	}

	public void clear() {
		types = null;
		strings = null;
		expressions = null;
		values = null;
	}

	public void load(DataInputStream input) {
		try {
			input.readByte();
			input.readByte();
			input.readByte();
			input.readByte();
			count = input.readShort();
			strings = new String[count];
			expressions = new int[count][];
			types = new byte[count];
			for (int i = 0; i < count; i++) {
				types[i] = input.readByte();
				strings[i] = DataUtil.readUtf16(input);
				expressions[i] = parseValues(strings[i], types[i]);
			}
			values = new int[count];
			evaluateAll(values, false);
			resolveLinks();
			int resultIndex = RoleIndex.indexOf((byte)13);
			if (resultIndex >= 0) {
				result = values[resultIndex];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the kind-3 slot into the kind-2 slot and the kind-5 slot into the kind-4 slot, each
	 * only when both slots exist.
	 */
	public void resolveLinks() {
		int sourceIndex = RoleIndex.indexOf((byte)3);
		int targetIndex = RoleIndex.indexOf((byte)2);
		if (targetIndex >= 0 && sourceIndex >= 0) {
			values[targetIndex] = values[sourceIndex];
		}
		sourceIndex = RoleIndex.indexOf((byte)5);
		targetIndex = RoleIndex.indexOf((byte)4);
		if (targetIndex >= 0 && sourceIndex >= 0) {
			values[targetIndex] = values[sourceIndex];
		}
	}



	public void evaluateAll(int[] variables, boolean isUpdate) {
		for (int i = 0; i < count; i++) {
			evaluateInto(i, variables, isUpdate);
		}
	}

	public void evaluateInto(int index, int[] variables, boolean isUpdate) {
		if (expressions[index] == null) {
			return;
		}
		if (types[index] == 1) {
			variables[index] = 0;
			return;
		}
		// Type 2 holds two numbers: the first is set in initial mode, and the second is added on
		// each update while sumAllowed is true. With {10, 3}, load gives 10 and each update adds
		// 3.
		if (types[index] == 2) {
			if (isUpdate) {
				if (sumAllowed) {
					variables[index] += expressions[index][1];
				}
			} else {
				variables[index] = expressions[index][0];
			}
			return;
		}
		if (types[index] == 0) {
			if (!isUpdate) {
				variables[index] = expressions[index][0];
			}
			return;
		}
		// Other types read [v0, t0], then groups of four whose second entry is the operator and
		// whose last two are the next value pair. Operators 5 to 8 are add, subtract, multiply and
		// divide, applied left to right, so [2,0,0,5,3,0,0,7,4,0] gives (2+3)*4 = 20.
		int expLength = expressions[index].length;
		int leftValue = computeValue(expressions[index][0],
				expressions[index][1]);
		int rightValue = 0;
		int i = 2;
		if (expLength == 2) {
			variables[index] = leftValue;
		} else {
			while (i < expLength) {
				rightValue = computeValue(expressions[index][i + 2],
						expressions[index][i + 3]);
				switch (expressions[index][i + 1]) {
				case 5:
					leftValue += rightValue;
					break;
				case 6:
					leftValue -= rightValue;
					break;
				case 7:
					leftValue *= rightValue;
					break;
				case 8:
					leftValue /= rightValue;
					break;
				}
				i += 4;
			}
			variables[index] = leftValue;
		}
	}

	/**
	 * valueType 0 or an unknown type returns value and 1 reads the kind-1 slot. Types 2, 3 and 4
	 * ask RoleIndex when an active role exists and otherwise read the kind-1, kind-3 or kind-5
	 * slot, giving 0 when that slot is absent.
	 */
	public int computeValue(int value, int valueType) {
		int index = 0;
		Role mainRole = GameCanvas.instance.game.getActiveRole();
		switch (valueType) {
		case 1:
			index = RoleIndex.indexOf((byte)1);
			if (index < 0) {
				return 0;
			}
			return values[index];
		case 2:
			if (mainRole == null) {
				index = RoleIndex.indexOf((byte)1);
				if (index < 0) {
					return 0;
				}
				return values[index];
			}
			return RoleIndex.firstStat();
		case 3:
			if (mainRole == null) {
				index = RoleIndex.indexOf((byte)3);
				if (index < 0) {
					return 0;
				}
				return values[index];
			}
			return RoleIndex.thirdStat();
		case 4:
			if (mainRole == null) {
				index = RoleIndex.indexOf((byte)5);
				if (index < 0) {
					return 0;
				}
				return values[index];
			}
			return RoleIndex.fifthStat();
		case 0:
			return value;
		}
		return value;
	}

	public int getValue(byte prop) {
		int index = RoleIndex.indexOf(prop);
		if (index >= 0) {
			return values[index];
		}
		return 0;
	}

	public void setValue(byte prop, int value) {
		int index = RoleIndex.indexOf(prop);
		if (index >= 0) {
			values[index] = value;
		}
	}

	public String getString(byte prop, boolean fallback) {
		int index = RoleIndex.indexOf(prop);
		if (index >= 0) {
			return strings[index];
		}
		return null;
	}

	/**
	 * A number that fails Integer.parseInt throws, and load catches it with the later slots left
	 * unread.
	 */
	public int[] parseValues(String input, int type) {
		if (type == 1) {
			return null;
		}
		if (type == 2) {
			String[] parts = DataUtil.split(input, ',');
			int[] numbers = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				numbers[i] = Integer.parseInt(parts[i]);
			}
			parts = null;
			return numbers;
		}
		if (type == 0) {
			int[] numbers = new int[1];
			numbers[0] = Integer.parseInt(input);
			return numbers;
		}
		return null;
	}
}
