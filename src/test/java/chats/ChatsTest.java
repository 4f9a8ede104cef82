/*
 * Drives the chat screens under Robolectric against the stub server's chat routes, checking what
 * the screens show and the state ChatRoutes keeps afterwards. Each test reaches the list or a chat
 * through the taps a user would make. openList goes through the drawer, started builds the screen
 * the previous one asked for, and rows forces a layout so that row, rowRoot, sortBy and editMode
 * can read bound rows. poll runs ManagerChats' timer task at once, so a message added with
 * ChatRoutes.addMessage arrives without waiting for the timer. Server state such as blocked users
 * or a cleared avatar must be set before the screen that loads it opens.
 */
package chats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.mifors.akano.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import activity.ActivityChat;
import activity.ActivityDescriptionAd;
import activity.ActivityListChats;
import activity.ActivityMain;
import activity.ActivitySeller;
import launcher.AppTestBase;
import launcher.Launcher;
import managers.ManagerChats;
import model.Chat;
import stubserver.ChatRoutes;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 12: the chat list (ActivityListChats), a chat (ActivityChat), and the messages that arrive
 * by ManagerChats' poll. User 1 has three seeded chats: 7001 with user 2 about ad 1002 (two unread,
 * latest), 7003 with user 2 about user 1's ad 1025 (own last message, not read yet) and the free
 * chat 7002 with user 3 (own last message, read; oldest).
 */
public class ChatsTest extends AppTestBase {

    /** As in a new process: ManagerChats is a singleton whose timers and current chat would outlive a test. */
    @Before
    public void signInFirst() throws Exception {
        // Runs before each test, so every screen opened below already has this session; openList
        // and openAdFromFeed launch the app signed in.
        signIn("user@market.example", "secret");
    }

    // region helpers

    /** Starts the app and opens the chat list from the drawer (signed in as user 1). */
    private static ActivityListChats openList() throws Exception {
        ActivityMain main = Launcher.launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.messages, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        // The list screen is not started directly: started reads the intent that the drawer's
        // messages item made ActivityMain fire.
        ActivityListChats list = started(main, ActivityListChats.class);
        // The list loads from the server asynchronously, so this waits for all three seeded chats.
        // A test that adds a chat must do it after openList, as the pull test does, or this count
        // never matches.
        waitFor(() -> rows(list).size() == 3);
        return list;
    }

    /**
     * Takes the intent that from fired for cls, then creates, resumes and shows that screen,
     * returning the live activity.
     */
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        return Robolectric.buildActivity(cls, startedIntent(from, cls)).setup().visible().get();
    }

    /** Chat ids of the rows, top to bottom. */
    private static List<Long> rows(Activity list) {
        RecyclerView rv = list.findViewById(R.id.list_view_actual);
        // A RecyclerView creates its child rows only when it is laid out. Measuring at an exact
        // 480 by 2000 gives room for every seeded row, and without it getChildCount stays 0.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            ids.add((Long) rv.getChildAt(i).getTag());
        return ids;
    }

    private static View row(Activity list, long chatId) {
        // Called only for its layout side effect, so the scan below sees bound children.
        rows(list);
        RecyclerView rv = list.findViewById(R.id.list_view_actual);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (Long.valueOf(chatId).equals(rv.getChildAt(i).getTag())) return rv.getChildAt(i);
        // A missing id fails as a test assertion with the id in its message, rather than as a null
        // pointer further on.
        throw new AssertionError("no row " + chatId);
    }

    /** The row's clickable part (the adapter sets its id to the position). */
    private static View rowRoot(Activity list, long chatId) {
        // The row's clickable part is the grandparent of the name label, not the SwipeRevealLayout
        // row itself.
        return (View) row(list, chatId).findViewById(R.id.title_fio).getParent().getParent();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static int drawableRes(View v, int id) {
        // getCreatedFromResId gives the resource a drawable came from. A bitmap loaded from the
        // network has none, which is why other checks test for a value of 0 or below.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The chat's lines: "-- " + date divider, "me: " + own message, "them: " + the companion's. */
    private static List<String> lines(ActivityChat chat) {
        ViewGroup box = chat.findViewById(R.id.container_chat_messages);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            View v = box.getChildAt(i);
            // A bare TextView child is a date divider. Any other child is a message view, and only
            // the companion's carries an avatar.
            if (v instanceof TextView) lines.add("-- " + ((TextView) v).getText());
            else lines.add((v.findViewById(R.id.avatar) == null ? "me: " : "them: ") + text(v, R.id.title));
        }
        return lines;
    }

    private static List<String> messages(ActivityChat chat) {
        List<String> result = new ArrayList<>();
        // Drops the dividers. For chat 7001, lines holds 5 entries and messages 3, which is the 2
        // checked later.
        for (String l : lines(chat))
            if (!l.startsWith("-- ")) result.add(l);
        return result;
    }

    private static ActivityChat openChat(ActivityListChats list, long chatId) {
        rowRoot(list, chatId).performClick();
        return started(list, ActivityChat.class);
    }

    /** Sorts the list with the sheet's row of that type (0 date, 1 theme, 2 author, 3 unread, 4 blocked). */
    private static List<Long> sortBy(ActivityListChats list, int type) {
        ((View) list.findViewById(R.id.title_sort).getParent()).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.container_show_sort).getVisibility());
        // The sheet's rows are found by a tag that is the type as a String, for example "3" for
        // unread.
        list.findViewById(R.id.dialog_sort).findViewWithTag(String.valueOf(type)).performClick();
        return rows(list);
    }

    /** Types the text and taps the send button beside the input. */
    private static void send(ActivityChat chat, String text) {
        // Setting an empty string here exercises the refusal path, not an empty send.
        EditText input = chat.findViewById(R.id.edit_message);
        input.setText(text);
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
    }

    /** One run of ManagerChats' poll, as its 20 s timer runs it. */
    private static void poll() throws Exception {
        // The task is a private field. Running it on the test thread replaces the 20 s wait, but
        // nothing here waits for its reply, so callers follow with waitFor.
        Field task = ManagerChats.class.getDeclaredField("taskGetNumMessage");
        task.setAccessible(true);
        ((TimerTask) task.get(ManagerChats.getInstance())).run();
    }

    /** Taps the toolbar's "select" label: the list goes into edit mode. */
    private static void editMode(ActivityListChats list) {
        View select = null;
        // The select label is found by its text among the touchable views, not by an id. If no
        // view matches, select stays null and the click throws.
        for (View v : list.getWindow().getDecorView().getTouchables())
            if (v instanceof TextView && list.getString(R.string.label_select).equals(((TextView) v).getText().toString())) select = v;
        select.performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.action_bar_edit_chats).getVisibility());
    }

    private static ActivityDescriptionAd openAdFromFeed(long id) throws Exception {
        ActivityMain main = Launcher.launch();
        // tapFeedAd, from the base class, taps the feed card of that ad id; started then builds
        // the ad screen it opened.
        tapFeedAd(main, id);
        return started(main, ActivityDescriptionAd.class);
    }

    // endregion

    @Test
    public void listShowsTheChatsOfTheServerAndRefreshesOnAPull() throws Exception {
        // Blocks user 3 for user 1 before the list loads, so free chat 7002 shows the red
        // indicator and the block icon.
        Store.get().users.get(1L).blocked.add(3L);
        ActivityListChats list = openList();
        assertEquals(View.GONE, list.findViewById(R.id.title_not_hats).getVisibility());

        View ad = row(list, 7001);
        assertEquals("Anna Smirnova", text(ad, R.id.title_fio));
        assertEquals("Ford Focus 2015 hatchback", text(ad, R.id.title_theme));
        assertEquals("When can you come to see it?", text(ad, R.id.title_last_message));
        // The unread badge counts the two seeded messages from Anna that user 1 has not read.
        assertEquals("2", text(ad, R.id.title_indicator_messages));
        assertTrue(text(ad, R.id.title_date_day).length() > 0);
        assertEquals(R.drawable.shape_circle_green, drawableRes(ad, R.id.avatar_indicator));
        assertEquals(View.GONE, ad.findViewById(R.id.img_block).getVisibility());

        View free = row(list, 7002);
        assertEquals(list.getString(R.string.title_free_dialog), text(free, R.id.title_theme));
        // The last message is user 1's own, so it gets the title_your_point prefix.
        assertEquals(list.getString(R.string.title_your_point) + " No, sorry.", text(free, R.id.title_last_message));
        assertEquals(R.drawable.shape_circle_red, drawableRes(free, R.id.avatar_indicator));
        assertEquals(View.VISIBLE, free.findViewById(R.id.img_block).getVisibility());
        // 7002's own last message was read, so it shows the reader icon; 7003's was not, so it
        // shows only delivered.
        assertEquals(R.drawable.ic_icon_chat_reader_my_message, drawableRes(free, R.id.chat_status_maessage));
        assertEquals(R.drawable.ic_icon_chat_delivered, drawableRes(row(list, 7003), R.id.chat_status_maessage));

        // user 3 writes about ad 1003; a pull on the list asks the server again
        ChatRoutes.addMessage(3, 1, 1003, 0, "Do you want the Lada?");
        SwipeRefreshLayout refresh = list.findViewById(R.id.refresh_layout);
        // The pull gesture cannot be driven by touch here, so the private listener is read and
        // called, just as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor(() -> rows(list).size() == 4);
        // The new chat's id is looked up on the server, because addMessage created it there.
        assertEquals("Lada Vesta 2020", text(row(list, ChatRoutes.find(1003, 1, 3).id), R.id.title_theme));
    }

    @Test
    public void sortByDateThemeAuthorEachReversingThenUnreadAndBlocked() throws Exception {
        Store.get().users.get(1L).blocked.add(3L);
        ActivityListChats list = openList();
        // The default order is latest first: 7001, then 7003, with 7002 oldest.
        assertEquals(Arrays.asList(7001L, 7003L, 7002L), rows(list));
        // Choosing date again reverses it, so the oldest chat, 7002, comes first.
        assertEquals(Arrays.asList(7002L, 7003L, 7001L), sortBy(list, 0));
        assertEquals(Arrays.asList(7002L, 7001L, 7003L), sortBy(list, 1));
        assertEquals(list.getString(R.string.label_sort_subject), text(list, R.id.title_sort));
        // Choosing theme a second time reverses its order: 7002, 7001, 7003 becomes 7003, 7001,
        // 7002.
        assertEquals(Arrays.asList(7003L, 7001L, 7002L), sortBy(list, 1));
        // 7001 and 7003 share the author Anna. In both directions the tied pair keeps 7003 before
        // 7001, and only 7002 moves.
        assertEquals(Arrays.asList(7003L, 7001L, 7002L), sortBy(list, 2));
        assertEquals(Arrays.asList(7002L, 7003L, 7001L), sortBy(list, 2));
        // 7001 is the only chat with unread messages, so it leads.
        assertEquals(7001L, (long) sortBy(list, 3).get(0));
        // 7002 is with user 3, who was blocked at the start, so it leads.
        assertEquals(7002L, (long) sortBy(list, 4).get(0));
    }

    @Test
    public void deleteBySwipeAndInEditModeUntilTheListIsEmpty() throws Exception {
        ActivityListChats list = openList();
        ((SwipeRevealLayout) row(list, 7002)).open(true);
        row(list, 7002).findViewById(R.id.btn_delete).performClick();
        waitFor(() -> rows(list).equals(Arrays.asList(7001L, 7003L)));

        // edit mode: select all, take 7003 out again, delete
        editMode(list);
        list.findViewById(R.id.btn_selected_all).performClick();
        assertEquals(list.getString(R.string.title_reset_all), text(list, R.id.btn_selected_all));
        // In edit mode a tap toggles the row's check. After select all this unchecks 7003, leaving
        // only 7001 to delete.
        rowRoot(list, 7003).performClick();
        list.findViewById(R.id.btn_delete_chats).performClick();
        waitFor(() -> rows(list).equals(Arrays.asList(7003L)));

        // the last one by its swipe button: the list says it is empty
        ((SwipeRevealLayout) row(list, 7003)).open(true);
        row(list, 7003).findViewById(R.id.btn_delete).performClick();
        waitFor(() -> rows(list).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.title_not_hats).getVisibility());
        // deleted for user 1 only, and from the device too
        for (long id : new long[]{7001, 7002, 7003}) {
            // Deleting records a clear time for user 1 alone, so user 2 and user 3 still have
            // their copies. The local Chat table loses the record.
            assertEquals(Collections.singleton(1L), ChatRoutes.state().get(id).clearedAt.keySet());
            assertNull(Chat.find(Chat.class, id));
        }
    }

    @Test
    public void aRowBoundAgainToAChatWithoutPictureShowsThePlaceholder() throws Exception {
        // Removes user 3's picture on the server before the list loads, so chat 7002's companion
        // has none.
        Store.get().users.get(3L).avatara = "";
        ActivityListChats list = openList();
        ImageView avatar = row(list, 7003).findViewById(R.id.img_avatar);
        waitFor(() -> {
            // Picasso hands over results after a 200 ms batch delay, so each try moves the main
            // looper 250 ms ahead. The loop ends once 7003's row holds a downloaded bitmap, not a
            // resource.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return avatar.getDrawable() instanceof BitmapDrawable && shadowOf(avatar.getDrawable()).getCreatedFromResId() <= 0;
        });
        // the delete rebinds the rows left: 7003's old row now shows 7002, whose companion has no picture
        ((SwipeRevealLayout) row(list, 7001)).open(true);
        row(list, 7001).findViewById(R.id.btn_delete).performClick();
        waitFor(() -> rows(list).equals(Arrays.asList(7003L, 7002L)));
        // The recycled view that held Anna's downloaded picture must now show the placeholder, not
        // keep the old bitmap.
        assertEquals(R.drawable.placeholder_seller, drawableRes(row(list, 7002), R.id.img_avatar));
    }

    @Test
    public void everyRowCheckedByHandThenSelectAllResetsThem() throws Exception {
        ActivityListChats list = openList();
        editMode(list);
        // Checking every row by hand flips the button to reset, just as select all does.
        for (long id : new long[]{7001, 7002, 7003}) rowRoot(list, id).performClick();
        assertEquals(list.getString(R.string.title_reset_all), text(list, R.id.btn_selected_all));
        list.findViewById(R.id.btn_selected_all).performClick();
        assertEquals(list.getString(R.string.title_selected_all), text(list, R.id.btn_selected_all));
        // With nothing selected, the delete button is dimmed to exactly half opacity.
        assertEquals(0.5f, list.findViewById(R.id.btn_delete_chats).getAlpha(), 0f);
    }

    @Test
    public void openAFreeChatFromTheSellersPageAndAChatFromTheList() throws Exception {
        // Ad 1022 is Gadget Shop's, user 3's. The messages button opens the existing free chat
        // 7002, whose two seeded messages appear.
        ActivityDescriptionAd ad = openAdFromFeed(1022);
        ((View) ad.findViewById(R.id.img_avatar).getParent()).performClick();
        ActivitySeller seller = started(ad, ActivitySeller.class);
        // The messages button is inside the contact panel, which this tap opens.
        seller.findViewById(R.id.btn_contact_online).performClick();
        seller.findViewById(R.id.btn_contact_messages).performClick();
        ActivityChat free = started(seller, ActivityChat.class);
        waitFor(() -> messages(free).size() == 2);
        assertEquals(Arrays.asList("them: Hello! Do you repair phones?", "me: No, sorry."), messages(free));
        assertEquals("Gadget Shop", text(free, R.id.title_seller_name));
        // A free chat has no ad, so the ad banner stays hidden.
        assertEquals(View.GONE, free.findViewById(R.id.banner_description_ad).getVisibility());

        ActivityListChats list = openList();
        ActivityChat chat = openChat(list, 7001);
        waitFor(() -> messages(chat).size() == 3);
        assertEquals(Arrays.asList("me: Is the car still for sale?", "them: Yes, it is.", "them: When can you come to see it?"),
                messages(chat));
        assertEquals(2, lines(chat).size() - messages(chat).size());
        assertEquals("Anna Smirnova", text(chat, R.id.title_seller_name));
        // The ad title arrives in its own later load, so it is waited for, not read at once.
        waitFor(() -> "Ford Focus 2015 hatchback".equals(text(chat, R.id.title_ad)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.banner_description_ad).getVisibility());
        // fetched, so read on the server
        for (ChatRoutes.Message m : ChatRoutes.state().get(7001L).messages) assertTrue(m.read);
    }

    @Test
    public void sendFromTheAdScreenCreatesTheChatAndAnEmptyMessageIsRefused() throws Exception {
        ActivityDescriptionAd ad = openAdFromFeed(1024);
        ad.findViewById(R.id.btn_contact_online).performClick();
        ad.findViewById(R.id.btn_contact_messages).performClick();
        ActivityChat chat = started(ad, ActivityChat.class);
        waitFor(() -> "English lessons".equals(text(chat, R.id.title_ad)));

        // An empty text is refused with a toast before any request, so no chat about ad 1024
        // exists on the server yet.
        send(chat, "");
        assertEquals(chat.getString(R.string.message_empty_message), ShadowToast.getTextOfLatestToast());
        assertNull(ChatRoutes.find(1024, 1, 2));

        // The first send creates the chat between user 1 and user 2 about ad 1024; the second goes
        // into that same chat.
        send(chat, "Do you teach children?");
        waitFor(() -> messages(chat).size() == 1);
        assertEquals("me: Do you teach children?", messages(chat).get(0));
        // A successful send clears the input.
        assertEquals("", text(chat, R.id.edit_message));
        send(chat, "Ages 8 to 10.");
        waitFor(() -> messages(chat).size() == 2);
        ChatRoutes.Chat made = ChatRoutes.find(1024, 1, 2);
        assertNotNull(made);
        assertEquals(2, made.messages.size());
        assertEquals("Ages 8 to 10.", made.messages.get(1).body);

        // the keyboard's send key (an action with no key event) leaves the chat working
        EditText input = chat.findViewById(R.id.edit_message);
        input.setText("Thanks.");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Runs whatever the editor action posted to the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chat.isFinishing());
    }

    @Test
    public void aReplyArrivesInTheOpenChatByThePoll() throws Exception {
        ActivityListChats list = openList();
        ActivityChat chat = openChat(list, 7001);
        waitFor(() -> messages(chat).size() == 3);

        // Anna writes about ad 1002, which lands in chat 7001; the poll then fetches it into the
        // open chat.
        ChatRoutes.addMessage(2, 1, 1002, 0, "I can show it tomorrow.");
        poll();
        waitFor(() -> messages(chat).size() == 4);
        assertEquals("them: I can show it tomorrow.", messages(chat).get(3));
        // Showing the reply in the open chat marks it read on the server, after a delay.
        waitFor(() -> ChatRoutes.state().get(7001L).messages.get(3).read);
    }

    @Test
    public void fromAChatOpenTheCompanionsPageAndTheAdThenWriteOnAfterComingBack() throws Exception {
        ActivityDescriptionAd ad = openAdFromFeed(1024);
        ad.findViewById(R.id.btn_contact_online).performClick();
        ad.findViewById(R.id.btn_contact_messages).performClick();
        // The controller is kept so the lifecycle can be cycled later, as when returning from the
        // seller page.
        ActivityController<ActivityChat> controller =
                Robolectric.buildActivity(ActivityChat.class, startedIntent(ad, ActivityChat.class)).setup().visible();
        ActivityChat chat = controller.get();
        waitFor(() -> "English lessons".equals(text(chat, R.id.title_ad)));
        send(chat, "Hello!");
        waitFor(() -> messages(chat).size() == 1);

        // the header opens the companion's page; back from it, the chat writes on to the same chat
        ((View) chat.findViewById(R.id.title_seller_name).getParent()).performClick();
        // The header opens the seller page for the companion, user 2.
        assertEquals(2L, startedIntent(chat, ActivitySeller.class).getLongExtra("seller_id", 0));
        // Simulates coming back from that page. The send that follows must still reach the same
        // server chat, which the count of 2 proves.
        controller.pause().stop().restart().start().resume();

        send(chat, "Are you there?");
        waitFor(() -> messages(chat).size() == 2);
        assertEquals(2, ChatRoutes.find(1024, 1, 2).messages.size());

        // the ad banner opens the ad
        chat.findViewById(R.id.banner_description_ad).performClick();
        Intent adScreen = startedIntent(chat, ActivityDescriptionAd.class);
        // The banner opens ad 1024 with the flag saying it was opened from a chat.
        assertEquals(1024L, adScreen.getLongExtra("current_ad_id", 0));
        assertTrue(adScreen.getBooleanExtra("open_from_chat", false));
    }
}
