/*
 * A mutable bean that calendar code fills through setters, which writes itself as XML through an
 * XmlCEGenerator. toXMLString emits one calendarentry element: its scalar fields become
 * attributes, and its text fields, invitees and attachments become child elements. equals and
 * hashCode use the same six identifying fields, so entries work correctly in hash sets and maps.
 */
package com.ibm.collaboration.realtime.calendar.common;

import com.ibm.collaboration.realtime.calendar.common.utils.XmlCEAttribs;
import com.ibm.collaboration.realtime.calendar.common.utils.XmlCEGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * One meeting or appointment of a calendar, as the calendar readers deliver it. Two entries are
 * equal when they describe the same occurrence: same guid, document, type, times and subject.
 */
public class CalendarEntry {

	/** A web address of an online meeting room: a URL with a room or rooms path segment. */
	public static final String MEETING_ROOM_EXPRESSION = "https?://[^\\s\"<>]*/rooms?/[^\\s\"<>]+";

	private String subject;
	private String location;
	private String guid;
	/**
	 * Start and end are in milliseconds since the epoch, as toString passes startTime to Date.
	 */
	private long startTime;
	private long endTime;
	private String bodyInfo;
	private String description;
	private String chair;
	private String meetingURL;
	private String type;
	private String documentId;
	private String status;
	private boolean confidential;
	private boolean markavailable;
	private String noticetype;
	private boolean accept;
	private boolean draft;
	private String participant;
	private String conferencePhonenumber;
	private String conferencePasscode;
	private boolean repeats;
	private boolean alarm;
	private String[] requiredInvitees;
	private String[] optionalInvitees;
	/**
	 * These two arrays are written as frequired and foptional children, after the required and
	 * optional ones.
	 */
	private String[] fRequiredInvitees;
	private String[] fOptionalInvitees;
	/**
	 * Each entry is a pair of the file name and its size as decimal text, kept in the order added.
	 */
	private final List<String[]> attachedFiles = new ArrayList<String[]>();

	public void setSubject(String subject) { this.subject = subject; }
	public void setLocation(String location) { this.location = location; }
	public void setGuid(String guid) { this.guid = guid; }
	public void setStartTime(long startTime) { this.startTime = startTime; }
	public void setEndTime(long endTime) { this.endTime = endTime; }
	public void setBodyInfo(String bodyInfo) { this.bodyInfo = bodyInfo; }
	public void setDescription(String description) { this.description = description; }
	public void setChair(String chair) { this.chair = chair; }
	public void setMeetingURL(String meetingURL) { this.meetingURL = meetingURL; }
	public void setType(String type) { this.type = type; }
	public void setDocumentId(String documentId) { this.documentId = documentId; }
	public void setStatus(String status) { this.status = status; }
	public void setConfidential(boolean confidential) { this.confidential = confidential; }
	public void setMarkavailable(boolean markavailable) { this.markavailable = markavailable; }
	public void setNoticetype(String noticetype) { this.noticetype = noticetype; }
	public void setAccept(boolean accept) { this.accept = accept; }
	public void setDraft(boolean draft) { this.draft = draft; }
	public void setParticipant(String participant) { this.participant = participant; }
	public void setConferencePhonenumber(String number) { this.conferencePhonenumber = number; }
	public void setConferencePasscode(String passcode) { this.conferencePasscode = passcode; }
	public void setRepeats(boolean repeats) { this.repeats = repeats; }
	public void setRequiredInvitees(String[] invitees) { this.requiredInvitees = invitees; }
	public void setOptionalInvitees(String[] invitees) { this.optionalInvitees = invitees; }
	public void setFRequiredInvitees(String[] invitees) { this.fRequiredInvitees = invitees; }
	public void setFOptionalInvitees(String[] invitees) { this.fOptionalInvitees = invitees; }
	public void enableAlarm(boolean alarm) { this.alarm = alarm; }

	public String getSubject() { return subject; }
	public String getType() { return type; }
	public String getConfererencePhonenumber() { return conferencePhonenumber; }
	public String getConferencePasscode() { return conferencePasscode; }

	/** Notes a file attached to the entry, by name and size in bytes. */
	public void addAttachedFile(String name, int size) {
		// The size is stored as text, so 2048 is kept as "2048" and later written unchanged as the
		// size attribute.
		attachedFiles.add(new String[] { name, String.valueOf(size) });
	}

	/** Writes this entry as one calendarentry element. */
	public void toXMLString(XmlCEGenerator gen, StringBuffer sb) {
		XmlCEAttribs a = new XmlCEAttribs();
		a.put("guid", guid);
		a.put("documentId", documentId);
		a.put("type", type);
		a.put("status", status);
		// Times are written as decimal milliseconds and booleans as "true" or "false", so these
		// attributes are always present.
		a.put("start", String.valueOf(startTime));
		a.put("end", String.valueOf(endTime));
		a.put("confidential", String.valueOf(confidential));
		a.put("markavailable", String.valueOf(markavailable));
		a.put("noticetype", noticetype);
		a.put("accept", String.valueOf(accept));
		a.put("draft", String.valueOf(draft));
		a.put("repeats", String.valueOf(repeats));
		a.put("alarm", String.valueOf(alarm));
		a.put("participant", participant);
		a.put("chair", chair);
		a.put("phonenumber", conferencePhonenumber);
		a.put("passcode", conferencePasscode);
		// The calendarentry element is opened with false and closed only by endElement below,
		// after all its children; attachedfile elements are passed true and get no endElement
		// call.
		gen.addElement("calendarentry", a, false);
		// Children follow a fixed order: subject, location, meeting URL, body info, description,
		// then the four invitee lists and the attached files.
		gen.addTextElement("subject", subject);
		gen.addTextElement("location", location);
		gen.addTextElement("meetingurl", meetingURL);
		gen.addTextElement("bodyinfo", bodyInfo);
		gen.addTextElement("description", description);
		addInvitees(gen, "required", requiredInvitees);
		addInvitees(gen, "optional", optionalInvitees);
		addInvitees(gen, "frequired", fRequiredInvitees);
		addInvitees(gen, "foptional", fOptionalInvitees);
		for (String[] file : attachedFiles) {
			XmlCEAttribs f = new XmlCEAttribs();
			f.put("name", file[0]);
			f.put("size", file[1]);
			gen.addElement("attachedfile", f, true);
		}
		gen.endElement("calendarentry");
	}

	private static void addInvitees(XmlCEGenerator gen, String kind, String[] invitees) {
		// A null list writes nothing; each invitee becomes one text element named by kind, such as
		// required.
		if (invitees != null) {
			for (String invitee : invitees)
				gen.addTextElement(kind, invitee);
		}
	}

	public boolean equals(Object o) {
		if (!(o instanceof CalendarEntry))
			return false;
		CalendarEntry e = (CalendarEntry) o;
		// Location, body, invitees, flags and attachments are ignored, so an entry whose location
		// changed still equals its earlier copy; entries with the same guid but different start
		// times are unequal.
		return startTime == e.startTime && endTime == e.endTime && Objects.equals(guid, e.guid)
				&& Objects.equals(documentId, e.documentId) && Objects.equals(type, e.type)
				&& Objects.equals(subject, e.subject);
	}

	public int hashCode() {
		// Hashes the same six fields that equals compares, so equal entries always get equal hash
		// codes.
		return Objects.hash(guid, documentId, type, subject, startTime, endTime);
	}

	public String toString() {
		// Shows the start time in the default time zone through Date.toString; required invitees
		// appear only when that array is set.
		return type + " " + subject + " " + new java.util.Date(startTime) + " guid=" + guid
				+ (requiredInvitees == null ? "" : " required=" + Arrays.toString(requiredInvitees));
	}
}
