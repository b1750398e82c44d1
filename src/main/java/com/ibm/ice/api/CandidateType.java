/*
 * The lower-case constant names equal the RFC 5245 candidate type tokens, so name() yields them.
 */
package com.ibm.ice.api;

/**
 * Candidate types of RFC 5245 section 4.1.1: host, server reflexive, peer reflexive and relayed.
 */
public enum CandidateType {
	host, srflx, prflx, relay
}
