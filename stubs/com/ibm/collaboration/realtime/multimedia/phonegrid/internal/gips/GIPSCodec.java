package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.gips;

/**
 * Stand-in for the voice engine's codec description: name, RTP payload type and clock rate.
 * getCodec hands out a copy, so setting its payload type leaves the table as it is.
 */
public class GIPSCodec {

	public static final GIPSCodec WAV_PCMU = new GIPSCodec("WAV_PCMU", 0, 8000); //$NON-NLS-1$

	public static final GIPSCodec WAV_RAW = new GIPSCodec("WAV_RAW", -1, 8000); //$NON-NLS-1$

	private static final GIPSCodec[] CODECS = { new GIPSCodec("PCMU", 0, 8000), //$NON-NLS-1$
			new GIPSCodec("PCMA", 8, 8000), new GIPSCodec("G722", 9, 8000), //$NON-NLS-1$ //$NON-NLS-2$
			new GIPSCodec("CN", 13, 8000), new GIPSCodec("iLBC", 97, 8000), //$NON-NLS-1$ //$NON-NLS-2$
			new GIPSCodec("telephone-event", 101, 8000) }; //$NON-NLS-1$

	private final String name;
	private int payloadType;
	private final int frequency;

	private GIPSCodec(String name, int payloadType, int frequency) {
		this.name = name;
		this.payloadType = payloadType;
		this.frequency = frequency;
	}

	/** A copy of the codec of that encoding name (any case); an unknown name gets payload type -1. */
	public static GIPSCodec getCodec(String name) {
		for (GIPSCodec c : CODECS) {
			if (c.name.equalsIgnoreCase(name)) {
				return new GIPSCodec(c.name, c.payloadType, c.frequency);
			}
		}
		return new GIPSCodec(name, -1, 8000);
	}

	public String getName() {
		return name;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	public int getFrequency() {
		return frequency;
	}

	public String toString() {
		return name + '/' + frequency + " pt=" + payloadType; //$NON-NLS-1$
	}
}
