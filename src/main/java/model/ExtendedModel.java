/*
 * Base class for the ActiveAndroid models here. It adds a unique server_id column alongside
 * ActiveAndroid's own local id, plus generic static lookups by either key.
 */
package model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

public abstract class ExtendedModel extends Model {
    @Column(name = "server_id", unique = true)
    private long serverId;

    public ExtendedModel() {
        super();
    }

    public static <T extends ExtendedModel> int getCount(Class<T> clazz) {
        return new Select().from(clazz).count();
    }

    /**
     * Returns the row with this server_id, or inserts a new row holding only that id and returns
     * it already saved. If the class cannot be instantiated, for example because it lacks an
     * accessible no-argument constructor, the stack trace is printed and null is returned.
     */
    public static <T extends ExtendedModel> T findOrCreate(Class<T> clazz, long id) {
        T model = new Select()
                .from(clazz)
                .where("server_id=?", id)
                .executeSingle();

        if (model == null) {
            try {
                model = clazz.newInstance();
                model.setServerId(id);
                model.save();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return model;
    }

    public static <T extends ExtendedModel> T find(Class<T> clazz, long serverId) {
        return new Select()
                .from(clazz)
                .where("server_id=?", serverId)
                .executeSingle();
    }

    /**
     * Matches ActiveAndroid's local id column, not server_id.
     */
    public static <T extends ExtendedModel> T findById(Class<T> clazz, long id) {
        return new Select()
                .from(clazz)
                .where("id=?", id)
                .executeSingle();
    }

    /**
     * The key is a column name placed straight into the where clause, while the value is bound as
     * a parameter; for example, key "userpaspid" yields userpaspid=?.
     */
    public static <T extends ExtendedModel> T find(Class<T> clazz, long value, String key) {
        return new Select()
                .from(clazz)
                .where(key + "=?", value)
                .executeSingle();
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }
}
