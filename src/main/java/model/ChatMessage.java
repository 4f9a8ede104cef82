/*
 * ActiveAndroid model for one chat message: text body, author, type, read flag, owning chat's
 * chat_id and a Calendar date. getMessagesByChat returns every row with a given chat_id, which is
 * how Chat restores its message set. toString formats the chat, author and date for logs.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Calendar;
import java.util.List;

import managers.ManagerCalendar;

@Table(name = "ChatMessage" )
public class ChatMessage extends ExtendedModel {

    /**
     * Values for typeMessage. The field is a long, so compare against these after widening.
     */
    public static final int TYPE_MESSAGE_TEXT = 0;
    public static final int TYPE_MESSAGE_MEDIA = 1;


    @Column(name = "body" )
    private String body;

    @Column(name = "avatar" )
    private String urlAvatar;

    @Column( name = "author_name" )
    private String authorName;

    @Column( name = "author_id" )
    private long authorId;

    @Column( name = "type_mesage" )
    private long typeMessage;

    @Column( name = "is_read" )
    private boolean isRead;

    /**
     * Matches Chat's chat_id column, not the Chat row's local id; isChatId and getChatId both
     * return it.
     */
    @Column( name = "chat_id" )
    private long chatId;

    /**
     * Must be set before toString, which calls getTimeInMillis on it and so throws for a null
     * date.
     */
    @Column( name = "date" )
    private Calendar date;

    /**
     * The full constructor leaves this at 0; only setAuid changes it.
     */
    @Column( name = "auid" )
    private int auid;


    public ChatMessage() {
        super();
    }

    /**
     * Fills every column except auid in one step. For a text message, for example, pass
     * TYPE_MESSAGE_TEXT as typeMessage, which widens from int to long.
     */
    public ChatMessage( String body, String urlAvatar,
                        String authorName, long authorId, long typeMessage,
                        boolean isRead, long chatId, Calendar date ) {
        super();

        this.body = body;
        this.urlAvatar = urlAvatar;
        this.authorName = authorName;
        this.authorId = authorId;
        this.typeMessage = typeMessage;
        this.isRead = isRead;
        this.chatId = chatId;
        this.date = date;
    }

    @Override
    public String toString() {
        return "[chatId=" + chatId +
                ", authorId=" + authorId +
                ",  date=" + ManagerCalendar.convertCalendartoString( date, true ) +
                ", time=" + date.getTimeInMillis() +
                "]";
    }

    /**
     * Rows come back in whatever order the database gives, since the query has no ordering; Chat
     * then orders them through its TreeSet.
     */
    public static List<ChatMessage> getMessagesByChat( long chatId ) {
        return new Select().from( ChatMessage.class )
                .where( "chat_id=?", chatId ).execute();
    }


    /**
     * Chat.addMessage drops a message whose body is null or empty.
     */
    public String getBody() {
        return body;
    }

    public void setBody( String body ) {
        this.body = body;
    }

    public String getUrlAvatar() {
        return urlAvatar;
    }

    public void setUrlAvatar( String urlAvatar ) {
        this.urlAvatar = urlAvatar;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName( String authorName ) {
        this.authorName = authorName;
    }

    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId( long authorId ) {
        this.authorId = authorId;
    }

    public long getTypeMessage() {
        return typeMessage;
    }

    public void setTypeMessage( long typeMessage ) {
        this.typeMessage = typeMessage;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead( boolean isRead ) {
        this.isRead = isRead;
    }

    /**
     * Returns chatId, the same value as getChatId despite the is prefix.
     */
    public long isChatId() {
        return chatId;
    }

    public void setChatId( long chatId ) {
        this.chatId = chatId;
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate( Calendar date ) {
        this.date = date;
    }

    public int getAuid() {
        return auid;
    }

    public void setAuid( int auid ) {
        this.auid = auid;
    }

    public long getChatId() {
        return chatId;
    }
}
