package com.ibm.ice.candidates;

import com.ibm.ice.api.CandidateType;
import com.ibm.ice.api.ICandidate;
import com.ibm.utils.TransportType;

import java.net.Inet6Address;
import java.net.InetSocketAddress;

/**
 * Instances are reused: init fills a candidate and cleanCandidate resets it for the next use.
 */
public class Candidate implements ICandidate 
{
	private InetSocketAddress _address;
	private boolean _isIpv4Address = true;
	private int _componentId;

	private CandidateType _candidateType;
	private TransportType _protocol;
	
	/**
	 * -1 marks a foundation not yet assigned; cleanCandidate restores it.
	 */
	private int _foundation = -1;

	private long _priority = -1;

	public void init(InetSocketAddress address,
					 TransportType protocol,
					 int componentId, 
					 long priority,
					 int foundation,
					 CandidateType candidateType)
	{
		setAddress(address);
		this._componentId = componentId;
		this._candidateType = candidateType;
		this._protocol = protocol;
		
		_priority = priority;
		_foundation = foundation;
		// A null address throws NullPointerException here. This only ever clears the IPv4 flag, so
		// a candidate re-initialised without cleanCandidate keeps false from its earlier IPv6 use.
		if (_address.getAddress() instanceof Inet6Address)
		{
			_isIpv4Address = false;
		}
	}
	
	// Resets the candidate so it can be re-used from a pool
	public void cleanCandidate()
	{
		// Component id, type and protocol are left as they are; the next init overwrites them.
		_address = null;
		_isIpv4Address = true;
		_foundation = -1;
		_priority = -1;
	}

	@Override
	public String toString() 
	{
		StringBuffer buff = new StringBuffer(200);
		buff.append("Address = ");
		buff.append(_address);
		buff.append(" Type = ");
		buff.append(_candidateType);
		buff.append(" ComponentId = ");
		buff.append(String.valueOf(_componentId));
		buff.append(" Foundation = ");
		buff.append(getFoundation());
		buff.append(" Priority = ");
		buff.append(getPriority());
		buff.append(" Related Address = ");
		buff.append(getRelatedAddress());
		buff.append(" isIpv4Address = ");
		buff.append(_isIpv4Address);
		return buff.toString();
	}

	/* (non-Javadoc)
	 * @see com.ibm.ice.api.ICandidate#getComponentId()
	 */
	public int getComponentId() {
		return _componentId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ice.api.ICandidate#getAddress()
	 */
	public InetSocketAddress getAddress() {
		return _address;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ice.api.ICandidate#getCandidateType()
	 */
	public CandidateType getCandidateType() {
		return _candidateType;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ice.api.ICandidate#getProtocol()
	 */
	public TransportType getProtocol() {
		return _protocol;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ice.api.ICandidate#getRelatedAddress()
	 */
	public InetSocketAddress getRelatedAddress()
	{
		// The base candidate has no related address, so toString prints null for it.
		return null;
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.ice.api.ICandidate#getPriority()
	 */
	public long getPriority() 
	{
		return _priority;
	}
	
	public void setPriority(long priority) 
	{
		this._priority= priority;
	}

	/**
	 * @return the _foundation
	 */
	public int getFoundation() 
	{
		return _foundation;
	}

	/**
	 * @param foundationIndex the _foundation to set
	 */
	public void setFoundation(int foundationIndex) 
	{
		this._foundation = foundationIndex;
	}


	public boolean isIpv4Address()
	{
		return _isIpv4Address;
	}

	// Changes the address of this candidate, e.g. when the application
	// knows the public address better than the address found locally.
	// The IPv4/IPv6 flag is not updated here.
	public void setAddress(InetSocketAddress address) 
	{
		this._address= address;
	}
}
