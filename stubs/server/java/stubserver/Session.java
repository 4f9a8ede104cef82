// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server-side state behind one JSESSIONID cookie. Kept in Store.sessions, so reset() drops it;
 * a request that still carries an unknown id gets a fresh, signed-out session under that id.
 */
public class Session {

    public final String id;

    /** usr_id of the signed-in user, 0 when signed out. */
    public long userId;

    /** Free slots for the auth/profile areas: captcha texts, confirmation codes and the like. */
    public final Map<String, String> values = new LinkedHashMap<>();

    /**
     * The search filter last posted to api-navigation, per category id (0 = no category).
     * api-navigation with reset=1 removes it; a later GET navigation?obj=CAT applies it.
     */
    public final Map<Long, Map<String, List<String>>> filters = new LinkedHashMap<>();

    public Session(String id) {
        this.id = id;
    }
}
