/*
 * Stand-in for the NightCat backend's data and its /api/... calls (see Server): users, posts, comments, likes,
 * bookmarks, follows, visits, notifications, the forum and the vote event, all kept in memory.
 * Replies follow the client: bare words (true, false, null, blocked, maxDailyRegister) or JSON; ids are
 * increasing ints rendered as strings; counts the beans show are strings; lists are [] when empty.
 */
package nightcat.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;

/**
 * Answers the app's API calls from in-memory maps: api maps a route name such as
 * "UserPost/likePost" to a handler, and gives NO_ROUTE for any name it does not know. Each handler
 * reads the request's parameters and files, changes the shared maps and lists, and returns a map,
 * a list, a Boolean, a string or null. Every new id comes from next(kind), which counts separately
 * for each kind and starts at 1. Every timestamp, the 05:00 (UTC+8) feed cutoff, the daily guest
 * limit and the one-vote-a-day rule read the time through now(), so a test can move time by
 * replacing clock. Likes, bookmarks, follows, comments and tags on people add notifications
 * through note().
 */
public class Store {
	public static final ZoneOffset CN = ZoneOffset.ofHours(8);
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Object NO_ROUTE = new Object();
	static final int PAGE = 10;
	public static final String DEFAULT_PHOTO = "default.png";
	public static final int EVENT_ID = 1101;

	// settings tests may change (Server has setters for them)
	public volatile Clock clock = Clock.systemUTC();
	public boolean maintenance;
	public String maintenanceDuration = "";
	public String updateUrl, updateVersion;
	public final Set<String> blockedDevices = new HashSet<>();
	public int maxDailyRegister = 5;            // guest accounts per device per day
	public long repeatWindowMillis = 10_000;    // the same comment twice within this is "too fast"

	public final Map<Integer, User> users = new LinkedHashMap<>();
	public final Map<String, User> logins = new HashMap<>();        // "loginMethod:id" -> user
	public final Map<Integer, Post> posts = new LinkedHashMap<>();
	public final Map<Integer, Topic> topics = new LinkedHashMap<>();
	public final List<Note> notes = new ArrayList<>();
	public final Map<Integer, EventPost> eventPosts = new LinkedHashMap<>();
	public final Map<String, String> verifyCodes = new HashMap<>();  // email -> last code sent
	public final Map<String, byte[]> images = new HashMap<>();       // "user/x.png", "post/..", "event/..", "event/event1101/.."
	public final Map<String, String> imAccounts = new HashMap<>();
	public final List<Map<String, Object>> messages = new ArrayList<>();
	final Map<Integer, String> lastVoteDay = new HashMap<>();
	final Map<String, Integer> registers = new HashMap<>();          // deviceID + day -> guests made
	private final Map<String, Integer> ids = new HashMap<>();
	private final Random random = new Random();
	final Gson gson = new Gson();

	public static class User {
		public int id;
		public String username, photo, gender, birthday, school, hobby, tag, email, wechatID, loginMethod, imID, key, deviceID, pushID;
		public boolean blocked;
		public Double lat, lng;
		public final Set<Integer> following = new LinkedHashSet<>();
		public final LinkedHashMap<Integer, Long> visitors = new LinkedHashMap<>();  // visitor -> last visit, oldest first
	}

	public static class Post {
		public int id, userID;
		public String description, privacy, picture, tagUser, location;
		public JsonArray tag = new JsonArray();
		public long created;
		public Double lat, lng;
		public final LinkedHashMap<Integer, Long> likes = new LinkedHashMap<>(), bookmarks = new LinkedHashMap<>();
		public final List<Comment> comments = new ArrayList<>();
	}

	public static class Comment {
		public int id, userID;
		public String comment, replyUser;
		public long created;
	}

	public static class Topic {
		public int id, userID, type, views;
		public String title, description, privacy;
		public long created;
		public final List<Comment> comments = new ArrayList<>();
	}

	public static class Note {
		public int to, actor;
		public String type;
		public Integer postID;
		public long created;
		public boolean isRead;
	}

	public static class EventPost {
		public int id, userID, votes;
		public String username, school, phone, gender, introduction, picture;
	}

	int next(String kind) { return ids.merge(kind, 1, Integer::sum); }
	long now() { return clock.millis(); }
	static String time(long t) { return FMT.format(Instant.ofEpochMilli(t).atOffset(CN)); }
	String day(long t) { return time(t).substring(0, 10); }
	public String systime() { return time(now()); }

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** False when the request carries the key headers and they don't name a user and that user's key. */
	boolean keyOk(Server.Req r) {
		String uid = r.headers.get("userid"), key = r.headers.get("encryptedsecretkey");
		if (uid == null && key == null) return true;
		User u = users.get(Server.num(uid));
		return u != null && !u.blocked && u.key.equals(key);
	}

	Object api(String a, Server.Req r) {
		return switch (a) {
			case "User/checkAllOnStart" -> checkAllOnStart(r);
			case "User/login" -> login(r);
			case "User/createUser" -> createUser(r);
			case "User/bindWechat" -> bind(r, user(r, "userID"), "wechat", r.s("wechatID"));
			case "User/updateUserLocation" -> updateUserLocation(r);
			case "User/logout" -> logout(r);
			case "User/getNearbyUser" -> getNearbyUser(r);
			case "User/searchUser" -> searchUser(r);
			case "User/getUserInfo" -> getUserInfo(r);
			case "User/editUserInfo" -> editUserInfo(r);
			case "User/uploadUserPhoto" -> uploadUserPhoto(r);
			case "VerifyEmail/send_verify_code" -> sendVerifyCode(r);
			case "VerifyEmail/check_verify_code" -> checkVerifyCode(r);
			case "VerifyEmail/bindEmail" -> codeOk(r) ? bind(r, user(r, "userID"), "email", email(r)) : false;
			case "UserPost/getNewUserPost" -> postPage(feed(user(r, "userID")), r, user(r, "userID"));
			case "UserPost/getPopularUserPost" -> popular(r);
			case "UserPost/getUserPostWithDistance" -> nearbyPosts(r);
			case "UserPost/getUserPost" -> getUserPost(r);
			case "UserPost/deleteUserPost" -> deleteUserPost(r);
			case "UserPost/getUserPostByTag" -> postsByTag(r);
			case "UserPost/searchDistinctUserPostByTagDescription" -> distinctTags(r);
			case "UserPost/createUserPost" -> createUserPost(r);
			case "UserPost/editUserPost" -> editUserPost(r);
			case "UserPost/getUserPostByUserID" -> postsByUser(r);
			case "UserPostComment/createComment" -> createComment(r);
			case "UserPostComment/deleteComment" -> deleteComment(r);
			case "UserPostLike/likePost" -> likeOrBookmark(r, true);
			case "UserPostLike/getUserPostLikeList" -> likeList(r);
			case "UserPostLike/getUserRanking" -> ranking(r);
			case "UserPostBookmark/createBookmark" -> likeOrBookmark(r, false);
			case "UserPostBookmark/getBookmarkList" -> bookmarks(r);
			case "UserFollow/followUser" -> follow(r);
			case "UserFollow/getFollowingUserList" -> userList(r, u -> u.following.stream().map(users::get).toList());
			case "UserFollow/getUserFansList" -> userList(r, this::fans);
			case "UserVisitRecord/getUserVisitRecordList" -> userList(r, this::visitors);
			case "UserNotification/getUnReadNotificationCount" -> notesOf(r).stream().filter(n -> !n.isRead).count();
			case "UserNotification/getUnReadNotification" -> readNotes(r);
			case "UserNotification/deleteUserNotification" -> notes.removeAll(notesOf(r)) || true;
			case "ForumTopic/getForumTopicList" -> essence();
			case "ForumTopic/getForumTopicListByForumType" -> topicsOfType(r);
			case "ForumTopic/createForumTopic" -> saveTopic(r, null);
			case "ForumTopic/editForumTopic" -> saveTopic(r, topics.get(r.n("id")));
			case "ForumTopic/deleteForumTopic" -> deleteTopic(r);
			case "ForumComment/getForumCommentList" -> forumComments(r);
			case "ForumComment/createForumComment" -> createForumComment(r);
			case "ForumComment/deleteForumComment" -> deleteForumComment(r);
			case "Event/getEvent" -> m("id", "" + EVENT_ID, "description", "夜猫校园之星：上传你的照片参选，每人每天可投一票，票数最多的前三名获奖。", "picture", "event" + EVENT_ID + ".png");
			case "Event/createEventPost" -> createEventPost(r);
			case "Event/editEventPost" -> editEventPost(r);
			case "Event/getEventVoteList" -> eventPosts.values().stream().sorted(byVotes()).map(this::eventPost).toList();
			case "Event/getVoteDetails" -> eventPosts.containsKey(r.n("eventPostID")) ? eventPost(eventPosts.get(r.n("eventPostID"))) : null;
			case "Event/vote" -> vote(r);
			default -> NO_ROUTE;
		};
	}

	// ---------------------------------------------------------------- users, login
	User user(Server.Req r, String k) { return users.get(r.n(k)); }

	/** The caller: the userID header when sent, else the given parameter. */
	User me(Server.Req r, String k) {
		String h = r.headers.get("userid");
		return h != null ? users.get(Server.num(h)) : user(r, k);
	}

	User newUser(String username, String loginMethod) {
		User u = new User();
		u.id = next("user");
		u.username = username != null ? username : "访客" + u.id;
		u.photo = DEFAULT_PHOTO;
		u.loginMethod = loginMethod;
		u.imID = loginMethod == null ? null : "superblackboard" + u.id;
		u.key = UUID.randomUUID().toString().replace("-", "");
		users.put(u.id, u);
		return u;
	}

	Object loginReply(User u, Server.Req r) {
		u.deviceID = r.s("deviceID");
		u.pushID = r.s("pushID");
		return m("id", "" + u.id, "username", u.username, "photo", u.photo, "encryptedSecretKey", u.key);
	}

	Object checkAllOnStart(Server.Req r) {
		User u = user(r, "userID");
		Object state = null;
		if (u != null && u.blocked) state = m("isDeleted", true);
		else if (u != null && (differs(u.deviceID, r.s("deviceID")) || differs(u.imID, r.s("imID")))) state = "notMatch";
		Map<String, Object> out = m("maintenance", m("isMaintenance", maintenance, "duration", maintenanceDuration),
				"versionScheme", updateUrl == null ? null : m("url", updateUrl, "version", updateVersion),
				"user", state, "isBlockedDevice", blockedDevices.contains(r.s("deviceID")));
		if (u != null && !u.blocked) out.put("encryptedSecretKey", u.key);
		out.put("systime", systime());
		return out;
	}

	static boolean differs(String stored, String sent) { return stored != null && sent != null && !stored.equals(sent); }

	Object login(Server.Req r) {
		String method = r.s("loginMethod"), id = r.s("id");
		if (method == null || id == null) return false;
		User u = logins.get(method + ":" + id);
		if (u == null) {
			u = newUser(r.s("username"), method);
			u.gender = gender(r.s("gender"));
			if (r.s("imageUrl") != null) {     // the outside avatar becomes a stored photo (a placeholder, not fetched)
				u.photo = "avatar" + u.id + ".png";
				images.put("user/" + u.photo, images.get("user/" + DEFAULT_PHOTO));
			}
			if (method.equals("wechat")) u.wechatID = id;
			logins.put(method + ":" + id, u);
		}
		return u.blocked ? "blocked" : loginReply(u, r);
	}

	Object createUser(Server.Req r) {
		String k = r.s("deviceID") + "/" + day(now());
		if (registers.getOrDefault(k, 0) >= maxDailyRegister) return "maxDailyRegister";
		registers.merge(k, 1, Integer::sum);
		return loginReply(newUser(null, null), r);
	}

	/** bindWechat / bindEmail: null when the account is already another user's. */
	Object bind(Server.Req r, User u, String method, String id) {
		if (u == null || id == null) return false;
		User owner = logins.get(method + ":" + id);
		if (owner != null && owner != u) return null;
		logins.put(method + ":" + id, u);
		if (method.equals("email")) u.email = id; else u.wechatID = id;
		if (u.loginMethod == null) u.loginMethod = method;
		u.imID = "superblackboard" + u.id;
		return true;
	}

	String email(Server.Req r) { String e = r.s("email"); return e == null ? null : e.trim().toLowerCase(); }

	Object sendVerifyCode(Server.Req r) {
		String e = email(r);
		if (e == null) return false;
		String code = String.format("%04d", random.nextInt(10000));
		verifyCodes.put(e, code);
		System.out.println("[mail] to " + e + ": your NightCat verify code is " + code);
		return true;
	}

	boolean codeOk(Server.Req r) {
		String e = email(r), c = r.s("verifyCode");
		return e != null && c != null && c.trim().equals(verifyCodes.get(e));
	}

	Object checkVerifyCode(Server.Req r) {
		if (!codeOk(r)) return false;
		String e = email(r);
		verifyCodes.remove(e);
		User u = logins.get("email:" + e);
		if (u == null) {
			u = newUser(e.substring(0, Math.max(1, e.indexOf('@'))), "email");
			u.email = e;
			logins.put("email:" + e, u);
		}
		return u.blocked ? "blocked" : loginReply(u, r);
	}

	Object updateUserLocation(Server.Req r) {
		User u = user(r, "userID");
		Double la = r.d("latitude"), lo = r.d("longitude");
		if (u == null || la == null || lo == null) return false;
		u.lat = la;
		u.lng = lo;
		return true;
	}

	Object logout(Server.Req r) {
		User u = user(r, "userID");
		if (u != null) u.deviceID = u.pushID = null;
		return true;
	}

	static double km(double la1, double lo1, double la2, double lo2) {
		double dla = Math.toRadians(la2 - la1), dlo = Math.toRadians(lo2 - lo1);
		double a = Math.pow(Math.sin(dla / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dlo / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	static String kmText(double d) { return String.valueOf(Math.round(d * 1000) / 1000.0); }

	/** The request's latitude/longitude, else the caller's stored location, else null. */
	double[] origin(Server.Req r, User v) {
		Double la = r.d("latitude"), lo = r.d("longitude");
		if (la != null && lo != null && (la != 0 || lo != 0)) return new double[]{la, lo};
		return v != null && v.lat != null ? new double[]{v.lat, v.lng} : null;
	}

	Object getNearbyUser(Server.Req r) {
		User v = user(r, "userID");
		double[] o = origin(r, v);
		if (o == null) return List.of();
		List<User> near = users.values().stream().filter(u -> u != v && !u.blocked && u.lat != null)
				.sorted(Comparator.comparingDouble(u -> km(o[0], o[1], u.lat, u.lng))).toList();
		return page(near, r).stream().map(u -> m("id", "" + u.id, "username", u.username, "photo", u.photo, "gender", u.gender,
				"distance", kmText(km(o[0], o[1], u.lat, u.lng)))).toList();
	}

	Object searchUser(Server.Req r) {
		String c = r.s("condition");
		if (c == null) return List.of();
		return users.values().stream().filter(u -> !u.blocked && u.username.toLowerCase().contains(c.trim().toLowerCase()))
				.map(u -> userBean(u, null)).toList();
	}

	Map<String, Object> userBean(User u, User viewer) {
		return m("id", "" + u.id, "username", u.username, "photo", u.photo, "gender", u.gender, "imID", u.imID,
				"isFollowing", viewer != null && viewer.following.contains(u.id));
	}

	List<User> fans(User u) { return users.values().stream().filter(f -> f.following.contains(u.id)).toList(); }

	List<User> visitors(User u) { return newestFirst(u.visitors.keySet().stream().map(users::get).toList()); }

	int likedCount(User u) { return posts.values().stream().filter(p -> p.userID == u.id).mapToInt(p -> p.likes.size()).sum(); }

	Object userList(Server.Req r, java.util.function.Function<User, List<User>> f) {
		User u = user(r, "userID"), me = user(r, "myID");
		if (u == null) return List.of();
		return f.apply(u).stream().filter(x -> x != null && !x.blocked).map(x -> userBean(x, me)).toList();
	}

	Object getUserInfo(Server.Req r) {
		User u = user(r, "userID"), me = user(r, "myID");
		if (u == null || u.blocked) return null;
		if (me != null && me != u) {
			u.visitors.remove(me.id);
			u.visitors.put(me.id, now());
		}
		return m("id", "" + u.id, "username", u.username, "photo", u.photo, "gender", u.gender, "birthday", u.birthday,
				"school", u.school, "hobby", u.hobby == null ? "null" : u.hobby, "tag", u.tag, "email", u.email,
				"loginMethod", u.loginMethod, "imID", u.imID, "isFollowing", me != null && me.following.contains(u.id),
				"followingCount", u.following.size(), "fansCount", fans(u).size(), "visitCount", u.visitors.size(),
				"likedCount", likedCount(u));
	}

	static String gender(String g) { return "M".equals(g) || "F".equals(g) ? g : null; }

	Object editUserInfo(Server.Req r) {
		User u = user(r, "userID");
		if (u == null) return false;
		if (r.s("username") != null) u.username = r.s("username").trim();
		if (r.p.containsKey("gender")) u.gender = gender(r.s("gender"));
		if (r.p.containsKey("birthday")) u.birthday = r.s("birthday");
		if (r.p.containsKey("school")) u.school = r.s("school");
		if (r.p.containsKey("hobby")) u.hobby = r.s("hobby");
		if (r.p.containsKey("tag")) u.tag = r.s("tag");
		return true;
	}

	Object uploadUserPhoto(Server.Req r) {
		User u = user(r, "userID");
		if (u == null) return null;
		if (r.files.isEmpty()) return u.photo;
		u.photo = "user" + u.id + "_" + next("photo") + ".jpg";
		images.put("user/" + u.photo, r.files.firstEntry().getValue());
		return u.photo;
	}

	// ---------------------------------------------------------------- posts
	Map<String, Object> post(Post p, User v) {
		User o = users.get(p.userID);
		return m("id", "" + p.id, "userID", "" + p.userID, "username", o.username, "photo", o.photo, "gender", o.gender,
				"privacy", p.privacy, "picture", p.picture, "tag", p.tag, "description", p.description, "tagUser", p.tagUser,
				"location", p.location, "likeNum", "" + p.likes.size(), "commentNum", "" + p.comments.size(),
				"createOn", time(p.created), "isLiked", v != null && p.likes.containsKey(v.id),
				"isBookmark", v != null && p.bookmarks.containsKey(v.id));
	}

	/** private: the owner only; friends: the owner and the users the owner follows (the owner's friends list). */
	boolean canSee(Post p, User v) {
		if (v != null && v.id == p.userID) return true;
		return switch (p.privacy) {
			case "private" -> false;
			case "friends" -> v != null && users.get(p.userID).following.contains(v.id);
			default -> true;
		};
	}

	/** Posts v may see that pass f, newest first. */
	List<Post> visible(User v, Predicate<Post> f) {
		return newestFirst(posts.values().stream().filter(p -> !users.get(p.userID).blocked && canSee(p, v) && f.test(p)).toList());
	}

	/** The blackboard is wiped at 05:00 (UTC+8): the feeds hold the posts made since the last 05:00. */
	List<Post> feed(User v) {
		OffsetDateTime t = Instant.ofEpochMilli(now()).atOffset(CN), b = t.toLocalDate().atTime(5, 0).atOffset(CN);
		long since = (t.isBefore(b) ? b.minusDays(1) : b).toInstant().toEpochMilli();
		return visible(v, p -> p.created >= since);
	}

	static <T> List<T> page(List<T> l, Server.Req r) {
		int from = (Math.max(1, r.n("page")) - 1) * PAGE;
		return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + PAGE)));
	}

	List<Object> postPage(List<Post> l, Server.Req r, User v) { return page(l, r).stream().map(p -> (Object) post(p, v)).toList(); }

	Object popular(Server.Req r) {
		User v = user(r, "userID");
		List<Post> l = feed(v);
		l.sort(Comparator.comparingInt((Post p) -> -p.likes.size()).thenComparingInt(p -> -p.comments.size()));
		return postPage(l, r, v);
	}

	/** Posts are placed where their author was when posting (else where the author is now), nearest first. */
	Object nearbyPosts(Server.Req r) {
		User v = user(r, "userID");
		double[] o = origin(r, v);
		if (o == null) return List.of();
		Map<Post, Double> dist = new HashMap<>();
		for (Post p : feed(v)) {
			User a = users.get(p.userID);
			Double la = p.lat != null ? p.lat : a.lat, lo = p.lat != null ? p.lng : a.lng;
			if (la != null) dist.put(p, km(o[0], o[1], la, lo));
		}
		List<Post> l = new ArrayList<>(dist.keySet());
		l.sort(Comparator.comparingDouble((Post p) -> dist.get(p)).thenComparingInt(p -> -p.id));
		return page(l, r).stream().map(p -> m("userPost", post(p, v), "distance", kmText(dist.get(p)))).toList();
	}

	Object getUserPost(Server.Req r) {
		Post p = posts.get(r.n("userPostID"));
		User v = user(r, "userID");
		if (p == null || !canSee(p, v)) return null;
		Map<String, Object> out = post(p, v);
		out.put("commentList", comments(p.comments, false));
		return out;
	}

	/** Newest first. A post comment's id is its author's (its own is commentID); a forum comment's id is its own. */
	List<Object> comments(List<Comment> l, boolean forum) {
		return newestFirst(l).stream().map(c -> {
			User a = users.get(c.userID);
			return (Object) m("id", "" + (forum ? c.id : a.id), forum ? "userID" : "commentID", "" + (forum ? a.id : c.id),
					"username", a.username, "photo", a.photo, "gender", a.gender, "comment", c.comment, "replyUser", c.replyUser,
					"createOn", time(c.created));
		}).toList();
	}

	static <T> List<T> newestFirst(List<T> l) {
		List<T> c = new ArrayList<>(l);
		Collections.reverse(c);
		return c;
	}

	Object deleteUserPost(Server.Req r) {
		Post p = posts.get(r.n("userPostID"));
		User me = me(r, "userID");
		if (p == null || me == null || me.id != p.userID) return false;
		posts.remove(p.id);
		return true;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static List<JsonObject> tags(Post p) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : p.tag) if (e.isJsonObject()) l.add(e.getAsJsonObject());
		return l;
	}

	Object postsByTag(Server.Req r) {
		String d = r.s("tagDescription"), type = r.s("type");
		User v = user(r, "myID");
		if (d == null) return List.of();
		List<Post> l = visible(v, p -> tags(p).stream().anyMatch(t -> d.equalsIgnoreCase(str(t, "tagDescription"))
				&& (type == null || type.equals(str(t, "type")))));
		return postPage(l, r, v);
	}

	Object distinctTags(Server.Req r) {
		String q = r.s("tagDescription");
		if (q == null) return List.of();
		Map<String, Map<String, Object>> found = new LinkedHashMap<>();
		for (Post p : visible(user(r, "myID"), p -> true)) {
			Set<String> seen = new HashSet<>();
			for (JsonObject t : tags(p)) {
				String d = str(t, "tagDescription"), type = str(t, "type") == null ? "text" : str(t, "type");
				if (d == null || !d.toLowerCase().contains(q.trim().toLowerCase()) || !seen.add(type + "\n" + d)) continue;
				found.computeIfAbsent(type + "\n" + d, k -> m("tagDescription", d, "type", type, "count", 0)).merge("count", 1, (x, y) -> (int) x + 1);
			}
		}
		return found.values().stream().sorted(Comparator.comparingInt(t -> -(int) t.get("count")))
				.peek(t -> t.put("count", "" + t.get("count"))).toList();
	}

	static String privacy(String p) { return List.of("public", "friends", "private", "anonymous").contains(p) ? p : "public"; }

	JsonArray tagArray(String s) {
		try {
			JsonArray a = gson.fromJson(s, JsonArray.class);
			return a == null ? new JsonArray() : a;
		} catch (RuntimeException e) {
			return new JsonArray();
		}
	}

	/** The users a post names: @mentions ("name:id,...") and people tags. */
	Set<Integer> tagged(Post p) {
		Set<Integer> s = new LinkedHashSet<>();
		if (p.tagUser != null) for (String part : p.tagUser.split(",")) s.add(Server.num(part.substring(part.lastIndexOf(':') + 1)));
		for (JsonObject t : tags(p)) if ("people".equals(str(t, "type"))) s.add(Server.num(str(t, "tagUserID")));
		return s;
	}

	/** Tells the users a post names (but not those told before, nor those who may not see it). */
	void noteTagged(Post p, User author, Set<Integer> before) {
		for (int t : tagged(p)) if (!before.contains(t) && users.containsKey(t) && canSee(p, users.get(t))) note(t, author, "commentTag", p.id);
	}

	Object createUserPost(Server.Req r) {
		User u = user(r, "userID");
		if (u == null || r.files.isEmpty()) return false;
		Post p = new Post();
		p.id = next("post");
		p.userID = u.id;
		p.created = now();
		p.lat = u.lat;
		p.lng = u.lng;
		fill(p, r);
		List<String> names = new ArrayList<>();
		for (byte[] f : r.files.values()) {
			names.add("p" + p.id + "_" + names.size() + ".jpg");
			images.put("post/" + names.get(names.size() - 1), f);
		}
		p.picture = String.join(",", names);
		posts.put(p.id, p);
		noteTagged(p, u, Set.of());
		return true;
	}

	void fill(Post p, Server.Req r) {
		p.description = r.s("description") == null ? "" : r.s("description");
		p.privacy = privacy(r.s("privacy"));
		p.tag = tagArray(r.s("tag"));
		p.tagUser = r.s("tagUser");
		p.location = r.s("location");
	}

	Object editUserPost(Server.Req r) {
		Post p = posts.get(r.n("userPostID"));
		User u = user(r, "userID");
		if (p == null || u == null || u.id != p.userID) return false;
		Set<Integer> before = tagged(p);
		fill(p, r);
		noteTagged(p, u, before);
		return true;
	}

	/** A user's posts as v sees them; others don't see the user's anonymous posts. */
	Object postsByUser(Server.Req r) {
		User u = user(r, "userID"), v = user(r, "myID");
		if (u == null) return List.of();
		List<Post> l = visible(v, p -> p.userID == u.id && (v == u || !p.privacy.equals("anonymous")));
		return postPage(l, r, v);
	}

	Object bookmarks(Server.Req r) {
		User u = user(r, "userID");
		if (u == null) return List.of();
		List<Post> l = visible(u, p -> p.bookmarks.containsKey(u.id));
		l.sort(Comparator.comparingLong(p -> -p.bookmarks.get(u.id)));
		return postPage(l, r, u);
	}

	/** A comment is refused (false: "too fast") when its author just sent the same text to the same place. */
	Comment addComment(List<Comment> list, User u, Server.Req r) {
		String text = r.s("comment");
		if (u == null || text == null || text.trim().isEmpty()) return null;
		for (Comment c : list)
			if (c.userID == u.id && c.comment.equals(text) && now() - c.created < repeatWindowMillis) return null;
		Comment c = new Comment();
		c.id = next("comment");
		c.userID = u.id;
		c.comment = text;
		c.replyUser = r.s("replyUser");
		c.created = now();
		list.add(c);
		return c;
	}

	int replyTo(Comment c) { return c.replyUser == null ? -1 : Server.num(c.replyUser.substring(c.replyUser.lastIndexOf(':') + 1)); }

	Object createComment(Server.Req r) {
		Post p = posts.get(r.n("userPostID"));
		User u = user(r, "userID");
		Comment c = p == null || !canSee(p, u) ? null : addComment(p.comments, u, r);
		if (c == null) return false;
		note(p.userID, u, "comment", p.id);
		if (replyTo(c) != p.userID) note(replyTo(c), u, "commentTag", p.id);
		return true;
	}

	Object deleteComment(Server.Req r) {
		int id = r.n("commentID");
		User me = me(r, "userID");
		for (Post p : posts.values())
			for (Comment c : p.comments)
				if (c.id == id) {
					if (me == null || (me.id != c.userID && me.id != p.userID)) return false;
					return p.comments.remove(c);
				}
		return false;
	}

	/** likePost and createBookmark toggle; a like or bookmark being added tells the owner. */
	Object likeOrBookmark(Server.Req r, boolean like) {
		Post p = posts.get(r.n("userPostID"));
		User u = user(r, "userID");
		if (p == null || u == null) return false;
		Map<Integer, Long> m = like ? p.likes : p.bookmarks;
		if (m.remove(u.id) == null) {
			m.put(u.id, now());
			note(p.userID, u, like ? "like" : "bookmark", p.id);
		}
		return true;
	}

	Object likeList(Server.Req r) {
		Post p = posts.get(r.n("userPostID"));
		if (p == null) return List.of();
		User v = user(r, "userID");
		return newestFirst(new ArrayList<>(p.likes.keySet())).stream().map(users::get).filter(u -> !u.blocked)
				.map(u -> userBean(u, v)).toList();
	}

	/** Likes received within the last day / 7 days / 30 days. myRank counts every user, those with no likes too. */
	Object ranking(Server.Req r) {
		int days = switch (String.valueOf(r.s("type"))) { case "week" -> 7; case "month" -> 30; default -> 1; };
		long since = now() - days * 86_400_000L;
		Map<Integer, Integer> got = new HashMap<>();
		for (Post p : posts.values())
			for (long t : p.likes.values()) if (t >= since) got.merge(p.userID, 1, Integer::sum);
		List<User> all = users.values().stream().filter(u -> !u.blocked)
				.sorted(Comparator.comparingInt((User u) -> -got.getOrDefault(u.id, 0)).thenComparingInt(u -> u.id)).toList();
		User me = user(r, "userID");
		int myRank = all.indexOf(me) + 1;
		java.util.function.Function<User, Object> bean = u -> m("id", "" + u.id, "username", u.username, "photo", u.photo,
				"gender", u.gender, "userLiked", "" + got.getOrDefault(u.id, 0));
		return m("ranking_list", all.stream().filter(u -> got.containsKey(u.id)).limit(50).map(bean).toList(),
				"myRank", myRank > 0 ? myRank : all.size() + 1, "myRanking", myRank > 0 ? bean.apply(me) : null);
	}

	Object follow(Server.Req r) {
		User u = user(r, "userID"), f = user(r, "followUserID");
		if (u == null || f == null || u == f) return false;
		if (!u.following.remove(f.id)) {
			u.following.add(f.id);
			note(f.id, u, "follow", null);
		}
		return true;
	}

	// ---------------------------------------------------------------- notifications
	void note(int to, User actor, String type, Integer postID) {
		if (actor == null || to == actor.id || !users.containsKey(to)) return;
		Note n = new Note();
		n.to = to;
		n.actor = actor.id;
		n.type = type;
		n.postID = postID;
		n.created = now();
		notes.add(n);
	}

	List<Note> notesOf(Server.Req r) {
		int u = r.n("userID");
		return newestFirst(notes.stream().filter(n -> n.to == u).toList());
	}

	/** All of the user's notifications, newest first, as they stood; they are read from now on. */
	Object readNotes(Server.Req r) {
		List<Object> out = new ArrayList<>();
		for (Note n : notesOf(r)) {
			User a = users.get(n.actor);
			out.add(m("id", "" + a.id, "postID", n.postID == null ? null : "" + n.postID, "type", n.type, "username", a.username,
					"photo", a.photo, "gender", a.gender, "createOn", time(n.created), "isRead", n.isRead));
			n.isRead = true;
		}
		return out;
	}

	// ---------------------------------------------------------------- forum
	Map<String, Object> topic(Topic t) {
		User o = users.get(t.userID);
		return m("id", "" + t.id, "userID", "" + t.userID, "username", o.username, "photo", o.photo, "gender", o.gender,
				"privacy", t.privacy, "title", t.title, "description", t.description, "type", t.type,
				"commentCount", "" + t.comments.size(), "viewCount", "" + t.views, "createOn", time(t.created));
	}

	/** Essence: the ten topics with the most comments, then views (topics nobody has opened or answered don't count). */
	Object essence() {
		return topics.values().stream().filter(t -> t.comments.size() + t.views > 0)
				.sorted(Comparator.comparingInt((Topic t) -> -t.comments.size()).thenComparingInt(t -> -t.views).thenComparingInt(t -> -t.id))
				.limit(10).map(this::topic).toList();
	}

	Object topicsOfType(Server.Req r) {
		int type = r.n("type");
		return newestFirst(new ArrayList<>(topics.values())).stream().filter(t -> t.type == type).map(this::topic).toList();
	}

	Object saveTopic(Server.Req r, Topic t) {
		User u = user(r, "userID");
		String title = r.s("title");
		if (u == null || title == null || title.trim().isEmpty()) return false;
		if (t == null) {
			if (r.p.containsKey("id")) return false;
			t = new Topic();
			t.id = next("topic");
			t.userID = u.id;
			t.created = now();
			topics.put(t.id, t);
		} else if (t.userID != u.id) return false;
		t.title = title;
		t.description = r.s("description") == null ? "" : r.s("description");
		t.type = Math.max(0, r.n("type"));
		t.privacy = "anonymous".equals(r.s("privacy")) ? "anonymous" : "public";
		return true;
	}

	Object deleteTopic(Server.Req r) {
		Topic t = topics.get(r.n("forumTopicID"));
		User me = me(r, "userID");
		if (t == null || me == null || me.id != t.userID) return false;
		topics.remove(t.id);
		return true;
	}

	Object forumComments(Server.Req r) {
		Topic t = topics.get(r.n("forumTopicID"));
		if (t == null) return null;
		if ("true".equals(r.s("isIncreaseViewCount"))) t.views++;
		Map<String, Object> out = topic(t);
		out.put("commentList", comments(t.comments, true));
		return out;
	}

	Object createForumComment(Server.Req r) {
		Topic t = topics.get(r.n("forumTopicID"));
		User u = user(r, "userID");
		Comment c = t == null ? null : addComment(t.comments, u, r);
		if (c == null) return false;
		note(t.userID, u, "forum", t.id);
		if (replyTo(c) != t.userID) note(replyTo(c), u, "forumCommentTag", t.id);
		return true;
	}

	Object deleteForumComment(Server.Req r) {
		int id = r.n("forumCommentID");
		User me = me(r, "userID");
		for (Topic t : topics.values())
			for (Comment c : t.comments)
				if (c.id == id) {
					if (me == null || (me.id != c.userID && me.id != t.userID)) return false;
					return t.comments.remove(c);
				}
		return false;
	}

	// ---------------------------------------------------------------- the vote event
	Comparator<EventPost> byVotes() { return Comparator.comparingInt((EventPost e) -> -e.votes).thenComparingInt(e -> e.id); }

	Map<String, Object> eventPost(EventPost e) {
		return m("id", "" + e.id, "userID", "" + e.userID, "username", e.username, "school", e.school, "gender", e.gender,
				"picture", e.picture, "photo", users.get(e.userID).photo, "voteCount", "" + e.votes, "introduction", e.introduction);
	}

	String eventPictures(EventPost e, Server.Req r) {
		List<String> names = new ArrayList<>();
		for (byte[] f : r.files.values()) {
			names.add("e" + e.id + "_" + next("eventPicture") + ".jpg");
			images.put("event/event" + EVENT_ID + "/" + names.get(names.size() - 1), f);
		}
		return String.join(",", names);
	}

	/** One entry per user; 1 to 4 pictures. */
	Object createEventPost(Server.Req r) {
		User u = user(r, "userID");
		if (u == null || r.files.isEmpty() || eventPosts.values().stream().anyMatch(e -> e.userID == u.id)) return false;
		EventPost e = new EventPost();
		e.id = next("eventPost");
		e.userID = u.id;
		e.username = r.s("username");
		e.school = r.s("school");
		e.phone = r.s("phone");
		e.introduction = r.s("introduction");
		e.gender = "F".equals(r.s("gender")) ? "F" : "M";
		e.picture = eventPictures(e, r);
		eventPosts.put(e.id, e);
		return true;
	}

	Object editEventPost(Server.Req r) {
		EventPost e = eventPosts.get(r.n("eventPostID"));
		User u = user(r, "userID");
		if (e == null || u == null || e.userID != u.id || r.files.isEmpty()) return false;
		e.picture = eventPictures(e, r);
		return true;
	}

	/** One vote a day (UTC+8) per voter. */
	Object vote(Server.Req r) {
		EventPost e = eventPosts.get(r.n("eventPostID"));
		User v = user(r, "voterID");
		if (e == null) return null;
		String today = day(now());
		if (v == null || today.equals(lastVoteDay.get(v.id))) return false;
		lastVoteDay.put(v.id, today);
		e.votes++;
		return m("count", e.votes, "rank", 1 + eventPosts.values().stream().filter(o -> o.votes > e.votes).count());
	}
}
