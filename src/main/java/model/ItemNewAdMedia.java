package model;

import android.net.Uri;

/**
 * One cell of the ad editor's media grid, the screen-side copy of an ItemGalery row.
 * type: 0 photo, 1 video, 2 3D. serverId is the ItemGalery server id (0 when not yet known),
 * localId its local Id (0 when no row exists yet).
 */
public class ItemNewAdMedia {

    private Uri uri;
    private Uri uriBig;
    private String link;
    private int type;
    private long serverId;
    private long localId;

    public ItemNewAdMedia(Uri uri, Uri uriBig, String link) {
        this.uri = uri;
        this.uriBig = uriBig;
        this.link = link;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUriBig() {
        return uriBig;
    }

    public void setUriBig(Uri uriBig) {
        this.uriBig = uriBig;
    }

    public String getLink() {
        return link;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    @Override
    public String toString() {
        return "ItemNewAdMedia uri: " + uri + "  uriBig: " + uriBig + "  link: " + link + "  type: " + type
                + "  serverId: " + serverId + "  localId: " + localId;
    }
}
