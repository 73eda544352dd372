package webservices;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the feedback server (`GameServer/app/v2` on host api.example) that the feedback module calls: it keeps
 * each user's feedback threads (per app key `zyno` and `userId`), their messages, the read flags of staff replies and
 * the submitted pictures in memory and answers from them. The staff side has no client here: {@link #staffReply}
 * adds a staff message (text, picture or a "solved?" tip) to a thread.
 */
public final class FeedbackService {

    static final String HOST = "api.example";
    static final String BASE = "/GameServer/app/v2/";

    private static final Map<String, List<FeedbackThread>> THREADS = new HashMap<>();
    private static final Map<String, FeedbackThread> BY_SERIAL = new HashMap<>();
    private static final Map<String, byte[]> IMAGES = new HashMap<>();
    private static int serial;
    private static long lastTime;

    private static final class FeedbackThread {
        String serialNumber;
        String content;
        String addInformation;
        long feedbackTime;
        String[] images = new String[3];
        int state;
        final List<Message> messages = new ArrayList<>();
    }

    private static final class Message {
        String source;
        String type;
        String message;
        long createTime;
        boolean read;
        String isValid = "0";
        int state;
    }

    private FeedbackService() {
    }

    static void register() {
        WebServices.route(HOST, BASE, FeedbackService::handle);
    }

    /**
     * Adds a staff message to a thread: type "0" text, "1" a picture URL, "2" a tip asking whether the problem is
     * solved (answered through solveFeedback). It stays unread until the user opens the thread.
     */
    public static synchronized void staffReply(String serialNumber, String type, String message) {
        FeedbackThread thread = BY_SERIAL.get(serialNumber);
        if (thread == null) {
            throw new IllegalArgumentException("no feedback " + serialNumber);
        }
        Message m = add(thread, "1", type, message);
        m.read = false;
        if ("2".equals(type)) {
            m.isValid = "1";
        }
    }

    private static synchronized WebServices.Response handle(WebServices.Request request) throws JSONException {
        String op = request.path.substring(BASE.length());
        if (op.startsWith("image/")) {
            byte[] image = IMAGES.get(op.substring("image/".length()));
            return image == null ? WebServices.Response.status(404, "no such image")
                    : new WebServices.Response(200, op.endsWith(".png") ? "image/png" : "image/jpeg", image);
        }
        String zyno = request.param("zyno");
        String userId = request.param("userId");
        if (isEmpty(zyno) || isEmpty(userId)) {
            return WebServices.Response.status(400, "zyno and userId are required");
        }
        List<FeedbackThread> threads = THREADS.computeIfAbsent(zyno + "\n" + userId, k -> new ArrayList<>());
        switch (op) {
            case "addFeedback":
                return addFeedback(request, threads);
            case "getMyFeedbackByPage":
                return page(threads, Integer.parseInt(request.param("pageNum")),
                        Integer.parseInt(request.param("pageSize")));
            case "getUnreadMessageCount":
                int count = 0;
                for (FeedbackThread thread : threads) {
                    for (Message m : thread.messages) {
                        count += "1".equals(m.source) && !m.read ? 1 : 0;
                    }
                }
                return WebServices.Response.json(new JSONObject().put("count", String.valueOf(count)).toString());
            default:
                break;
        }
        FeedbackThread thread = BY_SERIAL.get(request.param("serialNumber"));
        if (thread == null || !threads.contains(thread)) {
            return WebServices.Response.status(404, "no such feedback");
        }
        switch (op) {
            case "getFeedbackDetails":
                JSONArray data = new JSONArray();
                for (Message m : thread.messages) {
                    m.read = true;
                    data.put(new JSONObject().put("source", m.source).put("type", m.type).put("isValid", m.isValid)
                            .put("state", m.state).put("message", m.message).put("createTime", m.createTime));
                }
                return WebServices.Response.json(ok().put("data", data).toString());
            case "replyFeedback":
                if (isEmpty(request.param("message"))) {
                    return WebServices.Response.status(400, "message is required");
                }
                add(thread, "0", "0", request.param("message")).read = true;
                return WebServices.Response.json(ok().toString());
            case "solveFeedback":
                boolean answered = false;
                for (Message m : thread.messages) {
                    if ("2".equals(m.type) && "1".equals(m.isValid) && m.state == 0) {
                        answered = true;
                        if ("1".equals(request.param("isSolve"))) {
                            m.state = 1;
                            thread.state = 1;
                        } else {
                            m.isValid = "0";
                        }
                    }
                }
                return answered ? WebServices.Response.json(ok().toString())
                        : WebServices.Response.status(400, "no open tip");
            default:
                return WebServices.Response.status(404, "no such service: " + op);
        }
    }

    private static WebServices.Response addFeedback(WebServices.Request request, List<FeedbackThread> threads)
            throws JSONException {
        String content = request.param("content");
        if (isEmpty(content)) {
            return WebServices.Response.status(400, "content is required");
        }
        FeedbackThread thread = new FeedbackThread();
        thread.serialNumber = String.valueOf(100000 + ++serial);
        thread.content = content;
        thread.addInformation = request.param("Add_Information");
        thread.feedbackTime = now();
        for (int i = 0; i < 3; i++) {
            String image = request.param("img" + (i + 1));
            if (!isEmpty(image)) {
                byte[] bytes = Base64.getMimeDecoder().decode(image);
                boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
                String name = thread.serialNumber + "_" + (i + 1) + (png ? ".png" : ".jpg");
                IMAGES.put(name, bytes);
                thread.images[i] = "http://" + HOST + BASE + "image/" + name;
            }
        }
        threads.add(thread);
        BY_SERIAL.put(thread.serialNumber, thread);
        return WebServices.Response.json(ok().put("serialNumber", thread.serialNumber).toString());
    }

    /** Page {@code pageNum} (from 1) of the user's threads, newest first, each with its latest message. */
    private static WebServices.Response page(List<FeedbackThread> threads, int pageNum, int pageSize)
            throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = (pageNum - 1) * pageSize; i < pageNum * pageSize && i < threads.size(); i++) {
            FeedbackThread t = threads.get(threads.size() - 1 - i);
            Message last = t.messages.isEmpty() ? null : t.messages.get(t.messages.size() - 1);
            data.put(new JSONObject().put("serialNumber", t.serialNumber).put("content", t.content)
                    .put("state", t.state).put("feedbackTime", t.feedbackTime)
                    .put("img1", String.valueOf(t.images[0])).put("img2", String.valueOf(t.images[1]))
                    .put("img3", String.valueOf(t.images[2]))
                    .put("message", last == null ? "null" : last.message)
                    .put("createTime", last == null ? "null" : String.valueOf(last.createTime))
                    .put("source", last == null ? "null" : last.source)
                    .put("type", last == null ? "null" : last.type)
                    .put("read", last != null && last.read ? "1" : "0"));
        }
        return WebServices.Response.json(ok().put("data", data).put("totalNum", String.valueOf(threads.size()))
                .toString());
    }

    private static Message add(FeedbackThread thread, String source, String type, String message) {
        Message m = new Message();
        m.source = source;
        m.type = type;
        m.message = message;
        m.createTime = now();
        thread.messages.add(m);
        return m;
    }

    /** Milliseconds, strictly increasing, so that every thread and message has its own time. */
    private static long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
