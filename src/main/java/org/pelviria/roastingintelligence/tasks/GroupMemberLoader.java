/*
 * Fetches the user's groups and, when app data exists, replaces the group member map with one
 * entry per group code holding the current user's membership, then notifies listeners. An empty
 * group list raises an exception. Without app data, the fetched groups are discarded and no event
 * fires.
 */
package org.pelviria.roastingintelligence.tasks;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

public class GroupMemberLoader extends AbstractMessagePublisher implements Runnable
{

	private static final Log log = LogFactory.getLog(GroupMemberLoader.class);

	private final AppModel appModel;
	private final CsarConnection connection;

	public GroupMemberLoader(AppModel appModel, CsarConnection connection)
	{
		this.appModel = appModel;
		this.connection = connection;
	}

	@Override
	public void run()
	{
		Collection<Group> groups = connection.getGroups();

		if(groups.isEmpty())
			throw new IllegalStateException(Messages.m_("User does not belong to any group!"));

		if(appModel.getData() != null)
		{
			// Each group code costs one remote lookup. Collectors.toMap throws on a repeated code
			// or a null member.
			appModel.getData().setGroupMembers(groups.stream().map(Group::getCode).collect(Collectors.toMap(c -> c, connection::getCurrentUserGroupMember)));

			log.info("Group members synced from server");
			appModel.fireCsarDataReceived();
		}
	}
}
