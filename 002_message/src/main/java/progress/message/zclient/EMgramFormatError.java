package progress.message.zclient;

/**
 * An mgram could not be parsed. It is not an IOException, so the readers can tell a bad mgram
 * from a failing stream.
 */
public class EMgramFormatError extends Exception {

	/**
	 * message tells what in the mgram could not be parsed.
	 */
	public EMgramFormatError(String message) {
		super(message);
	}
}
