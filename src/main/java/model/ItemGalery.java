/*
 * Maps one gallery entry of an Ad through ActiveAndroid. An entry is a photo, video or 3D item
 * with small and large image URLs, a position, a link and a status taken from the constants below.
 * Items are linked to their Ad through the parent column and fetched per parent, either all of
 * them or only those whose status is not DEFAULT. The getStatus label turns status codes into
 * names so that toString output is readable in logs.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "ItemGalery")
public class ItemGalery extends ExtendedModel {

    // type item
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_3D = 2;

    // status item
    public static final int DEFAULT = 0;
    /**
     * getItemsByParentNotDefault treats every status other than DEFAULT as a match, including
     * values outside these constants.
     */
    public static final int DELETE = 1;
    public static final int UPDATE = 2;
    public static final int UPLOADNEW = 3;

    @Column(name = "urlSmalPhoto")
    private String urlSmallPhoto;

    @Column(name = "urlBigPhoto")
    private String urlBigPhoto;

    @Column(name = "position")
    private int position;

    /**
     * ActiveAndroid stores this as a reference to the Ad row's id, which is why the queries
     * compare parent with parent.getId().
     */
    @Column(name = "parent")
    private Ad parent;

    @Column(name = "typeItem")
    private int typeItem;

    @Column(name = "link")
    private String link;
    @Column(name = "status")
    private int status;

    @Column(name = "isLocal")
    private boolean isLocal;


    public ItemGalery() {

    }

    /**
     * status and position stay at 0, so a new item starts as DEFAULT at position 0.
     */
    public ItemGalery(String urlSmall, String urlBig, int typeItem) {
        this.urlSmallPhoto = urlSmall;
        this.urlBigPhoto = urlBig;
        this.typeItem = typeItem;
    }

    /**
     * A null parent throws NullPointerException at parent.getId().
     */
    public static List<ItemGalery> getItemsByParent(Ad parent) {
        return new Select()
                .from(ItemGalery.class)
                .where("parent = ?", parent.getId())
                .execute();
    }
    /**
     * Returns items whose status is DELETE, UPDATE, UPLOADNEW or any other non-zero value, and
     * skips those still at DEFAULT.
     */
    public static List<ItemGalery> getItemsByParentNotDefault(Ad parent) {
        return new Select()
                .from(ItemGalery.class)
                .where("parent = ? AND status != ?", parent.getId(),DEFAULT)
                .execute();
    }
    @Override
    public String toString() {
        // A parent not set yet is printed as "null".
        return       "ItemGalery\" : { serverId = " + getServerId() +
                "  urlSmalPhoto = " + urlSmallPhoto +
                "  urlBigPhoto = " + urlBigPhoto +
                "  position = " + position +
                "  parent = " + parent +
                "  typeItem = " + typeItem +
                "  link = " + link +
                " status = " + status + "-> " + getStatus(status) +
                "  isLocal = " + isLocal +
                "}";
    }

    /**
     * Private overload used only by toString. Known codes map to their constant names, and any
     * other value prints as its number; for example, 7 gives "7".
     */
    private String getStatus(int status) {
        String statusName;
        switch (status) {
            case DEFAULT:
                statusName = "DEFAULT";
                break;
            case DELETE:
                statusName = "DELETE";
                break;
            case UPDATE:
                statusName = "UPDATE";
                break;
            case UPLOADNEW:
                statusName = "UPLOADNEW";
                break;
            default:
                statusName = ""+ status;
        }
        return statusName;
    }

    public String getUrlSmallPhoto() {
        return urlSmallPhoto;
    }

    public void setUrlSmallPhoto(String urlSmallPhoto) {
        this.urlSmallPhoto = urlSmallPhoto;
    }

    public String getUrlBigPhoto() {
        return urlBigPhoto;
    }

    public void setUrlBigPhoto(String urlBigPhoto) {
        this.urlBigPhoto = urlBigPhoto;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public Ad getParent() {
        return parent;
    }

    public void setParent(Ad parent) {
        this.parent = parent;
    }

    public int getTypeItem() {
        return typeItem;
    }

    public void setTypeItem(int typeItem) {
        this.typeItem = typeItem;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }
}
