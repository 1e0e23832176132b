package standin.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Test-side reads of what the stand-in server keeps, to check what the app sent it. */
public final class Inspect {
    private Inspect() {
    }

    public static String userName(StandInServer s, String email) {
        synchronized (s) {
            for (StandInServer.User u : s.users.values())
                if (email.equalsIgnoreCase(u.email))
                    return u.name;
            return null;
        }
    }

    public static int userCount(StandInServer s) {
        synchronized (s) {
            return s.users.size();
        }
    }

    /** Names of the kids the user with that e-mail is a parent or caregiver of. */
    public static List<String> kidNames(StandInServer s, String email) {
        List<String> names = new ArrayList<>();
        synchronized (s) {
            for (StandInServer.User u : s.users.values())
                if (email.equalsIgnoreCase(u.email))
                    for (StandInServer.Kid k : s.kids.values())
                        if (k.parents.contains(u.id))
                            names.add(k.name);
        }
        return names;
    }

    /** The entries kept for a kid (deleted ones left out), as the app posted them. */
    public static List<JsonObject> entries(StandInServer s, String kidName) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (s) {
            for (StandInServer.Entry e : s.entries.values())
                if (!e.deleted && s.kids.get(e.kid) != null && kidName.equals(s.kids.get(e.kid).name))
                    out.add(e.json);
        }
        return out;
    }

    /** The push id (GCM or ADM) the server keeps for the user. */
    public static String notifToken(StandInServer s, String email) {
        synchronized (s) {
            for (StandInServer.User u : s.users.values())
                if (email.equalsIgnoreCase(u.email))
                    return u.notifToken;
            return null;
        }
    }

    /** The feedback reports received (type, userId, message). */
    public static List<JsonObject> feedback(StandInServer s) {
        synchronized (s) {
            return new ArrayList<>(s.feedback);
        }
    }

    /** The timers kept, keyed "kidId-tid"; a running one has its start "s". */
    public static java.util.Map<String, JsonObject> timers(StandInServer s) {
        synchronized (s) {
            return new java.util.HashMap<>(s.timers);
        }
    }

    /** The customization the server keeps for the user. */
    public static JsonObject custo(StandInServer s, String email) {
        synchronized (s) {
            for (StandInServer.User u : s.users.values())
                if (email.equalsIgnoreCase(u.email))
                    return u.custo;
            return null;
        }
    }
}
