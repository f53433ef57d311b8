/*
 * Network failure raised with the fixed code 200 and a localized message looked up by resource
 * key.
 */
package progress.message.zclient;

import progress.message.client.ENetworkFailure;

public class EConnectionClosing extends ENetworkFailure {
	private static final int closingCode = 200;

	public EConnectionClosing() {
		super(closingCode, prAccessor.getString("CONN_BEING_CLOSED"));
	}
}
