/*
 * Stand-in for the backend's member API (roster, roles, approval, blocks, do-not-disturb):
 * getAllMembersForClass, getClassMembersWithIds, addMember, updateMember, removeMember,
 * resendInvitationToClassMembers, setDNDForAllClasses, blockClassMember, unblockClassMember,
 * blockThreadForClassMember, and the older names updateContact, addContactToStudent,
 * addStudent, updateStudent, removeClassMember.
 */
package classmessenger.server;

import classmessenger.server.Api.P;
import classmessenger.server.Store.ApiError;
import classmessenger.server.Store.Rec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Members {
	private Members() {
	}

	static void register(Map<String, Api> a, Store st) {
		a.put("getAllMembersForClass", p -> membersForClass(st, p));
		a.put("getClassMembersWithIds", p -> membersWithIds(st, p));
		a.put("addMember", p -> addMember(st, p));
		a.put("addContactToStudent", p -> addMember(st, p));
		a.put("addStudent", p -> addMember(st, p));
		a.put("updateMember", p -> updateMember(st, p));
		a.put("updateContact", p -> updateMember(st, p));
		a.put("updateStudent", p -> updateMember(st, p));
		a.put("removeMember", p -> removeMember(st, p));
		a.put("removeClassMember", p -> removeMember(st, p));
		a.put("resendInvitationToClassMembers", p -> resendInvitation(st, p));
		a.put("setDNDForAllClasses", p -> dndForAll(st, p));
		a.put("blockClassMember", p -> block(st, p, true));
		a.put("unblockClassMember", p -> block(st, p, false));
		a.put("blockThreadForClassMember", p -> blockThread(st, p));
	}

	static List<Rec> membersForClass(Store st, P p) {
		Rec c = st.cls(p.req("classid"));
		boolean pending = "1".equals(p.s("includepending"));
		boolean teachers = "1".equals(p.s("includeteachers"));
		List<Rec> out = new ArrayList<>();
		for (Rec m : st.membersOfClass(c.i("classid"))) {
			String s = m.s("status");
			if (!(s.equals("0") || (pending && s.equals("3")))) continue;
			if (!teachers && m.s("membertype").equals("1")) continue;
			out.add(Views.member(st, m, Store.id(p.s("classmemberid"))));
		}
		return out;
	}

	static List<Rec> membersWithIds(Store st, P p) {
		List<Rec> out = new ArrayList<>();
		int classid = Store.id(p.s("classid"));
		for (Integer id : Store.ids(p.s("memberids"))) {
			Rec m = st.members.get(id);
			if (m != null && (classid <= 0 || m.i("classid") == classid)) out.add(Views.member(st, m, 0));
		}
		return out;
	}

	private static void copyFields(Rec m, P p) {
		if (p.has("membername") && !p.s("membername").trim().isEmpty()) {
			String name = p.s("membername").trim();
			String[] parts = name.split("\\s+", 2);
			m.put("fullname", name);
			m.put("firstname", parts[0]);
			m.put("lastname", parts.length > 1 ? parts[1] : "");
		}
		for (String k : new String[] {"membertype", "membersubtype", "permissions", "notification", "email", "photo",
				"studentname", "birthdate", "phone1", "phone2", "note", "dnd_settings"}) {
			if (p.has(k)) m.put(k, p.s(k));
		}
		if (m.s("permissions").isEmpty()) m.put("permissions", "0");
		if (m.s("notification").isEmpty()) m.put("notification", "0");
		if (m.s("membersubtype").equals("0")) m.put("membersubtype", "");
		m.put("updatedat", Store.now());
	}

	static Rec addMember(Store st, P p) {
		Rec c = st.cls(p.req("classid"));
		String name = p.req("membername");
		String email = p.s("email").trim();
		if (!email.isEmpty()) {
			for (Rec m : st.membersOfClass(c.i("classid"))) {
				if (m.s("email").equalsIgnoreCase(email) && !m.s("status").equals("4")) {
					throw new ApiError("A member with this Email address already exists in this class");
				}
			}
		}
		Rec linked = st.userByEmail(email);
		Rec m = Classes.newMember(st, c.i("classid"), linked == null ? "0" : linked.s("userid"), name,
				p.s("membertype"), "", "0", "0", "", email);
		copyFields(m, p);
		if (!email.isEmpty()) m.put("_invitedat", Store.now());
		return Views.member(st, m, 0);
	}

	static Rec updateMember(Store st, P p) {
		Rec m = st.member(p.req("classmemberid"));
		copyFields(m, p);
		return Views.member(st, m, 0);
	}

	static Rec removeMember(Store st, P p) {
		Rec m = st.member(p.req("classmemberid"));
		st.members.remove(m.i("classmemberid"));
		Rec c = st.classes.get(m.i("classid"));
		boolean leader = false;
		for (Rec o : st.membersOfClass(m.i("classid"))) {
			if (o.s("membertype").equals("1") && o.s("permissions").equals("1") && o.s("status").equals("0")) leader = true;
		}
		if (c != null && !leader && m.s("membertype").equals("1") && m.s("permissions").equals("1")) {
			c.put("_deleted", "1");
		}
		return new Rec().set("classmemberid", m.s("classmemberid")).set("removed", "1");
	}

	static Rec resendInvitation(Store st, P p) {
		int sent = 0;
		for (Integer id : Store.ids(p.req("classmemberids"))) {
			Rec m = st.members.get(id);
			if (m == null) continue;
			m.put("_invitedat", Store.now());
			m.put("_invitenote", p.s("msgbody"));
			sent++;
		}
		if (sent == 0) throw new ApiError("no valid recipients");
		return new Rec().set("sent", String.valueOf(sent));
	}

	static Rec dndForAll(Store st, P p) {
		int n = 0;
		for (Rec m : st.membershipsOfUser(Store.id(p.req("userid")))) {
			m.put("dnd_settings", p.s("dnd_settings"));
			m.put("updatedat", Store.now());
			n++;
		}
		return new Rec().set("updated", String.valueOf(n));
	}

	static Rec block(Store st, P p, boolean on) {
		Rec m = st.member(p.req("classmemberid"));
		int target = st.member(p.req("blockcmid")).i("classmemberid");
		List<Integer> list = Store.ids(m.s("blockedmembers"));
		if (on && !list.contains(target)) list.add(target);
		if (!on) list.remove(Integer.valueOf(target));
		m.put("blockedmembers", Store.csv(list));
		m.put("updatedat", Store.now());
		return new Rec().set("blockedmembers", m.s("blockedmembers"));
	}

	static Rec blockThread(Store st, P p) {
		Rec root = st.msg(p.req("rootmsgid"));
		Rec m = st.member(p.req("blockcmid"));
		st.blockedThreads.add(root.i("rootmsgid") + "/" + m.i("classmemberid"));
		return new Rec().set("rootmsgid", root.s("rootmsgid")).set("blockcmid", m.s("classmemberid"));
	}
}
