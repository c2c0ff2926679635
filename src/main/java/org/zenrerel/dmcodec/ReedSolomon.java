/*
 * Reed-Solomon parity encoding and error correction over GF(256) for interleaved blocks, with
 * per-size tables indexed by a size code. encodeParity fills each block's parity slots by
 * polynomial division with the generator table chosen by the parity count. correct decodes each
 * block in turn through these steps: computeSyndromes fills a Hankel system in matrix,
 * gaussianEliminate finds the error count, computeErrorValues solves for locator coefficients,
 * chienSearch finds their roots, and buildForneyMatrix with a second elimination yields the
 * magnitudes that are XORed back in. These steps share matrix, syndromes, errorLocations,
 * errorValues and searchLimit, so they must run in that order, and one instance serves one correct
 * call at a time.
 */
package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

public class ReedSolomon {
	/**
	 * expTable[k] is alpha^k for k in 0..254, and logTable is its inverse with logTable[0] left at
	 * 0, so callers test for zero before taking a log.
	 */
	static int expTable[] = new int[255];
	static int logTable[] = new int[256];
	/**
	 * Holds the current block's syndromes; correct fills entries 0 to paritycount-1, at most 68.
	 */
	int syndromes[] = new int[256];
	/**
	 * Scratch augmented matrix with a row stride of 37, shared by the elimination,
	 * back-substitution and Forney steps; at most 34 unknowns plus one right-hand column are used
	 * per row.
	 */
	int matrix[] = new int[37 * 47];
	/**
	 * Root positions found by chienSearch, counted back from the block's last symbol as 1; a
	 * position of 255 or more is stored as 0.
	 */
	int errorLocations[] = new int[37];
	/**
	 * First holds the locator coefficients, then after the second elimination the error magnitudes
	 * aligned with errorLocations.
	 */
	int errorValues[] = new int[37];
	/**
	 * Block length of the current column, set by correct before chienSearch, which tests positions
	 * 1 up to it.
	 */
	int searchLimit;
	static final int[] symbolRows;
	static final int[] totalLengths;
	static final int[] rowCounts;
	static final int[] parityCounts;
	static final int[] columnCounts;
	static final int[] generator5;
	static final int[] generator7;
	static final int[] generator10;
	static final int[] generator11;
	static final int[] generator12;
	static final int[] generator14;
	static final int[] generator18;
	static final int[] generator20;
	static final int[] generator24;
	static final int[] generator28;
	static final int[] generator36;
	static final int[] generator42;
	static final int[] generator48;
	static final int[] generator56;
	static final int[] generator62;
	static final int[] generator68;
	static {
		initTables();
		symbolRows = new int[] { 10, 12, 14, 16, 18, 20, 22, 24, 26, 32, 36, 40, 44,
				48, 52, 64, 72, 80, 88, 96, 104, 120, 132, 144, 8, 8, 12, 12,
				16, 16 };
		// Total symbols for each size code: rowCounts plus parityCounts per block, times
		// columnCounts, less one for each column from index 8 on, e.g. code 23 gives (156+62)*10-2
		// = 2178.
		totalLengths = new int[] { 8, 12, 18, 24, 32, 40, 50, 60, 72, 98, 128,
				162, 200, 242, 288, 392, 512, 648, 800, 968, 1152, 1458, 1800,
				2178, 12, 21, 30, 40, 56, 77 };
		// Data symbols per block; columns 8 and above hold one fewer, which encodeParity and
		// correct both apply.
		rowCounts = new int[] { 3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114,
				144, 174, 102, 140, 92, 114, 144, 174, 136, 175, 163, 156, 5,
				10, 16, 22, 32, 49 };
		// Parity symbols per block; this count picks the generator in encodeParity and gives
		// paritycount syndromes and paritycount/2 unknowns in correct.
		parityCounts = new int[] { 5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48,
				56, 68, 42, 56, 36, 48, 56, 68, 56, 68, 62, 62, 7, 11, 14, 18,
				24, 28 };
		// Number of interleaved blocks; symbol i of block c sits at c + i*columncount.
		columnCounts = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2,
				2, 4, 4, 4, 4, 6, 6, 8, 10, 1, 1, 1, 1, 1, 1 };
		// Each generator table has as many coefficients as its parity count; encodeParity
		// multiplies the feedback symbol by entry i into parity register i.
		generator5 = new int[] { 62, 111, 15, 48, 228 };
		generator7 = new int[] { 254, 92, 240, 134, 144, 68, 23 };
		generator10 = new int[] { 61, 110, 255, 116, 248, 223, 166, 185, 24,
				28 };
		generator11 = new int[] { 120, 97, 60, 245, 39, 168, 194, 12, 205, 138,
				175 };
		generator12 = new int[] { 242, 100, 178, 97, 213, 142, 42, 61, 91, 158,
				153, 41 };
		generator14 = new int[] { 185, 83, 186, 18, 45, 138, 119, 157, 9, 95,
				252, 192, 97, 156 };
		generator18 = new int[] { 188, 90, 48, 225, 254, 94, 129, 109, 213,
				241, 61, 66, 75, 188, 39, 100, 195, 83 };
		generator20 = new int[] { 172, 186, 174, 27, 82, 108, 79, 253, 145,
				153, 160, 188, 2, 168, 71, 233, 9, 244, 195, 15 };
		generator24 = new int[] { 193, 50, 96, 184, 181, 12, 124, 254, 172, 5,
				21, 155, 223, 251, 197, 155, 21, 176, 39, 109, 205, 88, 190, 52 };
		generator28 = new int[] { 255, 93, 168, 233, 151, 120, 136, 141, 213,
				110, 138, 17, 121, 249, 34, 75, 53, 170, 151, 37, 174, 103, 96,
				71, 97, 43, 231, 211 };
		generator36 = new int[] { 112, 81, 98, 225, 25, 59, 184, 175, 44, 115,
				119, 95, 137, 101, 33, 68, 4, 2, 18, 229, 182, 80, 251, 220,
				179, 84, 120, 102, 181, 162, 250, 130, 218, 242, 127, 245 };
		generator42 = new int[] { 5, 9, 5, 226, 177, 150, 50, 69, 202, 248, 101,
				54, 57, 253, 1, 21, 121, 57, 111, 214, 105, 167, 9, 100, 95,
				175, 8, 242, 133, 245, 2, 122, 105, 247, 153, 22, 38, 19, 31,
				137, 193, 77 };
		generator48 = new int[] { 19, 225, 253, 92, 213, 69, 175, 160, 147,
				187, 87, 176, 44, 82, 240, 186, 138, 66, 100, 120, 88, 131,
				205, 170, 90, 37, 23, 118, 147, 16, 106, 191, 87, 237, 188, 205,
				231, 238, 133, 238, 22, 117, 32, 96, 223, 172, 132, 245 };
		generator56 = new int[] { 46, 143, 53, 233, 107, 203, 43, 155, 28, 247,
				67, 127, 245, 137, 13, 164, 207, 62, 117, 201, 150, 22, 238,
				144, 232, 29, 203, 117, 234, 218, 146, 228, 54, 132, 200, 38,
				223, 36, 159, 150, 235, 215, 192, 230, 170, 175, 29, 100, 208,
				220, 17, 12, 238, 223, 9, 175 };
		generator62 = new int[] { 204, 11, 47, 86, 124, 224, 166, 94, 7, 232,
				107, 4, 170, 176, 31, 163, 17, 188, 130, 40, 10, 87, 63, 51,
				218, 27, 6, 147, 44, 161, 71, 114, 64, 175, 221, 185, 106, 250,
				190, 197, 63, 245, 230, 134, 112, 185, 37, 196, 108, 143, 189,
				201, 188, 202, 118, 39, 210, 144, 50, 169, 93, 242 };
		generator68 = new int[] { 186, 82, 103, 96, 63, 132, 153, 108, 54, 64,
				189, 211, 232, 49, 25, 172, 52, 59, 241, 181, 239, 223, 136,
				231, 210, 96, 232, 220, 25, 179, 167, 202, 185, 153, 139, 66,
				236, 227, 160, 15, 213, 93, 122, 68, 177, 158, 197, 234, 180,
				248, 136, 213, 127, 73, 36, 154, 244, 147, 33, 89, 56, 159, 149,
				251, 89, 173, 228, 220 };
	}

	ReedSolomon() {
	}

	/**
	 * Returns the first size code whose total matches; since 12 and 40 each appear twice, they map
	 * to codes 1 and 5, never 24 or 27. Unknown lengths throw.
	 */
	static int totalLengthIndex(int totalLength) {
		for (int i = 0; i < 30; i++) {
			if (totalLengths[i] == totalLength)
				return i;
		}
		throw new RuntimeException("Invalid totallength");
	}

	/**
	 * Returns a new buffer with every block corrected, and the ecc buffer is only read; the buffer
	 * length is not checked against totalLengths, so sizecode must match the layout.
	 */
	final SemaBuffer correct(SemaBuffer ecc, int sizecode) {
		int totallength = ecc.length();
		int[] buffer = new int[totallength];
		for (int j = 0; j < totallength; j++)
			buffer[j] = ecc.getChar(j);
		int rowcount = rowCounts[sizecode];
		int paritycount = parityCounts[sizecode];
		int columncount = columnCounts[sizecode];
		int sum = 0;
		int datacount = rowcount;
		// correct each interleaved block separately
		for (int column = 0; column < columncount; column++) {
			// From column 8 on each block is one data symbol shorter, and the decrement carries
			// over to later columns.
			if (column == 8)
				datacount--;
			// Block length, used by chienSearch as its search bound; e.g. code 0 gives 3+5 = 8.
			searchLimit = datacount + paritycount;
			computeSyndromes(buffer, searchLimit, paritycount / 2, columncount,
					column);
			// The rank of the syndrome system is the error count; zero leaves the block untouched.
			int errorcount = gaussianEliminate(paritycount / 2);
			if (errorcount > 0) {
				if (matrix[0] == 0)
					throw new RuntimeException("error 1!");
				// Back-substitution here puts the error-locator coefficients into errorValues,
				// with column errorcount of the syndrome matrix as right-hand side.
				computeErrorValues(errorcount);
				if (!chienSearch(errorcount))
					throw new RuntimeException(
							"chien error (probably too many errors)");
				// Replaces matrix with powers of the found locations and the syndromes as
				// right-hand side, whose solution is the error magnitudes.
				buildForneyMatrix(errorcount); // set up for error value
				// calculation
				if (gaussianEliminate(errorcount) != errorcount) // determine error values
					throw new RuntimeException("normalize error!");
				computeErrorValues(errorcount); // compute error values
				for (int i = 0; i < errorcount; i++) {
					int location = errorLocations[i];
					// Location L counts back from the block end, matching exponent rows-i in
					// computeSyndromes; for a block of 8, L=8 hits symbol 0 and L=1 the last
					// parity symbol.
					if (location == 0)
						location = 255;
					buffer[column + columncount
							* (datacount + paritycount - location)] ^= errorValues[i];
				}
			}
			sum += errorcount;
		}
		if (sum < 0)
			throw new RuntimeException("uncorrectable errors!");
		SemaBuffer result = new SemaBuffer(totallength);
		for (int i = 0; i < totallength; i++)
			result.setChar(i, buffer[i]);
		return result;
	}

	/**
	 * Symbol i of a block sits at column + i*columncount. Data fills rows 0..datacount-1, and
	 * parity fills the paritycount entries after them.
	 */
	static void encodeParity(int[] eccSymbols, int sizecode) {
		int[] generator = null;
		int rowcount = rowCounts[sizecode];
		int paritycount = parityCounts[sizecode];
		int columncount = columnCounts[sizecode];
		int datacount = rowcount;
		// The generator depends on the parity count alone, so size codes with the same count share
		// a table; counts without a table throw.
		switch (paritycount) {
		case 5:
			generator = generator5;
			break;
		case 7:
			generator = generator7;
			break;
		case 10:
			generator = generator10;
			break;
		case 11:
			generator = generator11;
			break;
		case 12:
			generator = generator12;
			break;
		case 14:
			generator = generator14;
			break;
		case 18:
			generator = generator18;
			break;
		case 20:
			generator = generator20;
			break;
		case 24:
			generator = generator24;
			break;
		case 28:
			generator = generator28;
			break;
		case 36:
			generator = generator36;
			break;
		case 42:
			generator = generator42;
			break;
		case 48:
			generator = generator48;
			break;
		case 56:
			generator = generator56;
			break;
		case 62:
			generator = generator62;
			break;
		case 68:
			generator = generator68;
			break;
		default:
			throw new RuntimeException("illegal size code");
		}
		for (int column = 0; column < columncount; column++) {
			if (column == 8)
				datacount--;
			// Parity slots must start at zero because they serve as the shift register of the
			// division below.
			for (int index = datacount; index < datacount + paritycount; index++)
				eccSymbols[column + index * columncount] = 0;
		}
		// Reset, because the clearing loop above already decremented datacount for column 8.
		datacount = rowcount;
		for (int column = 0; column < columncount; column++) {
			if (column == 8)
				datacount--;
			for (int row = 0; row < datacount; row++) {
				// Feedback is the data symbol XOR the first parity register, as in a shift
				// register that divides by the generator.
				int temp = eccSymbols[column + datacount * columncount]
						^ eccSymbols[column + row * columncount];
				// Each register takes its successor plus feedback times the matching coefficient,
				// the last takes the product alone, and after all data rows the slots hold the
				// remainder.
				for (int i = 0; i < paritycount - 1; i++)
					eccSymbols[column + columncount * (datacount + i)] = eccSymbols[column
							+ columncount * (datacount + i + 1)]
							^ gfMultiply(temp, generator[i]);
				eccSymbols[column + columncount
						* (datacount + paritycount - 1)] = gfMultiply(temp,
						generator[paritycount - 1]);
			}
		}
	}

	/**
	 * Adds logs mod 255; e.g. 128*2 has logs 7+1 = 8, and expTable[8] is 256 XOR 301 = 45.
	 */
	static int gfMultiply(int a, int b) {
		if (a == 0 || b == 0)
			return 0;
		int sum = logTable[a] + logTable[b];
		if (sum > 254)
			sum -= 255;
		return expTable[sum];
	}

	/**
	 * Subtracts logs and wraps negatives by 255; e.g. 45/2 gives 8-1 = 7, which is 128. A zero
	 * numerator gives 0, and a zero denominator throws.
	 */
	static int gfDivide(int numerator, int denominator) {
		if (denominator == 0)
			throw new RuntimeException("divide by 0");
		if (numerator == 0)
			return 0;
		int temp = logTable[numerator] - logTable[denominator];
		if (temp < 0)
			temp += 255;
		if (temp > 254)
			temp -= 255;
		return expTable[temp];
	}

	// builds the GF(256) exp/log tables for the field polynomial 0x12d
	static void initTables() {
		for (int i = 0; i < 256; i++) {
			logTable[i] = 0;
		}
		// Doubles the running element each step and reduces by 301 when it passes 255, recording
		// each power with its exponent in both tables.
		int gflogCount = 1;
		for (int logCount = 0; logCount < 255; logCount++) {
			expTable[logCount] = gflogCount;
			logTable[gflogCount] = logCount;
			gflogCount <<= 1;
			if (gflogCount > 255)
				gflogCount ^= 301;
		}
	}

	/**
	 * Symbol i counts as the coefficient of exponent rows-i, and syndrome k is the block evaluated
	 * at alpha^(k+1); 255 marks a zero symbol, which is skipped.
	 */
	final void computeSyndromes(int blockSymbols[], int rows, int depth,
			int stride, int offset) {
		int temp[] = new int[256];
		for (int i = 0; i < rows; i++) {
			int value = blockSymbols[offset + (i) * stride] % 256;
			int index = value == 0 ? 255 : logTable[blockSymbols[offset + (i)
					* stride]];
			// Each term starts at its first power, log plus rows-i mod 255.
			if (index != 255) {
				index += (rows - i);
				if (index > 254)
					index -= 255;
			}
			temp[i] = index;
		}
		for (int i = 0; i < depth * 2; i++) {
			int sum = 0;
			for (int j = 0; j < rows; j++) {
				if (temp[j] != 255) {
					sum = sum ^ expTable[temp[j]];
					// Advances term j by another rows-j, moving the evaluation point up one power
					// for the next syndrome.
					temp[j] = temp[j] + rows - j;
					if (temp[j] > 254)
						temp[j] = temp[j] - 255;
				}
			}
			syndromes[i] = sum;
		}
		// Copies the syndromes into a depth by depth+1 Hankel matrix, row r holding syndromes
		// r..r+depth, with the last column as right-hand side.
		int k = 0;
		int l = 0;
		for (int i = 0; i < 37 * depth; i += 37) {
			for (int j = 0; j <= depth; j++)
				matrix[k + j] = syndromes[l + j];
			k += 37;
			l++;
		}
	}

	/**
	 * Entries are matrix[column + row*37]. A column without a pivot decrements pivotRow, so the
	 * next column reuses that row, and the result is the number of pivots found.
	 */
	final int gaussianEliminate(int matrixRows) {
		int pivotColumn = 0;
		int pivotRow = 0;
		while (pivotColumn < matrixRows) {
			boolean pivotFound = true;
			if (matrix[pivotColumn + (pivotRow) * 37] == 0) {
				// Searches lower rows for a nonzero entry in this column and swaps that row in,
				// including the right-hand column at index matrixRows.
				int k = pivotRow + 1;
				do {
					if (k >= matrixRows)
						break;
					if (matrix[pivotColumn + (k) * 37] != 0) {
						for (int l = pivotColumn; l <= matrixRows; l++) {
							int i1 = matrix[l + (k) * 37];
							matrix[l + (k) * 37] = matrix[l + (pivotRow) * 37];
							matrix[l + (pivotRow) * 37] = i1;
						}

						break;
					}
					k++;
				} while (true);
				// No row had one, so this decrement cancels the increment below and the same row
				// waits for the next column.
				if (k == matrixRows) {
					pivotRow--;
					pivotFound = false;
				}
			}
			if (pivotFound) {
				for (int rowIdx = pivotRow + 1; rowIdx < matrixRows; rowIdx++) {
					if (matrix[pivotColumn + (rowIdx) * 37] != 0) {
						// This factor cancels the row's entry, and the remaining columns through
						// the right-hand side are reduced by the same multiple of the pivot row.
						int factor = gfDivide(matrix[pivotColumn + (rowIdx) * 37],
								matrix[pivotColumn + (pivotRow) * 37]);
						matrix[pivotColumn + (rowIdx) * 37] = 0;
						for (int columnIdx = pivotColumn + 1; columnIdx <= matrixRows; columnIdx++)
							matrix[columnIdx + (rowIdx) * 37] ^= gfMultiply(factor,
									matrix[columnIdx + (pivotRow) * 37]);

					}
				}
			}

			pivotColumn++;
			pivotRow++;
		}
		return pivotRow;
	}

	/**
	 * Back-substitution on the upper-triangular count by count system, with right-hand side in
	 * column count, from the last unknown upward; a zero diagonal makes gfDivide throw.
	 */
	final void computeErrorValues(int count) {
		for (int i = count - 1; i >= 0; i--) {
			int e0 = matrix[count + (i) * 37];
			for (int j = count - 1; j > i; j--)
				e0 ^= gfMultiply(errorValues[j], matrix[j + (i) * 37]);

			errorValues[i] = gfDivide(e0, matrix[i + (i) * 37]);
		}

	}

	/**
	 * Treats errorValues as coefficients and tests 1 + sum of c(count-1-k)*alpha^-(k+1)s for s
	 * from 1 to searchLimit, recording each s that gives zero; with count 1 and coefficient a,
	 * that happens at s = log a. Returns false when fewer than count roots lie within the block.
	 */
	final boolean chienSearch(int count) {
		int searchErrors = 0;
		int errorExps[] = new int[count];
		for (int i = 0; i < count; i++) {
			int errorValue = errorValues[count - 1 - i];
			// 256 marks a zero coefficient, which is skipped at every step.
			if (errorValue == 0)
				errorExps[i] = 256;
			else
				errorExps[i] = logTable[errorValue];
		}

		for (int searchIdx = 1; searchIdx <= searchLimit; searchIdx++) {
			int thisResult = 1;
			for (int errorIdx = 0; errorIdx < count; errorIdx++) {
				if (errorExps[errorIdx] == 256)
					continue;
				errorExps[errorIdx] -= errorIdx + 1;
				if (errorExps[errorIdx] < 0)
					errorExps[errorIdx] += 255;
				thisResult ^= expTable[errorExps[errorIdx]];
			}

			if (thisResult == 0) {
				errorLocations[searchErrors] = searchIdx < 255 ? searchIdx : 0;
				searchErrors++;
				if (searchErrors >= count)
					break;
			}
		}

		if (searchErrors < count)
			return false;
		return true;
	}

	/**
	 * Row u, column v gets alpha^(location_v*(u+1)), built by adding the location's exponent once
	 * per row mod 255, and column errors gets syndrome u, so solving yields each location's
	 * magnitude.
	 */
	final void buildForneyMatrix(int errors) {
		int as0[] = new int[37];
		int as1[] = new int[37];
		for (int i = 0; i < errors; i++) {
			as0[i] = errorLocations[i];
			as1[i] = errorLocations[i];
		}

		for (int u0 = 0; u0 < errors; u0++) {
			int v0;
			for (v0 = 0; v0 < errors; v0++) {
				matrix[v0 + (u0) * 37] = expTable[as1[v0]];
				as1[v0] += as0[v0];
				if (as1[v0] > 254)
					as1[v0] -= 255;
			}

			matrix[v0 + (u0) * 37] = syndromes[u0];
		}

	}
}
