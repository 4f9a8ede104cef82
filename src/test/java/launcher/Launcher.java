package launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.mifors.akano.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import activity.ActivityMain;
import managers.ManagerApplication;
import model.Contur;
import utils.SearchItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does what Android's launcher does (starts the app's launcher activity), follows the
 * splash to the main screen, waits for the first load, prints what the main screen lists and saves
 * a picture of it as target/main-screen.png. Run with: mvn test -Dtest=Launcher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        ActivityMain main = launch();
        ListAdapter grid = ((GridView) main.findViewById(R.id.container_search_items)).getAdapter();
        System.out.println("Main screen: " + grid.getCount() + " ads");
        for (int i = 0; i < grid.getCount(); i++) {
            SearchItem item = (SearchItem) grid.getItem(i);
            System.out.println("  " + item.getId() + "  " + item.getTitle() + "  " + item.getPrice());
        }
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Starts the launcher activity, follows it to ActivityMain and waits for the feed (of the first run's city, when it is asked). */
    @SuppressWarnings("unchecked")
    public static ActivityMain launch() throws Exception {
        boolean asksCity = !ManagerApplication.getInstance().getSharedManager().getValueBoolean("is_show_dialog_check_posittion");
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(start.getComponent().getClassName());
        Robolectric.buildActivity(first, start).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().visible().get();
        waitFor(() -> {
            ListAdapter a = ((GridView) main.findViewById(R.id.container_search_items)).getAdapter();
            return (!asksCity || Contur.getMyLocation(true) != null) && a != null && a.getCount() > 0;
        });
        return main;
    }
}
