/*
 * Stand-in for the client platform's CSS style engine: it reads the style sheets it is given
 * and keeps their rules (selector to declarations); styling widgets from them is left out.
 */
package com.ibm.rcp.ui.css;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class StyleManager {

	private static final StyleManager _instance = new StyleManager();

	private final Map<String, String> _rules = new LinkedHashMap<String, String>();

	public static StyleManager getInstance() {
		return _instance;
	}

	/** Reads the style sheet at the url; later rules for a selector add to earlier ones. */
	public synchronized void parse(URL url) throws IOException {
		String text;
		try (InputStream in = url.openStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		text = text.replaceAll("(?s)/\\*.*?\\*/", "");
		int start = 0;
		int open;
		while ((open = text.indexOf('{', start)) >= 0) {
			int close = text.indexOf('}', open);
			if (close < 0) {
				break;
			}
			String declarations = text.substring(open + 1, close).trim();
			for (String selector : text.substring(start, open).split(",")) {
				_rules.merge(selector.trim(), declarations, (a, b) -> a + ";" + b);
			}
			start = close + 1;
		}
	}
}
