/*
 * Stand-in for the backend's Read Every Day (RED) API: createREDEvent, getAllREDEventsForClassMember,
 * getREDEventAndMessages, disableREDEvent, removeREDEvent. An event sends a type-9 message with
 * a poster from the store's poster list once, or weekly on a chosen weekday for N weeks.
 */
package classmessenger.server;

import classmessenger.server.Api.P;
import classmessenger.server.Store.ApiError;
import classmessenger.server.Store.Rec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

final class Scholastic {
	private static final Random RANDOM = new Random();

	private Scholastic() {
	}

	static void register(Map<String, Api> a, Store st) {
		a.put("createREDEvent", p -> create(st, p));
		a.put("getAllREDEventsForClassMember", p -> events(st, p));
		a.put("getREDEventAndMessages", p -> eventAndMessages(st, p));
		a.put("disableREDEvent", p -> disable(st, p));
		a.put("removeREDEvent", p -> remove(st, p));
	}

	/** Sends due RED occurrences; an event that sent its last one is completed (status 2). */
	static void tick(Store st) {
		Date now = new Date();
		for (Rec e : new ArrayList<>(st.redEvents.values())) {
			if (!e.s("status").equals("0")) continue;
			Date next = Store.parse(e.s("nextsenddate"));
			if (next == null || next.after(now)) continue;
			fire(st, e);
		}
	}

	static Rec create(Store st, P p) {
		Rec sender = Messages.activeSender(st, p);
		List<Integer> to = Messages.filter(st, sender, Store.ids(p.s("recipientids")), "", null);
		int type = p.i("recurrencetype", 1);
		if (type < 1 || type > 6) throw new ApiError("Invalid recurrencetype");
		int id = st.nextId();
		String now = Store.now();
		Rec e = new Rec();
		e.set("eventid", String.valueOf(id)).set("rootmsgid", "").set("msgbody", p.s("msgbody"))
				.set("recipients", Store.csv(to)).set("msgtype", "9").set("status", "0")
				.set("recurrencetype", String.valueOf(type))
				.set("recurrencecount", type == 1 ? "1" : String.valueOf(Math.max(1, p.i("recurrencecount", 1))))
				.set("poster", p.s("poster")).set("sentcount", "0").set("origsenddate", now)
				.set("nextsenddate", Store.fmt(firstSend(type))).set("senderid", sender.s("classmemberid"))
				.set("createdat", now).set("updatedat", now).set("_attachments", p.s("attachments"))
				.set("_secsfromgmt", p.s("secsfromgmt"));
		st.redEvents.put(id, e);
		tick(st);
		return e.pub();
	}

	/** Now for a one-time event; else the next Monday..Friday (codes 2..6), today included. */
	static Date firstSend(int type) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		if (type == 1) return c.getTime();
		int want = Calendar.MONDAY + (type - 2);
		while (c.get(Calendar.DAY_OF_WEEK) != want) c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	static void fire(Store st, Rec e) {
		Rec sender = st.members.get(e.i("senderid"));
		if (sender == null) {
			e.put("status", "1");
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("msgtype", "9");
		params.put("msgbody", e.s("msgbody"));
		params.put("poster", e.s("poster"));
		params.put("secsfromgmt", e.s("_secsfromgmt"));
		String attachment = e.s("_attachments");
		int idx = e.i("poster");
		if (idx == -2 && !st.redPosters.isEmpty()) idx = 1 + RANDOM.nextInt(st.redPosters.size());
		if (idx >= 1 && idx <= st.redPosters.size()) {
			attachment = "assets/scholastic/" + st.redPosters.get(idx - 1).s("document");
			params.put("poster", String.valueOf(idx));
		}
		params.put("attachments", attachment);
		Rec root = st.messages.get(Store.id(e.s("rootmsgid")));
		List<Integer> to = new ArrayList<>();
		for (Integer id : Store.ids(e.s("recipients"))) {
			if (Messages.mayWrite(st, sender, st.members.get(id))) to.add(id);
		}
		Rec m = Messages.post(st, sender, to, new P(params), root);
		// kept off the reply: a message with an eventid is a scheduled one to the message lists
		m.put("_eventid", e.s("eventid"));
		if (root == null) e.put("rootmsgid", m.s("msgid"));
		int sent = e.i("sentcount") + 1;
		e.put("sentcount", String.valueOf(sent));
		e.put("updatedat", Store.now());
		if (sent >= e.i("recurrencecount")) {
			e.put("status", "2");
		} else {
			Date next = Store.parse(e.s("nextsenddate"));
			e.put("nextsenddate", Store.fmt(new Date(next.getTime() + 7L * 24 * 3600 * 1000)));
		}
	}

	static Rec event(Store st, String id) {
		Rec e = st.redEvents.get(Store.id(id));
		if (e == null) throw new ApiError("Event not found");
		return e;
	}

	static List<Rec> events(Store st, P p) {
		int cm = st.member(p.req("classmemberid")).i("classmemberid");
		List<Rec> all = new ArrayList<>();
		List<Rec> list = new ArrayList<>(st.redEvents.values());
		for (int i = list.size() - 1; i >= 0; i--) {
			Rec e = list.get(i);
			if (e.i("senderid") == cm || Store.ids(e.s("recipients")).contains(cm)) all.add(e.pub());
		}
		return Classes.page(all, p.i("startindex", 0), p.i("msgcount", 100));
	}

	static Rec eventAndMessages(Store st, P p) {
		Rec e = event(st, p.req("eventid"));
		List<Rec> msgs = new ArrayList<>();
		for (Rec m : st.messages.values()) {
			if (m.s("_eventid").equals(e.s("eventid"))) msgs.add(Views.message(st, m, e.i("senderid")));
		}
		return new Rec().set("event", e.pub()).set("messages", msgs).set("cmevent", e.pub()).set("event_msgs", msgs);
	}

	static Rec disable(Store st, P p) {
		Rec e = event(st, p.req("eventid"));
		if (e.s("status").equals("0")) e.put("status", "1");
		e.put("updatedat", Store.now());
		return e.pub();
	}

	static Rec remove(Store st, P p) {
		Rec e = st.redEvents.remove(Store.id(p.req("eventid")));
		if (e == null) throw new ApiError("Event not found");
		return new Rec().set("eventid", e.s("eventid")).set("removed", "1");
	}
}
