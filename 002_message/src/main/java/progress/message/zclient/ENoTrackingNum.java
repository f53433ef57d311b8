package progress.message.zclient;

/**
 * The mgram carries no reply tracking number.
 */
public class ENoTrackingNum extends Exception {

	/**
	 * The text is fixed; callers tell this case by its type.
	 */
	public ENoTrackingNum() {
		super("No tracking number");
	}
}
