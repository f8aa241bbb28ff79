/*
 * Static helpers shared across the game. One Random feeds a chain in which randomRange calls
 * randomBelow, which calls nextRandom. Beside it sit small min, max and abs helpers, a lookup
 * table filled once when the class loads, and two rectangle overlap tests that count touching
 * edges as overlapping.
 */
package unnamed;

import java.util.Random;

public final class MathUtil {

	/**
	 * A single generator, created at class load, serves every caller of the random methods.
	 */
	private static final Random random = new Random();

	/**
	 * Indices 0 to 90, rising from 0 to 0x100. Callers must stay inside that range.
	 */
	public static short[] curve = new short[91];


	static {
		// The values never decrease along the table, and some neighbours repeat near the top; for
		// example, indices 85 to 89 all hold 0x0FF.
		curve[0] = 0x000;
		curve[1] = 0x004;
		curve[2] = 0x008;
		curve[3] = 0x00D;
		curve[4] = 0x011;
		curve[5] = 0x016;
		curve[6] = 0x01A;
		curve[7] = 0x01F;
		curve[8] = 0x023;
		curve[9] = 0x028;
		curve[10] = 0x02C;
		curve[11] = 0x030;
		curve[12] = 0x035;
		curve[13] = 0x039;
		curve[14] = 0x03D;
		curve[15] = 0x042;
		curve[16] = 0x046;
		curve[17] = 0x04A;
		curve[18] = 0x04F;
		curve[19] = 0x053;
		curve[20] = 0x057;
		curve[21] = 0x05B;
		curve[22] = 0x05F;
		curve[23] = 0x064;
		curve[24] = 0x068;
		curve[25] = 0x06C;
		curve[26] = 0x070;
		curve[27] = 0x074;
		curve[28] = 0x078;
		curve[29] = 0x07C;
		curve[30] = 0x07F;
		curve[31] = 0x083;
		curve[32] = 0x087;
		curve[33] = 0x08B;
		curve[34] = 0x08F;
		curve[35] = 0x092;
		curve[36] = 0x096;
		curve[37] = 0x09A;
		curve[38] = 0x09D;
		curve[39] = 0x0A1;
		curve[40] = 0x0A4;
		curve[41] = 0x0A7;
		curve[42] = 0x0AB;
		curve[43] = 0x0AE;
		curve[44] = 0x0B1;
		curve[45] = 0x0B5;
		curve[46] = 0x0B8;
		curve[47] = 0x0BB;
		curve[48] = 0x0BE;
		curve[49] = 0x0C1;
		curve[50] = 0x0C4;
		curve[51] = 0x0C6;
		curve[52] = 0x0C9;
		curve[53] = 0x0CC;
		curve[54] = 0x0CF;
		curve[55] = 0x0D1;
		curve[56] = 0x0D4;
		curve[57] = 0x0D6;
		curve[58] = 0x0D9;
		curve[59] = 0x0DB;
		curve[60] = 0x0DD;
		curve[61] = 0x0DF;
		curve[62] = 0x0E2;
		curve[63] = 0x0E4;
		curve[64] = 0x0E6;
		curve[65] = 0x0E8;
		curve[66] = 0x0E9;
		curve[67] = 0x0EB;
		curve[68] = 0x0ED;
		curve[69] = 0x0EE;
		curve[70] = 0x0F0;
		curve[71] = 0x0F2;
		curve[72] = 0x0F3;
		curve[73] = 0x0F4;
		curve[74] = 0x0F6;
		curve[75] = 0x0F7;
		curve[76] = 0x0F8;
		curve[77] = 0x0F9;
		curve[78] = 0x0FA;
		curve[79] = 0x0FB;
		curve[80] = 0x0FC;
		curve[81] = 0x0FC;
		curve[82] = 0x0FD;
		curve[83] = 0x0FE;
		curve[84] = 0x0FE;
		curve[85] = 0x0FF;
		curve[86] = 0x0FF;
		curve[87] = 0x0FF;
		curve[88] = 0x0FF;
		curve[89] = 0x0FF;
		curve[90] = 0x100;
	}


	public static final int nextRandom() {
		return random.nextInt();
	}


	/**
	 * value must be nonzero, or the modulo throws ArithmeticException.
	 */
	public static final int randomBelow(int value) {
		// Java's remainder takes the sign of the dividend, so abs is applied before the modulo.
		// For value 6, a random -17 gives 17 % 6 = 5.
		return abs(nextRandom()) % value;
	}


	/**
	 * Both ends are inclusive, so (3, 5) yields 3, 4 or 5. If b is not above a, the result is a.
	 */
	public static final int randomRange(int a, int b) {
		if (b <= a) {
			return a;
		}
		// The +1 makes b reachable. For (3, 5), randomBelow(3) gives 0 to 2, and adding a shifts
		// that to 3 to 5.
		return randomBelow(b - a + 1) + a;
	}


	public static final int max(int a, int b) {
		return a > b ? a : b;
	}


	public static final int min(int a, int b) {
		return a > b ? b : a;
	}


	public static final int abs(int a) {
		return a >= 0 ? a : -a;
	}


	/**
	 * Edges that only touch count as intersecting. For example, (0,0,10,10) and (10,0,5,5) return
	 * true.
	 */
	public static final boolean intersectsCoords(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// There is one separating test per side, and passing all four means overlap. For
		// (0,0,10,10) against (11,0,5,5), 0 + 10 < 11 returns false here.
		if (x1 + w1 < x2) {
			return false;
		}
		if (x1 > x2 + w2) {
			return false;
		}
		if (y1 + h1 < y2) {
			return false;
		}
		if (y1 > y2 + h2) {
			return false;
		}
		return true;
	}


	/**
	 * The same test, with false for a null rectangle.
	 */
	public static final boolean intersects(Rect a, Rect b) {
		if (a == null || b == null) {
			return false;
		}
		// These are the same four tests on the fields, so both methods agree for equal numbers.
		if (a.x + a.width < b.x) {
			return false;
		}
		if (a.x > b.x + b.width) {
			return false;
		}
		if (a.y + a.height < b.y) {
			return false;
		}
		if (a.y > b.y + b.height) {
			return false;
		}
		return true;
	};

}
