/*
 * Stand-in for the game's server (the Story World back end): it runs in this process on the
 * in-memory database, watching what the app writes and doing the work on its data.
 *
 * Start: it starts itself on the first FirebaseDatabase.getInstance(), and then holds
 *   swmandver = 2 (the version the app accepts), pubinterval = 3600000 (ms between two publishes
 *   of one author) and timestamp (server time). Tests may overwrite them through the database.
 * Moderators: which accounts hold a moderation role (moderation/users/{uid}: 23 moderator,
 *   24 manager, 26 admin) is a setting: GameServer.setModerator(email, role) (role <= 0 removes
 *   it), and/or the system property "gameserver.moderators" = "email[:role],..." (role 23 when
 *   left out). With none set there are none. The role is written when the account's profile is
 *   created, or at once if it already exists.
 * Reset (tests): GameServer.reset() empties the database, the accounts, the storage and the
 *   messaging stand-ins and clears the moderator setting; the next getInstance() starts afresh.
 *
 * Requests (func/{key} = {req, src, param}; the request node is removed once read). The requests
 * in SharedFunction.RETURN_FUNCS get func/res/{key} = "1" or an error text:
 *   createProfile [email, userName]   (src null) users/{uid} of the account with that email; the
 *                                     account's display name becomes the user name
 *   updateProfile [bio, color]        deleteProfile [email] (must be the account's; removes the
 *                                     profile, its stories, subscriptions, pictures and account)
 *   pushStory [id, title, desc, genre, rev, color, nsfw, state, flow, labels]  stories/{id} (the
 *                                     archive stories/{uid}/{id}.zip must be in storage), the
 *                                     author's story list and lastpubtime, notifications (51 new,
 *                                     50 revised) to the author's subscribers
 *   deleteStory [id]                  modRoleCheck []
 *   modOp [op, ...]                   44-60 as SharedFunction.MOD_OP_* name them
 *   download [id], like [id], dislike [id], subscribe [uid], registerToken [token],
 *   unregisterToken [token]           no result
 *   getQuery [group, nsfwLevel, queryId, filterKeywords, ...]  a search body (JSON text) for the
 *                                     groups recommended, topgt [sinceMs], trending, recent,
 *                                     discover, similar [storyId], search [keyword, sort 0-5,
 *                                     genre 0 = all / g + 1, ascending]; an unknown group gets
 *                                     {error: text}, which is not a String
 * Search (search/request/{key} = {query: {body}, options: {from, size}}): search/response/{key}
 * = {total, hits: [{_id, _source}]} over stories/. The body is a subset of Elasticsearch's:
 *   {"query": {"bool": {"must": [...], "filter": [...], "must_not": [...]}}, "sort": [...]}
 *   with the clauses query_string {query, fields ["title^3", ...]} (every word must begin a word
 *   of a field; "-word" excludes), term {field: value}, range {field: {gte, gt, lte, lt}},
 *   ids {values}, multi_match {query, fields} (the words in a row in a field); sort entries
 *   {field: {order}}, {"_score": {order}} and {"_random": {seed}}.
 * Comments (comments/{storyId}/{key} = {authorId, content, timestamp}): each user a new comment
 *   tags as "@[uid]" gets a notification 52 [storyId, key].
 * Notifications go to notifications/{uid}/{pushKey} = {type, read, bundle, timestamp} and, as a
 * data message {id, timestamp, type, bundle_i}, to the tokens the user registered.
 */
package com.google.firebase.database;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameServer {
    public static final long SWMANDVER = 2;
    public static final long PUBINTERVAL = 3600000L;

    private static final Set<String> RETURN_FUNCS = new HashSet<>(Arrays.asList(
            "getQuery", "pushStory", "deleteStory", "createProfile", "deleteProfile", "updateProfile",
            "modOp", "modRoleCheck"));
    private static final int COLOR_DEFAULT = 0xFF0084FF;
    private static final String[] PROFANITIES = {"sex", "fuck", "shit", "pussy", "ass"};
    private static final Pattern TAG = Pattern.compile("@\\[(\\w{28})]");

    private static final Map<String, Integer> moderators = new LinkedHashMap<>();
    private static GameServer running;

    private final FirebaseDatabase db;
    // storyId/key of the comments already seen
    private final Set<String> comments = new HashSet<>();

    /** A refused request; its message is the error text the app shows. */
    private static final class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private GameServer(FirebaseDatabase db) {
        this.db = db;
    }

    /** Gives the account with this email a moderation role (23, 24 or 26); 0 or less removes it. */
    public static void setModerator(String email, int role) {
        GameServer s;
        synchronized (GameServer.class) {
            moderators.put(email.trim().toLowerCase(Locale.ROOT), Math.max(0, role));
            s = running;
        }
        if (s != null) s.applyModerators();
    }

    /** Starts every stand-in afresh: database, accounts, storage, messaging, moderator setting. */
    public static void reset() {
        synchronized (GameServer.class) {
            moderators.clear();
            running = null;
        }
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        FirebaseStorage.reset();
        FirebaseMessaging.reset();
    }

    static void start(FirebaseDatabase db) {
        GameServer s = new GameServer(db);
        synchronized (GameServer.class) {
            running = s;
        }
        s.set("swmandver", SWMANDVER);
        s.set("pubinterval", PUBINTERVAL);
        s.set("timestamp", now());
        s.applyModerators();
        db.getReference("func").addValueEventListener(s.watcher(s::onFunc));
        db.getReference("search/request").addValueEventListener(s.watcher(s::onSearch));
        db.getReference("comments").addValueEventListener(s.watcher(s::onComments));
    }

    private ValueEventListener watcher(Runnable r) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                r.run();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
    }

    private void applyModerators() {
        Map<String, Integer> all = new LinkedHashMap<>();
        String prop = System.getProperty("gameserver.moderators", "");
        for (String entry : prop.split(",")) {
            if (entry.trim().isEmpty()) continue;
            String[] parts = entry.trim().split(":");
            all.put(parts[0].toLowerCase(Locale.ROOT), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 23);
        }
        synchronized (GameServer.class) {
            all.putAll(moderators);
        }
        for (Map.Entry<String, Integer> e : all.entrySet()) {
            String uid = FirebaseAuth.getUidByEmail(e.getKey());
            if (uid != null) set("moderation/users/" + uid, e.getValue() > 0 ? (long) e.getValue() : null);
        }
    }

    // ---- data helpers ----

    private static long now() {
        return System.currentTimeMillis();
    }

    private Object get(String path) {
        return ValueMapper.toRaw(db.read(FirebaseDatabase.split(path)));
    }

    private void set(String path, Object value) {
        db.write(FirebaseDatabase.split(path), value);
    }

    private boolean exists(String path) {
        return db.read(FirebaseDatabase.split(path)) != null;
    }

    /** Adds to a counter; does nothing where the node holding it is gone. */
    private void add(String parent, String counter, long delta) {
        if (!exists(parent)) return;
        set(parent + "/" + counter, Math.max(0, num(get(parent + "/" + counter)) + delta));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static boolean isTrue(Object o) {
        return Boolean.TRUE.equals(o);
    }

    /** A stored list, its gaps as nulls (an empty list is not stored at all). */
    private static List<Object> list(Object node) {
        List<Object> list = new ArrayList<>();
        if (node instanceof TreeMap) {
            TreeMap<?, ?> m = (TreeMap<?, ?>) node;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                int i;
                try {
                    i = Integer.parseInt((String) e.getKey());
                } catch (NumberFormatException ex) {
                    continue;
                }
                while (list.size() <= i) list.add(null);
                list.set(i, ValueMapper.toRaw(e.getValue()));
            }
        }
        return list;
    }

    private static Object at(List<Object> p, int i) {
        return i < p.size() ? p.get(i) : null;
    }

    private static StorageReference file(String path) {
        return FirebaseStorage.getInstance().getReference().child(path);
    }

    private int role(String uid) {
        long r = num(get("moderation/users/" + uid));
        return r == 23 || r == 24 || r == 26 ? (int) r : 0;
    }

    // ---- requests ----

    private void onFunc() {
        Object func = db.read(new String[] {"func"});
        if (!(func instanceof TreeMap)) return;
        for (Map.Entry<?, ?> e : ((TreeMap<?, ?>) func).entrySet()) {
            String key = (String) e.getKey();
            if (key.equals("res") || !(e.getValue() instanceof TreeMap)) continue;
            set("func/" + key, null);

            TreeMap<?, ?> req = (TreeMap<?, ?>) e.getValue();
            String name = str(req.get("req"));
            String src = str(req.get("src"));
            List<Object> param = list(req.get("param"));
            try {
                Object result = handle(key, name, src, param);
                if (result != null) reply(key, name, result);
            } catch (Refusal r) {
                reply(key, name, "getQuery".equals(name) ? Collections.singletonMap("error", r.getMessage()) : r.getMessage());
            }
        }
    }

    private void reply(String key, String name, Object result) {
        if (RETURN_FUNCS.contains(name)) set("func/res/" + key, result);
    }

    /** The result, or null when there is none (yet). */
    private Object handle(String key, String name, String src, List<Object> p) throws Refusal {
        if ("createProfile".equals(name)) return createProfile(p);
        if (src == null) throw new Refusal("Not signed in");
        if (isTrue(get("moderation/banlist/" + src))) throw new Refusal("This account is banned");
        if (name == null) throw new Refusal("Unknown request");

        switch (name) {
            case "getQuery":
                return getQuery(p);
            case "pushStory":
                pushStory(key, src, p);
                return null;
            case "deleteStory":
                return deleteStory(src, str(at(p, 0)));
            case "updateProfile":
                return updateProfile(src, p);
            case "deleteProfile":
                return deleteProfile(src, str(at(p, 0)));
            case "download":
                download(str(at(p, 0)));
                return null;
            case "like":
                vote(src, str(at(p, 0)), "u", "d", "up");
                return null;
            case "dislike":
                vote(src, str(at(p, 0)), "d", "u", "down");
                return null;
            case "subscribe":
                subscribe(src, str(at(p, 0)));
                return null;
            case "registerToken":
                if (at(p, 0) != null) set("tokens/" + src + "/" + at(p, 0), true);
                return null;
            case "unregisterToken":
                if (at(p, 0) != null) set("tokens/" + src + "/" + at(p, 0), null);
                return null;
            case "modRoleCheck":
                if (role(src) == 0) throw new Refusal("You have no moderation role");
                return "1";
            case "modOp":
                return modOp(src, p);
            default:
                throw new Refusal("Unknown request: " + name);
        }
    }

    private Object createProfile(List<Object> p) throws Refusal {
        String email = str(at(p, 0));
        String userName = str(at(p, 1));
        String uid = FirebaseAuth.getUidByEmail(email);
        if (uid == null) throw new Refusal("There is no account with this email");
        if (userName == null || userName.trim().isEmpty()) throw new Refusal("A user name is required");
        if (exists("users/" + uid)) throw new Refusal("This account already has a profile");

        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("email", FirebaseAuth.getEmailByUid(uid));
        profile.put("username", userName.trim());
        profile.put("bio", "");
        profile.put("subs", 0);
        profile.put("totaldl", 0);
        profile.put("color", 0);
        profile.put("lastpubtime", 0);
        set("users/" + uid, profile);
        FirebaseAuth.setDisplayName(uid, userName.trim());
        applyModerators();
        return "1";
    }

    private Object updateProfile(String src, List<Object> p) throws Refusal {
        if (!exists("users/" + src)) throw new Refusal("Profile not found");
        set("users/" + src + "/bio", str(at(p, 0)));
        int color = (int) num(at(p, 1));
        set("users/" + src + "/color", color == COLOR_DEFAULT ? 0 : color);
        return "1";
    }

    private Object deleteProfile(String src, String email) throws Refusal {
        String own = FirebaseAuth.getEmailByUid(src);
        if (own == null || email == null || !own.equalsIgnoreCase(email.trim()))
            throw new Refusal("The email does not match this account");

        for (String id : new ArrayList<>(map(get("users/" + src + "/stories")).keySet())) deleteStoryData(id);
        set("subscribers/" + src, null);
        for (Map.Entry<String, Object> e : map(get("subscribers")).entrySet())
            if (isTrue(map(e.getValue()).get(src))) {
                set("subscribers/" + e.getKey() + "/" + src, null);
                add("users/" + e.getKey(), "subs", -1);
            }
        for (String path : new String[] {"users/", "user_labels/", "notifications/", "tokens/", "moderation/users/", "moderation/blocks/"})
            set(path + src, null);
        file("profilepics/" + src + ".jpg").delete();
        file("coverpics/" + src + ".jpg").delete();
        FirebaseAuth.deleteUser(src);
        return "1";
    }

    private void pushStory(String key, String src, List<Object> p) throws Refusal {
        String id = str(at(p, 0));
        if (id == null || id.isEmpty()) throw new Refusal("The story has no ID");
        Map<String, Object> profile = map(get("users/" + src));
        if (profile.isEmpty()) throw new Refusal("Profile not found");
        Map<String, Object> old = map(get("stories/" + id));
        if (!old.isEmpty() && !src.equals(old.get("authorId"))) throw new Refusal("This story ID is taken by another author");
        long now = now();
        if (now - num(profile.get("lastpubtime")) < num(get("pubinterval")))
            throw new Refusal("Please wait before publishing again");

        file("stories/" + src + "/" + id + ".zip").getMetadata().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                reply(key, "pushStory", "The story archive was not uploaded");
                return;
            }

            Map<String, Object> story = new LinkedHashMap<>();
            story.put("title", str(at(p, 1)));
            story.put("desc", str(at(p, 2)));
            story.put("genre", num(at(p, 3)));
            story.put("rev", num(at(p, 4)));
            story.put("color", num(at(p, 5)));
            story.put("nsfw", isTrue(at(p, 6)));
            story.put("state", num(at(p, 7)));
            story.put("flow", num(at(p, 8)));
            story.put("labels", at(p, 9));
            story.put("authorId", src);
            story.put("author", profile.get("username"));
            story.put("size", task.getResult().getSizeBytes());
            story.put("timestamp", now);
            story.put("publishTime", old.isEmpty() ? now : num(old.get("publishTime")));
            story.put("up", num(old.get("up")));
            story.put("down", num(old.get("down")));
            story.put("downloads", num(old.get("downloads")));
            set("stories/" + id, story);
            set("users/" + src + "/stories/" + id, true);
            set("users/" + src + "/lastpubtime", now);

            for (Map.Entry<String, Object> e : map(get("subscribers/" + src)).entrySet())
                if (isTrue(e.getValue())) {
                    if (old.isEmpty()) notify(e.getKey(), 51, Collections.singletonList(id));
                    else notify(e.getKey(), 50, Arrays.asList(id, String.valueOf(num(at(p, 4)))));
                }
            reply(key, "pushStory", "1");
        });
    }

    private Object deleteStory(String src, String id) throws Refusal {
        Map<String, Object> story = map(get("stories/" + id));
        if (story.isEmpty()) throw new Refusal("Story not found");
        if (!src.equals(story.get("authorId"))) throw new Refusal("Only the author can delete this story");
        deleteStoryData(id);
        return "1";
    }

    private void deleteStoryData(String id) {
        String author = str(map(get("stories/" + id)).get("authorId"));
        for (String path : new String[] {"stories/", "votes/", "comments/", "story_labels/"}) set(path + id, null);
        if (author != null) {
            set("users/" + author + "/stories/" + id, null);
            file("stories/" + author + "/" + id + ".zip").delete();
            file("stories/" + author + "/" + id + ".jpg").delete();
        }
    }

    private void download(String id) {
        Map<String, Object> story = map(get("stories/" + id));
        if (story.isEmpty()) return;
        long count = num(story.get("downloads")) + 1;
        set("stories/" + id + "/downloads", count);
        String author = str(story.get("authorId"));
        add("users/" + author, "totaldl", 1);
        if (isMilestone(count)) notify(author, 2, Arrays.asList(id, String.valueOf(count)));
    }

    /** Toggles the user's vote; a story the user voted the other way keeps that vote. */
    private void vote(String src, String id, String mine, String other, String counter) {
        if (!exists("stories/" + id) || isTrue(get("votes/" + id + "/" + other + "/" + src))) return;
        String path = "votes/" + id + "/" + mine + "/" + src;
        boolean voted = isTrue(get(path));
        set(path, voted ? null : true);
        add("stories/" + id, counter, voted ? -1 : 1);
    }

    private void subscribe(String src, String profileId) {
        if (profileId == null || profileId.equals(src) || !exists("users/" + profileId)) return;
        String path = "subscribers/" + profileId + "/" + src;
        boolean subscribed = isTrue(get(path));
        set(path, subscribed ? null : true);
        add("users/" + profileId, "subs", subscribed ? -1 : 1);
        long count = num(get("users/" + profileId + "/subs"));
        if (!subscribed && isMilestone(count)) notify(profileId, 3, Collections.singletonList(String.valueOf(count)));
    }

    /** 1, 5, 10, 50, 100, 500, ... */
    private static boolean isMilestone(long n) {
        while (n >= 10 && n % 10 == 0) n /= 10;
        return n == 1 || n == 5;
    }

    private void notify(String uid, int type, List<String> bundle) {
        String key = db.getReference("notifications/" + uid).push().getKey();
        long now = now();
        Map<String, Object> n = new LinkedHashMap<>();
        n.put("type", type);
        n.put("read", false);
        n.put("bundle", bundle);
        n.put("timestamp", now);
        set("notifications/" + uid + "/" + key, n);

        Map<String, String> data = new HashMap<>();
        data.put("id", key);
        data.put("timestamp", String.valueOf(now));
        data.put("type", String.valueOf(type));
        for (int i = 0; i < bundle.size(); i++) data.put("bundle_" + i, bundle.get(i));
        for (String token : map(get("tokens/" + uid)).keySet()) FirebaseMessaging.deliver(token, data);
    }

    /** A new comment: a notification (52) to each user it tags. */
    private void onComments() {
        for (Map.Entry<String, Object> story : map(get("comments")).entrySet())
            for (Map.Entry<String, Object> c : map(story.getValue()).entrySet()) {
                if (!comments.add(story.getKey() + "/" + c.getKey())) continue;
                Set<String> tagged = new LinkedHashSet<>();
                Matcher m = TAG.matcher(String.valueOf(map(c.getValue()).get("content")));
                while (m.find()) tagged.add(m.group(1));
                for (String uid : tagged)
                    if (exists("users/" + uid)) notify(uid, 52, Arrays.asList(story.getKey(), c.getKey()));
            }
    }

    // ---- moderation ----

    private static int rank(int role) {
        return role == 26 ? 3 : role == 24 ? 2 : role == 23 ? 1 : 0;
    }

    private Object modOp(String src, List<Object> p) throws Refusal {
        int callerRole = role(src);
        if (callerRole == 0) throw new Refusal("You have no moderation role");

        int op = (int) num(at(p, 0));
        String subject = str(at(p, 1));
        Object arg = at(p, 2);
        String story = "stories/" + subject;
        String user = "users/" + subject;

        switch (op) {
            case 44: // message: [uid, subject, normal, important, urgent]
                if (!exists(user)) throw new Refusal("Profile not found");
                notify(subject, 1, Arrays.asList(src, str(arg), str(at(p, 3)), str(at(p, 4)), str(at(p, 5))));
                break;
            case 45: // remove story thumbnail
                if (!exists(story)) throw new Refusal("Story not found");
                file("stories/" + get(story + "/authorId") + "/" + subject + ".jpg").delete();
                break;
            case 46: // title
            case 47: // description
            case 48: // NSFW tag
                if (!exists(story)) throw new Refusal("Story not found");
                set(story + (op == 46 ? "/title" : op == 47 ? "/desc" : "/nsfw"), op == 48 ? isTrue(arg) : str(arg));
                break;
            case 49: // delete story
                if (!exists(story)) throw new Refusal("Story not found");
                deleteStoryData(subject);
                break;
            case 50: // featured
                if (!exists(story)) throw new Refusal("Story not found");
                set("story_labels/" + subject + "/featured", isTrue(arg) ? true : null);
                if (isTrue(arg)) notify(str(get(story + "/authorId")), 4, Collections.singletonList(subject));
                break;
            case 51: // reset last publish time
            case 52: // bio
                if (!exists(user)) throw new Refusal("Profile not found");
                if (op == 51) set(user + "/lastpubtime", 0);
                else set(user + "/bio", str(arg));
                break;
            case 53: // remove profile picture
            case 54: // remove cover picture
                file((op == 53 ? "profilepics/" : "coverpics/") + subject + ".jpg").delete();
                break;
            case 55: // ban
                if (rank(role(subject)) >= rank(callerRole)) throw new Refusal("You can't ban this user");
                set("moderation/banlist/" + subject, true);
                if (exists(user)) set(user + "/username", "[Banned]");
                FirebaseAuth.setDisabled(subject, true);
                break;
            case 57: // top rated
                if (!exists(user)) throw new Refusal("Profile not found");
                set("user_labels/" + subject + "/top", isTrue(arg) ? true : null);
                if (isTrue(arg)) notify(subject, 5, Collections.emptyList());
                break;
            case 58: { // mod role: -1 (none), 23, 24, 26
                int newRole = (int) num(arg);
                if (newRole != -1 && rank(newRole) == 0) throw new Refusal("Unknown role");
                int caller = rank(callerRole);
                if (caller <= rank(role(subject)) || (caller <= rank(newRole) && caller < 3))
                    throw new Refusal("Your role can't set this role");
                set("moderation/users/" + subject, newRole > 0 ? newRole : null);
                break;
            }
            case 59: // edit comment: [storyId, key, text]
            case 60: { // delete comment: [storyId, key]
                String comment = "comments/" + subject + "/" + str(arg);
                if (!exists(comment)) throw new Refusal("Comment not found");
                set(op == 59 ? comment + "/content" : comment, op == 59 ? str(at(p, 3)) : null);
                break;
            }
            default:
                throw new Refusal("Unknown operation " + op);
        }
        return "1";
    }

    // ---- queries ----

    private Object getQuery(List<Object> p) throws Refusal {
        String group = str(at(p, 0));
        int nsfwLevel = (int) num(at(p, 1));
        long queryId = num(at(p, 2));
        try {
            JSONArray must = new JSONArray(), filter = new JSONArray(), mustNot = new JSONArray(), sort = new JSONArray();

            if (nsfwLevel >= 1) filter.put(term("nsfw", false));
            if (nsfwLevel >= 2) for (String w : PROFANITIES) mustNot.put(phrase(w));
            Object keywords = at(p, 3);
            if (keywords instanceof List)
                for (Object k : (List<?>) keywords)
                    if (k != null && !k.toString().trim().isEmpty()) mustNot.put(phrase(k.toString().trim()));

            switch (group == null ? "" : group) {
                case "recommended":
                    sort.put(order("up", false)).put(order("downloads", false));
                    break;
                case "topgt":
                    filter.put(new JSONObject().put("range", new JSONObject().put("publishTime",
                            new JSONObject().put("gte", num(at(p, 4))))));
                    sort.put(order("up", false)).put(order("downloads", false));
                    break;
                case "trending":
                    filter.put(new JSONObject().put("range", new JSONObject().put("timestamp",
                            new JSONObject().put("gte", queryId - 30L * 24 * 3600000))));
                    sort.put(order("downloads", false)).put(order("up", false));
                    break;
                case "recent":
                    sort.put(order("timestamp", false));
                    break;
                case "discover":
                    sort.put(new JSONObject().put("_random", new JSONObject().put("seed", queryId)));
                    break;
                case "similar": {
                    String id = str(at(p, 4));
                    Map<String, Object> story = map(get("stories/" + id));
                    if (story.isEmpty()) throw new Refusal("Story not found");
                    filter.put(term("genre", num(story.get("genre"))));
                    mustNot.put(new JSONObject().put("ids", new JSONObject().put("values", new JSONArray().put(id))));
                    sort.put(order("up", false)).put(order("downloads", false));
                    break;
                }
                case "search": {
                    String keyword = str(at(p, 4));
                    int sortBy = (int) num(at(p, 5));
                    int genre = (int) num(at(p, 6));
                    boolean asc = isTrue(at(p, 7));
                    must.put(new JSONObject().put("query_string", new JSONObject()
                            .put("query", keyword == null ? "" : keyword)
                            .put("fields", new JSONArray().put("title^3").put("author").put("desc"))));
                    if (genre > 0) filter.put(term("genre", genre - 1));
                    String[] fields = {null, "title", "downloads", "up", "down", "timestamp"};
                    if (sortBy > 0 && sortBy < fields.length) sort.put(order(fields[sortBy], asc));
                    break;
                }
                default:
                    throw new Refusal("Unknown query: " + group);
            }

            JSONObject bool = new JSONObject().put("must", must).put("filter", filter).put("must_not", mustNot);
            return new JSONObject().put("query", new JSONObject().put("bool", bool)).put("sort", sort).toString();
        } catch (JSONException e) {
            throw new Refusal(e.getMessage());
        }
    }

    private static JSONObject term(String field, Object value) throws JSONException {
        return new JSONObject().put("term", new JSONObject().put(field, value));
    }

    private static JSONObject phrase(String words) throws JSONException {
        return new JSONObject().put("multi_match", new JSONObject().put("query", words)
                .put("fields", new JSONArray().put("title").put("desc").put("author")));
    }

    private static JSONObject order(String field, boolean asc) throws JSONException {
        return new JSONObject().put(field, new JSONObject().put("order", asc ? "asc" : "desc"));
    }

    // ---- search ----

    private void onSearch() {
        Object requests = db.read(new String[] {"search", "request"});
        if (!(requests instanceof TreeMap)) return;
        for (Map.Entry<?, ?> e : ((TreeMap<?, ?>) requests).entrySet()) {
            String key = (String) e.getKey();
            set("search/request/" + key, null);
            Map<String, Object> req = map(ValueMapper.toRaw(e.getValue()));
            Map<String, Object> options = map(req.get("options"));
            set("search/response/" + key, search(str(map(req.get("query")).get("body")),
                    (int) num(options.get("from")), options.containsKey("size") ? (int) num(options.get("size")) : 10));
        }
    }

    private static final class Hit {
        final String id;
        final Map<String, Object> doc;
        final double score;

        Hit(String id, Map<String, Object> doc, double score) {
            this.id = id;
            this.doc = doc;
            this.score = score;
        }
    }

    private Map<String, Object> search(String body, int from, int size) {
        Map<String, Object> response = new LinkedHashMap<>();
        List<Hit> hits = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(body == null ? "{}" : body);
            JSONObject bool = json.optJSONObject("query") == null ? null : json.getJSONObject("query").optJSONObject("bool");
            for (Map.Entry<String, Object> e : map(get("stories")).entrySet()) {
                Map<String, Object> doc = map(e.getValue());
                double score = bool == null ? 0 : matchBool(bool, e.getKey(), doc);
                if (score >= 0) hits.add(new Hit(e.getKey(), doc, score));
            }
            hits.sort(sorter(json.optJSONArray("sort")));
        } catch (JSONException ex) {
            response.put("error", ex.getMessage());
            hits.clear();
        }

        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = Math.max(0, from); i < Math.min(hits.size(), from + size); i++) {
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("_id", hits.get(i).id);
            hit.put("_source", hits.get(i).doc);
            page.add(hit);
        }
        response.put("total", hits.size());
        response.put("hits", page);
        return response;
    }

    /** The score, or -1 when the story doesn't match. */
    private static double matchBool(JSONObject bool, String id, Map<String, Object> doc) throws JSONException {
        double score = 0;
        // Unlike Elasticsearch, which gives filter clauses no score, this adds them to the score
        // too; term, range and ids score 0 anyway, so only a multi_match placed under filter
        // changes the total (by 1).
        for (String part : new String[] {"must", "filter"}) {
            JSONArray clauses = bool.optJSONArray(part);
            for (int i = 0; clauses != null && i < clauses.length(); i++) {
                double s = match(clauses.getJSONObject(i), id, doc);
                if (s < 0) return -1;
                score += s;
            }
        }
        JSONArray not = bool.optJSONArray("must_not");
        for (int i = 0; not != null && i < not.length(); i++)
            if (match(not.getJSONObject(i), id, doc) >= 0) return -1;
        return score;
    }

    private static double match(JSONObject clause, String id, Map<String, Object> doc) throws JSONException {
        String type = clause.keys().next();
        JSONObject c = clause.getJSONObject(type);
        switch (type) {
            case "query_string": {
                double score = 0;
                JSONArray fields = c.getJSONArray("fields");
                // The score is the sum of the boosts of the fields each word was found in, not
                // Elasticsearch's relevance score: "dragon" in title and desc scores 3 + 1 = 4.
                // Every word must match, where Elasticsearch's query_string, with its default OR
                // operator, is content with any one.
                for (String word : words(c.optString("query"))) {
                    boolean exclude = word.startsWith("-");
                    String w = exclude ? word.substring(1) : word;
                    if (w.isEmpty()) continue;
                    double s = 0;
                    for (int i = 0; i < fields.length(); i++) {
                        String[] f = fields.getString(i).split("\\^");
                        for (String t : words(str(doc.get(f[0]))))
                            if (exclude ? t.equals(w) : t.startsWith(w)) {
                                s += f.length > 1 ? Double.parseDouble(f[1]) : 1;
                                break;
                            }
                    }
                    if (exclude ? s > 0 : s == 0) return -1;
                    score += s;
                }
                return score;
            }
            case "term": {
                String field = c.keys().next();
                Object want = c.get(field), have = doc.get(field);
                // A missing field is compared as false, so term nsfw:false also matches a story
                // with no nsfw field; in Elasticsearch a document lacking the field never matches
                // a term query.
                boolean eq = want instanceof Number && have instanceof Number
                        ? ((Number) want).doubleValue() == ((Number) have).doubleValue()
                        : String.valueOf(want).equals(String.valueOf(have == null ? false : have));
                return eq ? 0 : -1;
            }
            case "range": {
                String field = c.keys().next();
                JSONObject r = c.getJSONObject(field);
                Object have = doc.get(field);
                // Only numbers are ranged here, so a missing or non-numeric field fails the range;
                // Elasticsearch also ranges strings and dates.
                if (!(have instanceof Number)) return -1;
                double v = ((Number) have).doubleValue();
                if (r.has("gte") && v < r.getDouble("gte")) return -1;
                if (r.has("gt") && v <= r.getDouble("gt")) return -1;
                if (r.has("lte") && v > r.getDouble("lte")) return -1;
                if (r.has("lt") && v >= r.getDouble("lt")) return -1;
                return 0;
            }
            case "ids": {
                JSONArray values = c.getJSONArray("values");
                for (int i = 0; i < values.length(); i++) if (values.getString(i).equals(id)) return 0;
                return -1;
            }
            // This matches only when all the query's words stand in a row in one field, and then
            // scores 1; Elasticsearch's default multi_match (best_fields) matches a document
            // holding any one of the words in any listed field.
            case "multi_match": {
                List<String> phrase = words(c.optString("query"));
                if (phrase.isEmpty()) return -1;
                JSONArray fields = c.getJSONArray("fields");
                for (int i = 0; i < fields.length(); i++) {
                    List<String> text = words(str(doc.get(fields.getString(i).split("\\^")[0])));
                    if (Collections.indexOfSubList(text, phrase) >= 0) return 1;
                }
                return -1;
            }
            default:
                throw new JSONException("Unknown clause: " + type);
        }
    }

    private static List<String> words(String text) {
        List<String> list = new ArrayList<>();
        if (text == null) return list;
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}-]+")) {
            // A hyphen only counts at the start, where it excludes the word
            String t = w.startsWith("-") ? "-" + w.substring(1).replace("-", "") : w.replace("-", "");
            if (!t.isEmpty() && !t.equals("-")) list.add(t);
        }
        return list;
    }

    private static Comparator<Hit> sorter(JSONArray sort) throws JSONException {
        List<Comparator<Hit>> parts = new ArrayList<>();
        for (int i = 0; sort != null && i < sort.length(); i++) {
            JSONObject o = sort.getJSONObject(i);
            String field = o.keys().next();
            JSONObject spec = o.optJSONObject(field);
            // "_random" is not an Elasticsearch sort key (there random order comes from a
            // function_score query with random_score); here hits are ordered by a hash of the seed
            // and the story id, so one seed always gives the same order.
            if (field.equals("_random")) {
                long seed = spec == null ? 0 : spec.optLong("seed");
                parts.add(Comparator.comparingLong(h -> mix(seed * 31 + h.id.hashCode())));
                continue;
            }
            boolean asc = spec != null && "asc".equals(spec.optString("order"));
            Comparator<Hit> c = field.equals("_score")
                    ? Comparator.comparingDouble(h -> h.score)
                    : (a, b) -> compareField(a.doc.get(field), b.doc.get(field));
            parts.add(asc ? c : c.reversed());
        }
        if (parts.isEmpty()) parts.add(Comparator.comparingDouble((Hit h) -> h.score).reversed());
        return (a, b) -> {
            for (Comparator<Hit> c : parts) {
                int r = c.compare(a, b);
                if (r != 0) return r;
            }
            // Hits equal on every key end in story-id order; Elasticsearch breaks such ties by its
            // internal document order instead.
            return a.id.compareTo(b.id);
        };
    }

    private static int compareField(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // A missing value counts as lowest, so it comes first in an ascending sort and last in a
        // descending one; Elasticsearch puts documents missing the sort field last in both orders
        // by default.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        // Text is compared ignoring case, unlike Elasticsearch's sort on a keyword field, which
        // compares raw bytes and so puts "Zebra" before "apple".
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }
}
