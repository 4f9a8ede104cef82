package comparators;

import java.util.Comparator;

import model.Chat;
import utils.Constants;

/**
 * Chats by author name, ignoring case; a missing name counts as "". vector
 * Constants.SORT_VECTOR_BOTTOM (1, the default) sorts ascending, any other value descending.
 * Null entries go last.
 */
public class ComparatorChatByAuthor implements Comparator<Chat> {

    private int vector;

    public ComparatorChatByAuthor(int vector) {
        this.vector = vector;
    }

    @Override
    public int compare(Chat chat1, Chat chat2) {
        if (chat1 == null || chat2 == null) {
            return chat1 == chat2 ? 0 : (chat1 == null ? 1 : -1);
        }
        String text1 = chat1.getAuthor() == null ? "" : chat1.getAuthor();
        String text2 = chat2.getAuthor() == null ? "" : chat2.getAuthor();
        int result = text1.compareToIgnoreCase(text2);
        return vector == Constants.SORT_VECTOR_BOTTOM ? result : -result;
    }
}
