/* Stand-in for the servlet engine's virtual host table: "host:port" keys to virtual hosts. */
package com.ibm.ws.webcontainer.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualHostMapper {

	protected Map vHostTable = new ConcurrentHashMap();

	public void addMapping(String key, Object target) throws Exception {
		vHostTable.put(key.toLowerCase(), target);
	}

	public Object getMapping(String key) {
		return vHostTable.get(key.toLowerCase());
	}

	public java.util.Collection targets() {
		return new java.util.HashSet(vHostTable.values());
	}
}
