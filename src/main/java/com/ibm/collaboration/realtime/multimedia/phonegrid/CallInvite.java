/*
 * Defines a read-only view of a conference call invitation (place, community, owner, inviter and
 * message) together with reject to decline it.
 */
package com.ibm.collaboration.realtime.multimedia.phonegrid;

/**
 * An invitation to a conference call of the multimedia engine.
 */
public interface CallInvite {
    public String getPlaceId();
    public String getCommunityId();
    public String getCallOwner();
    public String getInviter();
    public String getInvitationMessage();
    public void reject();
}
