package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.util.DebugState;

/** A named group of ProgressPasswordUser members. */
public final class ProgressGroup extends ProgressPrincipal implements Group, Serializable
{
	/**
	 * Equality is by group name alone.
	 */
	private String groupName;

	private Vector memberList;

	/**
	 * Secondary member list, also checked by isMember.
	 */
	private Vector extraMembers;

	/**
	 * Users added to or removed from this group. Each user's log operation
	 * tells whether it was added or removed.
	 */
	private Vector groupChanges;

	public ProgressGroup(String aName)
	{
		this(aName, new Vector(), new Vector());
	}

	public ProgressGroup(String aName, Vector aMemberList, Vector aExtraMembers)
	{
		super(DebugState.GLOBAL_DEBUG_ON ? "ProgressGroup" : null);

		if (debugOn)
		{
			debug("in ctor");
		}
		
		groupName = aName;
		memberList = aMemberList;
		extraMembers = aExtraMembers;
		groupChanges = new Vector();

		if (debugOn)
		{
			debug("leaving ctor");
		}
	}

	/** add a member principal... general syntax. */
	public boolean addMember(Principal user)
	{
		if (debugOn)
		{
			debug("in addMember");
		}

		// Only ProgressPasswordUser members are accepted. Any other principal gets a printed
		// warning and false.
		if (user instanceof ProgressPasswordUser)
		{
			// Duplicate checks go through ProgressPasswordUser.equals, so a different object with
			// the same user name counts as already present.
			if (!memberList.contains(user))
			{
				// The log operation is stored on the shared user object. If the same user is added
				// to or removed from several groups, only the last operation is kept.
				memberList.addElement(user);
				((ProgressPasswordUser) user).setlogOperation(ProgressPasswordUser.GROUP_ADD);

				// change groupchanges
				groupChanges.addElement(user);
				if (debugOn)
				{
					debug("Added user " + user.getName() + " to group " + groupName +
								". About to return");
				}
				return true;
			}
			else
			{
				if (debugOn)
				{
					debug("User already in group.  About to return");
				}
				return false;
			}
		}
		else
		{
			String sWarn = prAccessor.getString("STR185");
			Object args[] =
			{ user.getName() };
		    System.out.println(MessageFormat.format(sWarn, args));
			return false;
		}
	}

	public boolean equals(Object o)
	{
		if ((o instanceof ProgressGroup) && ((ProgressGroup) o).groupName.equals(groupName))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Retrieves the users whose membership in this group has changed.
	 */
	public Vector getGroupChanges()
	{
		// Returns the live vector, not a copy. A user appears once per add or remove, so the same
		// user can appear more than once.
		return groupChanges;
	}

	/** get the Name of the Group */
	public String getName()
	{
		if (debugOn)
		{
			debug("entering getName()");
		}

		return groupName;
	}

	/** return true if the user is a member of the group */
	public boolean isMember(Principal user)
	{
		if (debugOn)
		{
			debug("entering isMember.");
		}

		if (user instanceof ProgressPasswordUser)
		{
			// see if the user is in the primary(Type 1) member list
			if (memberList.contains(user))
			{
				return true;
			}

			// see if the user is in the secondary(type 2) member list
			if (extraMembers.contains(user))
			{
				return true;
			}

			return false;
		}
		else
		{
			String sWarn = prAccessor.getString("STR187");
			Object args[] =
			{ user.getName() };
			System.out.println(MessageFormat.format(sWarn, args));
			return false;
		}
	}

	/**
	 * returns an enumeration of the members in the group.  Can contain
	 * only principals.
	 */
	public Enumeration members()
	{
		if (debugOn)
		{
			debug("entering members()");
		}

		// return the type1 members, the primary member list for this group
		return memberList.elements();
	}

	/**
	 * Only the primary list is searched. Members held only in extraMembers are never removed here.
	 */
	public boolean removeMember(Principal user)
	{
		if (debugOn)
		{
			debug("in removeMember");
		}

		if (user instanceof ProgressPasswordUser)
		{
			// remove the member from its primary list and record the change
			if (memberList.contains(user))
			{
				if (memberList.removeElement(user))
				{
					((ProgressPasswordUser) user).setlogOperation(ProgressPasswordUser.GROUP_DELETE);

					// modify groupChanges
					groupChanges.addElement(user);

					if (debugOn)
					{
						debug("Removed user " + user.getName() + " from group " +
									groupName + ". About to return");
					}

					return true;
				}
				else
				{
					// the user was not found to be a member
					if (debugOn)
					{
						debug("User " + user.getName() + " not found in group " + groupName +
									". About to return");
					}

					return false;
				}
			}
			else
			{
				// the user was not found to be a member
				if (debugOn)
				{
					debug("User " + user.getName() + " not found in group " + groupName +
								". About to return");
				}

				return false;
			}
		}
		else
		{
			String sWarn = prAccessor.getString("STR186");
			Object args[] =
			{ user.getName() };
			System.out.println(MessageFormat.format(sWarn, args));
			return false;
		}
	}

	/**
	 * Writes the members not yet serialized in this version, then the group
	 * itself.
	 * 
	 * @param cache assigns the stream handle of this group.
	 * @param serThis stream to be writen to.
	 * @param protocol ID of the class' version to be serialized.
	 * 
	 * @exception IOException exception from a <code>DataOutput</code> method.
	 */
	public void serialize(ISecurityCache cache, DataOutput serThis, int protocol) throws IOException
	{
		// add any new users in the memberList of the group's to the protocolcache
		for (int x = 0; x < memberList.size(); x++)
		{
			ProgressPasswordUser user = (ProgressPasswordUser) memberList.elementAt(x);

			if (user.getSerVersion() != protocol)
			{
				user.serialize(cache, serThis, protocol);
			}
		}

		// Write generic type of userclass....Group...so that reader knows what type of object to read next
		serThis.writeByte(2);

		// write the name of the group
		serThis.writeUTF(groupName);

		// write the size of the memberList
		serThis.writeInt(memberList.size());

		// write the streamHandles of the users in the memberList
		for (int x = 0; x < memberList.size(); x++)
		{
			// get the next user out of the vector
			ProgressPasswordUser user = (ProgressPasswordUser) memberList.elementAt(x);

			//write his streamHandle
			serThis.writeInt(user.getStreamHandle());
		}

		// The handle is assigned after all members have taken theirs, so handles follow write
		// order.
		streamHandle = cache.assignStreamHandle();
		m_serVersion = protocol;
	}

	/**
	 * Construct a ProgressGroup object from the bits received over a DataInput
	 * pipe.
	 * @param duInput stream to read from
	 * @param aResLookupTable table the group is stored in by name
	 * @param aResTable principals indexed by stream handle
	 * @return the group read
	 * @throws IOException exception from a <code>DataInput</code> method.
	 */
	public static ProgressGroup unserialize(DataInput duInput, Hashtable aResLookupTable, ProgressPrincipal[] aResTable) throws IOException
	{
		// Every member handle must index a user already read into aResTable. This means the users
		// must come before the group in the stream.
		String groupName = null;
		int numOfMembers;
		ProgressPasswordUser user;
		ProgressGroup groupRef;
		Vector members;

		//read the name of the group
		groupName = duInput.readUTF();

		//read the next int, size of the group
		numOfMembers = duInput.readInt();

		// A negative count read from the stream makes this constructor throw
		// IllegalArgumentException.
		members = new Vector(numOfMembers, 10);

		for (int x = 0; x < numOfMembers; x++)
		{
			//get the streamHandle
			int sHandle = duInput.readInt();

			//get the ProgressPasswordUser Object from the resTable
			user = (ProgressPasswordUser) aResTable[sHandle];

			//add user to the vector
			members.addElement(user);
		}

		// create the group
		groupRef = new ProgressGroup(groupName, members, members);

		// for each of the users in the memberlist, add this group...memberList and extraMembers point to the same Vector
		for (int x = 0; x < numOfMembers; x++)
		{
			user = (ProgressPasswordUser) members.elementAt(x);
			user.addGroup(groupRef);
		}

		// update the hashtable with this name and reference to this group
		aResLookupTable.put(groupName, groupRef);
		
		return groupRef;
	}
}
