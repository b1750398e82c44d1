/* Stand-in for the servlet engine's trace facade (com.ibm.ejs.ras.Tr), mapped onto java.util.logging. */
package com.ibm.ejs.ras;

import java.text.MessageFormat;
import java.util.logging.Level;

public class Tr {

	public static TraceComponent register(Class c, String group, String bundle) {
		return new TraceComponent(c.getName(), bundle);
	}

	public static TraceComponent register(String name, String group, String bundle) {
		return new TraceComponent(name, bundle);
	}

	public static void entry(TraceComponent tc, String method) {
		tc.logger.log(Level.FINER, "ENTRY " + method);
	}

	public static void entry(TraceComponent tc, String method, Object o) {
		tc.logger.log(Level.FINER, "ENTRY " + method + " " + o);
	}

	public static void exit(TraceComponent tc, String method) {
		tc.logger.log(Level.FINER, "RETURN " + method);
	}

	public static void exit(TraceComponent tc, String method, Object o) {
		tc.logger.log(Level.FINER, "RETURN " + method + " " + o);
	}

	public static void debug(TraceComponent tc, String msg) {
		tc.logger.log(Level.FINE, msg);
	}

	public static void debug(TraceComponent tc, String msg, Object o) {
		log(tc, Level.FINE, msg, o);
	}

	public static void info(TraceComponent tc, String key) {
		log(tc, Level.INFO, key, null);
	}

	public static void info(TraceComponent tc, String key, Object o) {
		log(tc, Level.INFO, key, o);
	}

	public static void warning(TraceComponent tc, String key) {
		log(tc, Level.WARNING, key, null);
	}

	public static void warning(TraceComponent tc, String key, Object o) {
		log(tc, Level.WARNING, key, o);
	}

	public static void error(TraceComponent tc, String key) {
		log(tc, Level.SEVERE, key, null);
	}

	public static void error(TraceComponent tc, String key, Object o) {
		log(tc, Level.SEVERE, key, o);
	}

	private static void log(TraceComponent tc, Level level, String key, Object o) {
		if (!tc.logger.isLoggable(level)) return;
		String text = tc.text(key);
		if (o instanceof Throwable) {
			tc.logger.log(level, text, (Throwable) o);
		} else {
			Object[] args = o instanceof Object[] ? (Object[]) o : new Object[] { o };
			tc.logger.log(level, o == null || text == null || text.indexOf('{') < 0 ? (o == null ? text : text + " " + o) : MessageFormat.format(text, args));
		}
	}
}
