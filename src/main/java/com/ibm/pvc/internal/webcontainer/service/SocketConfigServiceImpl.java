package com.ibm.pvc.internal.webcontainer.service;

import com.ibm.pvc.internal.webcontainer.WebContainer;
import com.ibm.pvc.webcontainer.service.SocketConfigException;
import com.ibm.pvc.webcontainer.service.SocketConfigService;
import com.ibm.ws.http.HttpServer;
import com.ibm.ws.http.HttpTransport;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class SocketConfigServiceImpl implements SocketConfigService {
	private HttpServer httpServer;
    private Properties httpProperties;
    /**
     * Maps an Integer port to the HttpTransport started on it; startTransport puts entries and
     * stopTransport only reads them.
     */
    private Hashtable transports = new Hashtable();
    
	public SocketConfigServiceImpl(com.ibm.ws.webcontainer.http.HttpServer httpServer, Properties httpProps) {
		this.httpServer = httpServer;
		this.httpProperties = httpProps;
	}

	public void startTransport(ServerSocket serverSocket) throws SocketConfigException {
		try {
            // A null socket is ignored; any Throwable from the steps below, including from the
            // mapping update or transport initialization, is rethrown wrapped in
            // SocketConfigException.
            if (serverSocket != null) {
            	Integer port = new Integer(serverSocket.getLocalPort());
            	//setup and start transport on specified socket
	            HttpTransport transport = new HttpTransport();
	            transport.setPort(port.toString());	            
	            //set socket in servlet mapping
	            Properties mappings = WebContainer.getContextMappings();
	            String url = mappings == null ? null : (String)mappings.get("/*");
	            if (url != null && url.contains("*:")) {
	            	//New socket should be added to server side context mappings
	            	mappings.setProperty("/*", setSocketPort(url, port));
	            	WebContainer.setContextMappings(mappings);
	            }
	            transport.initialize(httpServer, httpProperties, null, serverSocket);
	            transports.put(port, transport);
            }
        } catch (Throwable t) {
        	throw new SocketConfigException(t);
        }
	}

	/**
	 * Keeps the text after the first colon and rebuilds it as a port list that includes the given
	 * port. For example "*:[8080, 9090]" with port 9443 gives "*:[8080,9090,9443]", and with port
	 * 8080 gives "*:[9090,8080]", because a matching port is dropped and then re-appended last.
	 */
	public String setSocketPort(String url, Integer port) {
        String strSockets = ""; 
        String str = url.substring(url.indexOf(":") + 1, url.length());
        if (str.contains(",")) {
            StringBuffer strBuf = new StringBuffer("["); 
            // The list is assumed to be wrapped in one-character brackets, which are cut off
            // before splitting on commas; tokens containing "-1" are dropped.
            StringTokenizer st =  new StringTokenizer(str.substring(1, str.length() -1), ",");
            while (st.hasMoreElements()) {
                String nextPort = st.nextToken().trim();
                if (nextPort.contains("-1")) continue;
                if (nextPort.equals(port.toString())) continue;
                else {
                    strBuf.append(nextPort);
                    strBuf.append(",");
                }
            }
            strBuf.append(port.toString());
            strBuf.append("]");
            strSockets = strBuf.toString();
        }
        else if (str.trim().equals("-1") ) {
            strSockets = port.toString();
        }
        else {
            //its a single specific number or *
            String singleSocket = null;
            if (str.startsWith("[") && str.endsWith("]")) {
                singleSocket = str.substring(1, str.length() -1).trim();    
            }
            else {
                singleSocket = str.trim();
            }
            // For a single value, an equal port is kept as is and "*" becomes just the port ("*:*"
            // with 9090 gives "*:9090"). Any other value becomes a two-entry list ("*:[8080]"
            // gives "*:[8080,9090]").
            if (!singleSocket.equals(port.toString())) {
                if (singleSocket.equals("*")) {
                    strSockets = port.toString();   
                }
                else {
                    singleSocket = "[" + singleSocket + "," + port.toString() + "]"; 
                    strSockets = singleSocket;
                }       
            }
            else {
                strSockets = singleSocket;  
            }
        }       
        return ("*:" + strSockets);
    } 

	/**
	 * Finds the transport by the socket's local port; a null socket, or a port that startTransport
	 * never started, does nothing.
	 */
	public void stopTransport(ServerSocket serverSocket) {
		if (serverSocket != null) {
        	Integer port = new Integer(serverSocket.getLocalPort());
        	HttpTransport transport = (HttpTransport) transports.get(port);
        	if (transport != null) {
                transport.shutdown(true);
            }
        }
	}
}
