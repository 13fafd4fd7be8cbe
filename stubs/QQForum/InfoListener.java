package QQForum;

/**
 * Stand-in for the forum and ranking server SDK's callback type (outside code): QQForum_2 calls
 * notifyInfo when an answer from its server has arrived.
 */
public interface InfoListener {
	void notifyInfo(boolean success);
}
