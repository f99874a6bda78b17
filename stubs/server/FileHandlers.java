package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import server.StandInServer.Reply;

/**
 * The stand-in server's /fileUpload path: action=upload takes the app's multipart upload
 * (profileId, type, duration, text, iqId and the file) and stores a photo (profilePhoto,
 * groupPhoto, verificationPhoto, fileSendUploaderForMsg) or a media message file (A, V, VP under
 * iqId, the message id); action=mediaDownload gives a media file back; action=newcrt has no
 * certificate to give, as the stand-in speaks plain HTTP.
 */
class FileHandlers {

    static void serve(StandInServer server, HttpExchange ex, Map<String, String> params) throws Exception {
        String action = params.getOrDefault("action", "");
        if (action.equals("mediaDownload")) {
            byte[] bytes;
            synchronized (server.store) {
                bytes = server.store.media.get(params.get("msgId") + "/" + params.get("mediaType"));
            }
            if (bytes == null) StandInServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else StandInServer.send(ex, 200, "application/octet-stream", bytes);
            return;
        }
        Reply reply;
        JSONObject user = null;
        synchronized (server.store) {
            if (action.equals("upload")) {
                Map<String, byte[]> parts = multipart(ex);
                Map<String, String> fields = new HashMap<>();
                for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                    if (!e.getKey().equals("file")) fields.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
                }
                user = server.store.member(fields.get("profileId"));
                reply = user == null ? Reply.fail("The member is not found.") : upload(server.store, user, fields, parts.get("file"));
            } else if (action.equals("newcrt")) {
                reply = Reply.fail("This server speaks plain HTTP and has no certificate to give.");
            } else {
                reply = Reply.fail("Unknown action " + action);
            }
            if (reply.msg == null) reply.msg = "";
            StandInServer.send(ex, 200, "application/json;charset=utf-8",
                    server.envelope(reply, user, null).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static Reply upload(Store store, JSONObject user, Map<String, String> fields, byte[] file) throws JSONException {
        if (file == null || file.length == 0) return Reply.fail("The file is empty.");
        String type = fields.getOrDefault("type", "");
        long me = Store.id(user);
        if (type.equals("A") || type.equals("V") || type.equals("VP")) {
            String msgId = fields.get("iqId");
            if (msgId == null) return Reply.fail("The message is missing.");
            store.media.put(msgId + "/" + type, file);
            return Reply.ok(new JSONObject().put("msgId", msgId)).msg("");
        }
        if (type.equals("BSS")) {
            // a report of a live stream with its screenshot; the text holds the report's fields
            String text = fields.getOrDefault("text", "");
            long id = store.newId();
            store.fileBytes.put(id, file);
            store.reports.add(new JSONObject().put("id", store.newId()).put("fromProfileId", me)
                    .put("profileId", Long.parseLong(SocketHub.tag(text, "profileId"))).put("comment", SocketHub.tag(text, "comment"))
                    .put("abuseType", SocketHub.tag(text, "abuseType")).put("screenshotId", id).put("crDate", Store.now()));
            return Reply.ok(null).msg("Thank you, your report is recorded.");
        }
        String fileType;
        switch (type) {
            case "profilePhoto": fileType = "P"; break;
            case "groupPhoto": fileType = "G"; break;
            case "verificationPhoto": fileType = "V"; break;
            case "fileSendUploaderForMsg": fileType = "T"; break;
            default: return Reply.fail("Unknown upload type " + type);
        }
        long id = store.newId();
        JSONObject row = new JSONObject().put("id", id).put("personId", me).put("fileName", id + ".jpg").put("fileType", fileType)
                .put("description", fields.getOrDefault("text", "")).put("indicator", "P").put("status", "N").put("subType", "N")
                .put("crDate", Store.now()).put("size", file.length).put("smallDataHeight", 0);
        store.files.put(id, row);
        store.fileBytes.put(id, file);
        if (fileType.equals("P")) pickProfilePhoto(store, me);
        if (fileType.equals("V")) {
            // No one reviews photos here: a received verification photo verifies the member.
            Store.account(user).put("photoVerified", "VE");
            user.put("photoVerified", "VE");
        }
        return Reply.ok(new JSONObject().put("fileId", id)).msg("Your photo is uploaded.");
    }

    /** Keeps one profile photo: the marked one, else the latest photo. */
    static void pickProfilePhoto(Store store, long member) throws JSONException {
        JSONObject latest = null;
        for (JSONObject f : store.files.values()) {
            if (f.getLong("personId") != member || !"P".equals(f.getString("fileType"))) continue;
            if ("A".equals(f.getString("status"))) return;
            latest = f;
        }
        if (latest != null) latest.put("status", "A");
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] body = StandInServer.readAll(ex.getRequestBody());
        byte[] boundary = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, boundary, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
