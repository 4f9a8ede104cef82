/*
 * Shared integer and string constants for image sizes, graphics tags, sorting, chat call types and
 * the calling broadcast, pulled into other classes by static import as the calling receiver does.
 * Values repeat across groups, so TYPE_CHAT_AUDIO and TYPE_CHAT_ANSWER are both 2 and a value
 * means something only within its own group.
 */
package utils;

public interface Constants {
    int CLAIM_TYPE_AD_ANOTHER = 0;

    String EXTRA_KEY_AD_SERVER_ID = "ad_server_id";
    String EXTRA_KEY_TYPE_CHAT = "type_chat";

    int TAG_GRAPHICS_VIEW = 0;
    int TAG_GRAPHICS_COUNT_CALLING_PHONE = 1;
    int TAG_GRAPHICS_CHAT_CLUBABLE = 2;
    int TAG_GRAPHICS_CALLING_FROM_SITE = 3;

    int KEY_IMAGE_DEFAULT = 5;
    int KEY_IMAGE_BIG = 3;
    int KEY_IMAGE_SMALL = 1;

    int NOTIFICATION_RELOAD_DATA = 151;

    int SORT_VECTOR_TOP = 0;
    int SORT_VECTOR_BOTTOM = 1;

    int SORT_DATA = -186;
    int STATUS_NULL = -200;


    int SORT_BY_DATE = 0;
    int SORT_BY_PRICE = 1;
    int SORT_BY_TITLE = 2;

    /**
     * The receiver uses this string as the extra key, not as the intent action, and reads
     * ACTION_CALLING_OPEN or ACTION_CALLING_CLOSE as its value.
     */
    String ACTION_ACTIVE_CALLING = "com.mifors.akano.activity.CALLING";
    String ACTION_CALLING_OPEN = "open";
    String ACTION_CALLING_CLOSE = "close";

    String EXTRA_KEY_CHAT_IS_OFFER_ANSWER = "offer_answer";

    int TYPE_CHAT_AUDIO = 2;
    int TYPE_CHAT_VIDEO = 1;

    int TYPE_CHAT_OFFER = 1;
    int TYPE_CHAT_ANSWER = 2;
    int TYPE_CHAT_CANCEL = 3;

    int TYPE_VIDEO_CHAT_AUDIO = 0;
    int TYPE_VIDEO_CHAT_VIDEO = 1;


}
