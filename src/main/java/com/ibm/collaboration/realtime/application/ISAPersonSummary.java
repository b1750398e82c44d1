/*
 * Writes a report of watched persons to a PrintWriter in two passes. The first pass writes counts:
 * the overall total from PeopleUtil, then one count per community. The second writes a table per
 * community with each person's number, display name and contact id, plus the class names of its
 * property change listeners for PersonImpl instances. Both passes visit the default community
 * first, then every other community from getAllCommunities, skipping the default by id so it is
 * not repeated. Per-community lists come from the people service, looked up by community id.
 */
package com.ibm.collaboration.realtime.application;

import com.ibm.collaboration.realtime.core.BaseISAComponentSummary;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleServiceInternal;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.internal.PersonImpl;

import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.List;

public class ISAPersonSummary 
	extends 
		BaseISAComponentSummary 
{

	public static final String ISA_COMP_SUMMARY_TITLE = "Sametime Person Summary";
	
	public ISAPersonSummary() {
		super();
	}

	public String getTitle() {
		return ISA_COMP_SUMMARY_TITLE;
	}
	
	public void doWrite( PrintWriter out ) {
		writePersonCacheSummary( out );
	}
	
	private void writePersonCacheSummary( PrintWriter out ) {
		// The count lines are written before any table, so the report opens with all the totals
		// together.
		writeWatchdPersonsSummary( out );
		writeWatchedPersonsByCommunity( out );
	}
	
	private void writeWatchdPersonsSummary( PrintWriter out ) {
		// get total number of watched persons
		Person[] watchedPersons = PeopleUtil.getPersons();
		out.println( "Watched persons total: " + watchedPersons.length );
		// default community persons
		CommunityInternal comm = CommunityUtil.getDefaultCommunity();
		PeopleServiceInternal ps = PeopleUtil.getPeopleService();
		Person[] persons = ps.getPersonsByCommunity( comm.getId() );
		out.println( "Watched persons for [" + comm.getAliasWithUserId() + "]: " + persons.length );
		// secondary communities
		List comms = CommunityUtil.getAllCommunities();
		for( int i = 0; i < comms.size(); i++ ) {
			CommunityInternal secondary = (CommunityInternal) comms.get( i );
			if( !CommunityUtil.isDefaultCommunity( secondary.getId() ) ) {
				Person[] tmp = ps.getPersonsByCommunity( secondary.getId() );
				out.println( "Watched persons for [" + secondary.getAliasWithUserId() + "]: " + tmp.length );				
			}
		}
		
	}
	
	private void writeWatchedPersonsByCommunity( PrintWriter out ) {
		// default community
		writeWatchedPersonsByCommunity( out, CommunityUtil.getDefaultCommunity() );
		// secondary communities
		List comms = CommunityUtil.getAllCommunities();
		for( int i = 0; i < comms.size(); i++ ) {
			CommunityInternal secondary = (CommunityInternal) comms.get( i );
			if( !CommunityUtil.isDefaultCommunity( secondary.getId() ) ) {
				writeWatchedPersonsByCommunity( out, secondary );
			}
		}
	}
	
	private void writeWatchedPersonsByCommunity( PrintWriter out, CommunityInternal community ) {
		// write out community data
		out.println();		
		// Each table starts with a blank line, a title naming the community by getAliasWithUserId,
		// and a fixed header row. Rows are numbered from 1, so the first person is written with
		// count 1.
		out.println( "Watched persons for community [" + community.getAliasWithUserId() + "]" );
		out.println();
		out.println( "#       Display Name                                      Contact ID                                                                      PropertyChangeListeners" );
		out.println( "=====================================================================================================================================================================================================================" );
		PeopleServiceInternal ps = PeopleUtil.getPeopleService();
		Person[] persons = ps.getPersonsByCommunity( community.getId() );
		// persons
		for( int i = 0; i < persons.length; i++ ) {
			writePersonSummary( out, i+1, persons[i] );
		}
	}
	
	private void writePersonSummary( PrintWriter out, int cnt, Person person ) {
		// Columns are built with fillBuffer. It gets widths 8, 50 and 80 for count, display name
		// and contact id, and -1 for the listener column. For the third person the count cell is
		// "3. ".
		StringBuffer buf = new StringBuffer();
		// count
		fillBuffer( buf, "" + cnt + ". ", 8 );
		// display name
		fillBuffer( buf, person.getDisplayName(), 50 );
		// contact id
		fillBuffer( buf, person.getContactId(), 80 );
		// property change listeners
		if( person instanceof PersonImpl ) {
			// Only PersonImpl is asked for its listeners here. For any other Person the row ends
			// after the contact id column.
			fillBuffer( buf, getPropertyChangeListeners( (PersonImpl)person ), -1 );
		}
		out.println( buf.toString() );
	}
	
	private String getPropertyChangeListeners( PersonImpl person ) {
		StringBuffer buf = new StringBuffer();
		PropertyChangeListener[] listeners = person.getPropertyChangeListeners();
		// Joins listener class names with commas and no trailing separator, so two listeners A and
		// B give "A,B". A person with no listeners yields an empty string.
		for( int i = 0; i < listeners.length; i++ ) {
			buf.append( listeners[i].getClass().getName() );
			if( i+1 < listeners.length ) {
				buf.append( "," );
			}
		}
		return buf.toString();		
	}

}
