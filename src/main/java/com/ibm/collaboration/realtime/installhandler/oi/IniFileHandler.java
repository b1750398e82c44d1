/*
 * Streams the input line by line into the output file, overwriting it. Every line is ended with
 * the platform's line separator.
 */
package com.ibm.collaboration.realtime.installhandler.oi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

/**
 * Copies an INI file, giving each key=value line whose key the properties name that property's
 * value; sections, comments and other lines stay as they are.
 */
class IniFileHandler {

	void replaceFilePropertiesFromList(File in, File out, Properties props) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(in));
				BufferedWriter writer = new BufferedWriter(new FileWriter(out))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				String trimmed = line.trim();
				// eq > 0 skips lines that have no '=' or start with one. After trimming, lines
				// starting with ; or [ are kept as comments or section headers.
				if (eq > 0 && !trimmed.startsWith(";") && !trimmed.startsWith("[")) {
					String key = line.substring(0, eq).trim();
					String value = props.getProperty(key);
					if (value != null) {
						// The rewritten line drops the original spacing and indentation: "  port =
						// 80" with port=90 in the properties becomes "port=90".
						line = key + "=" + value;
					}
				}
				writer.write(line);
				writer.newLine();
			}
		}
	}
}
