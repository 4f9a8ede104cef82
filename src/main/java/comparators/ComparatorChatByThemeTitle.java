package comparators;

import java.util.Comparator;

import model.Chat;
import utils.Constants;

/**
 * Chats by theme, ignoring case; a missing theme counts as "". vector
 * Constants.SORT_VECTOR_BOTTOM (1, the default) sorts ascending, any other value descending.
 * Null entries go last.
 */
public class ComparatorChatByThemeTitle implements Comparator<Chat> {

    private int vector;

    public ComparatorChatByThemeTitle(int vector) {
        this.vector = vector;
    }

    @Override
    public int compare(Chat chat1, Chat chat2) {
        if (chat1 == null || chat2 == null) {
            return chat1 == chat2 ? 0 : (chat1 == null ? 1 : -1);
        }
        String text1 = chat1.getTheme() == null ? "" : chat1.getTheme();
        String text2 = chat2.getTheme() == null ? "" : chat2.getTheme();
        int result = text1.compareToIgnoreCase(text2);
        return vector == Constants.SORT_VECTOR_BOTTOM ? result : -result;
    }
}
