// Stand-in for the app's backend, which cannot be had here: the JSON API that api/ApiClient posts to
// (api/json.php, all actions of shared/notes/F_api.md), the photo upload of tasks/PhotoUploadTask
// (media/upload.php) and the files, images, pages and map tiles whose URLs it hands out.
// HTTPS on loopback with the self-signed keystore backend.p12 beside this file (password "norcamps").
// Data lives in memory, loaded at start from seed.json beside this file; the data files are built from it.
// Start (JDK 17, no build step): java stubs/backend/BackendServer.java <port> [seed.json]
// (port 0 = a free port); prints "READY <port>" once listening. GET /state dumps the data.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BackendServer {
	static final String[] RATINGS = {"complex", "ambience", "leisure_time_facilities", "huts", "sanitary_facilities", "cost_performance_ratio"}; // rating ids 2..7
	static final String[] ATMOSPHERES = {"family_friendly", "relax_friendly", "crowded", "tent_friendly", "mobile_home_friendly"}; // ids 0..4
	static final List<String> ACCOMMODATIONS = List.of("rv", "caravan", "tent", "cabin", "room", "adult", "child", "electro", "glamping", "holiday_home");
	static final List<String> PITCH_OPTIONS = List.of("electro", "1person", "2person", "3person", "4person", "5person", "6person", "car", "motorbike");
	static final Map<String, Integer> AMENITIES = Map.ofEntries(Map.entry("dogs_allowed", 25), Map.entry("kitchen", 26), Map.entry("toilet", 27),
			Map.entry("shower", 28), Map.entry("washing_machine", 29), Map.entry("toilet_emptying_point", 30), Map.entry("chemical_toilet_discharge", 32),
			Map.entry("playground", 34), Map.entry("wifi", 35), Map.entry("electricity", 36), Map.entry("dryer", 37), Map.entry("electric_car_charging", 43));
	// data-report / new-camp key -> camp file key ("sv." = inside the camp's services object)
	static final Map<String, String> FIELDS = Map.ofEntries(Map.entry("name", "nm"), Map.entry("camp_type", "ct"), Map.entry("street", "str"),
			Map.entry("city", "ci"), Map.entry("zip", "zi"), Map.entry("url", "ur"), Map.entry("email", "em"), Map.entry("cabin_number", "hn"),
			Map.entry("room_number", "cn"), Map.entry("lat", "x"), Map.entry("lon", "y"), Map.entry("caravan_rental_number", "sv.cvrn"),
			Map.entry("tent_pitches", "sv.tp"), Map.entry("campervan_pitches", "sv.cpp"), Map.entry("caravan_pitches", "sv.crp"),
			Map.entry("glamping_rental", "sv.gr"), Map.entry("holiday_home_rental", "sv.hhr"), Map.entry("open_from_day", "sv.ofd"),
			Map.entry("open_from_month", "sv.of"), Map.entry("open_to_day", "sv.otd"), Map.entry("open_to_month", "sv.ot"));
	static final Pattern DATA_FILE = Pattern.compile("([a-z]{2})_(camp_sync_json|offlinesearch_download|camp_review_sync_json)(?:_([a-z]{2}))?\\.json");
	static final Pattern MAP_ALIAS = Pattern.compile("([a-z]{2})_offlinemap_download(_[a-z]{2})?");
	static final int POI_ZOOM = 8; // camps show on the offline map from this zoom level on

	static final Object LOCK = new Object();
	static String base;
	static Map<String, Object> seed, countries, props, watchlists;
	static List<Map<String, Object>> members, camps, reviews, photos, messages, places;
	static final Map<String, List<Object>> stored = new TreeMap<>(); // write-only records: reports, proposals, events, resets
	static final Map<String, Integer> sessions = new HashMap<>(); // PHPSESSID -> member id
	static final Map<Integer, byte[]> uploads = new HashMap<>(); // photo id -> uploaded file
	static final Set<String> apps = new HashSet<>();
	static int nextId = 10000;

	static class Err extends RuntimeException {
		final String code;
		Err(String code, String msg) { super(msg); this.code = code; }
	}

	public static void main(String[] a) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Path src = Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/backend/BackendServer.java"));
		seed = (Map) new Json(new String(Files.readAllBytes(a.length > 1 ? Paths.get(a[1]) : src.resolveSibling("seed.json")), UTF_8)).value();
		countries = (Map) seed.get("countries");
		props = (Map) seed.get("properties");
		members = (List) seed.get("members");
		camps = (List) seed.get("camps");
		reviews = (List) seed.get("reviews");
		photos = (List) seed.get("photos");
		messages = (List) seed.get("messages");
		places = (List) seed.get("places");
		watchlists = new HashMap<>((Map) seed.get("watchlists"));
		for (String k : watchlists.keySet()) {
			Map<String, Object> w = new LinkedHashMap<>();
			for (Object e : (List) watchlists.get(k)) w.put(s(((List) e).get(0)), ((List) e).get(1));
			watchlists.put(k, m("entries", w, "changed", now()));
		}
		char[] pw = "norcamps".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(src.resolveSibling("backend.p12"))) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), a.length > 0 ? Integer.parseInt(a[0]) : 18443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", BackendServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "https://localhost:" + server.getAddress().getPort();
		System.out.println("READY " + server.getAddress().getPort());
		System.out.flush();
	}

	static void handle(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		byte[] out;
		int code = 200;
		try {
			byte[] body = x.getRequestBody().readAllBytes();
			synchronized (LOCK) {
				if (p.equals("/api/json.php")) out = api(x, body);
				else if (p.equals("/media/upload.php")) { out = upload(x, body).getBytes(UTF_8); type = "text/plain; charset=utf-8"; }
				else if (p.startsWith("/files/")) { out = file(p.substring(7)); if (p.endsWith(".map")) type = "application/octet-stream"; }
				else if (p.startsWith("/tiles/") || p.startsWith("/img/")) { out = image(p.split("/")); type = out != null && (out[0] & 0xff) == 0xff ? "image/jpeg" : "image/png"; }
				else if (p.equals("/terms.html") || p.startsWith("/ext/")) { out = page(p.split("/")); type = "text/html; charset=utf-8"; }
				else if (p.equals("/state")) out = Json.write(m("members", members, "camps", camps, "reviews", reviews, "photos", photos, "messages", messages,
						"watchlists", watchlists, "sessions", sessions, "stored", stored)).getBytes(UTF_8);
				else out = null;
			}
			if (out == null) { code = 404; out = "not found".getBytes(UTF_8); type = "text/plain"; }
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes(UTF_8);
			type = "text/plain";
		}
		x.getResponseHeaders().set("Content-Type", type);
		if (x.getRequestMethod().equals("HEAD")) {
			x.getResponseHeaders().set("Content-Length", String.valueOf(out.length));
			x.sendResponseHeaders(code, -1);
		} else {
			x.sendResponseHeaders(code, out.length);
			x.getResponseBody().write(out);
		}
		x.close();
	}

	// ---------------------------------------------------------------- JSON API (api/json.php)

	static byte[] api(HttpExchange x, byte[] body) {
		Map<String, Object> res = new LinkedHashMap<>();
		res.put("status", 0);
		try {
			Map<String, Object> q;
			try { q = (Map) new Json(new String(body, UTF_8)).value(); } catch (RuntimeException e) { throw new Err("invalid_request", "request is no JSON object"); }
			String app = s(q.get("app_ident"));
			if (app != null && apps.add(app)) // a new installation gets the welcome messages
				for (Map<String, Object> t : (List<Map<String, Object>>) seed.get("app_messages"))
					messages.add(m("id", ++nextId, "app", app, "sbj", t.get("sbj"), "msg", t.get("msg"), "prs", t.get("prs"), "st", 0, "cd", now()));
			String sid = cookie(x);
			act(s(q.get("action")), q, sid == null ? null : sessions.get(sid), sid, app, res, x);
		} catch (Err e) {
			res.clear();
			res.put("status", 1);
			res.put("response_code", e.code);
			res.put("message", e.getMessage());
		}
		return Json.write(res).getBytes(UTF_8);
	}

	static void act(String action, Map<String, Object> q, Integer me, String sid, String app, Map<String, Object> res, HttpExchange x) {
		switch (String.valueOf(action)) {
		case "access.check_login": login(me); break;
		case "access.login": {
			Map<String, Object> u = find(members, "email", str(q, "email"));
			if (u == null || !str(q, "password").equals(u.get("password"))) throw new Err("wrong_login", "wrong email or password");
			if (sid != null) sessions.remove(sid);
			String ns = UUID.randomUUID().toString().replace("-", "");
			sessions.put(ns, i(u.get("id")));
			x.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + ns + "; path=/; HttpOnly");
			res.put("id", u.get("id"));
			res.put("nick", u.get("nick"));
			res.put("level", u.get("level")); // as stored; is_premium never raises it
			break;
		}
		case "access.logout": if (sid != null) sessions.remove(sid); break;
		case "register.register_member": {
			String em = str(q, "email"), nn = str(q, "nickname"), pw = str(q, "password");
			if (!em.matches("[^@\\s]+@[^@\\s]+")) throw new Err("invalid_email", "invalid email address");
			if (find(members, "email", em) != null) throw new Err("email_exists", "email already registered");
			if (find(members, "nick", nn) != null) throw new Err("nickname_exists", "nickname already taken");
			members.add(m("id", ++nextId, "email", em, "nick", nn, "password", pw, "newsletter", Objects.equals(oi(q.get("newsletter")), 1) ? 1 : 0, "level", 0, "created", now()));
			break;
		}
		case "register.send_reset_password": {
			String em = str(q, "email");
			if (find(members, "email", em) == null) throw new Err("unknown_email", "no member with this email");
			store("password_resets", m("email", em, "token", UUID.randomUUID().toString(), "created", now()));
			break;
		}
		case "member.get.data": {
			Map<String, Object> u = find(members, "id", login(me));
			res.put("em", u.get("email"));
			res.put("nn", u.get("nick"));
			res.put("nl", u.get("newsletter"));
			break;
		}
		case "member.set.data": {
			Map<String, Object> u = find(members, "id", login(me)), o;
			String em = str(q, "email"), nn = str(q, "nickname");
			if ((o = find(members, "email", em)) != null && o != u) throw new Err("email_exists", "email already registered");
			if ((o = find(members, "nick", nn)) != null && o != u) throw new Err("nickname_exists", "nickname already taken");
			u.put("email", em);
			u.put("nick", nn);
			u.put("newsletter", Objects.equals(oi(q.get("newsletter")), 1) ? 1 : 0);
			break;
		}
		case "member.get.photos": {
			int uid = login(me);
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> ph : newest(photos)) if (i(ph.get("member")) == uid)
				l.add(m("id", ph.get("id"), "url", base + "/img/photo/" + ph.get("id"), "tu", base + "/img/thumb/" + ph.get("id"), "cd", ph.get("cd"),
						"cid", ph.get("camp"), "cn", camp(i(ph.get("camp"))).get("nm"), "st", ph.get("st")));
			res.put("photos", page(l, q));
			break;
		}
		case "member.delete.media": owned(photos, i(need(q, "media_id")), login(me)); break;
		case "member.get.reviews": {
			int uid = login(me);
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> r : newest(reviews)) if (i(r.get("member")) == uid)
				l.add(m("id", r.get("id"), "st", r.get("st"), "cid", r.get("camp"), "cnm", camp(i(r.get("camp"))).get("nm"), "cm", r.get("cm"), "cd", r.get("cd"),
						"lvy", r.get("lvy"), "lvm", r.get("lvm"), "arv", arv(r), "at", r.get("at"), "wir", r.get("wir"), "hlp", ((List) r.get("helpful")).size()));
			res.put("reviews", page(l, q));
			break;
		}
		case "member.delete.review": owned(reviews, i(need(q, "review_id")), login(me)); break;
		case "camping.get_campground_photos": {
			int cid = i(camp(i(need(q, "campground_id"))).get("id"));
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> ph : newest(photos)) if (i(ph.get("camp")) == cid)
				l.add(m("url", base + "/img/photo/" + ph.get("id"), "cd", s(ph.get("cd")).substring(0, 10)));
			res.put("photos", page(l, q));
			break;
		}
		case "camping.get_campground_reviews": {
			int cid = i(camp(i(need(q, "campground_id"))).get("id"));
			List<Object> langs = (List) q.get("output_languages"), l = new ArrayList<>();
			for (Map<String, Object> r : newest(reviews)) if (i(r.get("camp")) == cid && (langs == null || langs.isEmpty() || langs.contains(r.get("lang")))) {
				Map<String, Object> o = m("id", r.get("id"), "cm", r.get("cm"), "nn", nick(r), "cd", r.get("cd"), "lvy", r.get("lvy"), "lvm", r.get("lvm"),
						"arv", arv(r), "at", r.get("at"), "wir", r.get("wir"), "hlp", ((List) r.get("helpful")).size());
				if (me != null) o.put("mfh", ((List) r.get("helpful")).contains(me) ? 1 : 0);
				l.add(o);
			}
			res.put("reviews", page(l, q));
			res.put("facts", facts(cid));
			int[] w = votes(cid, "wir");
			if (w[0] > 0) res.put("wir", m("tv", w[0], "yv", w[1]));
			break;
		}
		case "camping.get_member_camp_review": {
			int cid = i(camp(i(need(q, "campground_id"))).get("id"));
			Map<String, Object> r = null;
			for (Map<String, Object> o : reviews) if (me != null && i(o.get("camp")) == cid && i(o.get("member")) == me) r = o;
			if (r == null) break; // no review yet (or not logged in)
			List<Object> facts = new ArrayList<>(), ratings = new ArrayList<>();
			((Map<String, Object>) r.get("facts")).forEach((k, v) -> facts.add(m("nm", k, "vl", s(v))));
			((Map<String, Object>) r.get("r")).forEach((k, v) -> ratings.add(m("nm", k, "vl", s(v))));
			res.put("review", m("facts", facts, "at", r.get("at"), "wir", r.get("wir"), "lvm", r.get("lvm"), "lvy", r.get("lvy"), "cm", r.get("cm"), "cd", r.get("cd")));
			res.put("ratings", ratings);
			break;
		}
		case "camping.set_campground_review": {
			int uid = login(me), cid = i(camp(i(need(q, "campground_id"))).get("id"));
			String cm = str(q, "comment");
			Map<String, Object> r = null, rt = new LinkedHashMap<>(), facts = new LinkedHashMap<>();
			for (Map<String, Object> o : reviews) if (i(o.get("camp")) == cid && i(o.get("member")) == uid) r = o;
			if (r == null) reviews.add(r = m("id", ++nextId, "camp", cid, "member", uid, "helpful", new ArrayList<>()));
			for (String k : RATINGS) if (oi(q.get(k)) != null) rt.put(k, oi(q.get(k)));
			if (q.get("facts") instanceof Map) ((Map<String, Object>) q.get("facts")).forEach((k, v) -> facts.put(k, i(v)));
			r.putAll(m("nn", find(members, "id", uid).get("nick"), "lang", s(q.get("language")), "cm", cm, "r", rt, "at", oi(q.get("accommodation_type")),
					"wir", oi(q.get("would_i_return")), "facts", facts, "lvm", oi(q.get("last_visit_month")), "lvy", i(need(q, "last_visit_year")), "cd", now(), "st", 0));
			break;
		}
		case "camping.set_review_helpful": {
			int uid = login(me);
			Map<String, Object> r = find(reviews, "id", i(need(q, "campground_review_id")));
			if (r == null) throw new Err("not_found", "no such review");
			List<Object> h = (List) r.get("helpful");
			h.remove((Object) uid);
			if (Objects.equals(oi(q.get("helpful")), 1)) h.add(uid);
			break;
		}
		case "camping.get_camp_urls": {
			Map<String, Object> c = camp(i(need(q, "camp_id")));
			List<Object> b = new ArrayList<>(), e = new ArrayList<>();
			for (Object t : (List) c.getOrDefault("bu", List.of())) b.add(m("type", t, "url", base + "/ext/booking/" + t + "/" + c.get("id")));
			for (Object t : (List) c.getOrDefault("eu", List.of())) e.add(m("type", t, "url", base + "/ext/map/" + t + "/" + c.get("id")));
			res.put("booking_urls", b);
			res.put("external_urls", e);
			break;
		}
		case "get_system_properties": {
			List<Object> l = new ArrayList<>();
			props.forEach((k, v) -> { if (q.get("name") == null || k.equals(q.get("name"))) l.add(m("nm", k, "vl", s(v))); });
			res.put("props", l);
			break;
		}
		case "get_system_urls": res.put("urls", urls(str(q, "alias"))); break;
		case "message.get_messages": {
			Object st = q.get("status");
			List<Object> want = st instanceof List ? (List) st : st != null ? List.of(i(st)) : List.of(0, 1, 3), l = new ArrayList<>();
			for (Map<String, Object> g : newest(messages)) {
				boolean mine = me != null && me.equals(g.get("member"));
				if ((mine || (app != null && app.equals(g.get("app")))) && want.contains(g.get("st")))
					l.add(m("tp", 0, "st", g.get("st"), mine ? "mmid" : "aimid", g.get("id"), "prs", g.get("prs"), "sbj", g.get("sbj"), "msg", g.get("msg"), "cd", g.get("cd")));
			}
			res.put("messages", page(l, q));
			break;
		}
		case "message.set_message_status": {
			Integer mm = oi(q.get("member_message_id"));
			Map<String, Object> g = find(messages, "id", mm != null ? mm : i(need(q, "app_ident_message_id")));
			if (g == null || !(mm != null ? Objects.equals(me, g.get("member")) : Objects.equals(app, g.get("app")))) throw new Err("not_found", "no such message");
			g.put("st", i(need(q, "status")));
			break;
		}
		case "user_report":
			need(q, "report");
			store("user_reports", record(q, me, "report", "email", "member_id", "app_ident_message_id", "member_message_id"));
			break;
		case "data.add_data_report": {
			Map<String, Object> c = camp(i(need(q, "camp_id")));
			store("data_reports", record(q, me, "camp_id", "member_id", "sender_email", "single_values", "phone_numbers", "phone_numbers_to_delete", "prices"));
			apply(c, (Map) q.getOrDefault("single_values", Map.of())); // taken over at once, so the camp file shows it
			List<Object> ph = (List) c.computeIfAbsent("ph", k -> new ArrayList<>());
			for (Object n : (List) q.getOrDefault("phone_numbers", List.of())) ph.add(n);
			for (Object n : (List) q.getOrDefault("phone_numbers_to_delete", List.of())) { ph.remove(n); ((List) c.getOrDefault("pha", new ArrayList<>())).remove(n); }
			Map<String, Object> pr = (Map) c.computeIfAbsent("pr", k -> new LinkedHashMap<>());
			for (Map<String, Object> p : (List<Map<String, Object>>) q.getOrDefault("prices", List.of())) {
				List<Object> incl = new ArrayList<>();
				for (Object o : (List) p.getOrDefault("incl_alias", List.of())) incl.add(PITCH_OPTIONS.indexOf(o));
				pr.put(s(p.get("price_id") != null ? p.get("price_id") : ++nextId), m("a", ACCOMMODATIONS.indexOf(str(p, "alias")), "y", Calendar.getInstance().get(Calendar.YEAR),
						"fp", need(p, "from_price"), "tp", p.get("to_price"), "d", p.get("for_days"), "i", incl));
			}
			break;
		}
		case "data.add_external_record": {
			Map<String, Object> rec = record(q, me, q.keySet().stream().filter(k -> !List.of("action", "language", "caller", "app_ident").contains(k)).toArray(String[]::new));
			store("external_records", rec);
			if (q.get("name") == null || q.get("city") == null || q.get("zip") == null || q.get("lat") == null || q.get("lon") == null) break; // kept as record only
			String cc = null;
			double best = Double.MAX_VALUE, lat = d(q.get("lat")), lon = d(q.get("lon"));
			for (Map<String, Object> c : camps) {
				double dist = Math.pow(d(c.get("x")) - lat, 2) + Math.pow(d(c.get("y")) - lon, 2);
				if (dist < best) { best = dist; cc = s(c.get("cc")); }
			}
			Map<String, Object> c = m("id", ++nextId, "cc", cc, "sv", m("cpp", 0, "crp", 0, "tp", 0, "cr", 0, "rr", 0, "cvr", 0), "fc", new LinkedHashMap<>(),
					"ph", q.get("phone") != null ? new ArrayList<>(List.of(q.get("phone"))) : new ArrayList<>(), "pr", new LinkedHashMap<>());
			Map<String, Object> v = new LinkedHashMap<>();
			q.forEach((k, o) -> v.put(k.startsWith("facility_") ? k.substring(9) : k, o));
			apply(c, v);
			Map<String, Object> sv = (Map) c.get("sv");
			sv.put("cr", oi(c.get("hn")) != null && i(c.get("hn")) > 0 ? 1 : 0);
			sv.put("rr", oi(c.get("cn")) != null && i(c.get("cn")) > 0 ? 1 : 0);
			sv.put("cvr", oi(sv.get("cvrn")) != null && i(sv.get("cvrn")) > 0 ? 1 : 0);
			camps.add(c);
			rec.put("camp_id", c.get("id"));
			break;
		}
		case "statistic.add_ref_open_event": store("ref_open_events", m("ref_alias", str(q, "ref_alias"), "country", q.get("country"), "app_ident", app, "time", now())); break;
		case "watchlist.sync_needed": {
			String last = str(q, "last_sync_time_utc"), changed = s(watchlist(login(me)).get("changed"));
			res.put("sync_needed", changed != null && changed.compareTo(last) >= 0);
			break;
		}
		case "watchlist.get_entries": {
			List<Object> l = new ArrayList<>();
			((Map<String, Object>) watchlist(login(me)).get("entries")).forEach((k, v) -> l.add(List.of(Integer.valueOf(k), v)));
			res.put("entries", l);
			break;
		}
		case "watchlist.handle_events": {
			Map<String, Object> w = watchlist(login(me)), e = (Map) w.get("entries");
			((Map<String, Object>) q.getOrDefault("add", Map.of())).forEach((k, v) -> e.put(k, v));
			((Map<String, Object>) q.getOrDefault("del", Map.of())).forEach((k, v) -> { if (e.containsKey(k) && s(v).compareTo(s(e.get(k))) >= 0) e.remove(k); });
			w.put("changed", now());
			break;
		}
		default: throw new Err("unknown_action", "unknown action " + action);
		}
	}

	static int login(Integer me) {
		if (me == null) throw new Err("not_logged_in", "not logged in");
		return me;
	}

	static Map<String, Object> camp(int id) {
		Map<String, Object> c = find(camps, "id", id);
		if (c == null) throw new Err("not_found", "no such camp");
		return c;
	}

	static void owned(List<Map<String, Object>> list, int id, int uid) {
		Map<String, Object> o = find(list, "id", id);
		if (o == null || i(o.get("member")) != uid) throw new Err("not_found", "nothing of yours with id " + id);
		list.remove(o);
		uploads.remove(id);
	}

	static Map<String, Object> watchlist(int uid) {
		return (Map) watchlists.computeIfAbsent(s(uid), k -> m("entries", new LinkedHashMap<>(), "changed", null));
	}

	static Map<String, Object> record(Map<String, Object> q, Integer me, String... keys) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String k : keys) if (q.get(k) != null) r.put(k, q.get(k));
		r.putAll(m("session_member", me, "app_ident", q.get("app_ident"), "language", q.get("language"), "created", now()));
		return r;
	}

	static void store(String kind, Object rec) { stored.computeIfAbsent(kind, k -> new ArrayList<>()).add(rec); }

	/** Takes over the single values of a data report or new-camp proposal (report keys, see FIELDS) into the camp. */
	static void apply(Map<String, Object> c, Map<String, Object> v) {
		v.forEach((k, o) -> {
			String f = FIELDS.get(k);
			if (AMENITIES.containsKey(k)) ((Map) c.computeIfAbsent("fc", n -> new LinkedHashMap<>())).put(s(AMENITIES.get(k)), oi(o));
			else if (f != null && f.startsWith("sv.")) ((Map) c.get("sv")).put(f.substring(3), oi(o));
			else if (f != null) c.put(f, f.equals("ct") || f.equals("hn") || f.equals("cn") ? oi(o) : s(o));
		});
	}

	static List<Object> facts(int cid) {
		List<Object> l = new ArrayList<>();
		for (int a = 0; a < ATMOSPHERES.length; a++) {
			int[] v = votes(cid, ATMOSPHERES[a]);
			if (v[0] > 0) l.add(m("id", a, "tv", v[0], "yv", v[1]));
		}
		return l;
	}

	/** {total votes, yes votes} over the camp's reviews: key "wir" or an atmosphere key of the review facts. */
	static int[] votes(int cid, String key) {
		int[] v = new int[2];
		for (Map<String, Object> r : reviews) {
			Integer o = i(r.get("camp")) != cid ? null : key.equals("wir") ? oi(r.get("wir")) : oi(((Map) r.get("facts")).get(key));
			if (o != null) { v[0]++; v[1] += o > 0 ? 1 : 0; }
		}
		return v;
	}

	static Object nick(Map<String, Object> r) { // a member's current nickname; the stored one for reviews of unknown authors
		Map<String, Object> u = find(members, "id", r.get("member"));
		return u != null ? u.get("nick") : r.get("nn");
	}

	static String arv(Map<String, Object> r) {
		Collection<Object> v = ((Map) r.get("r")).values();
		return v.isEmpty() ? null : fmt(v.stream().mapToDouble(o -> d(o)).average().getAsDouble());
	}

	// ---------------------------------------------------------------- files (get_system_urls)

	static List<Object> urls(String alias) {
		Matcher mm = MAP_ALIAS.matcher(alias);
		String fn = mm.matches() ? mm.group(1) + ".map" : alias + ".json";
		byte[] f = alias.equals("osm_tile_server") ? null : file(fn);
		if (f != null) return List.of(m("alias", alias, "prio", "1", "url", base + "/files/" + fn, "fn", fn, "fs", s(f.length)));
		return alias.equals("osm_tile_server") ? List.of(m("alias", alias, "prio", "1", "url", base + "/tiles/")) : List.of();
	}

	static byte[] file(String name) {
		if (name.matches("[a-z]{2}\\.map") && countries.containsKey(name.substring(0, 2))) return mapFile(name.substring(0, 2));
		Matcher mm = DATA_FILE.matcher(name);
		if (!mm.matches() || !countries.containsKey(mm.group(1)) || (mm.group(3) == null) != mm.group(2).equals("camp_sync_json")) return null;
		String cc = mm.group(1), lang = mm.group(3);
		List<Object> l = new ArrayList<>();
		if (mm.group(2).equals("camp_sync_json")) {
			for (Map<String, Object> c : camps) if (cc.equals(c.get("cc"))) {
				Map<String, Object> o = new LinkedHashMap<>(c), rt = new LinkedHashMap<>();
				o.keySet().removeAll(List.of("cc", "bu", "eu"));
				List<Double> all = new ArrayList<>();
				for (int k = 0; k <= RATINGS.length; k++) {
					List<Double> v = new ArrayList<>();
					for (Map<String, Object> r : reviews) if (i(r.get("camp")) == i(c.get("id")))
						if (k == 0 ? arv(r) != null : ((Map) r.get("r")).get(RATINGS[k - 1]) != null) v.add(d(k == 0 ? arv(r) : ((Map) r.get("r")).get(RATINGS[k - 1])));
					if (!v.isEmpty()) rt.put(s(k + 1), m("rn", v.size(), "rv", fmt(v.stream().mapToDouble(Double::doubleValue).average().getAsDouble())));
				}
				o.put("rt", rt);
				l.add(o);
			}
		} else if (mm.group(2).equals("offlinesearch_download")) {
			for (Map<String, Object> p : places) if (cc.equals(p.get("cc"))) {
				Map<String, Object> nm = (Map) p.get("nm");
				l.add(m("nm", nm.getOrDefault(lang, nm.get("en")), "lt", s(p.get("lt")), "ln", s(p.get("ln")), "alt", p.get("alt") == null ? null : s(p.get("alt")),
						"aln", p.get("aln") == null ? null : s(p.get("aln")), "tp", p.get("tp")));
			}
		} else {
			for (Map<String, Object> c : camps) if (cc.equals(c.get("cc"))) {
				List<Object> rvs = new ArrayList<>();
				for (Map<String, Object> r : reviews) if (i(r.get("camp")) == i(c.get("id")))
					rvs.add(m("id", r.get("id"), lang.equals(r.get("lang")) ? "cm" : "tcm", r.get("cm"), "nn", nick(r), "cd", r.get("cd") + ".000",
							"lvm", r.get("lvm"), "lvy", r.get("lvy"), "arv", arv(r), "at", r.get("at"), "wir", r.get("wir"), "hf", ((List) r.get("helpful")).size()));
				if (!rvs.isEmpty()) l.add(m("id", c.get("id"), "rvs", rvs, "fcs", facts(i(c.get("id")))));
			}
		}
		return Json.write(l).getBytes(UTF_8);
	}

	/** A mapsforge binary map file (format version 3): one sub-file (zoom 0..21, base zoom 7) over the country's bbox, one POI tourism=camp_site per camp. */
	static byte[] mapFile(String cc) {
		List<Object> bb = (List) ((Map) countries.get(cc)).get("bbox");
		double minLat = d(bb.get(0)), minLon = d(bb.get(1)), maxLat = d(bb.get(2)), maxLon = d(bb.get(3));
		int z = 7, minZ = 0, maxZ = 21, n = 1 << z, x0 = tileX(minLon, n), x1 = tileX(maxLon, n), y0 = tileY(maxLat, n), y1 = tileY(minLat, n);
		int tiles = (x1 - x0 + 1) * (y1 - y0 + 1), t = 0;
		ByteArrayOutputStream index = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		for (int ty = y0; ty <= y1; ty++) for (int tx = x0; tx <= x1; tx++, t++) {
			long offset = 5L * tiles + data.size();
			for (int b = 4; b >= 0; b--) index.write((int) (offset >>> (8 * b)));
			double top = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * ty / n)))), left = tx * 360.0 / n - 180;
			ByteArrayOutputStream pois = new ByteArrayOutputStream();
			int count = 0;
			for (Map<String, Object> c : camps) if (cc.equals(c.get("cc")) && tileX(d(c.get("y")), n) == tx && tileY(d(c.get("x")), n) == ty) {
				vbeS(pois, (int) Math.round((d(c.get("x")) - top) * 1e6));
				vbeS(pois, (int) Math.round((d(c.get("y")) - left) * 1e6));
				pois.write(5 << 4 | 1); // layer 0, one tag
				vbeU(pois, 0); // tag 0: tourism=camp_site
				pois.write(0x80); // has a name
				string(pois, s(c.get("nm")));
				count++;
			}
			if (count == 0) continue; // empty tile: same offset as the next one
			for (int r = minZ; r <= maxZ; r++) { vbeU(data, r == POI_ZOOM ? count : 0); vbeU(data, 0); }
			vbeU(data, pois.size());
			data.writeBytes(pois.toByteArray());
		}
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		long subSize = index.size() + data.size();
		writeInt(h, 3); // file version
		writeLong(h, 0); // file size (bytes 4..11 of the header), set below
		writeLong(h, 1704067200000L); // date of creation (fixed, so the file is the same on each request)
		for (double v : new double[]{minLat, minLon, maxLat, maxLon}) writeInt(h, (int) Math.round(v * 1e6));
		h.write(1); h.write(0); // tile size 256
		string(h, "Mercator");
		h.write(0x04); // flags: "created by" present
		string(h, "norcamps backend stand-in");
		h.write(0); h.write(1); string(h, "tourism=camp_site"); // POI tags
		h.write(0); h.write(0); // no way tags
		h.write(1); // one zoom interval
		h.write(z); h.write(minZ); h.write(maxZ);
		long start = 20 + 4 + h.size() + 16;
		writeLong(h, start);
		writeLong(h, subSize);
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.writeBytes("mapsforge binary OSM".getBytes(ISO_8859_1));
		writeInt(f, h.size());
		byte[] hb = h.toByteArray();
		long total = start + subSize;
		for (int b = 0; b < 8; b++) hb[4 + b] = (byte) (total >>> (8 * (7 - b)));
		f.writeBytes(hb);
		f.writeBytes(index.toByteArray());
		f.writeBytes(data.toByteArray());
		return f.toByteArray();
	}

	static int tileX(double lon, int n) { return Math.min(n - 1, (int) Math.floor((lon + 180) / 360 * n)); }

	static int tileY(double lat, int n) {
		double r = Math.toRadians(lat);
		return Math.min(n - 1, (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n));
	}

	static void vbeU(ByteArrayOutputStream o, long v) {
		while (v > 0x7f) { o.write((int) (v & 0x7f) | 0x80); v >>>= 7; }
		o.write((int) v);
	}

	static void vbeS(ByteArrayOutputStream o, int v) { // sign and magnitude; sign in bit 0x40 of the last byte
		int a = Math.abs(v);
		while (a > 0x3f) { o.write((a & 0x7f) | 0x80); a >>>= 7; }
		o.write(v < 0 ? a | 0x40 : a);
	}

	static void string(ByteArrayOutputStream o, String s) { byte[] b = s.getBytes(UTF_8); vbeU(o, b.length); o.writeBytes(b); }

	static void writeInt(ByteArrayOutputStream o, int v) { for (int b = 3; b >= 0; b--) o.write(v >>> (8 * b)); }

	static void writeLong(ByteArrayOutputStream o, long v) { for (int b = 7; b >= 0; b--) o.write((int) (v >>> (8 * b))); }

	// ---------------------------------------------------------------- upload, images, pages

	/** Multipart photo upload of tasks/PhotoUploadTask: answers "OK" once each file[] part is stored as a photo of the session's member. */
	static String upload(HttpExchange x, byte[] body) throws IOException {
		Integer me = sessions.get(String.valueOf(cookie(x)));
		if (me == null) return "not logged in";
		String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		if (!ct.contains("boundary=")) return "no multipart body";
		String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		Map<String, String> fields = new HashMap<>();
		List<byte[]> files = new ArrayList<>();
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int h = part.indexOf("\r\n\r\n"), gap = h < 0 ? 2 : 4; // CRLF as the RFC says, bare LF taken too
			if (h < 0 && (h = part.indexOf("\n\n")) < 0) continue;
			String head = part.substring(0, h), content = part.substring(h + gap);
			content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content.endsWith("\n") ? content.substring(0, content.length() - 1) : content;
			Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!nm.find()) continue;
			if (head.contains("filename=")) files.add(content.getBytes(ISO_8859_1));
			else fields.putIfAbsent(nm.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
		}
		Map<String, Object> c = find(camps, "id", oi(fields.get("parent_id")));
		if (c == null || files.isEmpty()) return "missing camp or file";
		for (byte[] f : files) {
			photos.add(m("id", ++nextId, "camp", c.get("id"), "member", me, "cd", now(), "st", 0, "app_ident", fields.get("app_ident"),
					"lat", fields.get("lat[]"), "lng", fields.get("lng[]"), "date", fields.get("date[]"), "bytes", f.length));
			uploads.put(nextId, f);
		}
		return "OK";
	}

	/** /tiles/z/x/y.png: plain 256 px tiles; /img/photo/id and /img/thumb/id: the uploaded photo, or a drawn picture for seeded ones. */
	static byte[] image(String[] p) throws IOException {
		if (p[1].equals("tiles")) {
			if (p.length != 5 || !(p[2] + "/" + p[3] + "/" + p[4]).matches("\\d+/\\d+/\\d+\\.png")) return null;
			int tz = Integer.parseInt(p[2]), tx = Integer.parseInt(p[3]), ty = Integer.parseInt(p[4].replace(".png", ""));
			return png(256, 256, new Color(0xE8 - 8 * ((tx + ty) & 1), 0xF0, 0xE0 - 4 * (tz & 3)), null);
		}
		if (p.length != 4 || !p[3].matches("\\d+") || find(photos, "id", Integer.valueOf(p[3])) == null) return null;
		int id = Integer.parseInt(p[3]);
		byte[] up = uploads.get(id);
		if (p[2].equals("photo")) return up != null ? up : png(320, 240, new Color(id * 0x2F4A7B & 0xFFFFFF), null);
		BufferedImage src = up == null ? null : ImageIO.read(new ByteArrayInputStream(up));
		return png(96, 72, new Color(id * 0x2F4A7B & 0xFFFFFF), src);
	}

	static byte[] png(int w, int h, Color bg, BufferedImage src) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		if (src != null) g.drawImage(src, 0, 0, w, h, null);
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	/** /terms.html, and /ext/booking|map/<type>/<campId>: the pages behind camping.get_camp_urls. */
	static byte[] page(String[] p) {
		if (p[1].equals("terms.html")) return s(seed.get("terms_html")).getBytes(UTF_8);
		Map<String, Object> c = p.length == 5 && p[4].matches("\\d+") ? find(camps, "id", Integer.valueOf(p[4])) : null;
		if (c == null) return null;
		return ("<html><body><h1>" + c.get("nm") + "</h1><p>" + p[2] + " page, type " + p[3] + "</p></body></html>").getBytes(UTF_8);
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) if (kv[k + 1] != null) r.put((String) kv[k], kv[k + 1]);
		return r;
	}

	static Map<String, Object> find(List<Map<String, Object>> l, String key, Object v) {
		for (Map<String, Object> o : l) if (v != null && (v instanceof String ? ((String) v).equalsIgnoreCase(s(o.get(key))) : v.equals(o.get(key)))) return o;
		return null;
	}

	static List<Map<String, Object>> newest(List<Map<String, Object>> l) {
		List<Map<String, Object>> r = new ArrayList<>(l);
		r.sort((a, b) -> s(b.get("cd")).compareTo(s(a.get("cd"))));
		return r;
	}

	static List<Object> page(List<Object> l, Map<String, Object> q) {
		int from = Math.min(l.size(), oi(q.get("offset")) == null ? 0 : i(q.get("offset")));
		return l.subList(from, Math.min(l.size(), from + (oi(q.get("number")) == null ? l.size() : i(q.get("number")))));
	}

	static String cookie(HttpExchange x) {
		for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			Matcher mm = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(h);
			if (mm.find()) return mm.group(1);
		}
		return null;
	}

	static Object need(Map<String, Object> q, String key) {
		Object o = q.get(key);
		if (o == null || o.equals("")) throw new Err("missing_parameter", "missing parameter " + key);
		return o;
	}

	static String str(Map<String, Object> q, String key) { return s(need(q, key)); }

	static String s(Object o) { return o == null ? null : String.valueOf(o); }

	static int i(Object o) {
		Integer v = oi(o);
		if (v == null) throw new Err("missing_parameter", "not a number: " + o);
		return v;
	}

	static Integer oi(Object o) {
		if (o instanceof Number) return ((Number) o).intValue();
		if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
		try { return o == null ? null : Integer.valueOf(s(o).trim()); } catch (NumberFormatException e) { return null; }
	}

	static double d(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(s(o)); }

	static String fmt(double v) { return String.format(Locale.ROOT, "%.1f", v); }

	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	/** Minimal JSON reader (objects become LinkedHashMap, arrays ArrayList, whole numbers Integer/Long) and writer. */
	static class Json {
		final String t;
		int p;

		Json(String t) { this.t = t; }

		Object value() {
			ws();
			char c = t.charAt(p);
			if (c == '{' || c == '[') {
				p++;
				Map<String, Object> map = new LinkedHashMap<>();
				List<Object> list = new ArrayList<>();
				ws();
				if (t.charAt(p) == (c == '{' ? '}' : ']')) { p++; return c == '{' ? map : list; }
				do {
					if (c == '{') { ws(); String k = string(); ws(); expect(':'); map.put(k, value()); } else list.add(value());
					ws();
				} while (t.charAt(p++) == ',');
				if (t.charAt(p - 1) != (c == '{' ? '}' : ']')) throw new IllegalArgumentException("bad JSON at " + p);
				return c == '{' ? map : list;
			}
			if (c == '"') return string();
			for (Object lit : new Object[]{true, false, null}) if (t.startsWith(String.valueOf(lit), p)) { p += String.valueOf(lit).length(); return lit; }
			int st = p;
			while (p < t.length() && "+-0123456789.eE".indexOf(t.charAt(p)) >= 0) p++;
			String n = t.substring(st, p);
			if (!n.matches("-?\\d+")) return Double.valueOf(n);
			long l = Long.parseLong(n);
			return l == (int) l ? (Object) (int) l : (Object) l;
		}

		String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			for (char c; (c = t.charAt(p++)) != '"'; ) {
				if (c == '\\') {
					c = t.charAt(p++);
					if (c == 'u') { c = (char) Integer.parseInt(t.substring(p, p + 4), 16); p += 4; }
					else if ("nrtbf".indexOf(c) >= 0) c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
				}
				b.append(c);
			}
			return b.toString();
		}

		void ws() { while (p < t.length() && Character.isWhitespace(t.charAt(p))) p++; }

		void expect(char c) { if (t.charAt(p++) != c) throw new IllegalArgumentException("expected " + c + " at " + p); }

		static String write(Object o) { StringBuilder b = new StringBuilder(); write(o, b); return b.toString(); }

		static void write(Object o, StringBuilder b) {
			if (o instanceof Map) {
				b.append('{');
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					if (b.charAt(b.length() - 1) != '{') b.append(',');
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
				}
				b.append('}');
			} else if (o instanceof Collection) {
				b.append('[');
				for (Object e : (Collection<?>) o) {
					if (b.charAt(b.length() - 1) != '[') b.append(',');
					write(e, b);
				}
				b.append(']');
			} else if (o instanceof String) {
				b.append('"');
				for (char c : ((String) o).toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			} else b.append(o); // numbers, booleans, null
		}
	}
}
