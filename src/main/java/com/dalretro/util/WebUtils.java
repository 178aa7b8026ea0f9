package com.dalretro.util;

/**
 * Helpers for the web view pages.
 */
public final class WebUtils {

	private WebUtils() {
	}

	/**
	 * Escapes text for a JavaScript single-quoted string inside a "javascript:" URL. A percent
	 * sign is written as an escape too, because the web view decodes %XX in such URLs.
	 */
	public static String escapeString(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '%': sb.append("\\x25"); break;
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
