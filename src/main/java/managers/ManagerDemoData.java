/*
 * Generates demo model objects (categories, attributes, chats, messages, orders, gallery items)
 * for screens to show without a server, and reads text assets. Attribute XML comes from bundled
 * assets through getXml, which needs the ManagerApplication singleton to supply a context. Chats,
 * messages and orders share one avatar pool, pick from it at random through ManagerApplication,
 * and get time stamps spread forward from the current moment.
 */
package managers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import model.Adatr;
import model.Adclass;
import model.Category;
import model.Chat;
import model.ChatMessage;
import model.Clubable;
import model.ItemGalery;
import model.OrderMy;

public class ManagerDemoData {
    /**
     * Number of orders getOrderList builds.
     */
    private static final int countOrders = 15;
    /**
     * Number of chats getChatsList builds.
     */
    private static final int countGenerationChats = 20;
    /**
     * 60 * 24 = 1440, the number of minutes in a day.
     */
    private static final long minuteDivider = 60l * 24l;
    private static final boolean isSetDemoDataListChats = false;
    /**
     * Lower bound handed to getRandomInt for a chat status; with randomCountMessageEnd it gives
     * the range -2 to 1.
     */
    private static final int randomCountMessageStart = -2;
    private static final int randomCountMessageEnd = 1;

    /**
     * Pool of image addresses; avatars, chat images and order pictures each take a random index
     * into it.
     */
    static final String[] urlAvatars = {
            "http://demo-server.example/res_ru/0_basic_persona_44_1.png",
            "http://picfun.ru/wp-content/uploads/HTxyUcwXfw.jpg",
            "http://minionomaniya.ru/wp-content/uploads/2016/01/miniony_kartinki_na_rabochi_stol_1920x1080.jpg",
            "https://pp.vk.me/c4384/g37962418/a_86cad53d.jpg"
    };


    /**
     * Builds a root Adclass (parent 0) and turns it into a category through getCategory.
     */
    public static Category generationCategory() {
        Adclass adclass = new Adclass();
        adclass.setName("model");
        adclass.setParent(0);
        adclass.setTitle("Транспорт");

        return getCategory(adclass);
    }

    /**
     * Makes five attributes with server ids 0 to 4; each id picks its attribute XML in
     * createAdatr.
     */
    public static ArrayList<Adatr> generationListAdatr(Adclass adclass) {
        ArrayList<Adatr> listAdatr = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            listAdatr.add(createAdatr(i, adclass));
        }
        return listAdatr;
    }

    /**
     * Every field of the category comes from a constant, so each call gives an equal root-level
     * category with no children.
     */
    private static Category getCategory(Adclass adclass) {
        final Category category = new Category();

        category.setLevel(0);
        category.setTitle("Товар");
        category.setAllTitle("Весь товар");
        category.setHasChild(false);

        category.setName("Name category");

        return category;
    }

    /**
     * The server id chooses both the title suffix and the sort order, so sort order matches
     * generation order.
     */
    private static Adatr createAdatr(int serverId, Adclass parent) {
        Adatr adatr = new Adatr();
        adatr.setTitle("Модель: " + serverId);
        adatr.setAdclass(parent);
        adatr.setParentId(-100l);
        adatr.setSort(serverId);

        // Ids 0 to 3 each map to one asset; id 4, and any higher id, falls to the multiselect
        // asset, so generationListAdatr yields two multiselect attributes (ids 1 and 4).
        switch (serverId) {
            case 0:
                adatr.setAtts(getXml("demo_attr_select.xml"));
                break;
            case 1:
                adatr.setAtts(getXml("demo_attr_multiselect.xml"));
                break;
            case 2:
                adatr.setAtts(getXml("demo_attr_range_int.xml"));
                break;
            case 3:
                adatr.setAtts(getXml("demo_attr_range_float.xml"));
                break;
            default:
                adatr.setAtts(getXml("demo_attr_multiselect.xml"));
                break;
        }

        adatr.setServerId(serverId);
        return adatr;
    }

    /**
     * Reads a whole asset into a String using the platform default charset and returns null if
     * opening or reading throws IOException.
     */
    private static String getXml(String fileName) {
        String xmlString = null;
        AssetManager am = ManagerApplication.getInstance().getApplicationContext().getAssets();

        try {
            InputStream is = am.open(fileName);
            // The buffer is sized by available(), and a single read fills it.
            int length = is.available();
            byte[] data = new byte[length];
            is.read(data);
            xmlString = new String(data);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return xmlString;
    }

    /**
     * Linear scan that returns the first attribute whose server id equals adatrId, or null if none
     * matches or the list is empty.
     */
    public static Adatr searchAdatrByIdInList(List<Adatr> list, int adatrId) {
        Adatr adatr = null;
        for (Adatr a : list) {
            if (a.getServerId() == adatrId) {
                adatr = a;
                break;
            }
        }

        return adatr;
    }

    public static String getAttsSelect() {
        return getXml("demo_attr_select.xml");
    }

    /**
     * Builds ten messages ten minutes apart, starting now, held in a set ordered by SortByDate.
     */
    public static TreeSet<ChatMessage> getDemoChatMessages() {
        TreeSet<ChatMessage> set = new TreeSet<ChatMessage>(new SortByDate());
        Calendar c = Calendar.getInstance();
        long userId = ManagerApplication.getInstance().getCurrentUserId();
        for(int i=0;i<10;i++){
            // Even indexes are sent by the current user and odd ones by user 160, so the demo chat
            // alternates sides: 0 mine, 1 other, 2 mine.
            long userIdTemp = (i%2==0)?userId:160;
            set.add(createMessage(c,userIdTemp));
            c.add(Calendar.MINUTE, 10);
        }
        return set;
    }

    /**
     * Each demo message has the same text and sender name; only the sender id, avatar and time
     * differ.
     */
    private static ChatMessage createMessage(Calendar c, long userIdTemp) {
        // The avatar is picked at random from urlAvatars. The bounds are passed as 0 and length -
        // 1, which is the last valid index.
        return new ChatMessage("Message", urlAvatars[ManagerApplication.getRandomInt(0, urlAvatars.length - 1)],
                "Вася",userIdTemp,1,true,600,c);
    }

    /**
     * Orders messages by time in milliseconds. It never returns 0, so a TreeSet keeps both of two
     * messages with equal times.
     */
    public static class SortByDate implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage message1, ChatMessage message2) {
            if (message1.getDate().getTimeInMillis() > message2.getDate().getTimeInMillis())
                return 1;
            else
                return -1;
        }
    }

    /**
     * Builds a contact marked online with fixed names, a random avatar and a random server id,
     * linked to the given userpasp id.
     */
    public static Clubable generationClubable(long userPasp) {
        Clubable cl = new Clubable();
        cl.setOnsite(true);
        cl.setUrlAvatar(urlAvatars[ManagerApplication.getRandomInt(0, urlAvatars.length - 1)]);
        cl.setMname("Вася");
        cl.setLname("Пупкин");
        cl.setFname("Геморой");
        cl.setServerId(ManagerApplication.getRandomLong());
        cl.setUserpaspId(userPasp);
        return cl;
    }

    /**
     * Builds countGenerationChats chats; chat i is dated i days ahead of now, with a last message
     * from user 10 and a contact tied to the current user.
     */
    public static ArrayList<Chat> getChatsList() {
        long userId = ManagerApplication.getInstance().getCurrentUserId();
        ArrayList<Chat> list = new ArrayList<>();
        for (int i = 0; i < countGenerationChats; i++) {
            Chat c = new Chat();
            Calendar cal = Calendar.getInstance();
            // Day offset in milliseconds; at the largest i, 19, this is 1,641,600,000, still
            // within int range.
            int milliseconds = (1000 * 60 * 60 * 24) * i;
            // Calendar is lenient, so setting the millisecond field past its range rolls the date
            // forward; i = 3 moves it 259,200,000 ms, which is three days.
            cal.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND) + milliseconds);
            c.setTime(cal.getTimeInMillis());
            // Even chats are unblocked and odd chats blocked.
            if (i % 2 == 0)
                c.setBlock(false);
            else
                c.setBlock(true);

            // Status is drawn between -2 and 1.
            c.setStatus(ManagerApplication.getRandomInt(randomCountMessageStart, randomCountMessageEnd));

            c.setLastMessage(createMessage(cal, 10));
            c.setTheme("Тема " + i + "   " + ManagerCalendar.convertCalendartoString(cal, true));
            c.setClubable(generationClubable(userId));

            c.setAuthor("Автор сообщения: " + i);
            c.setServerId(i);
            c.setUrlImage(urlAvatars[ManagerApplication.getRandomInt(0, urlAvatars.length - 1)]);
            c.setChatId(i + 15);
            // This later call leaves the server id at i + 5, next to chat id i + 15; for i = 2
            // that is server id 7 and chat id 17.
            c.setServerId(i + 5);
            list.add(c);
        }

        return list;
    }


    /**
     * Builds countOrders orders with status 1, a random price and server id, and a status time i
     * days ahead of now, using the same rollover as getChatsList.
     */
    public static ArrayList<OrderMy> getOrderList() {
        ArrayList<OrderMy> listOrders = new ArrayList<>();
        for (int i = 0; i < countOrders; i++) {
            OrderMy order = new OrderMy();
            order.setTitle("Продукт: " + i);
            order.setStatus(1);
            order.setPrice(ManagerApplication.getRandomLong());

            Calendar cal = Calendar.getInstance();
            int milliseconds = (1000 * 60 * 60 * 24) * i;
            cal.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND) + milliseconds);
            order.setTimeStatus(cal);
            // The text form is derived from the time just stored, so both always agree.
            order.setTimeStatusText(ManagerCalendar.getDateCreated(order.getTimeStatus()));

            // Member flag is drawn from bounds 0 and 1.
            order.setMember(ManagerApplication.getRandomInt(0, 1));

            // The three picture sizes are drawn separately, so one order can show different images
            // at each size.
            order.setUrlPictureSmall(urlAvatars[ManagerApplication.getRandomInt(0, urlAvatars.length - 1)]);
            order.setUrlPictureBig(urlAvatars[ManagerApplication.getRandomInt(0, urlAvatars.length - 1)]);
            order.setUrlPictureDefault(urlAvatars[ManagerApplication.getRandomInt(0, urlAvatars.length - 1)]);

            order.setServerId(ManagerApplication.getRandomLong());
            listOrders.add(order);
        }

        return listOrders;
    }


    /**
     * Returns six fixed gallery items; each uses the same address for both of its image fields.
     */
    public static ArrayList<ItemGalery> getFotos() {
        ArrayList<ItemGalery> fotos = new ArrayList<>();
        fotos.add(new ItemGalery("https://lh6.ggpht.com/KFRKiuK2B5GxL_mcduMZkUa-WekuFKHIkg_zLLK29rTuTQsUv9iGhZXiQn3jtbOjr601=w170",
                "https://lh6.ggpht.com/KFRKiuK2B5GxL_mcduMZkUa-WekuFKHIkg_zLLK29rTuTQsUv9iGhZXiQn3jtbOjr601=w170", 0));

        fotos.add(new ItemGalery("http://app-studio.example/old/index_files/vk142.png",
                "http://app-studio.example/old/index_files/vk142.png", 0));


        fotos.add(new ItemGalery("http://cs635102.vk.me/v635102993/1582/Y-VkTd08z54.jpg",
                "http://cs635102.vk.me/v635102993/1582/Y-VkTd08z54.jpg", 2));

        fotos.add(new ItemGalery("http://n1s2.hsmedia.ru/e4/aa/74/e4aa7423bfbefe125ff95a6676ab87d9/690x460_1_6719798a04d536dd58a33f66776f6f68@690x460_0xd42ee42a_1943806551425047458.jpeg",
                "http://n1s2.hsmedia.ru/e4/aa/74/e4aa7423bfbefe125ff95a6676ab87d9/690x460_1_6719798a04d536dd58a33f66776f6f68@690x460_0xd42ee42a_1943806551425047458.jpeg", 1));

        fotos.add(new ItemGalery("http://cs616129.vk.me/v616129749/1af66/9Dp6S0gXeuE.jpg",
                "http://cs616129.vk.me/v616129749/1af66/9Dp6S0gXeuE.jpg", 0));


        fotos.add(new ItemGalery("https://encrypted-tbn1.gstatic.com/images?q=tbn:ANd9GcQ-HK2GhIZdIpnjAYqR68Pc1v5F00eydKhoTuHOAmYRH2fQ9OV1",
                "https://encrypted-tbn1.gstatic.com/images?q=tbn:ANd9GcQ-HK2GhIZdIpnjAYqR68Pc1v5F00eydKhoTuHOAmYRH2fQ9OV1", 2));
        return fotos;
    }


    /**
     * Unlike getXml, this takes the context as an argument, closes the stream and decodes as
     * UTF-8; it returns null on IOException.
     */
    public static String loadJSONFromAsset(Context context, String jsonFileName) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(jsonFileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }
}
