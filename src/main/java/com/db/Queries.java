/*
 * Hands out one SQLite helper per application context, over three tables. Categories arrive
 * through an async task and replace the stored set in one transaction. Category and item reads go
 * through two private readers that bind a single selection value and return rows in rowid order,
 * which is insertion order. Items are kept whole as Jackson JSON, beside three columns used only
 * for lookup, and are rebuilt from that JSON on read. Favourites are a set of item ids.
 */
package com.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dto.CategoryDTO;
import com.dto.ItemDTO;
import com.dto.PhotoDTO;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import util.UserUtil;

/**
 * The local SQLite store: the categories synced from Parse's Category row, the favourites of this
 * device, and a cache of the last item list loaded (used only when R.bool.IS_USING_LOCAL_DB is on).
 */
public class Queries extends SQLiteOpenHelper {

    private static final String DB_NAME = "directory.db";
    private static final int DB_VERSION = 1;
    /**
     * Shared by all callers and guarded by the synchronized getInstance.
     */
    private static Queries instance;

    private final Context context;
    private final ObjectMapper objectMapper = new ObjectMapper();

    private Queries(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public static synchronized Queries getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The helper holds the application context, not the calling activity, so no activity is
        // kept alive by it. It is rebuilt only when a different application context comes in.
        if (instance == null || instance.context != appContext) {
            instance = new Queries(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE categories (category_id TEXT PRIMARY KEY, pid TEXT, category TEXT, category_icon TEXT)");
        // The items table has no key, so each insertItem adds a row even for an item id already
        // cached.
        db.execSQL("CREATE TABLE items (item_id TEXT, parse_user_id TEXT, featured TEXT, json TEXT)");
        // Favourites are keyed by item id, so the table holds each id at most once.
        db.execSQL("CREATE TABLE favorites (item_id TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces the stored categories with those of Parse's Category row. A fetch that brings none
     * (no row, no network) keeps the ones stored before.
     */
    public void syncCategories(Activity activity) {
        TallevikAsyncTask<List<CategoryDTO>> task = new TallevikAsyncTask<List<CategoryDTO>>(activity);
        task.setCallback(new OnAsyncTaskListenerImp<List<CategoryDTO>>() {
            @Override
            public void onAsyncTaskDoInBackground(TallevikAsyncTask<List<CategoryDTO>> task) {
                // The list comes from task.getObject() inside the background callback, so the
                // write happens off the UI thread.
                saveCategories(task.getObject());
            }
        });
        Database.getCategories(task);
    }

    private void saveCategories(List<CategoryDTO> categories) {
        // A null or empty list returns before the delete, which keeps the stored categories.
        if (categories == null || categories.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Delete and inserts share one transaction. If an insert throws, endTransaction runs
        // without setTransactionSuccessful, so the delete is rolled back and the old rows stay.
        db.beginTransaction();
        try {
            db.delete("categories", null, null);
            for (CategoryDTO category : categories) {
                ContentValues values = new ContentValues();
                values.put("category_id", category.getCategory_id());
                values.put("pid", category.getPid());
                values.put("category", category.getCategory());
                values.put("category_icon", category.getCategoryIcon());
                // If an id appears twice in the list, REPLACE keeps the later entry, at the later
                // rowid.
                db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public CategoryDTO getCategoryByCategoryId(String categoryId) {
        // Returns null without querying, because a null selection argument cannot be bound to the
        // query.
        if (categoryId == null) {
            return null;
        }
        List<CategoryDTO> categories = readCategories("category_id = ?", categoryId);
        return categories.isEmpty() ? null : categories.get(0);
    }

    /** The children of the category whose path is pid, in the order Parse holds them. */
    public ArrayList<CategoryDTO> getCategoriesByPID(String pid) {
        return readCategories("pid = ?", pid);
    }

    private ArrayList<CategoryDTO> readCategories(String selection, String value) {
        ArrayList<CategoryDTO> categories = new ArrayList<CategoryDTO>();
        // Columns are read in the order pid, category, category_id, category_icon. This matches
        // the field order of CategoryDTO's all-args constructor, so reordering either one mixes up
        // the fields.
        Cursor cursor = getReadableDatabase().query("categories",
                new String[]{"pid", "category", "category_id", "category_icon"},
                selection, new String[]{value}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                categories.add(new CategoryDTO(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return categories;
    }

    /** The item id when this device has the item as a favourite, else null. */
    public String getFavoriteByItemId(String itemId) {
        Cursor cursor = getReadableDatabase().query("favorites", new String[]{"item_id"},
                "item_id = ?", new String[]{itemId}, null, null, null);
        try {
            // Returns the stored id itself, so callers test the result against null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void addFavourite(String itemId) {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        // IGNORE makes a repeated add a no-op instead of a constraint error.
        getWritableDatabase().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteFavorite(String itemId) {
        getWritableDatabase().delete("favorites", "item_id = ?", new String[]{itemId});
    }

    public void deleteTable(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    /** Adds an item, with its photos, to the items cache. */
    public void insertItem(ItemDTO item) {
        ContentValues values = new ContentValues();
        values.put("item_id", item.getItem_id());
        // The owner's _User id is stored in its own column so getItemDTOsByUserId can match it. An
        // item with no parseUserId stores null and is never matched.
        values.put("parse_user_id", item.getOwnerDTO().getParseUserId());
        values.put("featured", item.getItem_featured());
        try {
            // If serialising fails, nothing is stored. Photo uri fields are marked @JsonIgnore, so
            // cached photos come back without them.
            values.put("json", objectMapper.writeValueAsString(item));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        getWritableDatabase().insert("items", null, values);
    }

    /** The cached items that the current user owns. */
    public List<ItemDTO> getItemDTOsByUserId() {
        String userId = UserUtil.getParseUserId();
        // With no signed-in user this returns an empty list without querying.
        return userId == null ? new ArrayList<ItemDTO>() : readItems("parse_user_id = ?", userId);
    }

    public List<ItemDTO> getItemDTOsFeatured() {
        return readItems("featured = ?", Database.FEATURED);
    }

    /** The first photo of a cached item, or null. */
    public PhotoDTO getPhotoByItemId(String itemId) {
        // If the item was cached more than once, the earliest row by rowid is used.
        List<ItemDTO> items = readItems("item_id = ?", itemId);
        if (items.isEmpty() || items.get(0).getItem_photos().isEmpty()) {
            return null;
        }
        return items.get(0).getItem_photos().get(0);
    }

    private List<ItemDTO> readItems(String selection, String value) {
        List<ItemDTO> items = new ArrayList<ItemDTO>();
        Cursor cursor = getReadableDatabase().query("items", new String[]{"json"},
                selection, new String[]{value}, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                items.add(objectMapper.readValue(cursor.getString(0), ItemDTO.class));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return items;
    }
}
