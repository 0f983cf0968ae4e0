/*
 * Stand-in for the backend's reply shapes: builds the ClassMember, CMClass and Message JSON
 * records the app parses (Gson models in io/model) from the store's records.
 */
package classmessenger.server;

import classmessenger.server.Store.Rec;

import java.util.ArrayList;
import java.util.List;

final class Views {
	private Views() {
	}

	/** A ClassMember as seen by member viewer (0 = nobody in particular). */
	static Rec member(Store st, Rec m, int viewer) {
		Rec r = m.pub();
		Rec u = st.users.get(m.i("userid"));
		r.put("userid", m.i("userid"));
		r.put("age_category", u == null ? "adult" : st.ageCategory(u));
		r.put("has_multiple_classes", u != null && st.membershipsOfUser(u.i("userid")).size() > 1);
		r.put("isBlocking", viewer > 0 && (st.blocks(m, viewer) || st.blocks(st.members.get(viewer), m.i("classmemberid"))));
		r.put("isBooked", false);
		return r;
	}

	static List<Rec> members(Store st, List<Rec> ms, int viewer) {
		List<Rec> out = new ArrayList<>();
		for (Rec m : ms) out.add(member(st, m, viewer));
		return out;
	}

	/** A CMClass: the class fields merged with one membership (may be null). */
	static Rec cls(Store st, Rec c, Rec m) {
		Rec r = new Rec();
		if (m != null) {
			r.putAll(m.pub());
		} else {
			r.put("status", "0");
		}
		r.putAll(c.pub());
		r.put("registrationmode", c.i("registrationmode"));
		r.put("classproperties", c.i("classproperties"));
		r.put("unreadmsgs", m == null ? 0 : st.unreadFor(m.i("classmemberid")));
		return r;
	}

	/** A Message as the copy member cmid holds. */
	static Rec message(Store st, Rec msg, int cmid) {
		Rec r = msg.pub();
		boolean own = msg.i("senderid") == cmid;
		String read = st.deliveryOf(msg.i("msgid")).get(cmid);
		r.put("recipientid", String.valueOf(cmid));
		r.put("readmsg", own || read == null ? "1" : read);
		Rec sender = st.members.get(msg.i("senderid"));
		if (sender != null) r.put("sendername", sender.s("fullname"));
		if (Actions.isActionRoot(msg)) {
			r.put("summary", Actions.summary(st, msg));
			r.put("settings", msg.s("actionsettings"));
		}
		return r;
	}
}
