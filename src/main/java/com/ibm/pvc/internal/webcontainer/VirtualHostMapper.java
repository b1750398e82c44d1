/*
 * Maps virtual host names to request processors; host patterns are turned into regular
 * expressions, but lookups ignore the host and succeed only when exactly one host is defined.
 */
package com.ibm.pvc.internal.webcontainer;

import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.Iterator;

public class VirtualHostMapper  extends com.ibm.ws.webcontainer.util.VirtualHostMapper {   
    public RequestProcessor map(String vHost) {
        return (RequestProcessor)this.getMapping(vHost.toLowerCase());       
    }
    
    /**
     * Escapes each dot and turns each '*' into ".*", so "*.local" becomes ".*\.local"; the search
     * resumes two characters on to skip the inserted text.
     */
    protected String normalize(String defn) {
        String normalized = new String(defn);
        /* First, escape any occurrences of '.' for regular expression parsing  */
        int dotIndex = normalized.indexOf('.');
        while (dotIndex >= 0) {
            normalized = normalized.substring(0, dotIndex) + "\\." + normalized.substring(dotIndex+1);
            dotIndex = normalized.indexOf('.', dotIndex+2);
        }

        /* Next, replace any occurrences of '*' for regular expression parsing  */
        int starIndex = normalized.indexOf('*');
        while (starIndex >= 0) {
            normalized = normalized.substring(0, starIndex) + ".*" + normalized.substring(starIndex+1);
            starIndex = normalized.indexOf('*', starIndex+2);
        }
        return normalized;
    }
   
    public boolean exists(String vHost) {        
        if (vHostTable.keySet().iterator().hasNext() && vHostTable.keySet().size() == 1) {
            return true;
        }
        return false;       
    }
    
    /**
     * The host argument is not used: the sole entry's value is returned, and with zero or several
     * hosts the result is null.
     */
    public Object getMapping(String vHost) {
        Iterator i = vHostTable.keySet().iterator();
        if (i.hasNext() && vHostTable.keySet().size() == 1) {
        	String key = (String)i.next();
            if (key != null)
                return vHostTable.get(key);
        } 
        return null;       
    }
}
