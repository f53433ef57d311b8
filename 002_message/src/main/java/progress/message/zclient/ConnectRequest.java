/*
 * An immutable, serializable pair of a user id and an application id, both set once in the
 * constructor.
 */
package progress.message.zclient;

import java.io.Serializable;

public class ConnectRequest implements Serializable
{
			private final String uid;
			private final String appid;

			public ConnectRequest( final String uid, final String appid) {
				this.uid = uid;
				this.appid = appid;
			}

			public String getAppid() {
				return appid;
			}

			public String getUid() {
				return uid;
			}
		}
