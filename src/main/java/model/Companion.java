/*
 * Holds one chat companion's details in memory and copies them to and from app-wide shared storage
 * obtained through ManagerApplication. Every instance uses the same fixed keys, so the storage
 * holds one companion at a time and each save replaces the previous one. saveToShared first resets
 * all keys through removeFromShared and then writes each field; restoreFromShared reads the same
 * keys back into the fields. The key names must stay identical across the save, restore and reset
 * methods, or a field is written under one key and read back from another.
 */
package model;

import managers.ManagerApplication;
import managers.ManagerShared;

public class Companion  {

    /**
     * Stored under the lowercase key "roomid", unlike the other fields, whose keys match their
     * field names exactly.
     */
    private String   roomId;
    private String   authorName;
    private String   urlAvatar;
    private String   title;
    private long     authorUserPaspId;
    private long     adId;
    private long     chatId;
    private int      blockUser;
    private int      adr;
    private int      rating;
    private int      typeChat;
    private int      typeChatVideo;

    public Companion() {
    }

    /**
     * Resetting every key before writing means that a key later removed from the write list holds
     * its reset value rather than data from an earlier companion.
     */
    public void saveToShared() {
        ManagerShared sh = ManagerApplication.getInstance().getSharedManager();
        removeFromShared(sh);
        sh.putKeyString("roomid", roomId);
        sh.putKeyString("authorName", authorName);
        sh.putKeyString("title", title);
        sh.putKeyString("urlAvatar", urlAvatar);
        sh.putKeyLong("authorUserPaspId", authorUserPaspId);
        sh.putKeyLong("adId", adId);
        sh.putKeyLong("chatId", chatId);
        sh.putKeyInteger("blockUser", blockUser);
        sh.putKeyInteger("adr", adr);
        sh.putKeyInteger("rating", rating);
        sh.putKeyInteger("typeChat", typeChat);
        sh.putKeyInteger("typeChatVideo", typeChatVideo);
    }

    /**
     * Reads back what saveToShared wrote. After a reset the strings are "", the numbers 0, and
     * typeChatVideo is -2, so callers see those rather than the field defaults.
     */
    public void restoreFromShared() {
        ManagerShared sh = ManagerApplication.getInstance().getSharedManager();
        setRoomId(sh.getValueString("roomid"));
        setAuthorName(sh.getValueString("authorName"));
        setTitle(sh.getValueString("title"));
        setUrlAvatar(sh.getValueString("urlAvatar"));
        setAuthorUserPaspId(sh.getValueLong("authorUserPaspId"));
        setAdId(sh.getValueLong("adId"));
        setChatId(sh.getValueLong("chatId"));
        setBlockUser(sh.getValueInteger("blockUser"));
        setAdr(sh.getValueInteger("adr"));
        setRating(sh.getValueInteger("rating"));
        setTypeChat(sh.getValueInteger("typeChat"));
        setTypeChatVideo(sh.getValueInteger("typeChatVideo"));
    }

    /**
     * Looks up the shared manager itself; saveToShared calls the overload directly with the
     * manager it already holds, avoiding a second lookup.
     */
    public void removeFromShared() {
        ManagerShared sh = ManagerApplication.getInstance().getSharedManager();
        removeFromShared(sh);
    }

    /**
     * Overwrites each key instead of deleting it, so all keys stay present after a reset.
     * typeChatVideo is the only one reset to -2 rather than to zero or an empty string.
     */
    public void removeFromShared(ManagerShared sh) {
        sh.putKeyString("roomid", "");
        sh.putKeyString("authorName", "");
        sh.putKeyString("title", "");
        sh.putKeyString("urlAvatar", "");
        sh.putKeyLong("authorUserPaspId", 0);
        sh.putKeyLong("adId", 0);
        sh.putKeyLong("chatId", 0);
        sh.putKeyInteger("blockUser", 0);
        sh.putKeyInteger("adr", 0);
        sh.putKeyInteger("rating", 0);
        sh.putKeyInteger("typeChat", 0);
        sh.putKeyInteger("typeChatVideo", -2);
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getAuthorUserPaspId() {
        return authorUserPaspId;
    }

    public void setAuthorUserPaspId(long authorUserPaspId) {
        this.authorUserPaspId = authorUserPaspId;
    }

    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrlAvatar() {
        return urlAvatar;
    }

    public void setUrlAvatar(String urlAvatar) {
        this.urlAvatar = urlAvatar;
    }

    public int getBlockUser() {
        return blockUser;
    }

    public void setBlockUser(int blockUser) {
        this.blockUser = blockUser;
    }

    public int getAdr() {
        return adr;
    }

    public void setAdr(int adr) {
        this.adr = adr;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public int getTypeChat() {
        return typeChat;
    }

    public void setTypeChat(int typeChat) {
        this.typeChat = typeChat;
    }

    public int getTypeChatVideo() {
        return typeChatVideo;
    }

    public void setTypeChatVideo(int typeChatVideo) {
        this.typeChatVideo = typeChatVideo;
    }

}
