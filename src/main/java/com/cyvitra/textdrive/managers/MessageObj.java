/*
 * Holds one received message: its time, sender, content and read and reply flags. Time, sender and
 * content can each be set only once, and sender and content go through Utilities.md5 before
 * storage, so MessagesManager compares these stored forms.
 */
package com.cyvitra.textdrive.managers;

import com.cyvitra.textdrive.misc.Utilities;

public class MessageObj
{
	private long receiveTime = 0;
	private String content = "";
	private String senderName = "";
	private boolean beenRead = false;
	private boolean beenReplied = false;

	public MessageObj() {}

	/**
	 * Copies fields directly instead of using the setters, so a sender and content that were
	 * already processed are not passed through md5 again.
	 */
	public MessageObj(MessageObj rhs)
	{
		this.receiveTime = rhs.getReceiveTime();
		this.content = rhs.getMsgContent();
		this.senderName = rhs.getSenderName();
		this.beenRead = rhs.wasMsgRead();
		this.beenReplied = rhs.wasMsgReplied();
	}

	public long getReceiveTime()
	{
		return receiveTime;
	}

	public void setReceiveTime(long time)
	{
		// Zero marks an unset time, and later calls are ignored.
		if (this.receiveTime == 0)
		{
			this.receiveTime = time;
		}
	}

	public String getSenderName()
	{
		return this.senderName;
	}

	public void setSenderName(String sender)
	{
		if (this.senderName.isEmpty())
		{
			this.senderName = Utilities.md5(sender);
		}
	}

	public String getMsgContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		if (this.content.isEmpty())
		{
			this.content = Utilities.md5(content);
		}
	}

	public boolean wasMsgRead()
	{
		return beenRead;
	}

	public boolean wasMsgReplied()
	{
		return beenReplied;
	}

	public void setReadTrue()
	{
		beenRead = true;
	}

	public void setReplyTrue()
	{
		beenReplied = true;
	}
}
