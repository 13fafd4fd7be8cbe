/*
 * Handles the result of a pay-info request, but only while ForumRank.loading is set. When the
 * reply's first field is "0", the second field goes to ForumRank according to its state: parsed
 * rank data in state 0, or a message in state 1. The loading flag is cleared after any callback
 * made while loading, whether or not it succeeded.
 */
package unnamed;

import QQForum.InfoListener;

final class PayInfoListener implements InfoListener{
	public final void notifyInfo(final boolean success) {
		if(ForumRank.loading) {
			if(success) {
				final String[] info = ForumRank.getForum().getPayInfo();
				if(info != null) {
					if(info[0].equals("0")) {
						switch(ForumRank.getState()) {
						case 0:
							// A missing payload, or the literal "null", becomes the one-cell table
							// {{"null"}} instead of being parsed.
							if((info[1] == null) || info[1].equals("null"))
								ForumRank.setRankData(new String[][] {{"null"}});
							else
								ForumRank.setRankData(ForumRank.parseRankData(info[1]));
							break;
						case 1:
							if((info[1] != null) && !info[1].equals("null")) {
								ForumRank.setMessage(info[1]);
							}
							break;
						}
					}
				}
			}
			ForumRank.loading = false;
		}
	}
}
