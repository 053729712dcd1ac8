// Stand-in of the VPN provider's API server for tests and local runs: an account and its tickets.
package apistub;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** In-memory account. Public fields so tests can read or change them (e.g. timeoutSeconds). */
public final class Account {
	public final long id;
	public final String username;
	public final String password;
	public final String fallbackUsername;
	public final String fallbackPassword;
	/** The auth token that registration issued. */
	public String token = "";
	public String signInUsername = "";
	public String signInPassword = "";
	public int loginType;
	public int vipType;
	public long vipExpireTime;
	public String displayName = "";
	public boolean signedIn;
	public boolean recoverRequired;
	public int timeoutSeconds;
	public final List<Ticket> tickets = new ArrayList<>();
	/** Purchase tokens already granted, so a purchase is not counted twice. */
	final Set<String> purchaseTokens = new HashSet<>();

	Account(long id, String username, String password, String fallbackUsername, String fallbackPassword) {
		this.id = id;
		this.username = username;
		this.password = password;
		this.fallbackUsername = fallbackUsername;
		this.fallbackPassword = fallbackPassword;
	}

	public boolean isVipExpired() {
		return vipType > 0 && vipExpireTime < System.currentTimeMillis();
	}

	/** Makes the account VIP (vipType 1) until the given epoch ms; a past time makes it an expired VIP. */
	public void setVip(long expireTime) {
		vipType = 1;
		vipExpireTime = expireTime;
	}

	/** Extends VIP by the given number of days from now or from the current expiry, whichever is later. */
	void addVipDays(int days) {
		long base = Math.max(System.currentTimeMillis(), vipType > 0 ? vipExpireTime : 0);
		setVip(base + days * 86_400_000L);
	}

	Ticket ticket(int ticketId) {
		return tickets.stream().filter(t -> t.id == ticketId).findFirst().orElse(null);
	}

	public JsonObject toJson() {
		String expireText = vipType > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(vipExpireTime)) : "";
		return ApiServer.json("id", id, "username", username, "password", password, "signInUsername", signInUsername,
				"signInPassword", signInPassword, "loginType", loginType, "vipType", vipType, "vipExpireTime", vipExpireTime,
				"vipExpireText", expireText, "displayName", displayName, "signedIn", signedIn, "recoverRequired", recoverRequired,
				"timeoutSeconds", timeoutSeconds, "fallbackUsername", fallbackUsername, "fallbackPassword", fallbackPassword);
	}
}
