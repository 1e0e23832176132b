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

    /** What the server keeps of a kid's timer of a category (as the last device sent it), or null. */
    public static JsonObject timer(StandInServer s, String kidName, int category) {
        synchronized (s) {
            for (StandInServer.Kid k : s.kids.values())
                if (kidName.equals(k.name))
                    return s.timers.get(k.id + "-" + category);
            return null;
        }
    }
}
