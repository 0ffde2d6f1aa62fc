// Stands in for the afinal library's FinalDb (net.tsz.afinal, served by no registry): a small ORM
// over android.database.sqlite, one "afinal.db" per app, tables made from model classes on first use.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.db.sqlite.DbModel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {
	private static final Map<String, FinalDb> daoMap = new HashMap<String, FinalDb>();

	private final SQLiteDatabase db;
	private final boolean debug;
	private final Set<String> checkedTables = new HashSet<String>();

	private FinalDb(SQLiteDatabase db, boolean debug) {
		this.db = db;
		this.debug = debug;
	}

	public static FinalDb create(Context context) {
		return create(context, true);
	}

	/** One instance per database file; isDebug logs each SQL statement. */
	public static synchronized FinalDb create(Context context, boolean isDebug) {
		String path = context.getDatabasePath("afinal.db").getPath();
		FinalDb dao = daoMap.get(path);
		if (dao == null || !dao.db.isOpen()) {
			dao = new FinalDb(context.openOrCreateDatabase("afinal.db", Context.MODE_PRIVATE, null), isDebug);
			daoMap.put(path, dao);
		}
		return dao;
	}

	public void save(Object entity) {
		insert(entity, false);
	}

	/** Inserts keeping the entity's own id instead of a new autoincrement one. */
	public void saveWithId(Object entity) {
		insert(entity, true);
	}

	public void update(Object entity) {
		Meta m = meta(entity.getClass());
		checkTableExist(entity.getClass());
		debugSql("UPDATE " + m.table + " by " + m.idColumn);
		db.update(m.table, values(m, entity, false), m.idColumn + "=?", new String[] { String.valueOf(get(m.id, entity)) });
	}

	public void delete(Object entity) {
		deleteById(entity.getClass(), get(meta(entity.getClass()).id, entity));
	}

	public void deleteById(Class<?> clazz, Object id) {
		Meta m = meta(clazz);
		checkTableExist(clazz);
		debugSql("DELETE FROM " + m.table + " by " + m.idColumn);
		db.delete(m.table, m.idColumn + "=?", new String[] { String.valueOf(id) });
	}

	/** strWhere is SQL given by the caller and goes in verbatim. */
	public void deleteByWhere(Class<?> clazz, String strWhere) {
		checkTableExist(clazz);
		execute("DELETE FROM " + meta(clazz).table + where(strWhere));
	}

	public void deleteAll(Class<?> clazz) {
		deleteByWhere(clazz, null);
	}

	/** id may be an int or its text; null when no row has it. */
	public <T> T findById(Object id, Class<T> clazz) {
		Meta m = meta(clazz);
		checkTableExist(clazz);
		List<T> list = query(clazz, "SELECT * FROM " + m.table + " WHERE " + m.idColumn + "=?", new String[] { String.valueOf(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null);
	}

	public <T> List<T> findAll(Class<T> clazz, String orderBy) {
		checkTableExist(clazz);
		return query(clazz, "SELECT * FROM " + meta(clazz).table + " ORDER BY " + orderBy, null);
	}

	/** strWhere is SQL given by the caller and goes in verbatim; the list is empty, never null. */
	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		checkTableExist(clazz);
		return query(clazz, "SELECT * FROM " + meta(clazz).table + where(strWhere), null);
	}

	/** First row of the query, or null when there is none. */
	public DbModel findDbModelBySQL(String strSQL) {
		List<DbModel> list = findDbModelListBySQL(strSQL);
		return list.isEmpty() ? null : list.get(0);
	}

	public List<DbModel> findDbModelListBySQL(String strSQL) {
		debugSql(strSQL);
		List<DbModel> list = new ArrayList<DbModel>();
		Cursor cursor = db.rawQuery(strSQL, null);
		try {
			while (cursor.moveToNext()) {
				DbModel model = new DbModel();
				for (int i = 0; i < cursor.getColumnCount(); i++)
					model.set(cursor.getColumnName(i), cursor.getString(i));
				list.add(model);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * A failing statement is logged, not thrown: UpdateDatabase's first-run ALTER of norvoro_device
	 * comes before any table exists.
	 */
	public void exeSql(String sql) {
		try {
			execute(sql);
		} catch (SQLException e) {
			Log.e("FinalDb", sql, e);
		}
	}

	private void execute(String sql) {
		debugSql(sql);
		db.execSQL(sql);
	}

	/** Creates the model's table when it is missing: strings as TEXT, numbers and booleans as INTEGER. */
	public void checkTableExist(Class<?> clazz) {
		Meta m = meta(clazz);
		synchronized (checkedTables) {
			if (checkedTables.contains(m.table))
				return;
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + m.table + " (" + m.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : m.fields)
				sql.append(", ").append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
			execute(sql.append(")").toString());
			checkedTables.add(m.table);
		}
	}

	/** False when the column or the whole table is missing. */
	public boolean checkColumnExist(String table, String column) {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
			return cursor.getColumnIndex(column) != -1;
		} catch (SQLiteException e) {
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void insert(Object entity, boolean withId) {
		Meta m = meta(entity.getClass());
		checkTableExist(entity.getClass());
		debugSql("INSERT INTO " + m.table);
		db.insertOrThrow(m.table, null, values(m, entity, withId));
	}

	private <T> List<T> query(Class<T> clazz, String sql, String[] args) {
		debugSql(sql);
		Meta m = meta(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.rawQuery(sql, args);
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				T entity = constructor.newInstance();
				set(entity, m.id, cursor, cursor.getColumnIndex(m.idColumn));
				for (Field f : m.fields)
					set(entity, f, cursor, cursor.getColumnIndex(f.getName()));
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private static void set(Object entity, Field f, Cursor cursor, int i) throws IllegalAccessException {
		if (i == -1 || cursor.isNull(i))
			return;
		Class<?> type = f.getType();
		if (type == int.class || type == Integer.class)
			f.set(entity, cursor.getInt(i));
		else if (type == long.class || type == Long.class)
			f.set(entity, cursor.getLong(i));
		else if (type == boolean.class || type == Boolean.class)
			f.set(entity, cursor.getInt(i) != 0);
		else
			f.set(entity, cursor.getString(i));
	}

	private static ContentValues values(Meta m, Object entity, boolean withId) {
		ContentValues cv = new ContentValues();
		if (withId)
			cv.put(m.idColumn, String.valueOf(get(m.id, entity)));
		for (Field f : m.fields) {
			Object v = get(f, entity);
			if (v instanceof Boolean)
				v = (Boolean) v ? 1 : 0;
			cv.put(f.getName(), v == null ? null : String.valueOf(v));
		}
		return cv;
	}

	private static String where(String strWhere) {
		return strWhere == null || strWhere.trim().length() == 0 ? "" : " WHERE " + strWhere;
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** A model's table: @Table's name or the class name; @Id's field or the field named id is the key. */
	private static class Meta {
		String table;
		Field id;
		String idColumn;
		final List<Field> fields = new ArrayList<Field>();
	}

	private static final Map<Class<?>, Meta> metas = new HashMap<Class<?>, Meta>();

	private static synchronized Meta meta(Class<?> clazz) {
		Meta m = metas.get(clazz);
		if (m != null)
			return m;
		m = new Meta();
		Table t = clazz.getAnnotation(Table.class);
		m.table = t != null ? t.name() : clazz.getName().replace('.', '_');
		for (Field f : clazz.getDeclaredFields()) {
			Class<?> type = f.getType();
			// Only primitives, String, Integer, Long and Boolean become columns here, and other
			// fields are skipped, so a java.util.Date, Float or Double field is neither stored nor
			// read back; the afinal library also maps fields of those types to columns.
			if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0
					|| !(type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class || type == Boolean.class))
				continue;
			f.setAccessible(true);
			Id id = f.getAnnotation(Id.class);
			if (id != null || (m.id == null && f.getName().equals("id"))) {
				m.id = f;
				m.idColumn = id != null && id.column().length() > 0 ? id.column() : f.getName();
			}
			m.fields.add(f);
		}
		if (m.id == null)
			throw new IllegalArgumentException(clazz + " has no id field");
		m.fields.remove(m.id);
		metas.put(clazz, m);
		return m;
	}

	private void debugSql(String sql) {
		if (debug)
			Log.d("Debug SQL", ">>>>>>  " + sql);
	}
}
