/*
 * Tracks received messages in one shared in-memory list and uses it to decide whether a new
 * message should be read or replied to. The list starts null, is created by the first addMessage
 * and is set back to null by clearList. Lookups match entries by sender and content as MessageObj
 * stores them. timePassedForReply checks the latest replied message from the same sender against
 * the "reset_time" setting.
 */
package com.cyvitra.textdrive.managers;

import com.cyvitra.textdrive.TextDriveApplication;

import java.util.ArrayList;
import java.util.List;

public class MessagesManager
{
	private static final MessagesManager ourInstance = new MessagesManager();
	public List<MessageObj> messagesCollector = null;

	public static MessagesManager getInstance()
	{
		return ourInstance;
	}

	private MessagesManager() {}

	public void addMessage(MessageObj msg)
	{
		if (messagesCollector == null)
		{
			messagesCollector = new ArrayList<>();
		}
		messagesCollector.add(msg);
	}

	public void setReplyTrue(MessageObj msg)
	{
		// Matching is by receive time, content and sender, so the caller's object need not be the
		// stored instance.
		int indx = getObjectIndexByMsg(msg);
		if (indx < 0)
		{
			return;
		}

		messagesCollector.get(indx).setReplyTrue();
	}

	private MessageObj getLastRepliedMessageByName(String name)
	{
		if (messagesCollector == null || messagesCollector.size() == 0)
		{
			return new MessageObj();
		}

		MessageObj msgOut = new MessageObj();
		// There is no early exit, so a later match overwrites an earlier one. The last replied
		// entry in insertion order is returned, or an empty MessageObj with time 0 if none
		// matches.
		for (int i = 0; i < messagesCollector.size(); ++i)
		{
			if (messagesCollector.get(i).getSenderName().equals(name) && messagesCollector.get(i).wasMsgReplied())
			{
				msgOut = messagesCollector.get(i);
			}
		}

		return msgOut;
	}

	public boolean timePassedForReply(MessageObj msg)
	{
		// With the reset timer off, a reply is always allowed.
		if (TextDriveApplication.preferences.getBoolean("reset_timer_on", false) == false)
		{
			return true;
		}

		long receiveTime = getLastRepliedMessageByName(msg.getSenderName()).getReceiveTime();
		// Both times are cut to whole seconds and compared with reset_time in minutes. With the
		// default 30, that is 1800 s: a replied message received at 1,000,000 s allows a new reply
		// from 1,001,800 s. If the sender has no replied message, the time is 0 and the check
		// passes.
		return ((System.currentTimeMillis() / 1000) - (receiveTime / 1000) >= 60f * TextDriveApplication.preferences.getInt(
				"reset_time",
				30));
	}

	public synchronized boolean wasSenderReplied(MessageObj msg)
	{
		if (messagesCollector == null || messagesCollector.size() == 0)
		{
			return false;
		}

		String senderName = msg.getSenderName();
		for (int i = 0; i < messagesCollector.size(); ++i)
		{
			if (senderName.equals(messagesCollector.get(i).getSenderName()) && messagesCollector.get(i).wasMsgReplied())
			{
				return true;
			}
		}

		return false;
	}

	public int getObjectIndexByMsg(MessageObj msg)
	{
		try
		{
			for (int i = 0; i < messagesCollector.size(); ++i)
			{
				MessageObj p = messagesCollector.get(i);
				if (msg.getReceiveTime() == p.getReceiveTime() && msg.getMsgContent().equals(p.getMsgContent())
						&& msg.getSenderName().equals(p.getSenderName()))
				{
					return i;
				}
			}
		}
		catch (Exception e)
		{
			return -1;
		}

		return -1;
	}

	public synchronized boolean wasMsgRead(MessageObj msg)
	{
		for (int i = 0; i < messagesCollector.size(); ++i)
		{
			if (messagesCollector.get(i).getSenderName().equals(msg.getSenderName()) && messagesCollector.get(i).getMsgContent().equals(msg.getMsgContent()) && messagesCollector.get(i).wasMsgRead())
			{
				return true;
			}
		}

		return false;
	}

	public synchronized void clearList()
	{
		if (messagesCollector != null)
		{
			messagesCollector.clear();
			messagesCollector = null;
		}
	}

	public synchronized boolean shouldReadMessage(MessageObj newGuy)
	{
		if (messagesCollector == null)
		{
			return true;
		}

		List<Boolean> results = new ArrayList<>();

		for (int i = 0; i < messagesCollector.size(); ++i)
		{
			// Any stored entry with the same sender and content means this message was already
			// seen, so it is not read again.
			if (messagesCollector.get(i).getSenderName().equals(newGuy.getSenderName()) && messagesCollector.get(i).getMsgContent().equals(newGuy.getMsgContent()))
			{
				return false;
			}
		}

		for (int i = 0; i < messagesCollector.size(); ++i)
		{
			//is it in list ?
			if (messagesCollector.get(i).getSenderName().equals(newGuy.getSenderName()) && messagesCollector.get(i).getMsgContent().equals(newGuy.getMsgContent()))
			{
				results.add(((System.currentTimeMillis() - messagesCollector.get(i).getReceiveTime()) > 3000));
			}
		}


		Boolean verdict = true;
		if (results.size() > 0)
		{
			for (int i = 0; i < results.size(); ++i)
			{
				verdict = verdict && results.get(i);
			}
		}

		return verdict;
	}
}
