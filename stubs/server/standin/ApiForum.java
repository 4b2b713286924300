// Stand-in for the game's HTTP API: the forum (topic lists, threads, new topics and replies).
package standin;

import java.util.*;
import standin.ApiServer.Req;
import standin.Data.Account;

import static standin.ApiServer.err;
import static standin.ApiServer.fmt;
import static standin.ApiServer.m;
import static standin.ApiServer.t;

final class ApiForum {
    static Object handle(Data d, Req q, Account me) {
        String cantpost = me == null ? "Please log in" : me.guest ? "Guests cannot post" : "none";
        long now = System.currentTimeMillis();
        switch (q.get("do")) {
            case "thread_add": {
                if (!cantpost.equals("none")) return err(1, cantpost);
                d.rows("topic").add(new HashMap<>(Map.of("id", next(d, "topic"), "forum", q.get("forum"), "user", me.name,
                        "t", "" + now, "topic", q.get("topic"), "msg", q.get("message"))));
                return topics(d, q.get("forum"), 0, cantpost);
            }
            case "add": {
                Map<String, String> topic = find(d, q.get("thread"));
                if (!cantpost.equals("none") || topic == null) return err(1, topic == null ? "No such thread" : cantpost);
                d.rows("post").add(new HashMap<>(Map.of("id", next(d, "post"), "thread", q.get("thread"), "user", me.name,
                        "t", "" + now, "subject", q.get("Subject"), "msg", q.get("message"))));
                return thread(d, topic, cantpost);
            }
            case "thread": {
                Map<String, String> topic = find(d, q.get("id"));
                return topic == null ? err(1, "No such thread") : thread(d, topic, cantpost);
            }
            default: // forum
                return topics(d, q.get("id"), q.get("skip").matches("\\d+") ? Integer.parseInt(q.get("skip")) : 0, cantpost);
        }
    }

    private static String next(Data d, String kind) {
        return "" + (d.rows(kind).stream().mapToInt(r -> Integer.parseInt(r.get("id"))).max().orElse(0) + 1);
    }

    private static Map<String, String> find(Data d, String id) {
        return d.rows("topic").stream().filter(r -> r.get("id").equals(id)).findFirst().orElse(null);
    }

    private static String name(Data d, String forum) {
        return d.rows("forum").stream().filter(r -> r.get("id").equals(forum)).map(r -> r.get("name")).findFirst().orElse("Forum");
    }

    private static List<Map<String, String>> posts(Data d, Map<String, String> topic) {
        return d.rows("post").stream().filter(r -> r.get("thread").equals(topic.get("id")))
                .sorted(Comparator.comparingLong(ApiServer::t)).toList();
    }

    private static String priority(Account a) {
        return a == null ? "U" : (a.flags & 2) != 0 ? "M" : (a.flags & 0x10) != 0 ? "D" : (a.flags & 0x40) != 0 ? "V" : "U";
    }

    private static Map<String, Object> item(Data d, Map<String, String> topic) {
        List<Map<String, String>> posts = posts(d, topic);
        Account a = d.account(topic.get("user"));
        return m("ForumID", topic.get("forum"), "PosterStatus", a == null ? "0" : "" + a.flags, "Creator", topic.get("user"),
                "Priority", priority(a), "Message", topic.get("msg"), "CreationTime", fmt(t(topic)), "LastPostTime", fmt(lastPost(d, topic)),
                "Opened", "1", "PostCount", "" + (posts.size() + 1), "ThreadID", topic.get("id"), "UserID", a == null ? "0" : a.userId,
                "RepliesCount", "" + posts.size(), "State", "open", "Topic", topic.get("topic"));
    }

    private static Object topics(Data d, String forum, int skip, String cantpost) {
        List<Map<String, Object>> all = d.rows("topic").stream().filter(r -> r.get("forum").equals(forum))
                .sorted(Comparator.comparingLong(r -> -lastPost(d, r))).map(r -> item(d, r)).toList();
        return m("name", name(d, forum), "cantpost", cantpost, "threads", all.subList(Math.min(skip, all.size()), Math.min(skip + 20, all.size())));
    }

    private static long lastPost(Data d, Map<String, String> topic) {
        List<Map<String, String>> posts = posts(d, topic);
        return posts.isEmpty() ? t(topic) : t(posts.get(posts.size() - 1));
    }

    private static Object thread(Data d, Map<String, String> topic, String cantpost) {
        List<Object> posts = new ArrayList<>();
        for (Map<String, String> r : posts(d, topic)) {
            Account a = d.account(r.get("user"));
            posts.add(m("PostID", r.get("id"), "State", "open", "Subject", r.get("subject"), "ThreadID", r.get("thread"),
                    "PostTime", fmt(t(r)), "Message", r.get("msg"), "Opened", "1", "Poster", r.get("user"), "Priority", priority(a),
                    "MODERATOR", a != null && (a.flags & 2) != 0 ? "1" : "0", "UserID", a == null ? "0" : a.userId));
        }
        return m("thread", item(d, topic), "name", name(d, topic.get("forum")), "cantpost", cantpost, "posts", posts);
    }
}
