/*
 * Stand-in for the backend's class API (classes and staffrooms, codes, search, joining and
 * approval): createClass, getAllClassesForUser, getAllClassesAndCMIDsForUser, getClass,
 * updateClass, removeClass, getAllClassesForClassCode/ClassName/TeacherName/TeacherUsername,
 * joinClass, requestInviteToClass, sendJoinClassReminderToTeacher, approveJoinClass,
 * declineJoinClass, removeMemberPermanently.
 */
package classmessenger.server;

import classmessenger.server.Api.P;
import classmessenger.server.Store.ApiError;
import classmessenger.server.Store.Rec;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Classes {
	private static final SecureRandom RANDOM = new SecureRandom();

	private Classes() {
	}

	static void register(Map<String, Api> a, Store st) {
		a.put("createClass", p -> createClass(st, p));
		a.put("getAllClassesForUser", p -> classesForUser(st, p));
		a.put("getAllClassesAndCMIDsForUser", p -> classesAndCmids(st, p));
		a.put("getClass", p -> Views.cls(st, st.cls(p.req("classid")), null));
		a.put("updateClass", p -> updateClass(st, p));
		a.put("removeClass", p -> removeClass(st, p));
		a.put("getAllClassesForClassCode", p -> search(st, p, "classcode"));
		a.put("getAllClassesForClassName", p -> search(st, p, "classname"));
		a.put("getAllClassesForTeacherName", p -> search(st, p, "teachername"));
		a.put("getAllClassesForTeacherUsername", p -> new Rec().set("classes", search(st, p, "teacherusername")));
		a.put("joinClass", p -> joinClass(st, p));
		a.put("requestInviteToClass", p -> requestInvite(st, p));
		a.put("sendJoinClassReminderToTeacher", p -> joinReminder(st, p));
		a.put("approveJoinClass", p -> setStatus(st, p, "3", "0"));
		a.put("declineJoinClass", p -> setStatus(st, p, "3", "4"));
		a.put("removeMemberPermanently", p -> Members.removeMember(st, p));
	}

	static Rec byCode(Store st, String code) {
		for (Rec c : st.classes.values()) {
			if (!"1".equals(c.s("_deleted")) && c.s("shortcode").equalsIgnoreCase(code.trim())) return c;
		}
		return null;
	}

	private static String newCode(Store st) {
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
			if (byCode(st, sb.toString()) == null) return sb.toString();
		}
	}

	static Rec newClass(Store st, Rec teacher, String name, String teachername, String desc, String photo,
						String type, String props, String mode) {
		int id = st.nextId();
		String now = Store.now();
		Rec c = new Rec();
		c.set("classid", String.valueOf(id)).set("classname", name).set("classdesc", desc).set("classphoto", photo)
				.set("shortcode", newCode(st)).set("registrationmode", mode.isEmpty() ? "2" : mode)
				.set("classtype", type.isEmpty() ? "1" : type).set("classproperties", props.isEmpty() ? "0" : props)
				.set("teachername", teachername).set("teacherids", teacher.s("userid"))
				.set("teacherusername", teacher.s("username")).set("createdat", now).set("updatedat", now);
		st.classes.put(id, c);
		return c;
	}

	/** A membership record with every ClassMember field filled. */
	static Rec newMember(Store st, int classid, String userid, String name, String membertype, String subtype,
						 String permissions, String status, String notification, String email) {
		int id = st.nextId();
		String now = Store.now();
		String[] parts = name.trim().split("\\s+", 2);
		Rec m = new Rec();
		m.set("classmemberid", String.valueOf(id)).set("classid", String.valueOf(classid))
				.set("userid", userid.isEmpty() ? "0" : userid).set("membertype", membertype.isEmpty() ? "3" : membertype)
				.set("membersubtype", subtype).set("firstname", parts[0]).set("lastname", parts.length > 1 ? parts[1] : "")
				.set("fullname", name.trim()).set("email", email).set("phone1", "").set("phone2", "").set("note", "")
				.set("photo", "").set("notification", notification.isEmpty() ? "0" : notification)
				.set("updatedat", now).set("createdat", now).set("status", status)
				.set("permissions", permissions.isEmpty() ? "0" : permissions).set("studentname", "")
				.set("birthdate", "").set("blockedmembers", "").set("dnd_settings", "");
		st.members.put(id, m);
		return m;
	}

	static Rec createClass(Store st, P p) {
		Rec teacher = st.user(p.req("teacherid"));
		String name = p.req("classname");
		String tname = p.s("teachername").trim();
		if (tname.isEmpty()) tname = teacher.s("username");
		Rec c = newClass(st, teacher, name, tname, p.s("classdesc"), p.s("classphoto"), p.s("classtype"),
				p.s("classproperties"), p.s("registrationmode"));
		Rec m = newMember(st, c.i("classid"), teacher.s("userid"), tname, "1", "1", "1", "0", "11", teacher.s("email"));
		return Views.cls(st, c, m);
	}

	/** The demo class a new teacher may ask for at registration, with two sample contacts. */
	static void createDemoClass(Store st, Rec u, P p) {
		String tname = p.s("teachername").trim().isEmpty() ? u.s("username") : p.s("teachername").trim();
		String cname = p.s("democlassname").trim().isEmpty() ? "Demo Class" : p.s("democlassname").trim();
		Rec c = newClass(st, u, cname, tname, "Demo class", "", "1", "1", "2");
		c.put("_demo", "1");
		c.put("_rsvpdate", p.s("rsvpdate"));
		newMember(st, c.i("classid"), u.s("userid"), tname, "1", "1", "1", "0", "11", u.s("email"));
		// the demo parent is reached at the teacher's own address: the demo send (MembersPickerActivity) picks it
		Rec parent = newMember(st, c.i("classid"), "0", "Demo Parent", "3", "", "0", "0", "8", u.s("email"));
		parent.put("studentname", "Demo Student");
		newMember(st, c.i("classid"), "0", "Demo Student", "4", "", "0", "0", "8", "");
	}

	static List<Rec> classesForUser(Store st, P p) {
		int userid = Store.id(p.req("userid"));
		int mask = p.i("classtype", 255);
		boolean pending = !"0".equals(p.s("includepending"));
		List<Rec> all = new ArrayList<>();
		for (Rec m : st.membershipsOfUser(userid)) {
			Rec c = st.classes.get(m.i("classid"));
			String status = m.s("status");
			if (!status.equals("0") && !(pending && (status.equals("3") || status.equals("4")))) continue;
			if ((mask & c.i("classtype")) == 0) continue;
			all.add(Views.cls(st, c, m));
		}
		return page(all, p.i("startindex", 0), p.i("classcount", 70));
	}

	static <T> List<T> page(List<T> all, int start, int count) {
		List<T> out = new ArrayList<>();
		for (int i = Math.max(0, start); i < all.size() && out.size() < count; i++) out.add(all.get(i));
		return out;
	}

	static List<Rec> classesAndCmids(Store st, P p) {
		List<Rec> out = new ArrayList<>();
		for (Rec m : st.membershipsOfUser(Store.id(p.req("userid")))) {
			if (m.s("status").equals("0")) out.add(Views.cls(st, st.classes.get(m.i("classid")), m));
		}
		return out;
	}

	static Rec updateClass(Store st, P p) {
		Rec c = st.cls(p.req("classid"));
		for (String k : new String[] {"classname", "teachername", "classdesc", "registrationmode", "classphoto", "classproperties"}) {
			if (p.has(k)) c.put(k, p.s(k));
		}
		c.put("updatedat", Store.now());
		return Views.cls(st, c, null);
	}

	static Rec removeClass(Store st, P p) {
		Rec c = st.cls(p.req("classid"));
		c.put("_deleted", "1");
		c.put("updatedat", Store.now());
		return new Rec().set("classid", c.s("classid")).set("removed", "1");
	}

	/** Class search by code, class name, teacher name or teacher username. */
	static List<Rec> search(Store st, P p, String by) {
		String q = p.req(by).trim().toLowerCase();
		String type = p.s("classtype").trim();
		boolean closed = "1".equals(p.s("includeclosedregistration")) || by.equals("classcode");
		List<Rec> out = new ArrayList<>();
		for (Rec c : st.classes.values()) {
			if ("1".equals(c.s("_deleted")) && !"1".equals(p.s("includedeleted"))) continue;
			if (!type.isEmpty() && !type.equals("255") && !type.equals(c.s("classtype"))) continue;
			if (!closed && c.i("registrationmode") == 0) continue;
			boolean hit;
			if (by.equals("classcode")) hit = c.s("shortcode").equalsIgnoreCase(q);
			else if (by.equals("teacherusername")) hit = c.s("teacherusername").equalsIgnoreCase(q);
			else hit = c.s(by).toLowerCase().contains(q);
			if (hit) out.add(Views.cls(st, c, null));
		}
		return page(out, p.i("startindex", 0), p.i("classcount", 50));
	}

	static Rec joinClass(Store st, P p) {
		Rec c = st.cls(p.req("classid"));
		Rec u = st.user(p.req("userid"));
		if (c.i("registrationmode") == 0) throw new ApiError("Registration for this class is closed");
		if (st.ageCategory(u).equals("minor") && !c.s("shortcode").equalsIgnoreCase(p.s("shortcode").trim())) {
			throw new ApiError("invalid shortcode for minor");
		}
		String email = p.s("email").trim();
		for (Rec m : st.membersOfClass(c.i("classid"))) {
			if (m.i("userid") == u.i("userid") && !m.s("status").equals("4")) {
				return new Rec().set("error", "existingClassMember").set("classmemberid", m.s("classmemberid"));
			}
		}
		if (!"1".equals(p.s("ignoreExistingMember"))) {
			for (Rec m : st.membersOfClass(c.i("classid"))) {
				boolean sameEmail = !email.isEmpty() && m.s("email").equalsIgnoreCase(email);
				boolean sameName = m.s("fullname").equalsIgnoreCase(p.s("membername").trim());
				if (m.i("userid") == 0 && (sameEmail || sameName)) {
					return new Rec().set("warningExistingMember", m.s("classmemberid"));
				}
			}
		}
		String status = c.i("registrationmode") == 1 ? "3" : "0";
		String name = p.s("membername").trim().isEmpty() ? u.s("username") : p.s("membername");
		Rec m = newMember(st, c.i("classid"), u.s("userid"), name, p.s("membertype"), p.s("membersubtype"),
				p.s("permissions"), status, p.s("notification"), email);
		m.put("studentname", p.s("studentname"));
		m.put("phone1", p.s("phone1"));
		m.put("birthdate", p.s("birthdate"));
		return Views.cls(st, c, m);
	}

	static Rec requestInvite(Store st, P p) {
		Rec c = st.cls(p.req("classid"));
		Rec u = st.user(p.req("userid"));
		for (Rec m : st.membersOfClass(c.i("classid"))) {
			if (m.i("userid") == u.i("userid") && !m.s("status").equals("4")) throw new ApiError("You already asked to join this class");
		}
		Rec m = newMember(st, c.i("classid"), u.s("userid"), u.s("username"), "3", "", "0", "3", "10", u.s("email"));
		m.put("note", p.s("msgbody"));
		return Views.cls(st, c, m);
	}

	static Rec joinReminder(Store st, P p) {
		Rec m = st.member(p.req("classmemberid"));
		if (!m.s("status").equals("3")) throw new ApiError("This membership is not waiting for approval");
		if (!p.s("note").isEmpty()) m.put("note", p.s("note"));
		m.put("_reminders", String.valueOf(m.i("_reminders") + 1));
		m.put("updatedat", Store.now());
		return new Rec().set("classmemberid", m.s("classmemberid")).set("reminders", m.s("_reminders"));
	}

	private static Rec setStatus(Store st, P p, String from, String to) {
		Rec m = st.member(p.req("classmemberid"));
		if (!m.s("status").equals(from)) throw new ApiError("This membership is not waiting for approval");
		m.put("status", to);
		m.put("updatedat", Store.now());
		return Views.member(st, m, 0);
	}
}
