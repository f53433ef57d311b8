/*
 * Format error raised for a mismatched mgram version byte, which getVersion returns.
 */
package progress.message.zclient;

import progress.message.resources.prMessageFormat;

public class EMgramVersionMismatch extends EMgramFormatError {
	byte mismatchedVersion;

	public EMgramVersionMismatch(byte version) {
		// Byte.toString gives signed decimal, so 0x90 appears as -112.
		super(prMessageFormat.format(new String(prAccessor.getString("STR031")),
                          new Object[] {Byte.toString(version)}));
		mismatchedVersion = version;
	}

	public byte getVersion() {
		return mismatchedVersion;
	}
}
