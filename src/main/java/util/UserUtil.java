package util;

import com.db.Database;
import com.parse.ParseUser;

import java.util.Map;

/**
 * Who is signed in. A user signed in through Facebook is known to the app by their Facebook id,
 * any other user by their Parse id.
 */
public class UserUtil {
    public static String getParseUserId() {
        ParseUser user = ParseUser.getCurrentUser();
        return user == null ? null : user.getObjectId();
    }

    /** Database.Parse.facebook or Database.Parse.parse. */
    public static String getCurrentUserOrigin() {
        ParseUser user = ParseUser.getCurrentUser();
        return user != null && user.isLinked(Database.Parse.facebook) ? Database.Parse.facebook : Database.Parse.parse;
    }

    public static String getCurrentUserId() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            return null;
        }
        if (Database.Parse.facebook.equals(getCurrentUserOrigin())) {
            Map<String, Object> authData = user.getMap(Database.Parse.authData);
            Object facebook = authData == null ? null : authData.get(Database.Parse.facebook);
            if (facebook instanceof Map) {
                return String.valueOf(((Map<?, ?>) facebook).get(Database.Parse.id));
            }
        }
        return user.getObjectId();
    }

    /** The name the user gave, else their user name. */
    public static String getCurrentUserName() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            return null;
        }
        String name = user.getString(Database.WithinApp.name);
        return name != null ? name : user.getUsername();
    }
}
