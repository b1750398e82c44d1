package com.ibm.collaboration.realtime.multimedia.video.gips;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the video engine's codec table: H.263 and H.264 at the usual picture sizes, with
 * their bit rates, frame rates and levels. The lookups hand out copies, which callers may change.
 */
public class GIPSVideoCodec implements Cloneable {

	private static final GIPSVideoCodec[] CODECS = {
			new GIPSVideoCodec("H263", "QCIF", 176, 144, 128, 128, 15, 10, 34), //$NON-NLS-1$ //$NON-NLS-2$
			new GIPSVideoCodec("H263", "CIF", 352, 288, 384, 384, 30, 20, 34), //$NON-NLS-1$ //$NON-NLS-2$
			new GIPSVideoCodec("H264", "QCIF", 176, 144, 128, 128, 15, 11, 126), //$NON-NLS-1$ //$NON-NLS-2$
			new GIPSVideoCodec("H264", "CIF", 352, 288, 384, 384, 30, 13, 126), //$NON-NLS-1$ //$NON-NLS-2$
			new GIPSVideoCodec("H264", "VGA", 640, 480, 768, 768, 30, 30, 126) }; //$NON-NLS-1$ //$NON-NLS-2$

	private final String mime;
	private final String description;
	private int width, height, level, payloadType;
	private final int maxBitRate, bitRate, frameRate;
	private int packetizationMode = 0;
	private String configurationParameters = null;

	private GIPSVideoCodec(String mime, String description, int width, int height, int maxBitRate, int bitRate,
			int frameRate, int level, int payloadType) {
		this.mime = mime;
		this.description = description;
		this.width = width;
		this.height = height;
		this.maxBitRate = maxBitRate;
		this.bitRate = bitRate;
		this.frameRate = frameRate;
		this.level = level;
		this.payloadType = payloadType;
	}

	/** The codecs of the encodings named (space separated). */
	public static List getGIPSVideoCodecs(String encodings) {
		List ret = new ArrayList();
		for (String e : encodings.split(" ")) { //$NON-NLS-1$
			ret.addAll(getGIPSVideoCodecs(e, null, -1, -1, -1));
		}
		return ret;
	}

	/** The codecs of an encoding with that description (null: any), within the bit rate and level, at least the frame rate; -1 is no limit. */
	public static List getGIPSVideoCodecs(String encoding, String description, int maxBitRate, int minFrameRate, int level) {
		List ret = new ArrayList();
		for (GIPSVideoCodec c : CODECS) {
			if (c.mime.equalsIgnoreCase(encoding) && (description == null || c.description.equalsIgnoreCase(description))
					&& (maxBitRate <= 0 || c.bitRate <= maxBitRate) && c.frameRate >= minFrameRate
					&& (level <= 0 || c.level <= level)) {
				ret.add(c.copy());
			}
		}
		return ret;
	}

	/** The codecs of an encoding whose picture fits the camera's, within the bit rate, at least the frame rate. */
	public static List getGIPSVideoCodecs(String encoding, int width, int height, int maxBitRate, int minFrameRate) {
		List ret = new ArrayList();
		for (GIPSVideoCodec c : CODECS) {
			if (c.mime.equalsIgnoreCase(encoding) && c.width <= width && c.height <= height
					&& (maxBitRate <= 0 || c.bitRate <= maxBitRate) && c.frameRate >= minFrameRate) {
				ret.add(c.copy());
			}
		}
		return ret;
	}

	public static Object getClone(GIPSVideoCodec codec) throws CloneNotSupportedException {
		return codec.clone();
	}

	private GIPSVideoCodec copy() {
		try {
			return (GIPSVideoCodec) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getRtpPayloadMime() {
		return mime;
	}

	public String getDescription() {
		return description;
	}

	public String getCodecSpecificParameter() {
		return configurationParameters;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getMaxBitRate() {
		return maxBitRate;
	}

	public int getBitRate() {
		return bitRate;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setRtpPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	public void setPacketizationMode(int packetizationMode) {
		this.packetizationMode = packetizationMode;
	}

	public void setConfigurationParameters(String parameters) {
		configurationParameters = parameters;
	}

	public String toString() {
		return mime + ' ' + description + ' ' + width + 'x' + height + " pt=" + payloadType + " mode=" + packetizationMode; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
