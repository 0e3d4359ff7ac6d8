// Stand-in for the Easemob IM SDK message body base.
package com.easemob.chat;

public abstract class MessageBody {
}
