package zykj.com.translate.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库。查询结果是一行一个Map（列名 → 值），INTEGER列为Integer。
 */
public class DBHelperImp extends SQLiteOpenHelper {
    private static final String DB_NAME = "translate.db";
    private static final int DB_VERSION = 1;
    private static DBHelperImp instance = null;
    private final Context context;

    private DBHelperImp(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /** 每个应用一个实例 */
    public static synchronized DBHelperImp getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DBHelperImp(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 专栏文章的点赞和收藏，一个网址一行
        db.execSQL("CREATE TABLE IF NOT EXISTS column (urlStr TEXT PRIMARY KEY, collection INTEGER, like INTEGER, "
                + "tagName TEXT, img TEXT, likes INTEGER, title TEXT, createTime TEXT, cid INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public List queryListMap(String sql, String[] args) {
        List<Map<String, Object>> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < names.length; i++) {
                    row.put(names[i], value(cursor, i));
                }
                list.add(row);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static Object value(Cursor cursor, int i) {
        switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_INTEGER:
                long l = cursor.getLong(i);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return (int) l;
                }
                return l;
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(i);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(i);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            default:
                return cursor.getString(i);
        }
    }

    public void execSQL(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    public long insert(String table, String[] columns, Object[] values) {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            Object value = values[i];
            if (value == null) {
                contentValues.putNull(columns[i]);
            } else if (value instanceof Integer) {
                contentValues.put(columns[i], (Integer) value);
            } else if (value instanceof Long) {
                contentValues.put(columns[i], (Long) value);
            } else {
                contentValues.put(columns[i], value.toString());
            }
        }
        return getWritableDatabase().insert(table, null, contentValues);
    }

    /** 删除所有列都相等的行 */
    public int delete(String table, String[] whereColumns, String[] whereValues) {
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < whereColumns.length; i++) {
            if (i > 0) {
                where.append(" AND ");
            }
            where.append(whereColumns[i]).append(" = ?");
        }
        return getWritableDatabase().delete(table, where.toString(), whereValues);
    }
}
