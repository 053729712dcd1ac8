package com.bramevik.supervpnfree.logic;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the settings handed to the daemon. serialize() writes one "key=value" line per
 * setting, in the order they were set; a null value is written empty and line breaks in values
 * become spaces, so every setting stays on its own line.
 */
public class SettingsWriter {
	private final Map<String, String> mValues = new LinkedHashMap<>();

	public void setValue(String key, Object value) {
		String text = value == null ? "" : String.valueOf(value);
		mValues.put(key, text.replace('\r', ' ').replace('\n', ' '));
	}

	public String serialize() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : mValues.entrySet()) {
			builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return builder.toString();
	}
}
