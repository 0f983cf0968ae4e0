/*
 * Stand-in for the backend's action-message API (types 11 donate, 12 meet individually,
 * 13 meet group, 14 volunteer, 15 survey, 16 order form): creating, editing and cancelling
 * actions, RSVP and publish-to settings, member responses (one active per member) and the
 * summaries and participation lists computed from them.
 * Response items it reads: donate/order {"items":[{"q":n[,"d"]}|{}],"custom":[{"i","q"[,"p"][,"d"]}]};
 * volunteer {"items":[{"q":n}|{}]}; survey [{"q":question index,"a":choice index}] (or a plain
 * array of choice indexes); meet group {"a":"Yes"|"No"|"Maybe"}; meet individually a slot
 * {"starttimeepoch","starttimeutc","length","classmemberid"} or {"nonework":"1"} / {"nomeet":"1"}.
 * Summaries it writes: donate {"items":[{"q"}],"custom":[{"i","q","senderid"}]}; order
 * {"items":[{"c"}],"custom":[{"i","p","q","d","senderid"}]}; volunteer {"items":[{"q"}]}; survey
 * [{"q","a":[{"a","s"}]}]; meet group {"items":[{"a":"Yes","c"},{"a":"No","c"},{"a":"Maybe","c"}]};
 * meet individually {"meetings":[{"starttimeepoch","starttimeutc","length","classmemberid","msgid"}],
 * "nonework":[cmid],"nomeet":[cmid]}.
 */
package classmessenger.server;

import classmessenger.server.Api.P;
import classmessenger.server.Store.ApiError;
import classmessenger.server.Store.Rec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Actions {
	static final String[] GROUP_CHOICES = {"Yes", "No", "Maybe"};

	private Actions() {
	}

	static void register(Map<String, Api> a, Store st) {
		a.put("createDonateAction", p -> view(st, create(st, p, 11), p));
		a.put("createMWMIndivAction", p -> view(st, create(st, p, 12), p));
		a.put("createMWMGroupAction", p -> view(st, create(st, p, 13), p));
		a.put("createVolunteerAction", p -> view(st, create(st, p, 14), p));
		a.put("createSurveyAction", p -> view(st, create(st, p, 15), p));
		a.put("createOrderAction", p -> view(st, create(st, p, 16), p));
		for (String n : new String[] {"Donate", "MWMIndiv", "MWMGroup", "Volunteer", "Survey", "Order"}) {
			a.put("respondTo" + n + "Action", p -> view(st, respond(st, p), p));
			a.put("cancel" + n + "Response", p -> cancelResponse(st, p));
			if (!n.equals("MWMIndiv")) a.put("update" + n + "Action", p -> update(st, p));
		}
		a.put("updateActionRSVP", p -> updateRsvp(st, p));
		a.put("updateActionPublishTo", p -> updatePublishTo(st, p));
		a.put("cancelAction", p -> cancelAction(st, p));
		a.put("getActionParticipationByType", p -> participation(st, p));
		a.put("replyToActionMessageWithRecipientIds", p -> followUp(st, p));
		a.put("sendActionToNewRecipients", p -> newRecipients(st, p));
		a.put("getOrderRespondantsForItem", p -> respondentsForItem(st, p));
		a.put("getSurveyRespondentsForQuestionAndAnswer", p -> surveyRespondents(st, p));
		a.put("getMWMIndivRespondantsForSpecialType", p -> specialRespondents(st, p));
		a.put("fetchMWMIndivAvailableClassmembers", p -> availableForAssign(st, p));
		a.put("addMWMIndivTimeslots", p -> addSlots(st, p));
		a.put("removeMWMIndivTimeslot", p -> removeSlot(st, p));
	}

	private static Rec view(Store st, Rec m, P p) {
		return Views.message(st, m, Store.id(p.s("senderid")));
	}

	static boolean isActionRoot(Rec m) {
		int t = m.i("msgtype");
		return t >= 11 && t <= 16 && m.s("msgsubtype").equals("1");
	}

	static Rec rootOf(Store st, String msgid) {
		Rec m = st.msg(msgid);
		Rec root = st.messages.getOrDefault(m.i("rootmsgid"), m);
		if (!isActionRoot(root)) throw new ApiError("Message is not an action message");
		return root;
	}

	/** The member a response counts for (a proxy response counts for the assigned member). */
	static int responder(Rec r) {
		return r.s("_for").isEmpty() ? r.i("senderid") : r.i("_for");
	}

	/** The active responses in a thread (subtype 2 or 5, status 0), oldest first. */
	static List<Rec> responses(Store st, Rec root) {
		List<Rec> out = new ArrayList<>();
		for (Rec m : st.messages.values()) {
			if (m.i("rootmsgid") == root.i("msgid") && m != root && m.s("status").equals("0")
					&& (m.s("msgsubtype").equals("2") || m.s("msgsubtype").equals("5"))) out.add(m);
		}
		return out;
	}

	// ---------------------------------------------------------------- JSON helpers

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o, String key) {
		if (o instanceof Map) o = ((Map<String, Object>) o).get(key);
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	static String str(Object o, String key) {
		if (!(o instanceof Map)) return "";
		Object v = ((Map<String, Object>) o).get(key);
		if (v == null) return "";
		if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
		return v.toString();
	}

	static int num(Object o, String key) {
		return toInt(str(o, key));
	}

	static int toInt(Object v) {
		try {
			return (int) Double.parseDouble(v == null ? "" : v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- summaries

	static String summary(Store st, Rec root) {
		return Json.write(summaryValue(st, root, null, null));
	}

	/** The summary; when extra is given it replaces the active response of member "who". */
	static Object summaryValue(Store st, Rec root, Integer who, Object extra) {
		List<Object> resp = new ArrayList<>();
		List<Integer> senders = new ArrayList<>();
		List<String> msgids = new ArrayList<>();
		for (Rec r : responses(st, root)) {
			if (who != null && responder(r) == who) continue;
			resp.add(Json.tryParse(r.s("items")));
			senders.add(responder(r));
			msgids.add(r.s("msgid"));
		}
		if (who != null) {
			resp.add(extra);
			senders.add(who);
			msgids.add("");
		}
		Object defs = Json.tryParse(root.s("items"));
		switch (root.i("msgtype")) {
			case 11:
			case 16: {
				boolean order = root.i("msgtype") == 16;
				List<Object> items = new ArrayList<>();
				int n = list(defs, null).size();
				for (int i = 0; i < n; i++) {
					int q = 0;
					for (Object r : resp) {
						List<Object> ri = list(r, "items");
						if (i < ri.size()) q += num(ri.get(i), "q");
					}
					items.add(new Rec().set(order ? "c" : "q", q));
				}
				List<Object> custom = new ArrayList<>();
				for (int k = 0; k < resp.size(); k++) {
					for (Object c : list(resp.get(k), "custom")) {
						Rec e = new Rec().set("i", str(c, "i")).set("q", String.valueOf(num(c, "q")));
						if (order) e.set("p", str(c, "p")).set("d", str(c, "d"));
						custom.add(e.set("senderid", String.valueOf(senders.get(k))));
					}
				}
				return new Rec().set("items", items).set("custom", custom);
			}
			case 14: {
				List<Object> items = new ArrayList<>();
				int n = list(defs, null).size();
				for (int i = 0; i < n; i++) {
					int q = 0;
					for (Object r : resp) {
						List<Object> ri = list(r, "items");
						if (i < ri.size()) q += num(ri.get(i), "q");
					}
					items.add(new Rec().set("q", q));
				}
				return new Rec().set("items", items);
			}
			case 15: {
				List<Object> out = new ArrayList<>();
				List<Object> qs = list(defs, null);
				for (int qi = 0; qi < qs.size(); qi++) {
					List<Object> choices = list(qs.get(qi), "a");
					List<Object> counts = new ArrayList<>();
					for (int ci = 0; ci < choices.size(); ci++) {
						int s = 0;
						for (Object r : resp) {
							if (Integer.valueOf(ci).equals(surveyAnswers(r).get(qi))) s++;
						}
						counts.add(new Rec().set("a", String.valueOf(choices.get(ci))).set("s", String.valueOf(s)));
					}
					out.add(new Rec().set("q", str(qs.get(qi), "q")).set("a", counts));
				}
				return out;
			}
			case 13: {
				List<Object> items = new ArrayList<>();
				for (int i = 0; i < GROUP_CHOICES.length; i++) {
					int c = 0;
					for (Object r : resp) {
						if (groupAnswer(r) == i) c++;
					}
					items.add(new Rec().set("a", GROUP_CHOICES[i]).set("c", c));
				}
				return new Rec().set("items", items);
			}
			case 12: {
				List<Object> meetings = new ArrayList<>();
				for (Object slot : list(defs, "meetings")) {
					String taken = "";
					String msgid = "";
					for (int k = 0; k < resp.size(); k++) {
						if (!slotKey(slot).isEmpty() && slotKey(resp.get(k)).equals(slotKey(slot))) {
							taken = String.valueOf(senders.get(k));
							msgid = msgids.get(k);
						}
					}
					meetings.add(new Rec().set("starttimeepoch", str(slot, "starttimeepoch"))
							.set("starttimeutc", str(slot, "starttimeutc")).set("length", str(slot, "length"))
							.set("classmemberid", taken).set("msgid", msgid));
				}
				List<Object> none = new ArrayList<>();
				List<Object> nomeet = new ArrayList<>();
				for (int k = 0; k < resp.size(); k++) {
					String kind = indivKind(resp.get(k));
					if (kind.equals("nonework")) none.add(String.valueOf(senders.get(k)));
					if (kind.equals("nomeet")) nomeet.add(String.valueOf(senders.get(k)));
				}
				return new Rec().set("meetings", meetings).set("nonework", none).set("nomeet", nomeet);
			}
			default:
				return new Rec();
		}
	}

	/** Survey response: question index -> choice index. */
	@SuppressWarnings("unchecked")
	static Map<Integer, Integer> surveyAnswers(Object r) {
		Map<Integer, Integer> out = new HashMap<>();
		if (r instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) r).entrySet()) {
				if (e.getKey().matches("\\d+")) out.put(Integer.parseInt(e.getKey()), toInt(e.getValue()));
			}
			r = list(r, "answers");
		}
		List<Object> l = list(r, null);
		for (int i = 0; i < l.size(); i++) {
			Object e = l.get(i);
			if (e instanceof Map) {
				String q = str(e, "q");
				String a = str(e, "a");
				if (!a.isEmpty()) out.put(q.isEmpty() ? i : toInt(q), toInt(a));
			} else if (e != null && !e.toString().isEmpty() && toInt(e) >= 0) {
				out.put(i, toInt(e));
			}
		}
		return out;
	}

	/** Meet-group answer index (0 Yes, 1 No, 2 Maybe), -1 if none. */
	@SuppressWarnings("unchecked")
	static int groupAnswer(Object r) {
		List<Object> values = new ArrayList<>();
		if (r instanceof Map) values.addAll(((Map<String, Object>) r).values());
		else if (r != null) values.add(r);
		for (Object v : values) {
			for (int i = 0; i < GROUP_CHOICES.length; i++) {
				if (GROUP_CHOICES[i].equalsIgnoreCase(String.valueOf(v))) return i;
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	static String indivKind(Object r) {
		if (!(r instanceof Map)) return "";
		for (Map.Entry<String, Object> e : ((Map<String, Object>) r).entrySet()) {
			String k = e.getKey().toLowerCase();
			String v = String.valueOf(e.getValue()).toLowerCase();
			boolean on = v.equals("1") || v.equals("true");
			if ((k.contains("nonework") || k.contains("none_work")) && on) return "nonework";
			if ((k.contains("nomeet") || k.contains("dontneed") || k.contains("no_meet")) && on) return "nomeet";
			if (k.equals("type") && (v.equals("nonework") || v.equals("nomeet"))) return v;
		}
		return slotKey(r).isEmpty() ? "" : "slot";
	}

	/** The slot a definition or response names: its start time (epoch seconds, else UTC text). */
	@SuppressWarnings("unchecked")
	static String slotKey(Object o) {
		if (o instanceof Map && ((Map<String, Object>) o).get("meeting") instanceof Map) o = ((Map<String, Object>) o).get("meeting");
		String e = str(o, "starttimeepoch");
		if (!e.isEmpty()) return String.valueOf(toInt(e) / 60);
		Object d = Store.parse(str(o, "starttimeutc"));
		return d == null ? "" : String.valueOf(((java.util.Date) d).getTime() / 60000);
	}

	static Rec actionData(Store st, Rec root) {
		return new Rec().set("publishto", root.s("publishto")).set("summary", summary(st, root))
				.set("rsvpdate", root.s("rsvpdate")).set("remindfreq", root.s("remindfreq"))
				.set("remindtime", root.s("remindtime")).set("items", root.s("items"))
				.set("settings", root.s("actionsettings")).set("status", root.s("status"));
	}

	// ---------------------------------------------------------------- participation

	static Map<String, List<Integer>> groups(Store st, Rec root) {
		List<Integer> recipients = Store.ids(root.s("recipientids"));
		List<Integer> responded = new ArrayList<>();
		for (Rec r : responses(st, root)) {
			if (recipients.contains(responder(r)) && !responded.contains(responder(r))) responded.add(responder(r));
		}
		List<Integer> not = new ArrayList<>();
		for (Integer id : recipients) {
			if (!responded.contains(id)) not.add(id);
		}
		List<Integer> never = new ArrayList<>();
		Rec sender = st.members.get(root.i("senderid"));
		for (Rec m : st.membersOfClass(sender == null ? -1 : sender.i("classid"))) {
			int id = m.i("classmemberid");
			if (m.s("status").equals("0") && id != root.i("senderid") && !recipients.contains(id)) never.add(id);
		}
		Map<String, List<Integer>> g = new LinkedHashMap<>();
		g.put("responded", responded);
		g.put("notResponded", not);
		g.put("notSent", never);
		return g;
	}

	static Rec participationCounts(Store st, Rec root) {
		Rec r = new Rec();
		for (Map.Entry<String, List<Integer>> e : groups(st, root).entrySet()) r.put(e.getKey(), String.valueOf(e.getValue().size()));
		return r;
	}

	static List<Rec> participation(Store st, P p) {
		Rec root = rootOf(st, p.req("rootmsgid"));
		String key = new String[] {"", "responded", "notResponded", "notSent"}[Math.max(0, Math.min(3, p.i("participationType", 0)))];
		if (key.isEmpty()) throw new ApiError("Invalid participationType");
		return memberList(st, groups(st, root).get(key), Store.id(p.s("classmemberid")));
	}

	static List<Rec> memberList(Store st, List<Integer> ids, int viewer) {
		List<Rec> out = new ArrayList<>();
		for (Integer id : ids) {
			Rec m = st.members.get(id);
			if (m != null) out.add(Views.member(st, m, viewer));
		}
		return out;
	}

	// ---------------------------------------------------------------- create / update

	static Rec create(Store st, P p, int type) {
		Rec sender = Messages.activeSender(st, p);
		Map<String, String> params = new HashMap<>(p.map);
		params.put("msgtype", String.valueOf(type));
		params.put("msgsubtype", "1");
		P q = new P(params);
		if (type != 13 && Json.tryParse(q.s("items")) == null) throw new ApiError("Missing required parameter items");
		List<Integer> to = Messages.filter(st, sender, Store.ids(q.s("recipientids")), q.s("blockedmembers"), null);
		Rec m = Messages.post(st, sender, to, q, null);
		List<Integer> pub = new ArrayList<>();
		for (Integer id : Store.ids(q.s("publishto"))) {
			Rec pm = st.members.get(id);
			if (pm != null && pm.i("classid") == sender.i("classid")) pub.add(id);
		}
		m.put("publishto", Store.csv(pub));
		return m;
	}

	static Rec update(Store st, P p) {
		Rec root = rootOf(st, p.req("msgid"));
		if (root.s("status").equals("2")) throw new ApiError("This action has been cancelled");
		if (p.has("msgbody")) root.put("msgbody", p.s("msgbody"));
		if (p.has("items")) {
			if (Json.tryParse(p.s("items")) == null) throw new ApiError("Invalid items");
			root.put("items", p.s("items"));
		}
		if (p.has("actionsettings")) root.put("actionsettings", p.s("actionsettings"));
		root.put("updatedat", Store.now());
		// an edited action asks everyone anew (the app warns that editing cancels the responses)
		for (Rec r : responses(st, root)) r.put("status", "2");
		for (Map.Entry<Integer, String> e : st.deliveryOf(root.i("msgid")).entrySet()) e.setValue("0");
		return Views.message(st, root, root.i("senderid"));
	}

	static Rec updateRsvp(Store st, P p) {
		Rec root = rootOf(st, p.req("msgid"));
		root.put("rsvpdate", p.s("rsvpdate"));
		root.put("remindfreq", p.s("remindfreq").isEmpty() ? "0" : p.s("remindfreq"));
		root.put("remindtime", p.s("remindtime"));
		root.put("updatedat", Store.now());
		return actionData(st, root);
	}

	static Rec updatePublishTo(Store st, P p) {
		Rec root = rootOf(st, p.req("msgid"));
		Rec sender = st.members.get(root.i("senderid"));
		List<Integer> pub = new ArrayList<>();
		for (Integer id : Store.ids(p.s("publishto"))) {
			Rec m = st.members.get(id);
			if (m != null && sender != null && m.i("classid") == sender.i("classid")) pub.add(id);
		}
		root.put("publishto", Store.csv(pub));
		root.put("updatedat", Store.now());
		return actionData(st, root);
	}

	static Rec cancelAction(Store st, P p) {
		Rec root = rootOf(st, p.req("msgid"));
		root.put("status", "2");
		root.put("updatedat", Store.now());
		if ("true".equals(p.s("notify"))) {
			for (Map.Entry<Integer, String> e : st.deliveryOf(root.i("msgid")).entrySet()) e.setValue("0");
		}
		return new Rec().set("msgid", root.s("msgid")).set("status", "2");
	}

	static Rec followUp(Store st, P p) {
		Rec root = rootOf(st, p.req("msgid"));
		Rec sender = Messages.activeSender(st, p);
		List<Integer> to = Messages.filter(st, sender, Store.ids(p.req("recipientids")), "", root);
		Map<String, String> params = new HashMap<>(p.map);
		params.put("msgtype", root.s("msgtype"));
		params.put("msgsubtype", "4");
		Rec m = Messages.post(st, sender, to, new P(params), root);
		return Views.message(st, m, sender.i("classmemberid"));
	}

	static Rec newRecipients(Store st, P p) {
		Rec root = rootOf(st, p.req("msgid"));
		Rec sender = st.members.get(root.i("senderid"));
		List<Integer> to = Messages.filter(st, sender, Store.ids(p.req("recipientids")), "", root);
		st.deliver(root, to);
		if (!p.s("msgbody").trim().isEmpty()) root.put("_resendnote", p.s("msgbody"));
		return new Rec().set("msgid", root.s("msgid")).set("recipientids", root.s("recipientids"));
	}

	// ---------------------------------------------------------------- responses

	static Rec respond(Store st, P p) {
		Rec sender = Messages.activeSender(st, p);
		Rec root = rootOf(st, p.req("msgid"));
		if (root.s("status").equals("2")) throw new ApiError("This action has been cancelled");
		int me = sender.i("classmemberid");
		String target = p.s("assign").isEmpty() ? p.s("reassign") : p.s("assign");
		boolean proxy = !target.trim().isEmpty();
		if (proxy && root.i("senderid") != me) throw new ApiError("Only the sender of this action can assign timeslots");
		int who = proxy ? st.member(target).i("classmemberid") : me;
		if (!proxy && !Store.ids(root.s("recipientids")).contains(me)) throw new ApiError("no valid recipients");
		Object items = Json.tryParse(p.s("items"));
		checkLimits(st, root, who, items);
		for (Rec r : responses(st, root)) {
			if (responder(r) == who) {
				r.put("status", "1");
				r.put("updatedat", Store.now());
			}
		}
		Map<String, String> params = new HashMap<>(p.map);
		params.put("msgtype", root.s("msgtype"));
		params.put("msgsubtype", proxy ? "5" : "2");
		List<Integer> to = new ArrayList<>();
		to.add(root.i("senderid"));
		to.addAll(Store.ids(root.s("publishto")));
		if (proxy) to.add(who);
		to.remove(Integer.valueOf(me));
		Rec r = Messages.post(st, sender, to, new P(params), root);
		if (proxy) r.put("_for", String.valueOf(who));
		return r;
	}

	private static void checkLimits(Store st, Rec root, int who, Object items) {
		int type = root.i("msgtype");
		if (type == 11 || type == 14) {
			Object sum = summaryValue(st, root, who, items);
			List<Object> defs = list(Json.tryParse(root.s("items")), null);
			List<Object> got = list(sum, "items");
			for (int i = 0; i < defs.size() && i < got.size(); i++) {
				int goal = num(defs.get(i), "q");
				if (num(defs.get(i), "stop") == 1 && goal > 0 && num(got.get(i), "q") > goal) {
					throw new ApiError("Quantity donated exceeds quantity available").with("actionSummary", summary(st, root));
				}
			}
		}
		if (type == 12 && "slot".equals(indivKind(items))) {
			String key = slotKey(items);
			boolean exists = false;
			for (Object slot : list(Json.tryParse(root.s("items")), "meetings")) {
				if (slotKey(slot).equals(key)) exists = true;
			}
			boolean taken = false;
			for (Rec r : responses(st, root)) {
				if (responder(r) != who && slotKey(Json.tryParse(r.s("items"))).equals(key)) taken = true;
			}
			if (!exists || taken) {
				throw new ApiError("Timeslot no longer available").with("actionSummary", summary(st, root))
						.with("actionItems", root.s("items"));
			}
		}
	}

	static Rec cancelResponse(Store st, P p) {
		Rec sender = Messages.activeSender(st, p);
		Rec m = st.msg(p.req("msgid"));
		Rec root = st.messages.getOrDefault(m.i("rootmsgid"), m);
		int who = p.s("cancelfor").trim().isEmpty() ? sender.i("classmemberid") : st.member(p.s("cancelfor")).i("classmemberid");
		boolean owner = root.i("senderid") == sender.i("classmemberid");
		List<Rec> hit = new ArrayList<>();
		for (Rec r : responses(st, root)) {
			boolean named = r == m || m == root;
			if (named && responder(r) == who && (owner || r.i("senderid") == sender.i("classmemberid") || responder(r) == sender.i("classmemberid"))) hit.add(r);
		}
		if (hit.isEmpty()) throw new ApiError("Response not found");
		for (Rec r : hit) {
			r.put("status", "2");
			r.put("updatedat", Store.now());
		}
		return new Rec().set("msgid", hit.get(0).s("msgid")).set("status", "2").set("summary", summary(st, root));
	}

	// ---------------------------------------------------------------- who chose what

	static List<Rec> respondentsForItem(Store st, P p) {
		Rec root = rootOf(st, p.req("msgid"));
		List<Integer> ids = new ArrayList<>();
		if (!p.s("senderid").trim().isEmpty() && p.s("item").trim().isEmpty()) {
			int sid = Store.id(p.s("senderid"));
			for (Rec r : responses(st, root)) {
				if (responder(r) == sid && !list(Json.tryParse(r.s("items")), "custom").isEmpty() && !ids.contains(sid)) ids.add(sid);
			}
		} else {
			int item = p.i("item", -1);
			for (Rec r : responses(st, root)) {
				Object ri = Json.tryParse(r.s("items"));
				boolean chose;
				if (root.i("msgtype") == 13) {
					chose = groupAnswer(ri) == item;
				} else {
					List<Object> l = list(ri, "items");
					chose = item >= 0 && item < l.size() && num(l.get(item), "q") > 0;
				}
				if (chose && !ids.contains(responder(r))) ids.add(responder(r));
			}
		}
		return memberList(st, ids, 0);
	}

	static List<Rec> surveyRespondents(Store st, P p) {
		Rec root = rootOf(st, p.req("msgid"));
		int q = p.i("question", -1);
		int a = p.i("answer", -1);
		List<Integer> ids = new ArrayList<>();
		for (Rec r : responses(st, root)) {
			if (Integer.valueOf(a).equals(surveyAnswers(Json.tryParse(r.s("items"))).get(q)) && !ids.contains(responder(r))) {
				ids.add(responder(r));
			}
		}
		return memberList(st, ids, 0);
	}

	static List<Rec> specialRespondents(Store st, P p) {
		Rec root = rootOf(st, p.req("rootmsgid"));
		String type = p.req("type");
		List<Integer> ids = new ArrayList<>();
		for (Rec r : responses(st, root)) {
			if (indivKind(Json.tryParse(r.s("items"))).equals(type) && !ids.contains(responder(r))) ids.add(responder(r));
		}
		return memberList(st, ids, 0);
	}

	/** Recipients without a booked timeslot, who the sender may assign one to. */
	static List<Rec> availableForAssign(Store st, P p) {
		Rec root = rootOf(st, p.req("rootmsgid"));
		List<Integer> booked = new ArrayList<>();
		for (Rec r : responses(st, root)) {
			if ("slot".equals(indivKind(Json.tryParse(r.s("items"))))) booked.add(responder(r));
		}
		List<Integer> ids = new ArrayList<>();
		for (Integer id : Store.ids(root.s("recipientids"))) {
			if (!booked.contains(id)) ids.add(id);
		}
		return memberList(st, ids, Store.id(p.s("classmemberid")));
	}

	@SuppressWarnings("unchecked")
	static Rec addSlots(Store st, P p) {
		Rec root = rootOf(st, p.req("rootmsgid"));
		Object defs = Json.tryParse(root.s("items"));
		Map<String, Object> d = defs instanceof Map ? (Map<String, Object>) defs : new LinkedHashMap<>();
		List<Object> meetings = new ArrayList<>(list(d, "meetings"));
		List<Object> add = list(Json.tryParse(p.req("timeslots")), "meetings");
		if (add.isEmpty()) throw new ApiError("Missing required parameter timeslots");
		for (Object s : add) {
			boolean dup = false;
			for (Object o : meetings) {
				if (slotKey(o).equals(slotKey(s))) dup = true;
			}
			if (!dup) meetings.add(s);
		}
		d.put("meetings", meetings);
		root.put("items", Json.write(d));
		root.put("updatedat", Store.now());
		return actionData(st, root);
	}

	@SuppressWarnings("unchecked")
	static Rec removeSlot(Store st, P p) {
		Rec root = rootOf(st, p.req("rootmsgid"));
		String key = String.valueOf(toInt(p.req("starttimeepoch")) / 60);
		Object defs = Json.tryParse(root.s("items"));
		Map<String, Object> d = defs instanceof Map ? (Map<String, Object>) defs : new LinkedHashMap<>();
		List<Object> meetings = new ArrayList<>(list(d, "meetings"));
		if (!meetings.removeIf(s -> slotKey(s).equals(key))) throw new ApiError("Timeslot not found");
		d.put("meetings", meetings);
		root.put("items", Json.write(d));
		for (Rec r : responses(st, root)) {
			if (slotKey(Json.tryParse(r.s("items"))).equals(key)) r.put("status", "2");
		}
		root.put("updatedat", Store.now());
		return actionData(st, root);
	}
}
