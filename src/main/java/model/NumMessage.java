/*
 * Plain holder for counters and flags about a chat conversation. It carries a message count, a
 * number, a video value, vstatus, online, blocked and not-found flags, and an attached Companion.
 * It has no behaviour beyond getters, setters and a toString for logging.
 */
package model;

public class NumMessage {

    public static final int NOT_CLIENT = -200;

    private boolean userIsNotFound;
    private boolean userIsBlocked;
    private int     countMessage;
    private int     number;
    private int     video;
    private int vstatus;
    private boolean isOnLine = false;
    private Companion companion;

    public NumMessage() {
    }

    /**
     * The client argument sets isOnLine, which toString prints under the label client. The blocked
     * and not-found flags keep their false default, and companion stays null.
     */
    public NumMessage(int countMessage, int number, int video, boolean client) {
        this.countMessage = countMessage;
        this.number = number;
        this.video = video;
        isOnLine = client;
    }

    @Override
    public String toString() {
        return "[countMessage= " + countMessage + ", number=" + number + ", video=" + video + ", client=" + isOnLine+"]";
    }

    public int getCountMessage() {
        return countMessage;
    }

    public void setCountMessage(int countMessage) {
        this.countMessage = countMessage;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getVideo() {
        return video;
    }

    public void setVideo(int video) {
        this.video = video;
    }

    public boolean isOnLine() {
        return isOnLine;
    }

    public void setIsOnLine(boolean isOnLine) {
        this.isOnLine = isOnLine;
    }

    public boolean isUserIsBlocked() {
        return userIsBlocked;
    }

    public void setUserIsBlocked(boolean userIsBlocked) {
        this.userIsBlocked = userIsBlocked;
    }

    public boolean isUserIsNotFound() {
        return userIsNotFound;
    }

    public void setUserIsNotFound(boolean userIsNotFound) {
        this.userIsNotFound = userIsNotFound;
    }

    public Companion getCompanion() {
        return companion;
    }

    public void setCompanion(Companion companion) {
        this.companion = companion;
    }

    public int getVstatus() {
        return vstatus;
    }

    public void setVstatus(int vstatus) {
        this.vstatus = vstatus;
    }

}
