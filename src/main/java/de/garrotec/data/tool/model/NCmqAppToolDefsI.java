/*
 * Defines the result codes of active tests and their lookup from raw integers. Lookups never
 * return null for a single value: non-positive or unmatched codes fall back to UNKNOWN.
 */
package de.garrotec.data.tool.model;

import de.evnelia.NullableArray;

public interface NCmqAppToolDefsI {

	@SuppressWarnings("unused")
	enum enActiveTestResult {
		UNKNOWN   (0x00),
		SUCCESS   (0x01),
		FAILED    (0x02),
		DROPPED   (0x03),
		TIMEOUT   (0x04);

		public final int value;
		private enActiveTestResult(int value) {
			this.value = value;
		}

		/**
		 * Array of all constants, scanned in declaration order by getByValue.
		 */
		public static final NullableArray<NCmqAppToolDefsI.enActiveTestResult> _sVec = NullableArray.of(values());

		/**
		 * Only positive codes are searched, so 0 and negatives go straight to UNKNOWN. For
		 * example, 4 gives TIMEOUT and -1 gives UNKNOWN.
		 */
		public static enActiveTestResult getByValue(int value) {
			if (value > 0) {
				for (enActiveTestResult item : _sVec) {
					if (item.value == value) {
						return item;
					}
				}
			}
			return UNKNOWN;
		}

		/**
		 * Returns null for a null or empty input. Otherwise it maps each code by position, for
		 * example {1, 5} to {SUCCESS, UNKNOWN}.
		 */
		public static enActiveTestResult[] getByValues(int[] values) {
			if ((values == null) || (values.length == 0)) {
				return null;
			}
			final NCmqAppToolDefsI.enActiveTestResult[] items = new NCmqAppToolDefsI.enActiveTestResult[values.length];
			for (int i = 0; i < values.length; i++) {
				items[i] = getByValue(values[i]);
			}
			return items;
		}
	}
}
