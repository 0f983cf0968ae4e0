/*
 * Stand-in for the backend's timed jobs: sends scheduled/repeating messages (msg events) when
 * due, Read Every Day occurrences, and RSVP auto-reminders (msgsubtype 3) of action messages to
 * the recipients who have not responded. Runs before every API call and every few seconds.
 */
package classmessenger.server;

import classmessenger.server.Store.Rec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Scheduler {
	private static final long DAY = 24L * 3600 * 1000;

	private Scheduler() {
	}

	static void tick(Store st) {
		Date now = new Date();
		for (Rec e : new ArrayList<>(st.msgEvents.values())) {
			Date next = Store.parse(e.s("nextsenddate"));
			if (next == null || next.after(now)) continue;
			try {
				Messages.fire(st, e);
			} catch (Store.ApiError err) {
				System.out.println("stand-in server: scheduled message " + e.s("eventid") + " not sent: " + err.getMessage());
			}
			int sent = e.i("_sent") + 1;
			e.put("_sent", String.valueOf(sent));
			int type = e.i("recurrencetype");
			if (type <= 1 || sent >= e.i("recurrencecount")) {
				st.msgEvents.remove(e.i("eventid"));
			} else {
				e.put("nextsenddate", Store.fmt(new Date(next.getTime() + (type == 9 ? DAY : 7 * DAY))));
			}
		}
		Scholastic.tick(st);
		reminders(st, now);
	}

	/** RSVP reminders: remindfreq 9 daily, 10 every 2nd day, 11 every 3rd day, until the RSVP date. */
	static void reminders(Store st, Date now) {
		for (Rec root : new ArrayList<>(st.messages.values())) {
			if (!Actions.isActionRoot(root) || !root.s("status").equals("0")) continue;
			int freq = root.i("remindfreq");
			Date at = Store.parse(root.s("remindtime"));
			Date rsvp = Store.parse(root.s("rsvpdate"));
			if (freq < 9 || freq > 11 || at == null || at.after(now)) continue;
			if (rsvp != null && now.getTime() >= rsvp.getTime() + DAY) continue;
			List<Integer> to = Actions.groups(st, root).get("notResponded");
			Rec sender = st.members.get(root.i("senderid"));
			if (sender != null && !to.isEmpty()) {
				Map<String, String> params = new HashMap<>();
				params.put("msgtype", root.s("msgtype"));
				params.put("msgsubtype", "3");
				params.put("msgbody", "Reminder: please respond to " + root.s("threadtitle"));
				Messages.post(st, sender, to, new Api.P(params), root);
			}
			long step = (freq - 8) * DAY;
			long next = at.getTime();
			while (next <= now.getTime()) next += step;
			root.put("remindtime", Store.fmt(new Date(next)));
		}
	}
}
