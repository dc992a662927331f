/*
 * Carries a queue id and an audio id, tagged with the queue-changed notification type.
 */
package com.mi.umi.controlpoint.cache.event;

public class QueueChangedEvent extends Notification {
	public long queueId = -1;
	public String audioId = null;

	public QueueChangedEvent() {
		type = NotifyType.NOTIFY_TYPE_QUEUE_CHANGED;
	}

}
