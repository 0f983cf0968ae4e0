/*
 * Stand-in for the app backend's database: every record the API reads and writes, kept in
 * memory (users, logins, classes and staffrooms, members, messages and their per-member read
 * state, scheduled message events, Read Every Day events, blocks, S3 objects, poster lists).
 * Records are ordered maps whose keys are the JSON field names the app reads; keys starting
 * with '_' are internal and never sent.
 */
package classmessenger.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class Store {

	/** One record; values are kept as strings unless a field needs another JSON type. */
	static final class Rec extends LinkedHashMap<String, Object> {
		String s(String k) {
			Object v = get(k);
			return v == null ? "" : v.toString();
		}

		int i(String k) {
			try {
				return Integer.parseInt(s(k).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		Rec set(String k, Object v) {
			put(k, v);
			return this;
		}

		/** A copy without the internal '_' keys, for sending. */
		Rec pub() {
			Rec r = new Rec();
			for (Map.Entry<String, Object> e : entrySet()) {
				if (!e.getKey().startsWith("_")) r.put(e.getKey(), e.getValue());
			}
			return r;
		}
	}

	/** Thrown by handlers; the API answers HTTP 200 {"error": message, ...extra}. */
	static final class ApiError extends RuntimeException {
		final Rec extra = new Rec();

		ApiError(String msg) {
			super(msg);
		}

		ApiError with(String k, Object v) {
			extra.put(k, v);
			return this;
		}
	}

	private int seq = 100;
	final Map<Integer, Rec> users = new LinkedHashMap<>();
	final Map<Integer, Rec> classes = new LinkedHashMap<>();
	final Map<Integer, Rec> members = new LinkedHashMap<>();
	final Map<Integer, Rec> messages = new LinkedHashMap<>();
	/** Scheduled/repeating messages (createMsgEvent), as Message-shaped records. */
	final Map<Integer, Rec> msgEvents = new LinkedHashMap<>();
	/** Read Every Day events (CMEvent-shaped records). */
	final Map<Integer, Rec> redEvents = new LinkedHashMap<>();
	/** msgid -> (recipient classmemberid -> readmsg "0"/"1"). */
	final Map<Integer, Map<Integer, String>> delivery = new HashMap<>();
	/** "msgid/cmid" of copies a member removed from their log. */
	final Set<String> removedCopies = new HashSet<>();
	/** "rootmsgid/cmid" of threads a member blocked. */
	final Set<String> blockedThreads = new HashSet<>();
	/** S3 objects by key (e.g. production/x.jpg) and their content types. */
	final Map<String, byte[]> objects = new HashMap<>();
	final Map<String, String> objectTypes = new HashMap<>();
	/** Issued S3 key pairs: access key id -> userid. */
	final Map<String, Integer> s3Keys = new HashMap<>();
	/** Password-reset requests: email -> token. */
	final Map<String, String> resetTokens = new HashMap<>();
	/** Splash messages (message, splashid, link, _active). */
	final List<Rec> splashes = new ArrayList<>();
	/** The app settings the login reply carries: the oldest supported and the newest app version, the review prompt. */
	String androidVersionMin = "0";
	String androidVersionCurrent = "0";
	boolean promptForReview = false;
	/** OnTrack items (OnTrack-shaped records with their members); the separate OnTrack app makes them, not this API. */
	final List<Rec> onTracks = new ArrayList<>();
	/** Poster catalogues served as assets/scholastic/redposters.json and resources.json. */
	final List<Rec> redPosters = new ArrayList<>();
	final List<Rec> resources = new ArrayList<>();

	Store() {
		poster(redPosters, "Reading Champion", "A poster for readers who read every day.", "red-reading-champion.pdf");
		poster(redPosters, "Book Explorer", "Explore a new book each week.", "red-book-explorer.pdf");
		poster(redPosters, "Twenty Minutes a Day", "Read for twenty minutes every day.", "red-twenty-minutes.pdf");
		poster(resources, "Reading Log", "A printable log to track daily reading.", "resource-reading-log.pdf");
		poster(resources, "Book Report Guide", "Questions to guide a book report.", "resource-book-report.pdf");
	}

	private static void poster(List<Rec> list, String title, String desc, String doc) {
		list.add(new Rec().set("title", title).set("description", desc).set("document", doc));
	}

	synchronized int nextId() {
		return ++seq;
	}

	// ---------------------------------------------------------------- time

	static final String FMT = "yyyy-MM-dd HH:mm:ss";

	static String now() {
		return fmt(new Date());
	}

	static String fmt(Date d) {
		SimpleDateFormat f = new SimpleDateFormat(FMT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/** Parses a UTC "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" value; null when empty or malformed. */
	static Date parse(String s) {
		if (s == null || s.trim().isEmpty()) return null;
		String t = s.trim();
		try {
			SimpleDateFormat f = new SimpleDateFormat(t.length() > 10 ? FMT : "yyyy-MM-dd");
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(t);
		} catch (ParseException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- lookups

	static int id(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static List<Integer> ids(String csv) {
		List<Integer> out = new ArrayList<>();
		if (csv == null) return out;
		for (String p : csv.split(",")) {
			int i = id(p);
			if (i > 0 && !out.contains(i)) out.add(i);
		}
		return out;
	}

	static String csv(Iterable<Integer> ids) {
		StringBuilder sb = new StringBuilder();
		for (Integer i : ids) {
			if (sb.length() > 0) sb.append(',');
			sb.append(i);
		}
		return sb.toString();
	}

	Rec user(String id) {
		Rec u = users.get(id(id));
		if (u == null) throw new ApiError("User not found");
		return u;
	}

	Rec cls(String id) {
		Rec c = classes.get(id(id));
		if (c == null || "1".equals(c.s("_deleted"))) throw new ApiError("Class not found");
		return c;
	}

	Rec member(String id) {
		Rec m = members.get(id(id));
		if (m == null) throw new ApiError("Class member not found");
		return m;
	}

	Rec msg(String id) {
		Rec m = messages.get(id(id));
		if (m == null) throw new ApiError("Message not found");
		return m;
	}

	Rec userByName(String username) {
		for (Rec u : users.values()) {
			if (u.s("username").equalsIgnoreCase(username.trim())) return u;
		}
		return null;
	}

	Rec userByEmail(String email) {
		if (email == null || email.trim().isEmpty()) return null;
		for (Rec u : users.values()) {
			if (u.s("email").equalsIgnoreCase(email.trim())) return u;
		}
		return null;
	}

	List<Rec> membersOfClass(int classid) {
		List<Rec> out = new ArrayList<>();
		for (Rec m : members.values()) {
			if (m.i("classid") == classid) out.add(m);
		}
		return out;
	}

	List<Rec> membershipsOfUser(int userid) {
		List<Rec> out = new ArrayList<>();
		for (Rec m : members.values()) {
			Rec c = classes.get(m.i("classid"));
			if (m.i("userid") == userid && c != null && !"1".equals(c.s("_deleted"))) out.add(m);
		}
		return out;
	}

	/** true when member a has member b in its block list. */
	boolean blocks(Rec a, int b) {
		return a != null && ids(a.s("blockedmembers")).contains(b);
	}

	String ageCategory(Rec u) {
		Date b = parse(u.s("birthdate"));
		if (b == null) return "adult";
		long years = (System.currentTimeMillis() - b.getTime()) / (365L * 24 * 3600 * 1000);
		return years < 13 ? "minor" : "adult";
	}

	// ---------------------------------------------------------------- messages

	/** Adds cmids to a message's recipients with unread status. */
	void deliver(Rec msg, List<Integer> cmids) {
		Map<Integer, String> d = delivery.computeIfAbsent(msg.i("msgid"), k -> new LinkedHashMap<>());
		List<Integer> all = ids(msg.s("recipientids"));
		for (Integer c : cmids) {
			if (c == msg.i("senderid")) continue;
			d.put(c, "0");
			removedCopies.remove(msg.i("msgid") + "/" + c);
			if (!all.contains(c)) all.add(c);
		}
		msg.put("recipientids", csv(all));
	}

	Map<Integer, String> deliveryOf(int msgid) {
		return delivery.computeIfAbsent(msgid, k -> new LinkedHashMap<>());
	}

	/** true when the member sent or received the message and has not removed it. */
	boolean visibleTo(Rec msg, int cmid) {
		if (removedCopies.contains(msg.i("msgid") + "/" + cmid)) return false;
		if ("1".equals(msg.s("status"))) return false;
		if (msg.i("senderid") == cmid || deliveryOf(msg.i("msgid")).containsKey(cmid)) return true;
		return "1".equals(msg.s("msgsubtype")) && ids(msg.s("publishto")).contains(cmid);
	}

	int unreadFor(int cmid) {
		int n = 0;
		for (Rec m : messages.values()) {
			if ("0".equals(deliveryOf(m.i("msgid")).get(cmid)) && visibleTo(m, cmid)) n++;
		}
		return n;
	}

	/** A new message record with the common fields filled. */
	Rec newMessage(Rec sender, String msgtype, String body) {
		int id = nextId();
		String now = now();
		Rec m = new Rec();
		m.set("msgid", String.valueOf(id)).set("msgtype", msgtype.isEmpty() ? "1" : msgtype).set("msgsubtype", "0")
				.set("rootmsgid", String.valueOf(id)).set("senderid", sender.s("classmemberid"))
				.set("sendername", sender.s("fullname")).set("threadtitle", body).set("msgbody", body)
				.set("attachments", "").set("items", "").set("status", "0").set("recipientids", "")
				.set("blockedmembers", "").set("publishto", "").set("rsvpdate", "").set("remindfreq", "0")
				.set("remindtime", "").set("actionsettings", "").set("response", "0").set("vpersons", "")
				.set("vduration", "0").set("adatetime", "").set("eventid", "").set("poster", "")
				.set("retaincnt", "0").set("createdat", now).set("updatedat", now)
				.set("_classid", sender.s("classid"));
		messages.put(id, m);
		return m;
	}
}
