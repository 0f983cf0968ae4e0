/*
 * Stand-in for the backend's account API: registerUser, registerUserWithInvite, login,
 * forgotPassword, updateUser, getUserWithUserid, getActiveSplashMessage, getOntracksForUser.
 */
package classmessenger.server;

import classmessenger.server.Api.P;
import classmessenger.server.Store.ApiError;
import classmessenger.server.Store.Rec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Accounts {
	private Accounts() {
	}

	static void register(Map<String, Api> a, Store st) {
		a.put("registerUser", p -> registerUser(st, p));
		a.put("registerUserWithInvite", p -> registerUserWithInvite(st, p));
		a.put("login", p -> login(st, p));
		a.put("forgotPassword", p -> forgotPassword(st, p));
		a.put("updateUser", p -> updateUser(st, p));
		a.put("getUserWithUserid", p -> userView(st, st.user(p.req("userid"))));
		a.put("getActiveSplashMessage", p -> splash(st));
		a.put("getOntracksForUser", p -> ontracks(st, p));
	}

	/** The user fields the app copies (CMUser.updateUser); never the password. */
	static Rec userView(Store st, Rec u) {
		Rec r = u.pub();
		r.remove("password");
		r.put("userAgeCategory", st.ageCategory(u));
		return r;
	}

	private static Rec withKeys(Store st, Rec u) {
		Rec r = userView(st, u);
		String keyId = "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 18).toUpperCase();
		st.s3Keys.put(keyId, u.i("userid"));
		r.put("data1", keyId);
		r.put("data2", UUID.randomUUID().toString().replace("-", ""));
		return r;
	}

	private static void addDevice(Rec u, P p) {
		String dev = p.s("deviceid").trim();
		if (dev.isEmpty()) return;
		ArrayList<String> ids = new ArrayList<>();
		for (String d : u.s("deviceids").split(",")) {
			if (!d.isEmpty()) ids.add(d);
		}
		if (!ids.contains(dev)) ids.add(dev);
		u.put("deviceids", String.join(",", ids));
		u.put("_devicetype", p.s("devicetype"));
	}

	static Rec registerUser(Store st, P p) {
		String username = p.req("username");
		String password = p.req("password");
		String email = p.s("email").trim();
		if (st.userByName(username) != null) throw new ApiError("User name already exists");
		if (st.userByEmail(email) != null) throw new ApiError("Email address already registered");
		String code = p.s("shortcode").trim();
		Rec codeClass = null;
		if (!code.isEmpty()) {
			codeClass = Classes.byCode(st, code);
			if (codeClass == null) throw new ApiError("invalid shortcode");
		}
		int id = st.nextId();
		String now = Store.now();
		Rec u = new Rec();
		u.set("userid", String.valueOf(id)).set("username", username).set("password", password).set("email", email)
				.set("birthdate", p.s("birthdate")).set("firstname", p.s("firstname")).set("lastname", p.s("lastname"))
				.set("phone1", p.s("phone1")).set("phone2", p.s("phone2")).set("profile", p.s("profile"))
				.set("location", p.s("location")).set("deviceids", "").set("emailvalidated", "0")
				.set("createdat", now).set("updatedat", now).set("ontrackpurchasedate", "")
				.set("ontrackpurchasetype", "").set("maxontracks", "0").set("_shortcode", code);
		addDevice(u, p);
		st.users.put(id, u);
		if ("1".equals(p.s("withdemoclasses"))) Classes.createDemoClass(st, u, p);
		return withKeys(st, u);
	}

	/** Registration that also links an invited class contact (classmemberid) to the new account. */
	static Rec registerUserWithInvite(Store st, P p) {
		Rec r = registerUser(st, p);
		Rec m = st.members.get(Store.id(p.s("classmemberid")));
		if (m != null && m.i("userid") == 0) {
			m.put("userid", r.s("userid"));
			m.put("updatedat", Store.now());
		}
		return r;
	}

	static Rec login(Store st, P p) {
		String name = p.s("username").trim();
		Rec u = st.userByName(name);
		if (u == null) u = st.userByEmail(name);
		if (u == null || !u.s("password").equals(p.s("password"))) throw new ApiError("Invalid username or password");
		addDevice(u, p);
		u.put("_lastlogin", Store.now());
		Rec r = withKeys(st, u);
		r.put("AndroidVersionMin", st.androidVersionMin);
		r.put("AndroidVersionCurrent", st.androidVersionCurrent);
		r.put("promptForReview", st.promptForReview);
		return r;
	}

	static Rec forgotPassword(Store st, P p) {
		String who = p.s("email").trim();
		if (who.isEmpty()) who = p.s("username").trim();
		if (who.isEmpty()) throw new ApiError("Missing required parameter email");
		Rec u = st.userByEmail(who);
		if (u == null) u = st.userByName(who);
		if (u == null) throw new ApiError("Email address is not registered");
		String token = UUID.randomUUID().toString();
		st.resetTokens.put(u.s("email"), token);
		// No mail is sent from here: the reset token is only printed to standard output, although
		// the reply below says a reset email was sent.
		System.out.println("stand-in server: password reset mail for " + u.s("email") + " token " + token);
		return new Rec().set("email", u.s("email")).set("message", "Password reset email sent");
	}

	static Rec updateUser(Store st, P p) {
		Rec u = st.user(p.req("userid"));
		String username = p.s("username").trim();
		String email = p.s("email").trim();
		Rec other = username.isEmpty() ? null : st.userByName(username);
		if (other != null && other != u) throw new ApiError("User name already exists");
		other = st.userByEmail(email);
		if (other != null && other != u) throw new ApiError("Email address already registered");
		if (!username.isEmpty()) u.put("username", username);
		if (p.has("email")) u.put("email", email);
		for (String k : new String[] {"profile", "location", "firstname", "lastname", "phone1", "phone2"}) {
			if (p.has(k)) u.put(k, p.s(k));
		}
		if (!p.s("password").isEmpty()) u.put("password", p.s("password"));
		u.put("updatedat", Store.now());
		return userView(st, u);
	}

	static Rec splash(Store st) {
		for (int i = st.splashes.size() - 1; i >= 0; i--) {
			Rec s = st.splashes.get(i);
			if (!"0".equals(s.s("_active"))) return s.pub();
		}
		return new Rec();
	}

	static Rec ontracks(Store st, P p) {
		Rec u = st.user(p.req("userid"));
		ArrayList<Rec> mine = new ArrayList<>();
		for (Rec t : st.onTracks) {
			for (Object m : (List<?>) t.get("members")) {
				if (((Rec) m).s("userid").equals(u.s("userid")) && !mine.contains(t)) mine.add(t);
			}
		}
		return new Rec().set("ontracks", mine).set("ontracks_remaining", u.i("maxontracks"));
	}

	/** An OnTrack item for a student, with the user as its member in the given role (1 parent ... 4 teacher). */
	static Rec addOnTrack(Store st, String userid, String role, String studentName) {
		Rec u = st.user(userid);
		String id = String.valueOf(st.nextId());
		Rec m = new Rec().set("ontrackmemberid", String.valueOf(st.nextId())).set("ontrackid", id)
				.set("userid", u.s("userid")).set("role", role).set("nickname", u.s("username")).set("status", "1")
				.set("last_login", Store.now());
		ArrayList<Rec> members = new ArrayList<>();
		members.add(m);
		Rec t = new Rec().set("ontrackid", id).set("code", "OT" + id).set("student_name", studentName)
				.set("status", "1").set("userid", u.s("userid")).set("purchase_date", Store.now()).set("members", members);
		st.onTracks.add(t);
		return t;
	}
}
