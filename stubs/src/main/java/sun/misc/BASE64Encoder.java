/*
 * Stand-in for sun.misc.BASE64Encoder (gone since Java 9), for the GWT 2.5.1 compiler only: the build of 001_agent
 * patches it into jdk.unsupported (--patch-module) when it compiles the widgetset. Only the member GWT calls.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder {

	/**
	 * Unlike the JDK class, which breaks its output into 76-character lines, this returns one
	 * unbroken line.
	 */
	public String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
