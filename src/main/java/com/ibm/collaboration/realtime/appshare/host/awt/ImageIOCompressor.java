/*
 * Encodes a block of packed int pixels into a PNG or JPEG byte array by wrapping it in a
 * BufferedImage and writing it through javax.imageio under the format name given at construction.
 */
package com.ibm.collaboration.realtime.appshare.host.awt;

import com.ibm.collaboration.realtime.appshare.spi.Compressor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Encodes pixels as PNG or JPEG through javax.imageio.
 */
public class ImageIOCompressor implements Compressor {
	private final String format;

	public ImageIOCompressor(String format) {
		this.format = format;
	}

	public byte[] compress(int[] pixels, int width, int height) throws IOException {
		// The Compressor path always drops alpha; only code in this package can ask for a
		// transparent image.
		return compress(pixels, width, height, false);
	}

	byte[] compress(int[] pixels, int width, int height, boolean alpha) throws IOException {
		// TYPE_INT_ARGB keeps the top byte of each pixel as transparency; TYPE_INT_RGB ignores
		// that byte.
		BufferedImage image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		// The pixels are read row by row with a stride of width, so the array must hold at least
		// width * height entries.
		image.setRGB(0, 0, width, height, pixels, 0, width);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer exists for the format name, and this is
		// turned into an IOException rather than an empty result.
		if (!ImageIO.write(image, format, out))
			throw new IOException("no " + format + " writer");
		return out.toByteArray();
	}
}
