/* Stand-in for the servlet engine's container parent type (the tree passes none). */
package com.ibm.ws.container;

public interface Container {
}
