/*
 * Maps the Adatr table to an ActiveAndroid model. Two static queries select an Adclass's attribute
 * rows, one of them also by attribute group. Each row carries a title, sort value, hide flag,
 * required flag, group marker and parent id, all reached through plain accessors.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Adatr" )
public class Adatr extends ExtendedModel {

    @Column(name = "title" )
    private String title;

    @Column(name = "atts" )
    private String atts;

    @Column(name = "sort" )
    private int sort;

    /**
     * Only rows with hide_adatr equal to 0 come back from getAllByAdClass; any other value keeps
     * the row out of it.
     */
    @Column(name = "hide_adatr" )
    private int hideAdatr;


    /**
     * ActiveAndroid stores this reference as the related row's local id, which is why the queries
     * compare ad_class with getId().
     */
    @Column(name = "ad_class" )
    private Adclass adclass;

    @Column(name = "parentId" )
    private long parentId;

    @Column(name = "reqAtr" )
    private boolean reqAtr;

    @Column(name = "is_group" )
    private boolean isGroup;

    /**
     * Holds the group's server id, not its local id, because getAllByAdGroupAndAdClass matches it
     * against getServerId().
     */
    @Column(name = "group_id" )
    private int groupId;


    /**
     * Throws NullPointerException for a null adclass, since getId() is called before the query
     * runs.
     */
    public static List<Adatr> getAllByAdClass( Adclass adclass ) {
        return new Select().from( Adatr.class )
                .where( "ad_class=? AND hide_adatr=0", adclass.getId() )
                .execute();
    }

    /**
     * Unlike getAllByAdClass, this does not filter on hide_adatr, so hidden attributes of the
     * group are included.
     */
    public static List<Adatr> getAllByAdGroupAndAdClass( Adclass adClass, AdatrGroup adatrGroup ) {
        return new Select().from( Adatr.class )
                .where( "ad_class=? AND group_id=?", adClass.getId(), adatrGroup.getServerId() )
                .execute();
    }


    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }


    public int getSort() {
        return sort;
    }

    public void setSort( int sort ) {
        this.sort = sort;
    }

    public String getAtts() {
        return atts;
    }

    public void setAtts( String atts ) {
        this.atts = atts;
    }

    public Adclass getAdclass() {
        return adclass;
    }

    public void setAdclass( Adclass adclass ) {
        this.adclass = adclass;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId( long parentId ) {
        this.parentId = parentId;
    }

    public int getHideAdatr() {
        return hideAdatr;
    }

    public void setHideAdatr( int hideAdatr ) {
        this.hideAdatr = hideAdatr;
    }

    public boolean isReqAtr() {
        return reqAtr;
    }

    public void setReqAtr( boolean reqAtr ) {
        this.reqAtr = reqAtr;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup( boolean group ) {
        isGroup = group;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId( int groupId ) {
        this.groupId = groupId;
    }

}
