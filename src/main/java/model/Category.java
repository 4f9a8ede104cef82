/*
 * ActiveAndroid model for a category tree stored flat in the Category table. Each row points to
 * its parent through an int column and records its depth in level. Static queries count or list
 * all rows, list or count the children of a parent value, or fetch one row by exact title.
 * getParentsStack climbs parent links through find to build an ordered ancestry list. The
 * remaining columns are display flags read and written through plain accessors.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Category" )
public class Category extends ExtendedModel {

    /**
     * Sentinel for no parent; the constructor puts it in parent, and getParentsStack stops
     * climbing when it sees it.
     */
    public static final int NULL_PARENT = -100;

    @Column(name = "title" )
    private String title;

    @Column(name = "name" )
    private String name;

    /**
     * Holds the parent row's id as an int. getParentsStack passes it to find, and getAllByParent
     * and getCountChild compare it with their long argument.
     */
    @Column(name = "parent" )
    private int parent;

    @Column(name = "urlImage" )
    private String urlImage;

    @Column(name = "all_title")
    private String allTitle;

    @Column(name = "level" )
    private int level;


    @Column(name = "has_child" )
    private boolean hasChild;

    @Column(name = "is_show_3d" )
    private boolean isShow3d;

    @Column(name = "is_show_video" )
    private boolean isShowVideo;

    @Column(name = "is_show_foto" )
    private boolean isShowFoto;


    @Column(name = "is_show_fredlivery" )
    private boolean isShowFreeDelivery;


    @Column(name = "is_show_type_new" )
    private boolean isShowTypeNew;

    @Column(name = "is_show_type_sale" )
    private boolean isShowTypeSale;

    @Column(name = "is_show_type_ebu" )
    private boolean isShowTypeEbu;

    @Column(name = "is_show_auction" )
    private boolean isShowAuction;




    /**
     * Stored as a bare int, unlike the Adclass references in Adatr and AdatrGroup.
     */
    @Column(name = "ad_class" )
    private int adClassId;

    @Column(name = "is_show_sort")
    private boolean isShowSort;

    /**
     * New rows start without a parent and with video and photo shown; every other flag and number
     * takes the Java default of false or 0.
     */
    public Category() {
        super();

        parent = NULL_PARENT;
        isShowVideo = true;
        isShowFoto = true;
    }

    public static List<Category> getAll() {
        return new Select().from( Category.class ).execute();
    }

    public static int getCount() {
        return new Select().from( Category.class ).count();
    }

    public static List<Category> getAllByParent( long parentId ) {
        return new Select().from( Category.class )
                .where("parent = ?", parentId )
                .execute();
    }

    public static int getCountChild( long parentId ) {
        return new Select().from( Category.class )
                .where("parent = ?", parentId ).count();
    }

    /**
     * Returns a single row whose title matches exactly; if several rows share the title, the
     * database decides which one comes back.
     */
    public static Category getByTitle( String title ) {
        return new Select().from( Category.class )
                .where("title = ?", title )
                .executeSingle();
    }

    /**
     * Recursion runs on the argument, passing it its parent, and each call appends its own
     * receiver after what the deeper calls returned. It stops at a null argument, a level of 1 or
     * less, a parent of NULL_PARENT, or a parent id that find cannot resolve. Example: take c at
     * level 3, c's parent p at level 2 and p's parent at level 1; then x.getParentsStack(c) gives
     * [p, c, x], and the level-1 row is never added.
     */
    public List<Category> getParentsStack( Category category ) {
        ArrayList<Category> stack = new ArrayList<Category>();
        if ( category != null &&
                category.getParent() != NULL_PARENT && category.getLevel() > 1 ) {

            Category parentCategory = Category.find( Category.class, category.getParent() );
            if ( parentCategory != null ) {
                stack.addAll( category.getParentsStack( parentCategory ) );
            }

        }

        // Appended last so the result runs from the upper entries down to the receiver.
        stack.add( this );

        return stack;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public int getParent() {
        return parent;
    }

    public void setParent( int parent ) {
        this.parent = parent;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage( String urlImage ) {
        this.urlImage = urlImage;
    }

    public String getAllTitle() {
        return allTitle;
    }

    public void setAllTitle( String allTitle ) {
        this.allTitle = allTitle;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel( int level ) {
        this.level = level;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild( boolean hasChild ) {
        this.hasChild = hasChild;
    }

    public boolean isShow3d() {
        return isShow3d;
    }

    public void setIsShow3d( boolean isShow3d ) {
        this.isShow3d = isShow3d;
    }

    public boolean isShowVideo() {
        return isShowVideo;
    }

    public void setIsShowVideo( boolean isShowVideo ) {
        this.isShowVideo = isShowVideo;
    }

    public boolean isShowFoto() {
        return isShowFoto;
    }

    public void setIsShowFoto( boolean isShowFoto ) {
        this.isShowFoto = isShowFoto;
    }

    public boolean isShowFreeDelivery() {
        return isShowFreeDelivery;
    }

    public void setIsShowFreeDelivery( boolean isShowFreeDelivery ) {
        this.isShowFreeDelivery = isShowFreeDelivery;
    }

    public boolean isShowTypeNew() {
        return isShowTypeNew;
    }

    public void setIsShowTypeNew( boolean isShowTypeNew ) {
        this.isShowTypeNew = isShowTypeNew;
    }

    public boolean isShowTypeSale() {
        return isShowTypeSale;
    }

    public void setIsShowTypeSale( boolean isShowTypeSale ) {
        this.isShowTypeSale = isShowTypeSale;
    }

    public boolean isShowTypeEbu() {
        return isShowTypeEbu;
    }

    public void setIsShowTypeEbu( boolean isShowTypeEbu ) {
        this.isShowTypeEbu = isShowTypeEbu;
    }

    public boolean isShowAuction() {
        return isShowAuction;
    }

    public void setIsShowAuction( boolean isShowAuction ) {
        this.isShowAuction = isShowAuction;
    }

    public int getAdClassId() {
        return adClassId;
    }

    public void setAdClassId( int adClassId ) {
        this.adClassId = adClassId;
    }

    public boolean isShowSort() {
        return isShowSort;
    }

    public void setIsShowSort( boolean isShowSort ) {
        this.isShowSort = isShowSort;
    }
}
