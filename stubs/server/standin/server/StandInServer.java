// Stand-in for the app's web service (CmdA, Upload, CmdPostA, CmdListA, GetCmd): in memory, loopback only, for tests and local runs.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	static final String ADMIN_PREFIX = "Admin!@#$^&*():";
	static final long TRIAL_SPAN = 2 * 24 * 3600 * 1000L;
	static final Pattern PART_NAME = Pattern.compile("(?<![a-zA-Z])name=\"([^\"]*)\"");

	static class User {
		long id, ccId, lastCusto, created = System.currentTimeMillis();
		String email, password, name, phone = "", notifFlags, notifToken;
		int ut;
		boolean emO, custoSynch, admin;
		JsonArray contacts = new JsonArray();
		JsonObject em, custo = new JsonObject();
		Set<Long> teach = new LinkedHashSet<>();
	}

	static class Kid {
		long id, photoInd, created = System.currentTimeMillis();
		String name, bday, due, bloodT, allergies, notes;
		boolean boy = true;
		int disabled;
		byte[] photo;
		JsonArray contacts = new JsonArray();
		Set<Long> parents = new LinkedHashSet<>();
		Set<String> pending = new LinkedHashSet<>(), invited = new LinkedHashSet<>();
	}

	static class ChildCare {
		long id;
		String name;
		boolean notDeployed;
		Set<Long> admins = new HashSet<>();
		List<Long> rooms = new ArrayList<>();
	}

	static class Staff {
		long id, ccId;
		String name, rooms;
		JsonObject lastStatus;
		byte[] photo;
	}

	static class Entry {
		long id, kid, poster, lId, ms;
		boolean deleted;
		JsonObject json;
		byte[] file;
	}

	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Long, Kid> kids = new LinkedHashMap<>();
	final Map<Long, ChildCare> ccs = new LinkedHashMap<>();
	final Map<Long, Staff> staff = new LinkedHashMap<>();
	final Map<Long, Entry> entries = new LinkedHashMap<>();
	final Map<String, JsonObject> timers = new LinkedHashMap<>();
	final Map<String, Long> codes = new HashMap<>();
	final List<JsonObject> feedback = new ArrayList<>();
	private long nextId = 1, lastStamp = System.currentTimeMillis();
	private HttpServer http;
	private ExecutorService pool;

	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.baseUrl());
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public String baseUrl() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
	}

	// ---- set-up of what the app cannot create

	public synchronized long addUser(String email, String password, String name, boolean bcAdmin) {
		User u = newUser(email, password, name, 1);
		u.admin = bcAdmin;
		return u.id;
	}

	public synchronized long addKid(String name, long parentId) {
		Kid k = new Kid();
		k.id = nextId++;
		k.name = name;
		k.parents.add(parentId);
		kids.put(k.id, k);
		return k.id;
	}

	public synchronized long addChildCare(String name, long adminId) {
		ChildCare c = new ChildCare();
		c.id = nextId++;
		c.name = name;
		if (adminId != 0)
			c.admins.add(adminId);
		ccs.put(c.id, c);
		return c.id;
	}

	public synchronized long addRoom(long ccId, String name) {
		User r = newUser(null, null, name, 10);
		r.ccId = ccId;
		ccs.get(ccId).rooms.add(r.id);
		return r.id;
	}

	public synchronized void addTeacher(long roomId, long userId) {
		users.get(userId).teach.add(roomId);
	}

	public synchronized long addStaff(long ccId, String name, String rooms) {
		Staff s = new Staff();
		s.id = nextId++;
		s.ccId = ccId;
		s.name = name;
		s.rooms = rooms;
		staff.put(s.id, s);
		return s.id;
	}

	public synchronized void setStaffPhoto(long staffId, byte[] photo) {
		staff.get(staffId).photo = photo;
	}

	public synchronized void setChildCareNotDeployed(long ccId) {
		ccs.get(ccId).notDeployed = true;
	}

	public synchronized void linkKidToRoom(long kidId, long roomId) {
		kids.get(kidId).parents.add(roomId);
	}

	public synchronized void addInvitationCode(String code, long kidId) {
		codes.put(code, kidId);
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Object res;
		try {
			Map<String, List<String>> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] file = null;
			if (ct != null && ct.toLowerCase().startsWith("multipart/"))
				file = parseMultipart(body, ct, p);
			else
				parseForm(new String(body, StandardCharsets.ISO_8859_1), p);
			synchronized (this) {
				res = dispatch(ex.getRequestURI().getPath(), p, file, ex.getRequestHeaders());
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = 500;
		}
		if (res instanceof Integer) {
			ex.sendResponseHeaders((Integer) res, -1);
		} else {
			byte[] b;
			if (res instanceof byte[]) {
				b = (byte[]) res;
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else {
				StringBuilder sb = new StringBuilder();
				for (char c : res.toString().toCharArray())
					sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
				b = sb.toString().getBytes(StandardCharsets.US_ASCII);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			}
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		}
		ex.close();
	}

	private Object dispatch(String path, Map<String, List<String>> p, byte[] file, Headers h) {
		String cmd = one(p, "cmd");
		if (path.equals("/CmdA") && "UserCreate".equals(cmd))
			return userCreate(p);
		User me = auth(h.getFirst("Authorization")), teacher = null;
		if (me == null)
			return 401;
		// The app's trial lasts two days from the account's creation (BCPreferences.hasTrialExpired).
		if ("1".equals(one(p, "trial")) && System.currentTimeMillis() - me.created > TRIAL_SPAN) {
			JsonObject expired = err("Your trial has expired");
			expired.addProperty("Code", 8888);
			return expired;
		}
		long asroom = num(p, "asroom");
		if (asroom != 0 && asroom != me.id) {
			User r = users.get(asroom);
			if (!mayActAs(me, r))
				return err("Not allowed for this room");
			teacher = me;
			me = r;
		}
		switch (path) {
		case "/GetCmd":
			return getFile(p, me);
		case "/CmdListA":
		case "/CmdPostA":
			return sync(p, me, teacher, h.getFirst("SCDeviceUUID"), null);
		case "/Upload":
			if ("StatusMPost".equals(cmd))
				return sync(p, me, teacher, h.getFirst("SCDeviceUUID"), file);
			return "KidSetInfo".equals(cmd) ? kidSetInfo(p, me, teacher, file) : 404;
		case "/CmdA":
			break;
		default:
			return 404;
		}
		switch (cmd == null ? "" : cmd) {
		case "UserInfo":
			long forid = num(p, "forid");
			if (forid == 0 || forid == me.id)
				return userJson(me, teacher);
			User t = users.get(forid);
			return mayActAs(teacher != null ? teacher : me, t) ? userJson(t, null) : err("Not allowed for this room");
		case "UserSetInfo":
			return userSetInfo(p, me, teacher);
		case "KidSetInfo":
			return kidSetInfo(p, me, teacher, null);
		case "Autocomplete":
			User f = byEmail(one(p, "email"));
			JsonObject a = new JsonObject();
			a.addProperty("found", f != null);
			if (f != null) {
				JsonObject fu = new JsonObject();
				fu.addProperty("Name", str(f.name));
				a.add("user", fu);
			}
			return a;
		case "InvitationCode":
			if ("sendInvitationForKid".equals(one(p, "command"))) {
				Kid invitedTo = kids.get(num(p, "kidId"));
				if (!canSee(me, invitedTo))
					return err("Unknown child");
				invitedTo.invited.add(one(p, "email"));
				return msg("An invitation was sent to " + one(p, "email"));
			}
			Long kidId = codes.get(one(p, "code"));
			if (kidId == null || !kids.containsKey(kidId))
				return err("Invalid invitation code");
			Kid k = kids.get(kidId);
			k.parents.add(me.id);
			String mail = me.email;
			k.pending.removeIf(e -> e.equalsIgnoreCase(mail));
			return userJson(me, teacher);
		case "Customization":
			me.custo = JsonParser.parseString(one(p, "custo")).getAsJsonObject();
			if (p.containsKey("enable"))
				me.custoSynch = "true".equals(one(p, "enable"));
			me.lastCusto = stamp();
			JsonObject c = msg("Customization saved");
			c.addProperty("lastCusto", me.lastCusto);
			return c;
		case "StatusPostInOut":
			return staffInOut(p, me);
		case "SendFeedback":
			JsonObject fb = new JsonObject();
			for (String key : new String[] { "type", "userId", "message" })
				fb.addProperty(key, one(p, key));
			feedback.add(fb);
			return new JsonObject();
		case "AdminLoginAs":
			User target = byEmail(one(p, "email"));
			return !me.admin ? err("Not allowed") : target == null ? err("Unknown user") : userJson(target, null);
		default:
			return err("Unknown command " + cmd);
		}
	}

	private User auth(String header) {
		if (header == null || !header.regionMatches(true, 0, "BASIC ", 0, 6))
			return null;
		String c;
		try {
			c = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int i = c.indexOf(':');
		User u = i < 0 ? null : byEmail(c.substring(0, i));
		if (u == null)
			return null;
		String pw = c.substring(i + 1);
		if (pw.equals(u.password))
			return u;
		User admin = pw.startsWith(ADMIN_PREFIX) ? byEmail(pw.substring(ADMIN_PREFIX.length())) : null;
		return admin != null && admin.admin ? u : null;
	}

	// ---- commands

	private Object userCreate(Map<String, List<String>> p) {
		String email = one(p, "email"), pw = one(p, "password");
		if (email == null || email.isEmpty() || pw == null || pw.isEmpty())
			return err("Email and password are required");
		if (byEmail(email) != null)
			return err("This email is already registered");
		User u = newUser(email, pw, one(p, "name"), num(p, "ut") == 2 ? 2 : 1);
		for (Kid k : kids.values())
			if (k.pending.removeIf(e -> e.equalsIgnoreCase(email)))
				k.parents.add(u.id);
		return userJson(u, null);
	}

	private Object userSetInfo(Map<String, List<String>> p, User me, User teacher) {
		User t = teacher != null ? teacher : me;
		String v;
		if ((v = one(p, "email")) != null) {
			User o = byEmail(v);
			if (v.isEmpty() || (o != null && o != t))
				return err("This email cannot be used");
			t.email = v;
		}
		if ((v = one(p, "password")) != null) {
			if (v.isEmpty())
				return err("The password cannot be empty");
			t.password = v;
		}
		if ((v = one(p, "name")) != null)
			t.name = v;
		if ((v = one(p, "phone")) != null)
			t.phone = v;
		if ((v = one(p, "ut")) != null)
			t.ut = (int) num(p, "ut");
		if ((v = one(p, "emO")) != null)
			t.emO = v.equals("1");
		if ((v = one(p, "androidapid")) != null || (v = one(p, "amzRegid")) != null)
			t.notifToken = v;
		if ((v = one(p, "notifflags")) != null)
			t.notifFlags = v;
		String[][] em = { { "emt", "type" }, { "emh", "at" }, { "emw", "who" } };
		for (String[] e : em) {
			if (p.containsKey(e[0])) {
				if (t.em == null) {
					t.em = new JsonObject();
					t.em.addProperty("type", 0);
					t.em.addProperty("at", 18);
					t.em.addProperty("who", 0);
				}
				t.em.addProperty(e[1], num(p, e[0]));
			}
		}
		contacts(t.contacts, p);
		return userJson(me, teacher);
	}

	private Object kidSetInfo(Map<String, List<String>> p, User me, User teacher, byte[] file) {
		Kid k;
		if ("1".equals(one(p, "new"))) {
			k = kids.get(addKid(null, me.id));
		} else {
			k = kids.get(num(p, "kid"));
			if (!canSee(me, k))
				return err("Unknown child");
		}
		String v;
		if ((v = one(p, "name")) != null)
			k.name = v;
		if ((v = one(p, "boy")) != null)
			k.boy = v.equals("1");
		if ((v = one(p, "bday")) != null)
			k.bday = v.isEmpty() ? null : v;
		if ((v = one(p, "due")) != null)
			k.due = v.isEmpty() ? null : v;
		if ((v = one(p, "bloodt")) != null)
			k.bloodT = v;
		if ((v = one(p, "allergies")) != null)
			k.allergies = v;
		if ((v = one(p, "notes")) != null)
			k.notes = v;
		if ((v = one(p, "disable")) != null)
			k.disabled = v.equals("true") ? 1 : 0;
		if (file != null) {
			k.photo = file;
			k.photoInd++;
		}
		if ((v = one(p, "email")) != null && !v.isEmpty()) {
			User c = byEmail(v);
			if (c != null)
				k.parents.add(c.id);
			else
				k.pending.add(v);
		}
		if (users.containsKey(num(p, "addparentid")))
			k.parents.add(num(p, "addparentid"));
		k.parents.remove(num(p, "removeparentid"));
		if ((v = one(p, "removeparentemail")) != null)
			k.pending.removeIf(e -> e.equalsIgnoreCase(one(p, "removeparentemail")));
		long ccid = num(p, "removeccid");
		if (ccs.containsKey(ccid))
			k.parents.removeAll(ccs.get(ccid).rooms);
		else
			k.parents.remove(ccid);
		contacts(k.contacts, p);
		JsonObject o = userJson(me, teacher);
		o.addProperty("newKidId", k.id);
		return o;
	}

	private Object staffInOut(Map<String, List<String>> p, User me) {
		Staff s = staff.get(num(p, "staffId"));
		if (s == null)
			return err("Unknown staff");
		JsonObject o = new JsonObject();
		o.addProperty("Id", nextId++);
		o.addProperty("Cat", num(p, "cat"));
		o.addProperty("By", me.id);
		o.addProperty("Pdt", num(p, "pdt"));
		o.addProperty("Ptm", num(p, "ptm"));
		o.addProperty("Utm", num(p, "ptm"));
		o.addProperty("s", s.id);
		for (String key : new String[] { "uid_in", "uid_out", "ccid" })
			if (num(p, key) > 0)
				o.addProperty(key, num(p, key));
		s.lastStatus = o;
		return o;
	}

	private Object getFile(Map<String, List<String>> p, User me) {
		byte[] b = null;
		if (p.containsKey("kid")) {
			Kid k = kids.get(num(p, "kid"));
			b = canSee(me, k) ? k.photo : null;
		} else if (p.containsKey("staff")) {
			Staff s = staff.get(num(p, "staff"));
			b = s != null && (me.ccId == s.ccId || ccs.get(s.ccId).admins.contains(me.id)) ? s.photo : null;
		} else if (p.containsKey("id")) {
			Entry e = entries.get(num(p, "id"));
			b = e != null && !e.deleted && canSee(me, kids.get(e.kid)) ? e.file : null;
		}
		return b != null ? b : 404;
	}

	private Object sync(Map<String, List<String>> p, User me, User teacher, String uuid, byte[] file) {
		List<Entry> posted = new ArrayList<>();
		for (String l : all(p, "l")) {
			for (JsonElement el : JsonParser.parseString(l).getAsJsonArray()) {
				JsonObject o = el.getAsJsonObject();
				if (o.has("tid")) {
					keepTimer(me, o, o.remove("Kid").getAsLong(), uuid);
				} else if (o.has("cid")) {
					if (o.has("custo") && o.get("custo").isJsonObject())
						mergeCusto(me.custo, o.getAsJsonObject("custo"));
					me.lastCusto = stamp();
				} else {
					post(me, o, posted);
				}
			}
		}
		if (file != null) {
			for (Entry e : posted) {
				e.file = file;
				e.json.addProperty("Photo", e.id);
			}
		}
		for (String d : all(p, "d")) {
			for (JsonElement el : JsonParser.parseString(d).getAsJsonArray()) {
				JsonObject o = el.getAsJsonObject();
				if (o.has("tid")) {
					JsonObject t = new JsonObject();
					t.add("tid", o.get("tid"));
					keepTimer(me, t, o.get("Kid").getAsLong(), uuid);
					continue;
				}
				long id = optLong(o, "id"), lid = optLong(o, "lid");
				for (Entry e : entries.values()) {
					if (!e.deleted && (id != 0 ? e.id == id : lid != 0 && e.lId == lid && e.poster == me.id) && canSee(me, kids.get(e.kid))) {
						e.deleted = true;
						e.ms = stamp();
					}
				}
			}
		}

		JsonObject r = new JsonObject();
		Map<Long, Long> since = new HashMap<>();
		String kidsParam = one(p, "kids");
		if (kidsParam != null) {
			String[] a = kidsParam.split(",");
			for (int i = 0; i + 1 < a.length; i += 2)
				since.put(Long.parseLong(a[i].trim()), Long.parseLong(a[i + 1].trim()));
		} else {
			long kid = num(p, "Kid");
			since.put(kid, num(p, "tsn"));
			r.addProperty("kidId", kid);
		}
		since.keySet().removeIf(kid -> !canSee(me, kids.get(kid)));
		long min = since.isEmpty() ? Long.MAX_VALUE : Collections.min(since.values());
		r.addProperty("tsn", lastStamp);
		JsonArray list = new JsonArray(), deleted = new JsonArray(), names = new JsonArray(), staffNames = new JsonArray();
		Set<Long> by = new LinkedHashSet<>(), st = new LinkedHashSet<>();
		by.add(me.id);
		for (Entry e : entries.values()) {
			Long ts = since.get(e.kid);
			if (ts == null || e.ms <= ts)
				continue;
			if (e.deleted) {
				JsonObject t = new JsonObject();
				t.addProperty("Id", e.id);
				for (String key : new String[] { "Cat", "Pdt", "e" })
					if (e.json.has(key))
						t.add(key, e.json.get(key));
				t.addProperty("Kid", e.kid);
				t.addProperty("ms", e.ms);
				deleted.add(t);
			} else {
				e.json.addProperty("ms", e.ms);
				list.add(e.json);
				by.add(optLong(e.json, "By"));
				if (optLong(e.json, "s") != 0)
					st.add(optLong(e.json, "s"));
			}
		}
		r.add("list", list);
		r.add("deleted", deleted);
		for (long id : by) {
			if (users.containsKey(id)) {
				JsonObject n = new JsonObject();
				n.addProperty("Id", id);
				n.addProperty("Name", str(users.get(id).name));
				names.add(n);
			}
		}
		r.add("users", names);
		for (long id : st) {
			if (staff.containsKey(id)) {
				JsonObject n = new JsonObject();
				n.addProperty("Id", id);
				n.addProperty("name", staff.get(id).name);
				staffNames.add(n);
			}
		}
		r.add("staff", staffNames);
		if ("1".equals(one(p, "wtimers"))) {
			JsonArray ta = new JsonArray();
			for (JsonObject t : timers.values())
				if (t.get("ms").getAsLong() > min && canSee(me, kids.get(t.get("kid").getAsLong())))
					ta.add(t);
			r.add("timers", ta);
		}
		if ("1".equals(one(p, "waccount2")))
			r.add("user", userJson(me, teacher));
		if (me.custoSynch && p.containsKey("lastCusto") && me.lastCusto > num(p, "lastCusto")) {
			r.add("newcusto", me.custo);
			r.addProperty("lastCusto", me.lastCusto);
		}
		return r;
	}

	private void post(User me, JsonObject o, List<Entry> posted) {
		List<Long> targets = new ArrayList<>();
		if (o.has("Kids")) {
			for (String s : o.get("Kids").getAsString().split(","))
				if (!s.trim().isEmpty())
					targets.add(Long.parseLong(s.trim()));
		} else {
			targets.add(optLong(o, "Kid"));
		}
		long id = optLong(o, "Id"), lId = optLong(o, "lId");
		for (long kid : targets) {
			if (!canSee(me, kids.get(kid)))
				continue;
			Entry e = null;
			for (Entry x : entries.values())
				if (x.kid == kid && ((id != 0 && x.id == id) || (lId != 0 && x.lId == lId && x.poster == me.id)))
					e = x;
			if (e != null && e.deleted)
				continue;
			if (e == null) {
				e = new Entry();
				e.id = nextId++;
				e.kid = kid;
				e.poster = me.id;
				e.lId = lId;
				entries.put(e.id, e);
			}
			JsonObject j = o.deepCopy();
			j.remove("Kids");
			j.remove("nf");
			j.remove("isst");
			j.remove("Photo");
			j.addProperty("Id", e.id);
			j.addProperty("Kid", kid);
			if (o.has("Kids") && j.has("Txt")) {
				Kid k = kids.get(kid);
				String his = k.boy ? "his" : "her";
				j.addProperty("Txt", j.get("Txt").getAsString().replace("<name>", k.name).replace("<his>", his).replace("<her>", his));
			}
			if (!j.has("By"))
				j.addProperty("By", me.id);
			if (e.file != null)
				j.addProperty("Photo", e.id);
			e.json = j;
			e.ms = stamp();
			posted.add(e);
		}
	}

	/** Keeps the timer a device sent (a deleted one is only its "tid") for a kid the user sees. */
	private void keepTimer(User me, JsonObject t, long kid, String uuid) {
		if (!canSee(me, kids.get(kid)))
			return;
		t.addProperty("kid", kid);
		t.addProperty("uuid", uuid == null ? "" : uuid);
		t.addProperty("ms", stamp());
		timers.put(kid + "-" + t.get("tid").getAsInt(), t);
	}

	private static void mergeCusto(JsonObject dst, JsonObject src) {
		JsonObject h = src.has("home") ? src.getAsJsonObject("home") : null;
		if (h != null) {
			JsonObject dh = child(dst, "home");
			if (h.has("same"))
				dh.add("same", h.get("same"));
			if (h.has("kids"))
				mergeList(dh, "kids", h.getAsJsonArray("kids"), "id");
		}
		JsonObject l = src.has("labels") ? src.getAsJsonObject("labels") : null;
		if (l != null && l.has("categories"))
			mergeList(child(dst, "labels"), "categories", l.getAsJsonArray("categories"), "category");
	}

	private static JsonObject child(JsonObject o, String key) {
		if (!o.has(key))
			o.add(key, new JsonObject());
		return o.getAsJsonObject(key);
	}

	private static void mergeList(JsonObject parent, String key, JsonArray items, String idKey) {
		if (!parent.has(key))
			parent.add(key, new JsonArray());
		JsonArray a = parent.getAsJsonArray(key);
		for (JsonElement it : items) {
			JsonObject io = it.getAsJsonObject(), found = null;
			for (JsonElement x : a)
				if (x.getAsJsonObject().get(idKey).getAsLong() == io.get(idKey).getAsLong())
					found = x.getAsJsonObject();
			if (found == null)
				a.add(io.deepCopy());
			else
				for (String k : io.keySet())
					found.add(k, io.get(k).deepCopy());
		}
	}

	private static void contacts(JsonArray c, Map<String, List<String>> p) {
		String remove = one(p, "removecontact"), name = one(p, "cname");
		for (int i = c.size() - 1; i >= 0; i--) {
			String n = c.get(i).getAsJsonObject().get("name").getAsString();
			if (n.equals(remove) || n.equals(name))
				c.remove(i);
		}
		if (name != null) {
			JsonObject o = new JsonObject();
			o.addProperty("name", name);
			o.addProperty("phone", str(one(p, "cphone")));
			c.add(o);
		}
	}

	// ---- answers

	private JsonObject userJson(User u, User teacher) {
		JsonObject o = parentJson(u);
		JsonArray myKids = new JsonArray(), teach = new JsonArray(), ccl = new JsonArray(), cc = new JsonArray();
		String hasEmFromCC = null;
		for (Kid k : kids.values()) {
			if (k.parents.contains(u.id)) {
				myKids.add(kidJson(k));
				for (long pid : k.parents)
					if (users.get(pid).ut == 10 && hasEmFromCC == null)
						hasEmFromCC = ccs.get(users.get(pid).ccId).name;
			}
		}
		o.add("myKids", myKids);
		o.add("Contacts", u.contacts);
		if (u.notifFlags != null)
			o.addProperty("NotifFlags", u.notifFlags);
		if (u.notifToken != null)
			o.addProperty("NotifToken", u.notifToken);
		if (u.em != null)
			o.add("em", u.em);
		o.addProperty("emO", u.emO);
		if (hasEmFromCC != null)
			o.addProperty("hasEmFromCC", hasEmFromCC);
		o.addProperty("custoSynch", u.custoSynch);
		o.addProperty("sys", System.currentTimeMillis());
		o.addProperty("a", u.admin);
		for (long r : u.teach) {
			JsonObject t = new JsonObject();
			t.addProperty("id", r);
			t.addProperty("name", users.get(r).name);
			teach.add(t);
		}
		o.add("teach", teach);
		if (teacher != null) {
			JsonObject t = new JsonObject();
			t.addProperty("Name", str(teacher.name));
			t.addProperty("Email", teacher.email);
			t.addProperty("Phone", teacher.phone);
			o.add("teacher", t);
		}
		for (ChildCare c : ccs.values()) {
			boolean admin = c.admins.contains(u.id);
			if (admin || c.id == u.ccId) {
				JsonObject co = new JsonObject();
				co.addProperty("ccId", c.id);
				co.addProperty("Name", c.name);
				co.addProperty("admin", admin);
				if (c.notDeployed)
					co.addProperty("deployedFlag", 1);
				JsonArray rooms = new JsonArray();
				for (long r : c.rooms)
					rooms.add(roomJson(users.get(r)));
				co.add("Rooms", rooms);
				ccl.add(co);
				cc.add(c.id);
			}
		}
		o.add("ccl", ccl);
		o.add("cc", cc);
		if (u.ut == 10)
			o.add("ccr", roomJson(u));
		return o;
	}

	private JsonObject parentJson(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("Id", u.id);
		o.addProperty("Name", str(u.name));
		if (u.email != null)
			o.addProperty("Email", u.email);
		o.addProperty("Phone", u.phone);
		o.addProperty("Ut", u.ut);
		if (u.ut == 10) {
			o.addProperty("ccId", u.ccId);
			o.addProperty("roomccid", u.ccId);
		}
		return o;
	}

	private JsonObject roomJson(User r) {
		JsonObject o = new JsonObject();
		o.addProperty("Id", r.id);
		o.addProperty("ccId", r.ccId);
		o.addProperty("Name", r.name);
		o.addProperty("rk", false);
		JsonArray myKids = new JsonArray(), st = new JsonArray();
		for (Kid k : kids.values())
			if (k.parents.contains(r.id))
				myKids.add(kidJson(k));
		for (Staff s : staff.values()) {
			if (s.ccId == r.ccId && ("*".equals(s.rooms) || Arrays.asList(s.rooms.split(";")).contains(Long.toString(r.id)))) {
				JsonObject so = new JsonObject();
				so.addProperty("Id", s.id);
				so.addProperty("name", s.name);
				so.addProperty("info", "");
				so.addProperty("Photo", s.photo != null ? s.id : 0);
				so.addProperty("PhotoInd", 0);
				so.addProperty("rooms", s.rooms);
				if (s.lastStatus != null)
					so.add("lastStatus", s.lastStatus);
				st.add(so);
			}
		}
		o.add("myKids", myKids);
		o.add("Staff", st);
		return o;
	}

	private JsonObject kidJson(Kid k) {
		JsonObject o = new JsonObject();
		o.addProperty("Id", k.id);
		o.addProperty("Name", str(k.name));
		o.addProperty("Boy", k.boy);
		String[][] opt = { { "BDay", k.bday }, { "Due", k.due }, { "BloodT", k.bloodT }, { "Allergies", k.allergies }, { "Notes", k.notes } };
		for (String[] f : opt)
			if (f[1] != null)
				o.addProperty(f[0], f[1]);
		o.addProperty("Photo", k.photo != null ? k.id : 0);
		o.addProperty("PhotoInd", k.photoInd);
		o.add("Contacts", k.contacts);
		o.addProperty("disabled", k.disabled);
		o.addProperty("Created", k.created);
		JsonArray parents = new JsonArray();
		for (long id : k.parents)
			parents.add(parentJson(users.get(id)));
		for (String e : k.pending) {
			JsonObject pe = new JsonObject();
			pe.addProperty("Id", 0);
			pe.addProperty("Email", e);
			parents.add(pe);
		}
		o.add("Parents", parents);
		return o;
	}

	// ---- helpers

	private User newUser(String email, String password, String name, int ut) {
		User u = new User();
		u.id = nextId++;
		u.email = email;
		u.password = password;
		u.name = name;
		u.ut = ut;
		users.put(u.id, u);
		return u;
	}

	User byEmail(String email) {
		for (User u : users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	private boolean mayActAs(User u, User room) {
		return room != null && room.ut == 10 && (u.teach.contains(room.id) || ccs.get(room.ccId).admins.contains(u.id));
	}

	private boolean canSee(User u, Kid k) {
		if (k == null)
			return false;
		for (long pid : k.parents)
			if (pid == u.id || mayActAs(u, users.get(pid)))
				return true;
		return false;
	}

	private long stamp() {
		return lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
	}

	private static JsonObject err(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("Error", text);
		return o;
	}

	private static JsonObject msg(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("Msg", text);
		return o;
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static long optLong(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || !e.isJsonPrimitive() ? 0 : e.getAsLong();
	}

	private static String one(Map<String, List<String>> p, String key) {
		List<String> l = p.get(key);
		return l == null ? null : l.get(0);
	}

	private static List<String> all(Map<String, List<String>> p, String key) {
		return p.getOrDefault(key, Collections.emptyList());
	}

	private static long num(Map<String, List<String>> p, String key) {
		try {
			return Long.parseLong(one(p, key).trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static void parseForm(String s, Map<String, List<String>> p) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			p.computeIfAbsent(k, x -> new ArrayList<>()).add(i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** Puts the text parts into p and returns the bytes of the file part, if any. */
	private static byte[] parseMultipart(byte[] body, String ct, Map<String, List<String>> p) {
		String delim = "--" + ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		String s = new String(body, StandardCharsets.ISO_8859_1);
		byte[] file = null;
		int pos = s.indexOf(delim);
		while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
			int head = s.indexOf("\r\n\r\n", pos), next = s.indexOf("\r\n" + delim, head);
			if (head < 0 || next < 0)
				break;
			String headers = s.substring(pos + delim.length(), head);
			byte[] data = Arrays.copyOfRange(body, head + 4, next);
			Matcher m = PART_NAME.matcher(headers);
			if (headers.contains("filename="))
				file = data;
			else if (m.find())
				p.computeIfAbsent(m.group(1), x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
			pos = next + 2;
		}
		return file;
	}
}
