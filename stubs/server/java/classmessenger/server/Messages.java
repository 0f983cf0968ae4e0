/*
 * Stand-in for the backend's message API: sending, replying (general and the older action
 * types), message logs per class member with read status, threads, removal, recipients and
 * read receipts, allowed-recipient rules, multi-class sends and scheduled/repeating messages
 * (msg events). Endpoints: sendGeneralMessage, sendMessage, send{Volunteer,Survey,Donate,Meet}Message,
 * replyToGeneralMessage, replyAllToGeneralMessage, replyTo{Volunteer,Donate,Survey,Meet}Message,
 * getAllMessagesForClassMemberByType, getMessageWithId, getAllMessagesForClassMemberWithRootId,
 * updateMessageReadStatus (also updateMsgReadStatus), removeMessage, getAllRecipientsForMessage,
 * getAllowedRecipientsForClassMember, getAllowedRecipientsForClassMemberAndMessage,
 * getRecipientList, createMultiClassMessage, createMsgEvent, createReplyAllMsgEvent,
 * updateMsgEvent, removeMsgEvent, getAllMsgEventsForClassMember, getAllRecipientsForMsgEvent.
 */
package classmessenger.server;

import classmessenger.server.Api.P;
import classmessenger.server.Store.ApiError;
import classmessenger.server.Store.Rec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Messages {
	/** Message fields a sender may set from the form params. */
	private static final String[] FIELDS = {"attachments", "items", "vpersons", "vduration", "adatetime", "response",
			"publishto", "rsvpdate", "remindfreq", "remindtime", "actionsettings", "poster", "secsfromgmt"};

	private Messages() {
	}

	static void register(Map<String, Api> a, Store st) {
		for (String n : new String[] {"sendGeneralMessage", "sendMessage", "sendVolunteerMessage", "sendSurveyMessage",
				"sendDonateMessage", "sendMeetMessage"}) {
			a.put(n, p -> Views.message(st, send(st, p), Store.id(p.s("senderid"))));
		}
		a.put("replyToGeneralMessage", p -> Views.message(st, reply(st, p, false), Store.id(p.s("senderid"))));
		a.put("replyAllToGeneralMessage", p -> Views.message(st, reply(st, p, true), Store.id(p.s("senderid"))));
		for (String n : new String[] {"replyToVolunteerMessage", "replyToDonateMessage", "replyToSurveyMessage", "replyToMeetMessage"}) {
			a.put(n, p -> Views.message(st, reply(st, p, false), Store.id(p.s("senderid"))));
		}
		a.put("getAllMessagesForClassMemberByType", p -> log(st, p));
		a.put("getMessageWithId", p -> messageWithId(st, p));
		a.put("getAllMessagesForClassMemberWithRootId", p -> thread(st, p));
		a.put("updateMessageReadStatus", p -> readStatus(st, p));
		a.put("updateMsgReadStatus", p -> readStatus(st, p));
		a.put("removeMessage", p -> removeMessage(st, p));
		a.put("getAllRecipientsForMessage", p -> recipientsForMessage(st, p));
		a.put("getAllowedRecipientsForClassMember", p -> allowed(st, st.member(p.req("classmemberid"))));
		a.put("getAllowedRecipientsForClassMemberAndMessage", p -> allowedForMessage(st, p));
		a.put("getRecipientList", p -> recipientList(st, p));
		a.put("createMultiClassMessage", p -> multiClass(st, p));
		a.put("createMsgEvent", p -> createEvent(st, p, false));
		a.put("createReplyAllMsgEvent", p -> createEvent(st, p, true));
		a.put("updateMsgEvent", p -> updateEvent(st, p));
		a.put("removeMsgEvent", p -> removeEvent(st, p));
		a.put("getAllMsgEventsForClassMember", p -> events(st, p));
		a.put("getAllRecipientsForMsgEvent", p -> eventRecipients(st, p));
	}

	// ---------------------------------------------------------------- rules

	private static boolean bit(Rec m, String field, int b) {
		return (m.i(field) & b) != 0;
	}

	/** May member from write to member to (both active, same class)? */
	static boolean mayWrite(Store st, Rec from, Rec to) {
		if (to == null || from == null || to == from) return false;
		if (to.i("classid") != from.i("classid") || !to.s("status").equals("0")) return false;
		if (st.blocks(to, from.i("classmemberid")) || st.blocks(from, to.i("classmemberid"))) return false;
		if (from.s("membertype").equals("1") || to.s("membertype").equals("1")) return true;
		Rec c = st.classes.get(from.i("classid"));
		return c != null && bit(c, "classproperties", 1) && !bit(from, "notification", 16) && !bit(to, "notification", 16);
	}

	static List<Integer> allowed(Store st, Rec from) {
		List<Integer> out = new ArrayList<>();
		for (Rec m : st.membersOfClass(from.i("classid"))) {
			if (mayWrite(st, from, m)) out.add(m.i("classmemberid"));
		}
		return out;
	}

	/** The recipients from wanted that sender may reach, minus blocked ones; none is an error. */
	static List<Integer> filter(Store st, Rec sender, List<Integer> wanted, String blocked, Rec root) {
		List<Integer> skip = Store.ids(blocked);
		List<Integer> out = new ArrayList<>();
		for (Integer id : wanted) {
			if (skip.contains(id) || out.contains(id)) continue;
			if (root != null && st.blockedThreads.contains(root.i("msgid") + "/" + id)) continue;
			if (mayWrite(st, sender, st.members.get(id))) out.add(id);
		}
		if (out.isEmpty()) throw new ApiError("no valid recipients");
		return out;
	}

	/** Sender and recipients of a thread's root. */
	static List<Integer> participants(Store st, Rec root) {
		List<Integer> out = new ArrayList<>();
		out.add(root.i("senderid"));
		for (Integer id : Store.ids(root.s("recipientids"))) {
			if (!out.contains(id)) out.add(id);
		}
		return out;
	}

	// ---------------------------------------------------------------- sending

	static Rec activeSender(Store st, P p) {
		Rec s = st.member(p.req("senderid"));
		if (!s.s("status").equals("0")) throw new ApiError("You are not an active member of this class");
		return s;
	}

	/** Creates a message from the params and delivers it to recipients (root may be null). */
	static Rec post(Store st, Rec sender, List<Integer> recipients, P p, Rec root) {
		String type = p.s("msgtype").trim();
		if (type.isEmpty() && root != null) type = root.s("msgtype");
		Rec m = st.newMessage(sender, type, p.s("msgbody"));
		for (String f : FIELDS) {
			if (p.has(f)) m.put(f, p.s(f));
		}
		if (m.s("vduration").isEmpty()) m.put("vduration", "0");
		if (m.s("remindfreq").isEmpty()) m.put("remindfreq", "0");
		String title = p.s("threadtitle").isEmpty() ? p.s("threadTitle") : p.s("threadtitle");
		if (root != null) {
			m.put("rootmsgid", root.s("msgid"));
			m.put("threadtitle", title.isEmpty() ? root.s("threadtitle") : title);
		} else if (!title.isEmpty()) {
			m.put("threadtitle", title);
		}
		if (!p.s("msgsubtype").trim().isEmpty()) m.put("msgsubtype", p.s("msgsubtype").trim());
		else if (root != null && Actions.isActionRoot(root)) m.put("msgsubtype", "4");
		m.put("blockedmembers", p.s("blockedmembers"));
		st.deliver(m, recipients);
		return m;
	}

	/** A new message (or, from a pending edit with rootmsgid, a message in that thread). */
	static Rec send(Store st, P p) {
		Rec sender = activeSender(st, p);
		Rec root = st.messages.get(Store.id(p.s("rootmsgid")));
		List<Integer> to = filter(st, sender, Store.ids(p.s("recipientids")), p.s("blockedmembers"), root);
		return post(st, sender, to, p, root);
	}

	/** Reply to msgid: to its sender (or, for one's own message, its recipients), or to all. */
	static Rec reply(Store st, P p, boolean all) {
		Rec sender = activeSender(st, p);
		Rec orig = st.msg(p.req("msgid"));
		Rec root = st.messages.get(orig.i("rootmsgid"));
		if (root == null) root = orig;
		List<Integer> wanted;
		if (all) {
			wanted = participants(st, root);
		} else if (!p.s("recipientids").trim().isEmpty()) {
			wanted = Store.ids(p.s("recipientids"));
		} else if (orig.i("senderid") != sender.i("classmemberid")) {
			wanted = new ArrayList<>(List.of(orig.i("senderid")));
		} else {
			wanted = Store.ids(orig.s("recipientids"));
		}
		wanted.remove(Integer.valueOf(sender.i("classmemberid")));
		List<Integer> to = filter(st, sender, wanted, p.s("blockedmembers"), root);
		return post(st, sender, to, p, root);
	}

	// ---------------------------------------------------------------- reading

	static List<Rec> log(Store st, P p) {
		int cm = st.member(p.req("classmemberid")).i("classmemberid");
		String type = p.s("msgtype").trim();
		List<Rec> all = new ArrayList<>();
		List<Rec> msgs = new ArrayList<>(st.messages.values());
		for (int i = msgs.size() - 1; i >= 0; i--) {
			Rec m = msgs.get(i);
			if (!st.visibleTo(m, cm)) continue;
			if (!type.isEmpty() && !type.equals("0") && !type.equals(m.s("msgtype"))) continue;
			all.add(Views.message(st, m, cm));
		}
		return Classes.page(all, p.i("startindex", 0), p.i("msgcount", 100));
	}

	/** The member's copy, with recipient type, action data and whether the root's sender blocks them. */
	static Rec messageWithId(Store st, P p) {
		Rec m = st.msg(p.req("msgid"));
		int cm = Store.id(p.s("classmemberid"));
		Rec r = Views.message(st, m, cm);
		Rec root = st.messages.get(m.i("rootmsgid"));
		if (root == null) root = m;
		boolean viewerOnly = Store.ids(root.s("publishto")).contains(cm) && root.i("senderid") != cm
				&& !Store.ids(root.s("recipientids")).contains(cm);
		r.put("recipient", new Rec().set("recipient_type", viewerOnly ? "1" : "0"));
		if (Actions.isActionRoot(root)) r.put("action", Actions.actionData(st, root));
		Rec rootSender = st.members.get(root.i("senderid"));
		boolean blocked = st.blocks(rootSender, cm) || st.blockedThreads.contains(root.i("msgid") + "/" + cm);
		r.put("requesterIsBlocked", blocked ? "true" : "false");
		return r;
	}

	/** The whole thread as member cm sees it, oldest first; the root carries the action data. */
	static List<Rec> thread(Store st, P p) {
		Rec root = st.msg(p.req("rootmsgid"));
		root = st.messages.getOrDefault(root.i("rootmsgid"), root);
		int cm = Store.id(p.s("classmemberid"));
		boolean owner = root.i("senderid") == cm || Store.ids(root.s("publishto")).contains(cm);
		List<Rec> out = new ArrayList<>();
		for (Rec m : st.messages.values()) {
			if (m.i("rootmsgid") != root.i("msgid")) continue;
			if (!(st.visibleTo(m, cm) || (owner && !"1".equals(m.s("status"))))) continue;
			Rec v = Views.message(st, m, cm);
			if (m == root && Actions.isActionRoot(root)) {
				v.put("action", Actions.actionData(st, root));
				v.put("action_participation_summary", Actions.participationCounts(st, root));
			}
			out.add(v);
		}
		return out;
	}

	static Rec readStatus(Store st, P p) {
		Rec m = st.msg(p.req("msgid"));
		int cm = st.member(p.req("classmemberid")).i("classmemberid");
		String read = p.s("readmsg").isEmpty() ? "1" : p.s("readmsg");
		if (st.deliveryOf(m.i("msgid")).containsKey(cm)) st.deliveryOf(m.i("msgid")).put(cm, read);
		else if (!st.visibleTo(m, cm)) throw new ApiError("Message not found for this member");
		return new Rec().set("msgid", m.s("msgid")).set("classmemberid", String.valueOf(cm)).set("readmsg", read);
	}

	static Rec removeMessage(Store st, P p) {
		Rec m = st.msg(p.req("msgid"));
		int cm = st.member(p.req("classmemberid")).i("classmemberid");
		if (!st.visibleTo(m, cm)) throw new ApiError("Message not found for this member");
		st.removedCopies.add(m.i("msgid") + "/" + cm);
		return new Rec().set("msgid", m.s("msgid")).set("removed", "1");
	}

	static List<Rec> recipientsForMessage(Store st, P p) {
		Rec m = st.msg(p.req("msgid"));
		List<Rec> out = new ArrayList<>();
		int viewer = Store.id(p.s("classmemberid"));
		if ("1".equals(p.s("include_sender")) && st.members.containsKey(m.i("senderid"))) {
			out.add(Views.member(st, st.members.get(m.i("senderid")), viewer));
		}
		for (Integer id : Store.ids(m.s("recipientids"))) {
			Rec r = st.members.get(id);
			if (r != null) out.add(Views.member(st, r, viewer));
		}
		return out;
	}

	static List<Integer> allowedForMessage(Store st, P p) {
		Rec me = st.member(p.req("classmemberid"));
		Rec m = st.msg(p.req("msgid"));
		Rec root = st.messages.getOrDefault(m.i("rootmsgid"), m);
		List<Integer> out = new ArrayList<>();
		if (st.blockedThreads.contains(root.i("msgid") + "/" + me.i("classmemberid"))) return out;
		for (Integer id : participants(st, root)) {
			if (mayWrite(st, me, st.members.get(id))) out.add(id);
		}
		return out;
	}

	static Rec recipientList(Store st, P p) {
		Rec m = st.msg(p.req("msgid"));
		List<Rec> read = new ArrayList<>();
		List<Rec> unread = new ArrayList<>();
		for (Map.Entry<Integer, String> e : st.deliveryOf(m.i("msgid")).entrySet()) {
			Rec r = st.members.get(e.getKey());
			if (r == null || !Store.ids(m.s("recipientids")).contains(e.getKey())) continue;
			("1".equals(e.getValue()) ? read : unread).add(Views.member(st, r, 0));
		}
		return new Rec().set("read", read).set("unread", unread);
	}

	// ---------------------------------------------------------------- multi-class

	/** Recipients of a multi-class send: category bits 4 students, 2 parents, 1 teachers/admins. */
	static List<Integer> byCategory(Store st, Rec sender, int category) {
		List<Integer> out = new ArrayList<>();
		for (Integer id : allowed(st, sender)) {
			String t = st.members.get(id).s("membertype");
			int b = t.equals("1") ? 1 : t.equals("3") ? 2 : 4;
			if ((category & b) != 0) out.add(id);
		}
		return out;
	}

	static Object multiClass(Store st, P p) {
		List<Integer> classes = Store.ids(p.req("classes"));
		List<Integer> cmids = Store.ids(p.req("classmemberids"));
		if (classes.size() != cmids.size()) throw new ApiError("classes and classmemberids do not match");
		int category = p.i("membertype", 7);
		boolean scheduled = !p.s("recurrencedatetime").trim().isEmpty();
		List<Object> made = new ArrayList<>();
		for (int i = 0; i < cmids.size(); i++) {
			Rec sender = st.member(String.valueOf(cmids.get(i)));
			if (sender.i("classid") != classes.get(i)) throw new ApiError("Class member is not in that class");
			Map<String, String> one = new HashMap<>(p.map);
			one.put("senderid", sender.s("classmemberid"));
			one.put("recipientids", Store.csv(byCategory(st, sender, category)));
			List<Integer> pub = new ArrayList<>();
			for (Integer id : Store.ids(p.s("publishto"))) {
				Rec m = st.members.get(id);
				if (m != null && m.i("classid") == sender.i("classid")) pub.add(id);
			}
			one.put("publishto", Store.csv(pub));
			P each = new P(one);
			if (scheduled) made.add(createEvent(st, each, false));
			else made.add(Views.message(st, sendAny(st, each), sender.i("classmemberid")));
		}
		return new Rec().set("messages", made);
	}

	/** Sends by message type: action types go to their create endpoint's logic. */
	static Rec sendAny(Store st, P p) {
		int type = p.i("msgtype", 1);
		if (type >= 11 && type <= 16) return Actions.create(st, p, type);
		return send(st, p);
	}

	// ---------------------------------------------------------------- msg events

	private static final String[] EVENT_FIELDS = {"msgtype", "msgsubtype", "msgid", "rootmsgid", "senderid", "msgbody",
			"threadtitle", "attachments", "recipientids", "blockedmembers", "items", "actionsettings", "publishto",
			"rsvpdate", "remindfreq", "remindtime", "adatetime", "vpersons", "vduration", "recurrencetype",
			"recurrencecount", "recurrencedatetime", "poster"};

	private static void fillEvent(Rec e, P p) {
		Map<String, String> params = new HashMap<>(p.map);
		params.remove("applicationId");
		params.remove("apiKey");
		e.put("_params", params);
		for (String f : EVENT_FIELDS) e.put(f, p.s(f));
		Date first = Store.parse(p.s("recurrencedatetime"));
		if (first == null) throw new ApiError("Missing required parameter recurrencedatetime");
		e.put("recurrencedatetime", Store.fmt(first));
		e.put("nextsenddate", Store.fmt(first));
		if (e.s("recurrencetype").isEmpty()) e.put("recurrencetype", "1");
		if (e.s("recurrencecount").isEmpty()) e.put("recurrencecount", "1");
		if (e.s("msgsubtype").isEmpty()) e.put("msgsubtype", "0");
		if (e.s("vduration").isEmpty()) e.put("vduration", "0");
		if (e.s("remindfreq").isEmpty()) e.put("remindfreq", "0");
		if (e.s("msgtype").isEmpty()) e.put("msgtype", "1");
		e.put("updatedat", Store.now());
	}

	static Rec createEvent(Store st, P p, boolean replyAll) {
		Rec sender = activeSender(st, p);
		int id = st.nextId();
		Rec e = new Rec();
		e.put("eventid", String.valueOf(id));
		fillEvent(e, p);
		e.put("senderid", sender.s("classmemberid"));
		e.put("createdat", Store.now());
		e.put("_replyall", replyAll ? "1" : "0");
		e.put("_sent", "0");
		replyAllTargets(st, e);
		st.msgEvents.put(id, e);
		return eventView(e);
	}

	/** For a reply-all event: the thread's participants the sender may write to. */
	private static void replyAllTargets(Store st, Rec e) {
		if (!"1".equals(e.s("_replyall")) || e.s("msgid").isEmpty()) return;
		Rec orig = st.msg(e.s("msgid"));
		Rec root = st.messages.getOrDefault(orig.i("rootmsgid"), orig);
		Rec sender = st.members.get(e.i("senderid"));
		List<Integer> to = new ArrayList<>();
		for (Integer id : participants(st, root)) {
			if (mayWrite(st, sender, st.members.get(id))) to.add(id);
		}
		e.put("recipientids", Store.csv(to));
	}

	static Rec updateEvent(Store st, P p) {
		Rec e = st.msgEvents.get(Store.id(p.req("eventid")));
		if (e == null) throw new ApiError("Scheduled message not found");
		@SuppressWarnings("unchecked")
		Map<String, String> merged = new HashMap<>((Map<String, String>) e.get("_params"));
		merged.putAll(p.map);
		fillEvent(e, new P(merged));
		e.put("_sent", "0");
		replyAllTargets(st, e);
		return eventView(e);
	}

	static Rec removeEvent(Store st, P p) {
		Rec e = st.msgEvents.remove(Store.id(p.req("eventid")));
		if (e == null) throw new ApiError("Scheduled message not found");
		return new Rec().set("eventid", e.s("eventid")).set("removed", "1");
	}

	static Rec eventView(Rec e) {
		Rec r = e.pub();
		r.put("msgid", r.s("msgid").isEmpty() ? "" : r.s("msgid"));
		r.put("status", "3");
		r.put("readmsg", "1");
		r.put("numofmsgInGroup", 1);
		return r;
	}

	static List<Rec> events(Store st, P p) {
		String who = p.s("classmemberid").isEmpty() ? p.s("senderid") : p.s("classmemberid");
		int cm = st.member(who).i("classmemberid");
		List<Rec> out = new ArrayList<>();
		for (Rec e : st.msgEvents.values()) {
			if (e.i("senderid") == cm) out.add(eventView(e));
		}
		out.sort((a, b) -> a.s("nextsenddate").compareTo(b.s("nextsenddate")));
		return out;
	}

	static List<Rec> eventRecipients(Store st, P p) {
		Rec e = st.msgEvents.get(Store.id(p.req("eventid")));
		if (e == null) throw new ApiError("Scheduled message not found");
		List<Rec> out = new ArrayList<>();
		for (Integer id : Store.ids(e.s("recipientids"))) {
			Rec m = st.members.get(id);
			if (m != null) out.add(Views.member(st, m, e.i("senderid")));
		}
		return out;
	}

	/** Sends one occurrence of a due event, as the endpoint that would have sent it now. */
	static void fire(Store st, Rec e) {
		@SuppressWarnings("unchecked")
		Map<String, String> params = new HashMap<>((Map<String, String>) e.get("_params"));
		params.put("senderid", e.s("senderid"));
		params.put("recipientids", e.s("recipientids"));
		P p = new P(params);
		Rec sent;
		if (!p.s("msgid").trim().isEmpty() && st.messages.containsKey(Store.id(p.s("msgid")))) {
			params.put("msgsubtype", e.s("msgsubtype").equals("0") ? "" : e.s("msgsubtype"));
			sent = reply(st, p, "1".equals(e.s("_replyall")));
		} else {
			params.remove("msgid");
			sent = sendAny(st, p);
		}
		// kept off the reply: a message with an eventid is a scheduled one to the message lists
		sent.put("_eventid", e.s("eventid"));
	}
}
