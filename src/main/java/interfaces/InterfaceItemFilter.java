/*
 * Lets filter items report their edit state, refresh from a list of Contur, and add themselves to
 * a JSONArray or RequestParams.
 */
package interfaces;

import com.loopj.android.http.RequestParams;

import java.util.List;

import model.Contur;

import org.json.JSONArray;

public interface InterfaceItemFilter {
    /**
     * A field in an interface is implicitly public static final, so edit is a constant false that
     * does not depend on isEdit().
     */
    boolean edit = false;

    boolean isEdit();

    void update(List<Contur> conturs);

    JSONArray getJSONArray(JSONArray jsonArray);

    RequestParams getBodyResponse(RequestParams params);

    void restart();

}
