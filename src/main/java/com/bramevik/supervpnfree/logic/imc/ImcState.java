package com.bramevik.supervpnfree.logic.imc;

/**
 * Assessment result reported by the daemon's integrity check.
 */
public enum ImcState {
	UNKNOWN(0),
	ALLOW(1),
	BLOCK(2),
	ISOLATE(3);

	private final int mValue;

	ImcState(int value) {
		mValue = value;
	}

	/**
	 * Returns null for a value no state has.
	 */
	public static ImcState fromValue(int value) {
		for (ImcState state : values()) {
			if (state.mValue == value) {
				return state;
			}
		}
		return null;
	}
}
