/*
 * Turns a poll's JSON text into a list of DefaultUpdate objects, one per element of "updates" and
 * in that order. Each update is filled with OperationMemento objects built from its operations.
 */
package com.ibm.rtccore;

import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Decodes the JSON of an update poll:
 * {"updates":[{"space":s,"refresh":b,"operations":[{"container":c,"type":"list"|"map",
 * "operation":"add"|"remove","key":k,"value":v,"timestamp":t}]}]}.
 */
public class JsonUpdateEncoder implements UpdateEncoder {

	public List decode(String updateText) throws IOException {
		List result = new ArrayList();
		JSONObject bundle = JSONObject.parse(updateText);
		List updates = (List) bundle.get("updates");
		// A body without "updates" is an error, while an empty array gives an empty list.
		if (updates == null) {
			throw new IOException("no updates in " + updateText);
		}
		for (Iterator it = updates.iterator(); it.hasNext();) {
			Map json = (Map) it.next();
			DefaultUpdate update = new DefaultUpdate((String) json.get("space"));
			// Only a JSON true marks a refresh; a missing or other value gives false.
			update.setRefresh(Boolean.TRUE.equals(json.get("refresh")));
			List ops = (List) json.get("operations");
			// A missing "operations" array gives an update with no operations.
			for (Iterator o = ops == null ? null : ops.iterator(); o != null && o.hasNext();) {
				Map op = (Map) o.next();
				Object value = op.get("value");
				Number ts = (Number) op.get("timestamp");
				// A value of any JSON type becomes its toString text, e.g. 5 gives "5". A missing
				// timestamp becomes 0.
				update.addOperation(new OperationMemento((String) op.get("container"), (String) op.get("type"),
						(String) op.get("operation"), (String) op.get("key"), value == null ? null : value.toString(),
						ts == null ? 0 : ts.longValue()));
			}
			result.add(update);
		}
		return result;
	}
}
