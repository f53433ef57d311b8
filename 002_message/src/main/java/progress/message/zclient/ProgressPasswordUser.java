package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/**
 * A principal with a user name and a password hash.
 */
public final class ProgressPasswordUser extends ProgressPrincipal implements Principal, Serializable
{
	private String userName;
	
	private String routingNodeName;

	/** cleartext pwd to auth user before user instance has a valid pwd hash. */
	private String password;

	/** the hashed password */
	private byte[] passwordHash;

	/** how this user was created or last changed in a group */
	private short logOperation;

	/** the groups to which this user belongs */
	private Vector groups;

	/** Class Name of the Digest algorithm Object to be used for hashing of user passwords. */
	private static final String digestClassName = "progress.message.crypto.SHA";

	/**
	 * DB_CTOR comes from the hash constructor, and OTHER_CTOR from the password constructors.
	 * GROUP_ADD and GROUP_DELETE are set by ProgressGroup.
	 */
	public static final short DB_CTOR = 0, OTHER_CTOR = 1, GROUP_ADD = 2, GROUP_DELETE = 3;

	/**
	 * @param aName the username of the user
	 * @param aPwAttempt the cleartext pwd used for authentication, and now
	 *            hashed and kept around for any future authentications.
	 */
	public ProgressPasswordUser(String aName, String aPwAttempt)
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);
		
		userName      = aName;
		passwordHash  = hashPassword(aPwAttempt);
		logOperation  = OTHER_CTOR;
		groups        = new Vector();
		routingNodeName = null;
	}

	/**
	 * Differentiate between ctor that takes a string pwd, and the one that
	 * takes a byte pwd hash.
	 * 
	 * @param aName the username of the user
	 * @param aPwHash the password hash
	 */
	public ProgressPasswordUser(String aName, byte[] aPwHash)
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);
		
		userName      = aName;
		passwordHash  = aPwHash;
		logOperation  = DB_CTOR;
		groups        = new Vector();
		routingNodeName = null;
	}

	/**
	 * username and cleartext password.
	 * @param storePwPlain if true, the cleartext password is kept and hashed
	 *  only when needed; otherwise it is hashed now.
	 */
	public ProgressPasswordUser(String aName, String aPwAttempt, boolean storePwPlain)
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "ProgressPasswordUser" : null);

		userName      = aName;
		logOperation  = OTHER_CTOR;
		groups        = new Vector();
		routingNodeName = null;

		// When the plain password is kept, passwordHash stays null until getTestPattern hashes it
		// on first use.
		if (storePwPlain)
			{
				password = aPwAttempt;
			}
		else
			{
				passwordHash = hashPassword(aPwAttempt);
			}
	}

	/**
	 * @param group a group this user belongs to
	 */
	public void addGroup(ProgressGroup group)
	{
		groups.addElement(group);
	}

	/** true if the password hashes to this user's password hash. */
	public boolean authenticate(String aPwAttempt)
	{
		byte[] testPattern = hashPassword(aPwAttempt);

		// getTestPattern is called first so that a lazily stored password is hashed before the
		// loop reads passwordHash directly.
		if (testPattern.length != getTestPattern().length)
		{
			return false;
		}
		else
		{
			for (int x = 0; x < passwordHash.length; x++)
			{
				// Stops at the first differing byte.
				if (testPattern[x] != passwordHash[x])
				{
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Constructs hash of password.
	 * @param plainTextPwd Password in plain text
	 * @return byte[] byte array of the hashed password
	 */
	private byte[] hashPassword(String plainTextPwd)
	{
		ISHA sha = null;
		try
		{
			// The digest class is loaded by name each time. Any load or hashing failure becomes an
			// EAssertFailure.
			sha = (ISHA) Class.forName(digestClassName).newInstance();
			sha.add(plainTextPwd);
			
			return sha.digest();
		}
		catch (Exception e)
		{
			String errorText = prAccessor.getString("STR189");
			Object args[] =
			{ e.toString() };
			String text = MessageFormat.format(errorText, args);
			throw new EAssertFailure(text);
		}
	}

	public boolean equals(Object o)
	{
		if (debugOn)
		{
			debug("in equals(...)");
		}

		// say that two passworduser objects with the same usernames are ==/equals
		if (o instanceof ProgressPasswordUser)
		{
			// Equality is by user name only, which matches hashCode and makes group membership
			// checks name-based.
			if (userName.equals(((ProgressPasswordUser) o).getName()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public Vector getGroups()
	{
		return groups;
	}

	public String getName()
	{
		if (debugOn)
		{
			debug("in getName()");
		}

		return userName;
	}

	public String getRoutingNodeName()
	{
		return routingNodeName;
	}

	/** Returns the password hash, hashing a stored cleartext password first if needed. */
	public byte[] getTestPattern()
	{
		// The stored plain password is hashed once and kept. After that, the hash is returned
		// unchanged.
		if ((passwordHash == null) && (password != null))
		{
			passwordHash = hashPassword(password);
		}

		return passwordHash;
	}

	public short getlogOperation()
	{
		return logOperation;
	}

	public int hashCode()
	{
		if (debugOn)
		{
			debug("in hashCode()");
		}

		return userName.hashCode();
	}

	public void removeGroup(ProgressGroup group)
	{
		groups.removeElement(group);
	}

	/**
	 * Writes this user's serialized binary representation.
	 * @param cache assigns the stream handle of this user
	 * @param serThis stream to be written to
	 * @param protocol ID of the class' version to be serialized
	 * @throws IOException exception from a <code>DataOutput</code> method.
	 */
	public void serialize(ISecurityCache cache, DataOutput serThis, int protocol) throws IOException
	{
		// Write generic type of userclass....PrincipalUser so that reader knows what type of object to read next
		serThis.writeByte(1);

		// write the username
		serThis.writeUTF(userName);

		// some users don't have endpoint names, mark which ones do
		if (routingNodeName == null)
		{
			serThis.writeByte(0);
		}
		else
		{
			serThis.writeByte(1);
			serThis.writeUTF(routingNodeName);
		}

		//write the size of the pwhash
		serThis.writeInt(getTestPattern().length);

		// write the bits of the pw hash array
		serThis.write(passwordHash);

		//write the short operationflag
		serThis.writeShort(logOperation);

		// The handle is assigned after writing, so it matches the index the reader stores this
		// user under.
		streamHandle = cache.assignStreamHandle();
		// set the version
		m_serVersion = protocol;
	}

	/**
	 * @param passwordHash the new password hash
	 */
	public void setPasswordHash(byte[] passwordHash)
	{
		this.passwordHash = passwordHash;
	}

	/**
	 * @param name the routing node name
	 */
	public void setRoutingNodeName(String name)
	{
		routingNodeName = name;
	}

	/**
	 * @param aUserOp the log operation
	 */
	public void setlogOperation(short aUserOp)
	{
		logOperation = aUserOp;
	}

	public String toString()
	{
		if (debugOn)
		{
			debug("in toString()");
		}

		String out = null;
		String errorText = prAccessor.getString("STR188");

		Object args[] =
		{
			  userName
			, Integer.toString(logOperation)
		};

		out = MessageFormat.format(errorText, args);
		return out;
	}

	/**
	 * Unserializes a PasswordUser that is found in the DataInput pipe.
	 * @param duInput stream to read from
	 * @param aResLookupTable table the user is stored in by name
	 * @param aResTable principals indexed by stream handle
	 * @throws IOException exception from a <code>DataInput</code> method.
	 * @return the user read
	 */
	public static ProgressPasswordUser unserialize(DataInput duInput, Hashtable aResLookupTable, ProgressPrincipal[] aResTable) throws IOException
	{
		String userName = null;
		String nodeName;
		byte[] pwhash;
		short logOp;
		ProgressPasswordUser newPasswordUser;

		//read the username
		userName = duInput.readUTF();
		
		// some users do not have endpoint names
		if (duInput.readByte() == 0)
		{
			nodeName = null;
		}
		else
		{
			nodeName = duInput.readUTF();
		}

		//read the next int, size of the password
		int size = duInput.readInt();

		// get the array of bytes for the password
		pwhash = new byte[size];

		// read the entire byte array from the stream
		duInput.readFully(pwhash);

		// create the new password User object
		newPasswordUser = new ProgressPasswordUser(userName, pwhash);
		newPasswordUser.setRoutingNodeName(nodeName);

		logOp = duInput.readShort();
		// Overrides the DB_CTOR that the hash constructor set, restoring the operation that was
		// written.
		newPasswordUser.logOperation = logOp;

		// store the user in the aResLookupTable so it can be accessed in the future
		aResLookupTable.put(userName, newPasswordUser);
		
		return newPasswordUser;
	}

}
