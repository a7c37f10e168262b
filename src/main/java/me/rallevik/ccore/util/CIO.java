package me.rallevik.ccore.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

public final class CIO {
	/** Copies everything the input gives; closes neither stream. */
	public static void transferStreamFully(InputStream in, OutputStream out) throws IOException {ByteStreams.copy(in, out);}
	
	/** Closes quietly; null is ignored. */
	public static void close(Closeable c) {
		if (c == null) return;
		try {c.close();}
		catch (IOException ignore) {}}//end close
	
	/** The whole stream, decoded as UTF-8; the stream is left open. */
	public static String readStreamAsString(InputStream in) throws IOException {return new String(ByteStreams.toByteArray(in), Charsets.UTF_8);}
	
	/** The body of a GET request to the url. */
	public static byte[] getWebsite(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {return ByteStreams.toByteArray(in);}
		finally {close(in);}}//end getWebsite
}//end CIO
