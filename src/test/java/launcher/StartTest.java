/*
 * Checks that a plain launch ends on ActivityMain with its feed already filled.
 */
package launcher;

import android.widget.GridView;
import android.widget.ListAdapter;

import com.mifors.akano.R;

import org.junit.Test;

import activity.ActivityMain;
import utils.SearchItem;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTestBase {

    @Test
    public void startReachesTheMainScreenWithTheFeed() throws Exception {
        ActivityMain main = Launcher.launch();
        ListAdapter grid = ((GridView) main.findViewById(R.id.container_search_items)).getAdapter();
        // The count and the first title both come from the server's seed data, so changing that
        // data means changing these values.
        assertEquals(10, grid.getCount());
        // The newest ad of the first run's city, Moscow.
        assertEquals("English lessons", ((SearchItem) grid.getItem(0)).getTitle());
    }
}
