/*
 * ActiveAndroid model for a chat row plus an in-memory, date-ordered set of its messages. Static
 * helpers fetch all chats, one chat by chat_id or the chats of a user, and clearTable deletes
 * every row one at a time. Messages are not a column. They enter the set through addMessage,
 * addMessages or restoreMessageFromDataBase, which reads the ChatMessage rows sharing this chat's
 * chat_id. toString and getReasonText format the chat and its reason for logs.
 */
package model;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import comparators.ComparatorSortChatMessagesByDate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import managers.ManagerCalendar;

@Table(name = "Chat" )
public class Chat extends ExtendedModel {

    public static final int TYPE_CHAT_ACTUAL = 0;
    public static final int TYPE_CHAT_ARCHIVE = 2;

    /**
     * AD has number 1 and FREE number 0; getReasonText tells the two apart by identity, not by
     * number.
     */
    public static enum REASON_TYPE {
        AD(1),
        FREE(0) ;

        private final int number;

        private REASON_TYPE( int number ) {
            this.number = number;
        }

        public int getNumber() {
            return this.number;
        }
    }

    @Column(name = "author" )
    private String author;

    @Column(name = "chat_id" )
    private long chatId;

    @Column(name = "reason" )
    private long reason;

    @Column(name = "reson_type" )
    private REASON_TYPE reasonType;

    @Column(name = "time" )
    private long time;

    @Column(name = "url_image" )
    private String urlImage;


    @Column(name = "time_update" )
    private long timeUpdate;

    @Column(name = "usr_id" )
    private long usrId;


    @Column(name = "actual" )
    private int actual;

    @Column(name = "position" )
    private int position;

    /**
     * Starts as an empty string, so toString prints nothing rather than null for a chat whose
     * theme was never set.
     */
    @Column(name = "theme" )
    private String theme = "";


    @Column(name = "last_message" )
    private ChatMessage lastMessage;

    @Column(name = "cubable" )
    private Clubable clubable;


    /**
     * Not annotated as a column, so the set lives only in this object and must be refilled, for
     * example by restoreMessageFromDataBase, after a chat is loaded.
     */
    private Set<ChatMessage> messages;

    @Column(name = "status" )
    private int status;

    @Column(name = "block" )
    private boolean block;




    public static List<Chat> getAll() {
        return new Select().from( Chat.class ).execute();
    }

    /**
     * Uses executeSingle, so when several rows share a chat_id only one is returned.
     */
    public static Chat findByChatId( long chatId ) {
        return new Select().from( Chat.class )
                .where( "chat_id=?", chatId ).executeSingle();
    }

    public static List<Chat> findByUserPaspId( long usrId ) {
        return new Select().from( Chat.class )
                .where( "usr_id=?", usrId )
                .execute();
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The formatted time and the clubable's own string are added only when a clubable is
        // attached.
        if ( getClubable() != null ) {
            builder.append( "[CHAT: chatId=" + getChatId() +
                    ",  reasonType=" + getReasonText( getReasonType(), getReason() ) +
                    ", status=" + status +
                    ", theme=" + theme +
                    ", author=" + author +
                    ",  time=" + ManagerCalendar.convertTimeStampToText( getTime() ) + " \n" );

            builder.append("    " + getClubable().toString() );
        } else {
            builder.append( "[CHAT: chatId=" + getChatId() +
                    ",  reasonType=" + getReasonText( getReasonType(), getReason() ) +
                    ", status=" + status +
                    ", theme=" + theme +
                    ", author=" + author );
        }

        return builder.toString();
    }


    /**
     * Gives a Russian label followed by the reason id for AD or FREE, and an empty string for any
     * other value, null included.
     */
    public static String getReasonText(REASON_TYPE reasonType, long reason) {
        if ( reasonType == REASON_TYPE.AD ) {
            return "товар id товара=" + reason;
        } else if ( reasonType == REASON_TYPE.FREE ) {
            return "свободное общение id продавца=" + reason;
        }

        return "";
    }

    public void addMessage( ChatMessage message ) {
        // TextUtils.isEmpty treats a null body and an empty body alike, so both are dropped.
        if ( message != null && !TextUtils.isEmpty( message.getBody() ) ) {

            getMessages().add( message );
        }
    }

    /**
     * Adds without the body check done in addMessage, so empty messages can get in this way.
     */
    public void addMessages( ArrayList<ChatMessage> newMessages ) {
        getMessages().addAll( newMessages );
    }

    public void restoreMessageFromDataBase() {

        // The raw cast needs the list from getMessagesByChat to be an ArrayList at run time, and
        // messages the set already ranks equal are not added twice.
        addMessages( (ArrayList) ChatMessage.getMessagesByChat( getChatId() ) );

    }

    public static void clearTable() {
        List<Chat> list = Chat.getAll();

        Iterator<Chat> i = list.iterator();
        // A failing delete is logged and skipped, so the loop goes on to the remaining chats.
        while ( i.hasNext() ) {
            try {
                i.next().delete();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition( int position ) {
        this.position = position;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor( String author ) {
        this.author = author;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId( long chatId ) {
        this.chatId = chatId;
    }

    public long getReason() {
        return reason;
    }

    public void setReason( long reason ) {
        this.reason = reason;
    }

    public REASON_TYPE getReasonType() {
        return reasonType;
    }

    public void setReasonType( REASON_TYPE reasonType ) {
        this.reasonType = reasonType;
    }

    public long getTime() {
        return time;
    }

    public void setTime( long time ) {
        this.time = time;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage( String urlImage ) {
        this.urlImage = urlImage;
    }

    public long getTimeUpdate() {
        return timeUpdate;
    }

    public void setTimeUpdate( long timeUpdate ) {
        this.timeUpdate = timeUpdate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus( int status ) {
        this.status = status;
    }

    public int getActual() {
        return actual;
    }

    public void setActual( int actual ) {
        this.actual = actual;
    }

    /**
     * Created lazily as a TreeSet ordered by ComparatorSortChatMessagesByDate. An add that the
     * comparator ranks equal to an existing message is ignored, so of two messages it cannot tell
     * apart only the first is kept.
     */
    public Set<ChatMessage> getMessages() {
        if ( messages == null ) {
            messages = new TreeSet<ChatMessage>( new ComparatorSortChatMessagesByDate() );
        }

        return messages;
    }

    /**
     * Replaces the set wholesale. Passing null makes the next getMessages build a fresh ordered
     * set, and any other set keeps its own ordering.
     */
    public void setMessages( Set<ChatMessage> messages ) {
        this.messages = messages;
    }

    public Clubable getClubable() {
        return clubable;
    }

    public void setClubable( Clubable clubable ) {
        this.clubable = clubable;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme( String theme ) {
        this.theme = theme;
    }

    public boolean getBlock() {
        return block;
    }

    public void setBlock( boolean block ) {
        this.block = block;
    }


    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage( ChatMessage lastMessage ) {
        this.lastMessage = lastMessage;
    }

    public long getUsrId() {
        return usrId;
    }

    public void setUsrId( long usrId ) {
        this.usrId = usrId;
    }
}
