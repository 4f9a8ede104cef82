/*
 * ActiveAndroid model for the AdatrGroup table: a titled group tied to one Adclass, with two
 * static lookups by that class and a debug string. Both lookups match the stored ad_class value,
 * which holds the related class's local id.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "AdatrGroup" )
public class AdatrGroup extends ExtendedModel {

    @Column(name = "title" )
    private String title;



    /**
     * Persisted as the referenced Adclass row's id, and findByAdClass queries against this column.
     */
    @Column(name = "ad_class" )
    private Adclass adClass;

    public AdatrGroup() {
        super();
    }

    @Override
    public String toString() {
        // With a class attached, the string shows the title plus the class's server id and title.
        // Without one, it leaves out the title and prints the missing class as "null".
        if ( adClass != null ) {
            return "Title: " + title +
                    "  ID: " + this.getId() +
                    "  serverId: " + this.getServerId() +
                    "  adClassId: " + adClass.getServerId() + "  " + adClass.getTitle();

        } else {
            return "ID: " + this.getId() +
                    "  serverId: " + this.getServerId() +
                    "  adClassId: " + adClass;
        }

    }

    /**
     * Looks up by the class's local id, which the ad_class column holds, as Adatr.getAllByAdClass does.
     */
    public static List<AdatrGroup> findByAdClass( Adclass adClass ) {
        return new Select().from( AdatrGroup.class )
                .where( "ad_class=?", adClass.getId() )
                .execute();
    }

    /**
     * Takes a raw ad_class value, so pass the same local id the other overload uses.
     */
    public static List<AdatrGroup> findByAdClass( long adClassId ) {
        return new Select().from( AdatrGroup.class )
                .where( "ad_class=?", adClassId )
                .execute();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public Adclass getAdClass() {
        return adClass;
    }

    public void setAdClass( Adclass adClass ) {
        this.adClass = adClass;
    }
}
