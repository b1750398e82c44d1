/* Stand-in for the media protocol's video layout: the call window only keeps it. */
package com.ibm.packetswitch.util.protocol;

public class VideoLayout {
}
