package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A send refused by flow control: 301 when the priority is below the current minimum or the
 * destination cannot take an asynchronous message, 311 when the queue destination is blocked.
 */
public class EFlowControlException extends EGeneralException {

	/**
	 * errorId tells which flow-control case refused the send; see the class comment.
	 */
	public EFlowControlException(int errorId, String message) {
		super(errorId, message);
	}
}
