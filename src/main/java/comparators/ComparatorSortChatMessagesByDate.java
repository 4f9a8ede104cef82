package comparators;

import java.util.Comparator;

import model.ChatMessage;

/**
 * Messages by date, oldest first; equal dates are ordered by server id. It returns 0 only for
 * the same date and server id, so a TreeSet keeps one copy of a message merged several times.
 * (ManagerDemoData.SortByDate orders the same way but never returns 0.)
 */
public class ComparatorSortChatMessagesByDate implements Comparator<ChatMessage> {

    @Override
    public int compare(ChatMessage message1, ChatMessage message2) {
        int result = Long.compare(message1.getDate().getTimeInMillis(), message2.getDate().getTimeInMillis());
        if (result == 0) {
            result = Long.compare(message1.getServerId(), message2.getServerId());
        }
        return result;
    }
}
