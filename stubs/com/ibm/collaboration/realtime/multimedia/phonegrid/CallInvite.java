package com.ibm.collaboration.realtime.multimedia.phonegrid;

/**
 * Stand-in for the voice engine's conference call invitation; the softphone only receives it.
 */
public interface CallInvite {
}
