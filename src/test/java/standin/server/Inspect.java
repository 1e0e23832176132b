/*
 * Reads what a StandInServer keeps (users, kids, entries, staff, timers, feedback) so tests can
 * check what the app sent it. Every method locks on the server object for the whole read, so the
 * read is not interleaved with any server code that locks on the same object. Users are found by
 * e-mail and kids by name. entries, staffLastStatus, timer and feedback hand back the server's own
 * JsonObject instances, which a test should not change.
 */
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
            StandInServer.User u = s.byEmail(email);
            // Null when the lookup finds no account for that e-mail.
            return u == null ? null : u.name;
        }
    }

    /** Sets back the creation time of the account with that e-mail, as if it had been made that many days earlier. */
    public static void createdDaysAgo(StandInServer s, String email, int days) {
        synchronized (s) {
            // Assumes the account exists. days*24*3600 is formed in int before widening to long.
            // For 2 days that is 172800, and times 1000L it gives 172,800,000 ms. The int part
            // stays in range up to 24,855 days.
            s.byEmail(email).created -= days * 24 * 3600 * 1000L;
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
            StandInServer.User u = s.byEmail(email);
            // An unknown e-mail gives an empty list, since u is checked inside the loop. Names
            // come in the kid map's order, and a name repeats if two such kids share it.
            for (StandInServer.Kid k : s.kids.values())
                if (u != null && k.parents.contains(u.id))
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

    /** The last sign-in, sign-out or room change the server keeps for a staff member, or null. */
    public static JsonObject staffLastStatus(StandInServer s, long staffId) {
        synchronized (s) {
            StandInServer.Staff st = s.staff.get(staffId);
            // Null both for an unknown staff id and for a member with no status kept.
            return st == null ? null : st.lastStatus;
        }
    }

    public static int userType(StandInServer s, String email) {
        synchronized (s) {
            StandInServer.User u = s.byEmail(email);
            // -1 stands for no account with that e-mail.
            return u == null ? -1 : u.ut;
        }
    }

    /** The contacts kept for the user with that e-mail. */
    public static String userContacts(StandInServer s, String email) {
        synchronized (s) {
            StandInServer.User u = s.byEmail(email);
            // Given as the contacts' toString text, so tests compare strings.
            return u == null ? null : u.contacts.toString();
        }
    }

    /** What the server keeps of the kid with that name: its fields, who may see it and who is invited. */
    public static JsonObject kid(StandInServer s, String kidName) {
        synchronized (s) {
            for (StandInServer.Kid k : s.kids.values()) {
                // Only the first kid with that name, in map order, is described.
                if (!kidName.equals(k.name))
                    continue;
                JsonObject o = new JsonObject();
                o.addProperty("boy", k.boy);
                o.addProperty("bday", k.bday);
                o.addProperty("due", k.due);
                o.addProperty("bloodT", k.bloodT);
                o.addProperty("allergies", k.allergies);
                o.addProperty("notes", k.notes);
                o.addProperty("disabled", k.disabled);
                // The photo's length in bytes, or 0 when no photo is kept.
                o.addProperty("photoBytes", k.photo == null ? 0 : k.photo.length);
                o.addProperty("contacts", k.contacts.toString());
                List<String> parents = new ArrayList<>();
                for (long id : k.parents)
                    parents.add(s.users.get(id).email != null ? s.users.get(id).email : s.users.get(id).name);
                o.addProperty("parents", String.join(",", parents));
                // An empty list joins to an empty string.
                o.addProperty("pending", String.join(",", k.pending));
                o.addProperty("invited", String.join(",", k.invited));
                return o;
            }
            return null;
        }
    }

    /** What the server keeps of the user with that e-mail (null if none): name, phone, password, ut, em, emO, notifFlags, notifToken, custoSynch, custo. */
    public static JsonObject user(StandInServer s, String email) {
        synchronized (s) {
            StandInServer.User u = s.byEmail(email);
            if (u != null) {
                JsonObject o = new JsonObject();
                o.addProperty("name", u.name);
                o.addProperty("phone", u.phone);
                o.addProperty("password", u.password);
                o.addProperty("ut", u.ut);
                // em becomes JSON null when absent and a deep copy otherwise, so the test cannot
                // reach the server's object. custo is deep-copied too and must be present.
                o.add("em", u.em == null ? null : u.em.deepCopy());
                o.addProperty("emO", u.emO);
                o.addProperty("notifFlags", u.notifFlags);
                o.addProperty("notifToken", u.notifToken);
                o.addProperty("custoSynch", u.custoSynch);
                o.add("custo", u.custo.deepCopy());
                return o;
            }
            return null;
        }
    }

    /** The push id (GCM or ADM) the server keeps for the user. */
    public static String notifToken(StandInServer s, String email) {
        synchronized (s) {
            StandInServer.User u = s.byEmail(email);
            return u == null ? null : u.notifToken;
        }
    }

    /** The feedback reports received (type, userId, message). */
    public static List<JsonObject> feedback(StandInServer s) {
        synchronized (s) {
            // A copy taken under the lock, so feedback arriving later does not show in it.
            return new ArrayList<>(s.feedback);
        }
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
