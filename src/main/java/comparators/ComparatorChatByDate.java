package comparators;

import java.util.Comparator;

import model.Chat;
import utils.Constants;

/**
 * Chats by time. vector Constants.SORT_VECTOR_BOTTOM (1, the default) puts the latest chat first,
 * any other value the oldest first. Null entries go last.
 */
public class ComparatorChatByDate implements Comparator<Chat> {

    private int vector;

    public ComparatorChatByDate(int vector) {
        this.vector = vector;
    }

    @Override
    public int compare(Chat chat1, Chat chat2) {
        if (chat1 == null || chat2 == null) {
            return chat1 == chat2 ? 0 : (chat1 == null ? 1 : -1);
        }
        int result = Long.compare(chat2.getTime(), chat1.getTime());
        return vector == Constants.SORT_VECTOR_BOTTOM ? result : -result;
    }
}
