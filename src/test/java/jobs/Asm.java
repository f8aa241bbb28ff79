package jobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles an Ast2 script. Words are ints, "@label" (the instructions index of a mark, for jumps) or any
 * other string: a string word at position p becomes p, with the string at strings[p], so it serves
 * readStringArg, readStringOperand and, as the payload of an immediate pair, readStringIndirect.
 */
public final class Asm {
	/** Operand kinds: an immediate, a register; a value stack slot n is -2 - n, n heap links n. */
	public static final int I = 0, R = -1;

	private final List<Object> operands = new ArrayList<Object>();
	private final List<Integer> instructions = new ArrayList<Integer>();
	private final Map<String, Integer> marks = new HashMap<String, Integer>();

	public Asm op(int opcode, Object... words) {
		instructions.add(opcode);
		instructions.add(operands.size());
		for (Object word : words) {
			operands.add(word);
		}
		return this;
	}

	public Asm mark(String label) {
		marks.put(label, instructions.size());
		return this;
	}

	/** Sets register 31 to 1, then yields until the test sets it back to 0 (Phone.resume). */
	public Asm done() {
		String label = "done" + instructions.size();
		return op(34, R, 31, I, 1).mark(label).op(16).op(27, R, 31, I, 0).op(9, "@" + label);
	}

	public byte[] bytes() throws Exception {
		Bin bin = new Bin().i(1).utf("Ast2").i(0, operands.size());
		String[] strings = new String[operands.size()];
		for (int p = 0; p < operands.size(); p++) {
			Object word = operands.get(p);
			strings[p] = "";
			if (word instanceof Integer) {
				bin.i((Integer) word);
			} else if (((String) word).startsWith("@")) {
				bin.i(marks.get(((String) word).substring(1)));
			} else {
				bin.i(p);
				strings[p] = (String) word;
			}
		}
		bin.i(strings.length);
		for (String string : strings) {
			bin.utf(string);
		}
		bin.i(instructions.size());
		for (int word : instructions) {
			bin.i(word);
		}
		return bin.bytes();
	}
}
