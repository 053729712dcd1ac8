// Stand-in of the VPN provider's API server for tests and local runs: a support ticket thread.
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** A ticket: its messages in order and whether the user has viewed the latest one. */
public final class Ticket {
	public final int id;
	public final List<Message> messages = new ArrayList<>();
	public boolean viewed = true;
	/** The app's log sent with the new ticket. */
	public final String log;

	public static final class Message {
		public final String content;
		public final long createTime;
		public final boolean fromUser;

		/** Tests may add a support-side message with fromUser false (and set viewed false). */
		public Message(String content, boolean fromUser) {
			this.content = content;
			this.createTime = System.currentTimeMillis();
			this.fromUser = fromUser;
		}
	}

	Ticket(int id, String log) {
		this.id = id;
		this.log = log;
	}

	/** The list answer's row: the first message with the ticket's id and viewed flag. */
	JsonObject listItem() {
		return item(messages.get(0));
	}

	/** The detail answer: {"tickets": [every message in order]}. */
	JsonObject thread() {
		JsonArray items = new JsonArray();
		messages.forEach(m -> items.add(item(m)));
		return ApiServer.json("tickets", items);
	}

	private JsonObject item(Message m) {
		return ApiServer.json("id", id, "content", m.content, "createTime", m.createTime, "viewed", viewed, "fromUser", m.fromUser);
	}
}
