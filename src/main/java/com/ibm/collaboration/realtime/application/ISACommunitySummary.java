/*
 * Writes a plain-text report of every community to a PrintWriter. Each community gets a header
 * block with its id, user, login state, status and server community id. For logged-in communities,
 * the key=value policy entries held in PolicyCache follow. The default community is written first,
 * and the loop over all communities skips it by id so it appears once.
 */
package com.ibm.collaboration.realtime.application;

import com.ibm.collaboration.realtime.core.BaseISAComponentSummary;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ISACommunitySummary 
	extends 
		BaseISAComponentSummary 
{
	public static final String ISA_COMP_SUMMARY_TITLE = "Sametime Community Summary";
	
	public ISACommunitySummary() 
	{
		super();
	}

	public String getTitle() 
	{
		return ISA_COMP_SUMMARY_TITLE;
	}

	public void doWrite( PrintWriter out ) 
	{
		writeCommunitySummary( out );
	}
	private void writeCommunitySummary( PrintWriter out ) 
	{
		writeCommunitySummary( out, CommunityUtil.getDefaultCommunity() );
		List comms = CommunityUtil.getAllCommunities();
		for( int i = 0; i < comms.size(); i++ ) {
			Community comm = (Community) comms.get( i );
			// Skipping by id keeps the default community from being printed a second time. The
			// remaining communities keep the order getAllCommunities returns.
			if( !CommunityUtil.isDefaultCommunity( comm.getId() ) ) {				
				writeCommunitySummary( out, comm );
			}
		}
	}
	
	private void writeCommunitySummary( PrintWriter out, Community community ) 
	{
		out.println();
		out.println( "===============================================================" );
		// The label depends only on whether this community's id is the default one. The host is
		// printed on the same line after it.
		if( CommunityUtil.isDefaultCommunity( community.getId() ) ) {
			out.print( "Community (Default): " );
		} else {
			out.print( "Community (Secondary): " );			
		}
		out.println( community.getHost() );
		out.println( "===============================================================" );
		out.println( "Community ID: " + community.getId() );
		out.println( "Userid: " + community.getUserId() );
		out.println( "Username: " + community.getUsername() );
		out.println( "Logged in: " + community.isLoggedIn() );
		out.println( "Status: " + community.getStatus() );
		out.println( "Server community ID: " + community.getServerCommunityId() );
		
		// if logged in, write the policy summary
		if( community.isLoggedIn() ) {
			writePolicySummary( out, community );
		}
	}
	
	private void writePolicySummary( PrintWriter out, Community community )
	{
		out.println();
		out.println( "Policies" );
		out.println( "========" );
		PolicyCache policyCache = PolicyCache.getInstance();
		Map policies = policyCache.getPolicies( community.getId() );
		// A null or empty map prints a single "No policies found" line. Otherwise one key=value
		// line is written per policy, in the map's iteration order, using each policy's attribute
		// value.
		if( policies != null && policies.size() > 0 ) {
			Iterator i = policies.keySet().iterator();
			while( i.hasNext() ) {
				String key = (String) i.next();
				Policy policy = (Policy) policies.get(key);
				out.print( key );
				out.print( "=" );
				out.println( policy.getAttrValue() );
			}
		} else {
			out.println( "No policies found in the policy cache" );
		}
	}
	
}
