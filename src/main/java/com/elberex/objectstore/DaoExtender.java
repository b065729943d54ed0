package com.elberex.objectstore;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/** Base of a table's store: the table's DAO from the database helper, plus common reads and deletes. */
public class DaoExtender<ID, T> {

    private final Dao<T, ID> dao;

    public DaoExtender(OrmLiteSqliteOpenHelper daoProvider, Class<T> clazz) {
        try {
            dao = daoProvider.getDao(clazz);
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, so construction fails at once for a class with
            // no DAO.
            throw new IllegalStateException(e);
        }
    }

    public Dao<T, ID> getDao() {
        return dao;
    }

    public List<T> getList() throws SQLException {
        return dao.queryForAll();
    }

    public void addObject(T object) throws SQLException {
        dao.create(object);
    }

    public void deleteListObjects(Collection<T> objects) throws SQLException {
        // An empty collection returns without touching the database.
        if (!objects.isEmpty()) dao.delete(objects);
    }

    /** Deletes the rows whose {@code column} holds one of {@code ids}. */
    public void deleteListByIds(Iterable<?> ids, String column) throws SQLException {
        // Empty ids delete nothing and send no statement.
        if (!ids.iterator().hasNext()) return;
        DeleteBuilder<T, ID> builder = dao.deleteBuilder();
        // column is the table's column name. ids are matched with IN.
        builder.where().in(column, ids);
        builder.delete();
    }

    public void deleteAll() throws SQLException {
        // With no where clause, this deletes every row of the table.
        dao.deleteBuilder().delete();
    }
}
