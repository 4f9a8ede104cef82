package comparators;

import java.util.Comparator;

import model.Chat;

/**
 * Chats with unread messages (status > 0) first; the order within each group is kept.
 * Null entries go last.
 */
public class ComparatorChatByReadingMessage implements Comparator<Chat> {

    @Override
    public int compare(Chat chat1, Chat chat2) {
        if (chat1 == null || chat2 == null) {
            return chat1 == chat2 ? 0 : (chat1 == null ? 1 : -1);
        }
        return Boolean.compare(chat2.getStatus() > 0, chat1.getStatus() > 0);
    }
}
