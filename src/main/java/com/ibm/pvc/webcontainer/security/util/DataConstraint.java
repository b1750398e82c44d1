/*
 * Holds a user-data-constraint's transport guarantee as a plain string.
 */
package com.ibm.pvc.webcontainer.security.util;

/** A user-data-constraint: its transport guarantee (NONE, INTEGRAL or CONFIDENTIAL). */
public class DataConstraint {

	private final String id;
	/**
	 * Starts as "NONE", so a constraint never given a guarantee asks for no protected transport;
	 * the setter does not check the value.
	 */
	private String transportGuarantee = "NONE";

	public DataConstraint(String id) {
		this.id = id;
	}

	public String getTransportGuarantee() {
		return transportGuarantee;
	}

	public void setTransportGuarantee(String transportGuarantee) {
		this.transportGuarantee = transportGuarantee;
	}
}
