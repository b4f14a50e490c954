/*
 * Connects the app's data objects (items, owners, photos, reviews, categories) to the Parse
 * backend. Each public method builds a ParseQuery or ParseObject from a map of String parameters
 * keyed by WithinApp names, runs it in the background, turns the result into DTOs and hands it to
 * a TallevikAsyncTask through setObject and then execute, or to a Command for the user profile.
 * Writes to items pass through fillItemFields, then a photo upload step, then a final save of the
 * item. Reads pass through convertItem, with toItemDtoList adding a client-side sort by distance.
 * Most callbacks run the task only when the backend call succeeded; deleteItem and getCategories
 * run it on failure as well, and incrementLike blocks the calling thread.
 */
package com.db;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.dto.CategoryDTO;
import com.dto.ItemDTO;
import com.dto.OwnerDTO;
import com.dto.PhotoDTO;
import com.dto.PlaceDTO;
import com.dto.ReviewDTO;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.tallevik.common.asyntask.TallevikAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import util.UserUtil;
import util.Util;

public class Database {


    /**
     * Public parameter keys that are also column names in the ItemLike table, so the same name
     * serves as a map key and as a query field in getFavoriteItems and updateItemLike.
     */
    public static final String ownerOrigin = "ownerOrigin";
    public static final String itemId = "itemId";
    public static final String ownerId = "ownerId";
    /**
     * Value of the item group column that marks featured items; getFeaturedItems filters on it.
     */
    public static final String FEATURED = "featured";

    /**
     * Serves as both the column read from the user row and the key it is stored under in the
     * profile map.
     */
    private static final String badgesKey = "badges";

    /**
     * Re-reads the current user's row by objectId instead of using the cached ParseUser, so the
     * profile map reflects what the backend holds now. The callback gives the command a map only
     * on success; on failure the command is never called.
     */
    public static void readUserProfile(final Command command) {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery<ParseUser> userParseQuery = ParseUser.getQuery();
        userParseQuery.whereEqualTo(ParseKeys.objectId, currentUser.getObjectId());
        userParseQuery.getFirstInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                putUserFields(parseUser, e);
            }

            // The Jackson conversion yields only what Jackson can read from the ParseUser bean, so
            // the custom columns (name, phone number, badges) are copied in explicitly afterwards.
            // If a column is missing, its key is still added, with a null value.
            public void putUserFields(ParseUser user, ParseException e) {
                if (e == null) {
                    final Map map = new ObjectMapper().convertValue(user, Map.class);
                    map.put(Database.WithinApp.name, user.getString(ParseKeys.name));
                    map.put(Database.WithinApp.phoneNumber, user.getString(ParseKeys.phoneNumber));
                    map.put(Database.badgesKey, user.getString(Database.badgesKey));
                    command.setMapAndExecute(map);
                }
            }
        });
    }

    /**
     * Key names for a user's auth data and login providers, exposed for other classes to read.
     */
    public static class Parse {
        public static final String authData = "authData";
        public static final String parse = "parse";
        public static final String facebook = "facebook";
        public static final String email = "email";
        public static final String id = "id";
        public static final String phoneNumber = "phoneNumber";
    }

    /**
     * Only the phone number from the parameters is written, and only when it is not null, so an
     * absent key leaves the stored number as it is. The task is executed after the current user is
     * saved, and only if the save succeeded; no value is set on it.
     */
    public static void updateUser(final TallevikAsyncTask<OwnerDTO> task, Map<String, String> parameters) {
        final ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery userParseQuery = ParseQuery.getQuery(ParseKeys.userTable);
        userParseQuery.whereEqualTo(ParseKeys.objectId, currentUser.getObjectId());

        ParseKeys.putIfNotNull(currentUser, ParseKeys.phoneNumber, parameters.get(WithinApp.phoneNumber));
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    task.execute();
                }
            }
        });
    }

    /**
     * A new Item row starts unsaved; fillItemFields fills it and the photo upload step saves it
     * once every photo file is stored.
     */
    public static void createItem(ItemDTO itemDTO, TallevikAsyncTask<ItemDTO> task) {
        ParseObject item = new ParseObject(ParseKeys.itemTable);
        fillItemFields(itemDTO, item, task, ParseKeys.newPhotosAction);
    }

    /**
     * Looks the item up by the itemId parameter and sets it on the task as an ItemDTO with no
     * distance, because toItemDto passes no location.
     */
    public static void getItem(final TallevikAsyncTask<ItemDTO> task, final Map<String, String> parameters) {
        ParseQuery parseQuery = ParseQuery.getQuery(ParseKeys.itemTable);
        parseQuery.whereEqualTo(ParseKeys.objectId, parameters.get(WithinApp.itemId));
        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e == null) {
                    ItemDTO item = toItemDto(object);
                    task.setObject(item);
                    task.execute();
                }
            }
        });
    }

    /**
     * Copies DTO fields onto the Parse row through putIfNotNull, so on an update a null DTO field
     * keeps the stored value rather than clearing it. The action argument is compared by
     * reference, so only the ParseKeys constant itself selects a branch; an equal string built
     * elsewhere would select neither and nothing would be saved.
     */
    private static void fillItemFields(ItemDTO itemDTO, final ParseObject object, final TallevikAsyncTask<ItemDTO> task, final String action) {
        ParseKeys.putIfNotNull(object, ParseKeys.phase, itemDTO.getItem_phase());
        ParseKeys.putIfNotNull(object, ParseKeys.title, itemDTO.getItem_title());
        // Price is put directly rather than through putIfNotNull, so every create or update writes
        // it.
        object.put(ParseKeys.price, itemDTO.getItem_price());
        // Matches the condition case-insensitively and stores the canonical spelling, e.g. "new"
        // becomes "New". Any other value leaves the condition column untouched.
        if (WithinApp.NEW.equalsIgnoreCase(itemDTO.getItem_condition())) {
            ParseKeys.putIfNotNull(object, ParseKeys.condition, ParseKeys.newCondition);
        } else if (WithinApp.USED.equalsIgnoreCase(itemDTO.getItem_condition())) {
            ParseKeys.putIfNotNull(object, ParseKeys.condition, ParseKeys.usedCondition);
        }
        // The category id is stored in the category path column that getItemsForCategory and the
        // search filter match against.
        ParseKeys.putIfNotNull(object, ParseKeys.itemCategoryPath, itemDTO.getItem_category().getCategory_id());
        // Stores the lowercased search text so keyword search can match it; it is rebuilt on every
        // update, so edits to the title or details stay searchable.
        ParseKeys.putIfNotNull(object, ParseKeys.keywords, buildSearchText(itemDTO));
        ParseKeys.putIfNotNull(object, ParseKeys.gps, new ParseGeoPoint(itemDTO.getLat(), itemDTO.getLng()));
        ParseKeys.putIfNotNull(object, ParseKeys.ownerPhoneNumber, itemDTO.getOwnerDTO().getOwnerPhoneNumber());
        ParseKeys.putIfNotNull(object, ParseKeys.ownerOrigin, itemDTO.getOwnerDTO().getOwnerOrigin());
        ParseKeys.putIfNotNull(object, ParseKeys.ownerId, itemDTO.getOwnerDTO().getOwnerId());
        ParseKeys.putIfNotNull(object, ParseKeys.ownerName, itemDTO.getOwnerDTO().getOwnerName());
        ParseKeys.putIfNotNull(object, ParseKeys.parseUserId, UserUtil.getParseUserId());
        ParseKeys.putIfNotNull(object, ParseKeys.detail, itemDTO.getItem_detail());
        // For a new item these values replace the phase copied from the DTO a few lines above,
        // e.g. a DTO phase of "inactive" is saved as "active".
        if(action == ParseKeys.newPhotosAction) {
            // A new item starts published, available and not featured; an update keeps them.
            ParseKeys.putIfNotNull(object, ParseKeys.phase, ParseKeys.active);
            ParseKeys.putIfNotNull(object, ParseKeys.status, ParseKeys.available);
            ParseKeys.putIfNotNull(object, ParseKeys.group, ParseKeys.normal);
        }
        ParseKeys.putIfNotNull(object, ParseKeys.priceGroup, itemDTO.getPriceGroup());
        // Create the ParseFile
        if(action == ParseKeys.updatePhotosAction) {
            updatePhotoFiles(itemDTO, object, task);
        } else if(action == ParseKeys.newPhotosAction) {
            uploadNewPhotos(itemDTO, object, task);
        }
    }

    /**
     * Uploads each photo that has no remote URL yet, reading it from the local path in photo_url.
     * Saves finish on background threads in any order, so the collected list is synchronized. The
     * item is saved once the number of finished uploads equals the number of photos, which makes
     * the last completed upload trigger the save. The files are stored in completion order, not
     * DTO order.
     */
    private static void uploadNewPhotos(final ItemDTO itemDTO, final ParseObject object, final TallevikAsyncTask<ItemDTO> task) {
        final List<ParseFile> photoFiles = Collections.synchronizedList(new ArrayList<ParseFile>());
        for(final PhotoDTO photo: itemDTO.getItem_photos()){
            // A photo that already has a URL is treated as stored on the backend and is not
            // uploaded again.
            if (photo.getUrl() == null) {
                String photoLocation = photo.getPhoto_url();
                File photoFile = new File(photoLocation);
                final ParseFile parseFile = new ParseFile(photoFile, "image.png");
                // Save the file.
                parseFile.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        photoFiles.add(parseFile);
                        // This count check is the only step that saves the item, so it must stay
                        // inside the upload callback. With 3 photos, the third finished upload
                        // brings the size to 3 and saves the row.
                        if(itemDTO.getItem_photos().size() == photoFiles.size()) {
                            ParseKeys.putIfNotNull(object, ParseKeys.imageFiles, photoFiles);
                            // Save the Item.
                            object.saveInBackground(new SaveCallback() {
                                public void done(ParseException e) {
                                    if (e == null) {
                                        task.execute();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
        // With no photos no upload callback ever fires, so the item is saved here with an empty
        // image list instead.
        if(itemDTO.getItem_photos().isEmpty()) {
            ParseKeys.putIfNotNull(object, ParseKeys.imageFiles, photoFiles);
            object.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        task.execute();
                    }
                }
            });
        }
    }

    /**
     * Works out the item's final image list. Stored files whose URL matches a photo in the DTO are
     * kept, photos with no match are uploaded, and stored files no longer in the DTO are dropped.
     * Example: stored A, B, C; DTO has A and C by URL plus a new local photo D. The kept list is
     * [A, C], D is uploaded, and when its save completes the size is 3, equal to the photo count,
     * so the row is saved with [A, C, D] and B is removed.
     */
    private static void updatePhotoFiles(ItemDTO itemDTO, final ParseObject object, final TallevikAsyncTask<ItemDTO> task) {
        final List<ParseFile> matchedFiles = new ArrayList<ParseFile>();
        final List<PhotoDTO> photosToUpload;
        // An item saved without images has no list in the column, so the code starts from an empty
        // one.
        final List<ParseFile> existingFiles = object.get(ParseKeys.imageFiles) == null ? new ArrayList<ParseFile>() : (List<ParseFile>)object.get(ParseKeys.imageFiles);
        final List<PhotoDTO> photos = itemDTO.getItem_photos();
        photosToUpload = new ArrayList<PhotoDTO>();
        // A photo is kept only when it has a URL equal, ignoring case, to a stored file's URL. The
        // inner loop stops at the first match, so each photo adds at most one file to the kept
        // list.
        for(final PhotoDTO photo: photos) {
            boolean needsUploading = true;
            for(final ParseFile file: existingFiles){
                if (photo.getUrl() != null && StringUtils.equalsIgnoreCase(photo.getUrl(), file.getUrl())) {
                    matchedFiles.add(file);
                    needsUploading = false;
                    break;
                }
            }
            if(needsUploading){
                photosToUpload.add(photo);
            }
        }
        // Each upload adds its file to the kept list when it finishes; the row is saved only once
        // the list has as many entries as the DTO has photos.
        for(final PhotoDTO pending: photosToUpload) {
            String photoLocation = pending.getPhoto_url();
            File photoFile = new File(photoLocation);
            final ParseFile parseFile = new ParseFile(photoFile, "image.png");
            // Save the file.
            parseFile.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    matchedFiles.add(parseFile);
                    // The size is compared with the full DTO photo list, not the number of
                    // uploads, because the list already holds the matched files. With 2 matched
                    // and 1 upload, it reaches 3 only on that upload's callback.
                    if(matchedFiles.size() == photos.size()) {
                        ParseKeys.putIfNotNull(object, ParseKeys.imageFiles, matchedFiles);
                        // Save the Item.
                        object.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                if (e == null) {
                                    task.setObject(toItemDto(object));
                                    if(!task.isCancelled()) {
                                        task.execute();
                                    }
                                }
                            }
                        });

                    }
                }
            });
        }
        // If every photo matched a stored file, no upload callback will save the row, so it is
        // saved here with the kept files; removed photos are still dropped.
        if(photosToUpload.size() == 0){
            ParseKeys.putIfNotNull(object, ParseKeys.imageFiles, matchedFiles);
            // Save the Item.
            object.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        task.setObject(toItemDto(object));
                        if(!task.isCancelled()) {
                            task.execute();
                        }
                    }
                }
            });
        }
    }

    /**
     * Joins title, details and category name with spaces and lowercases the result, e.g. "Red
     * Bike", "Good tires", "Sports" gives "red bike good tires sports". The search filter on this
     * column then matches case-insensitively.
     */
    private static String buildSearchText(ItemDTO itemDTO) {
        String searchText = String.format("%s %s %s", itemDTO.getItem_title(), itemDTO.getItem_detail(), itemDTO.getItem_category().getCategory());
        return searchText.toLowerCase();
    }

    /**
     * Loads the stored row first so fillItemFields changes only the fields the DTO supplies and
     * can compare photo URLs against the files already stored.
     */
    public static void updateItem(final ItemDTO itemDTO, final TallevikAsyncTask<ItemDTO> task) {
        ParseQuery parseQuery = ParseQuery.getQuery(ParseKeys.itemTable);
        parseQuery.whereEqualTo(ParseKeys.objectId, itemDTO.getItem_id());
        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // If the item is not found or the query fails, nothing is saved and the task is
                // never executed.
                if (e != null) {
                    return;
                }
                fillItemFields(itemDTO, object, task, ParseKeys.updatePhotosAction);
            }
        });
    }

    /**
     * Passes no parameters, so hasLocation is false and no distance is set on the result.
     */
    private static ItemDTO toItemDto(ParseObject object) {
        return convertItem(null, object);
    }

    /**
     * Returns active items, newest first. It converts with convertItems directly, so an orderedBy
     * of "distance" in the parameters is not applied here, though the parameters still supply the
     * location used for each item's distance.
     */
    public static void getItems(final TallevikAsyncTask<List<ItemDTO>> task, final Map<String, String> parameters) {
        ParseQuery parseQuery = ParseQuery.getQuery(ParseKeys.itemTable);
        parseQuery.whereEqualTo(ParseKeys.phase, ParseKeys.active);
        parseQuery.orderByDescending(ParseKeys.createdAt);

        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> items, ParseException e) {
                if(e == null) {
                    task.setObject(convertItems(items, parameters));
                    if(!task.isCancelled()) {
                        task.execute();
                    }
                }
            }
        });
    }

    /**
     * Sorts by creation date first; the category filter does not change that order.
     */
    public static void getItemsForCategory(final TallevikAsyncTask<List<ItemDTO>> task, final Map<String, String> parameters) {
        ParseQuery parseQuery = ParseQuery.getQuery(ParseKeys.itemTable);
        parseQuery.orderByDescending(ParseKeys.createdAt);
        parseQuery.whereEqualTo(ParseKeys.phase, ParseKeys.active);
        // Prefix match on the category path: every item whose path begins with the given category
        // value is returned. The value is read with the literal key "category", the same string as
        // WithinApp.category.
        parseQuery.whereStartsWith(ParseKeys.itemCategoryPath, parameters.get("category"));
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> items, ParseException e) {
                if(e == null) {
                    task.setObject(toItemDtoList(items, parameters));
                    if(!task.isCancelled()) {
                        task.execute();
                    }
                }
            }
        });
    }

    /**
     * Featured items must also be active. An empty parameter map is passed, so no distance is
     * computed.
     */
    public static void getFeaturedItems(final TallevikAsyncTask<List<ItemDTO>> task) {
        ParseQuery parseQuery = ParseQuery.getQuery(ParseKeys.itemTable);
        parseQuery.whereEqualTo(ParseKeys.group, FEATURED);
        parseQuery.whereEqualTo(ParseKeys.phase, ParseKeys.active);
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> items, ParseException e) {
                if(e == null) {
                    task.setObject(convertItems(items, new HashMap<String, String>()));
                    if(!task.isCancelled()) {
                        task.execute();
                    }
                }
            }
        });
    }

    /**
     * Two-level query: the inner one picks the ItemLike rows of one owner (origin plus id) whose
     * like flag is true; the outer one returns the Item rows whose objectId appears in those rows'
     * itemId column. The result is ordered by the items' last update and is not limited to active
     * items.
     */
    public static void getFavoriteItems(final TallevikAsyncTask<List<ItemDTO>> task, final Map<String, String> parameters) {
        ParseQuery originQuery = ParseQuery.getQuery(ParseKeys.itemLikeTable);
        originQuery.whereEqualTo(ownerOrigin, parameters.get(ownerOrigin));
        originQuery.whereEqualTo(ownerId, parameters.get(ownerId));
        originQuery.whereEqualTo(ParseKeys.like, true);

        ParseQuery parseQuery = ParseQuery.getQuery(ParseKeys.itemTable);
        // Matches Item objectId against the String itemId stored in ItemLike, so the like rows
        // must store the item's objectId.
        parseQuery.whereMatchesKeyInQuery(ParseKeys.objectId, itemId, originQuery);
        parseQuery.orderByDescending(ParseKeys.updatedAt);

        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> items, ParseException e) {
                if(e == null) {
                    task.setObject(convertItems(items, new HashMap<String, String>()));
                    if(!task.isCancelled()) {
                        task.execute();
                    }
                }
            }
        });
    }

    /**
     * Sets a pair on the task: first the like state after this call, second whether a new like row
     * was created. A first like gives (true, true); a later call on a liked row gives (false,
     * false), and another gives (true, false).
     */
    public static void updateItemLike(final TallevikAsyncTask<Pair<Boolean, Boolean>> task, final Map<String, String> parameters) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.itemLikeTable);
        query.whereEqualTo(ownerId, parameters.get(ownerId));
        query.whereEqualTo(ownerOrigin, parameters.get(ownerOrigin));
        query.whereEqualTo(itemId, parameters.get(itemId));
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // Branches on the object rather than the exception: when no row matches, Parse
                // reports an error and passes a null object, and that case creates the row.
                if(object == null) {
                    ParseObject parseObject = new ParseObject(ParseKeys.itemLikeTable);
                    ParseKeys.putIfNotNull(parseObject, ParseKeys.ownerId, parameters.get(ownerId));
                    ParseKeys.putIfNotNull(parseObject, ParseKeys.ownerOrigin, parameters.get(ownerOrigin));
                    ParseKeys.putIfNotNull(parseObject, ParseKeys.itemId, parameters.get(itemId));
                    ParseKeys.putIfNotNull(parseObject, ParseKeys.like, true);
                    parseObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e == null) {
                                task.setObject(new Pair<>(true, true));
                                task.execute();
                            }
                        }
                    });

                } else {
                    // Flips the stored flag; a row without a like value reads as false and so
                    // becomes liked.
                    final boolean isLiked = object.getBoolean(ParseKeys.like);
                    ParseKeys.putIfNotNull(object, ParseKeys.like, !isLiked);
                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e == null) {
                                task.setObject(new Pair<>(!isLiked, false));
                                task.execute();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds one to the item's likes counter with Parse's increment operation, so concurrent
     * increments from several clients are summed rather than overwritten. It does not look at the
     * like state, so callers decide when to count.
     */
    public static void incrementLike(Map<String, String> parameters) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.itemTable);
        query.whereEqualTo("objectId", parameters.get(itemId));
        try {
            // getFirst is synchronous and does network work, so this method must run off the
            // Android main thread. If the item is not found, the exception is printed and nothing
            // is counted.
            ParseObject item = query.getFirst();
            item.increment("likes");
            // saveEventually queues the save if the device is offline, so the increment may reach
            // the backend later.
            item.saveEventually();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every item stored with the given parseUserId, in any phase, newest first. The
     * parameter map uses the column name itself as its key.
     */
    public static void getItemsByUser(final TallevikAsyncTask<List<ItemDTO>> task, final Map<String, String> parameters) {
        ParseQuery query = ParseQuery.getQuery(ParseKeys.itemTable);
        query.orderByDescending(ParseKeys.createdAt);
        query.whereEqualTo(ParseKeys.parseUserId, parameters.get(ParseKeys.parseUserId));
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> items, ParseException e) {
                if(e == null) {
                    List<ItemDTO> itemList = toItemDtoList(items, parameters);
                    task.setObject(itemList);
                    if (!task.isCancelled()) {
                        task.execute();
                    }
                }
            }
        });
    }

    /**
     * The task's value is true only when the item was found and the delete callback reported no
     * error; lookup failure gives false immediately.
     */
    public static void deleteItem(Map<String, String> parameters, final TallevikAsyncTask<Boolean> task) {
        ParseQuery query = ParseQuery.getQuery(ParseKeys.itemTable);
        query.whereEqualTo(ParseKeys.objectId, parameters.get(WithinApp.objectId));
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // deleteEventually may queue the delete while offline, so the callback can
                    // fire well after this call.
                    object.deleteEventually(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            task.setObject(e == null);
                            task.execute();
                        }
                    });
                } else {
                    task.setObject(false);
                    task.execute();
                }
            }
        });
    }

    /**
     * Combines optional filters; a parameter that is absent or empty, as Util.isNotEmpty judges
     * it, adds no condition. Price bounds, distance and price group are parsed from strings, so
     * malformed numbers throw before the query runs.
     */
    public static void getItemsBySearchCriteria(final TallevikAsyncTask<List<ItemDTO>> task, final Map<String, String> parameters) {
        ParseQuery query = ParseQuery.getQuery(ParseKeys.itemTable);
        query.whereEqualTo(ParseKeys.phase, ParseKeys.active);
        query.orderByDescending(ParseKeys.createdAt);
        if (Util.isNotEmpty(parameters.get(WithinApp.keywords))) {
            // Pattern.quote makes the user's text match literally, e.g. "c++" is not read as a
            // regex, and "i" makes it case-insensitive against the lowercased keywords column.
            query.whereMatches(ParseKeys.keywords, Pattern.quote(parameters.get(WithinApp.keywords)), "i");
        }
        if (Util.isNotEmpty(parameters.get(WithinApp.ownerName))) {
            // Literal, case-sensitive match of the owner name anywhere in the name.
            query.whereMatches(WithinApp.ownerName, Pattern.quote(parameters.get(WithinApp.ownerName)));
        }
        // Both bounds are inclusive: with lower 10 and upper 50, items priced 10 and 50 are
        // returned. Double.valueOf throws NumberFormatException for non-numeric text.
        if (Util.isNotEmpty(parameters.get(WithinApp.priceLowerLimit))) {
            query.whereGreaterThanOrEqualTo(ParseKeys.price, Double.valueOf(parameters.get(WithinApp.priceLowerLimit)));
        }
        if (Util.isNotEmpty(parameters.get(WithinApp.priceUpperLimit))) {
            query.whereLessThanOrEqualTo(ParseKeys.price, Double.valueOf(parameters.get(WithinApp.priceUpperLimit)));
        }
        if (Util.isNotEmpty(parameters.get(WithinApp.category))) {
            // The category value is used as a regular expression, unquoted, against the category
            // path.
            query.whereMatches(ParseKeys.itemCategoryPath, parameters.get(WithinApp.category));
        }
        // Boolean.valueOf is true only for "true", ignoring case; a missing value gives false.
        // When true and lat and lng are present, withinKilometers must also be present and
        // numeric, or parseDouble throws.
        Boolean isNearBy = Boolean.valueOf(parameters.get(WithinApp.isNearBy));
        if (isNearBy && hasLocation(parameters)) {
            ParseGeoPoint geoPoint = toGeoPoint(parameters);
            double withinKilometers = Double.parseDouble(parameters.get(WithinApp.withinKilometers));
            query.whereWithinKilometers(ParseKeys.gps, geoPoint, withinKilometers);
        }

        // Each orderBy call here replaces the newest-first order set above. Values matching none
        // of these, such as "distance", keep that default order, and toItemDtoList sorts by
        // distance after the results arrive.
        String orderedBy = parameters.get(WithinApp.orderedBy);
        if (Util.isNotEmpty(orderedBy)) {
            if (WithinApp.priceLowToHigh.equalsIgnoreCase(orderedBy)) {
                query.orderByAscending(ParseKeys.price);
            } else if (WithinApp.priceHighToLow.equalsIgnoreCase(orderedBy)) {
                query.orderByDescending(ParseKeys.price);
            } else if (WithinApp.createdAt.equalsIgnoreCase(orderedBy)) {
                query.orderByDescending(ParseKeys.createdAt);
            } else if (WithinApp.title.equalsIgnoreCase(orderedBy)) {
                query.orderByAscending(ParseKeys.title);
            }
        }
        String priceGroup = parameters.get(WithinApp.priceGroup);
        if(Util.isNotEmpty(priceGroup)) {
            // Counts the dollar signs and compares with the stored double, e.g. "$$" becomes 2.0;
            // "---" becomes 0.0.
            query.whereEqualTo(WithinApp.priceGroup, (double)fromStringToInt(priceGroup));
        }
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> items, ParseException e) {
                if(e == null) {
                    List<ItemDTO> itemList = toItemDtoList(items, parameters);
                    task.setObject(itemList);
                    task.execute();
                }
            }
        });
    }

    /**
     * Both values must be present and numeric; parseDouble throws for null or malformed text.
     */
    private static ParseGeoPoint toGeoPoint(Map<String, String> parameters) {
        double lat = Double.parseDouble(parameters.get(WithinApp.lat));
        double lng = Double.parseDouble(parameters.get(WithinApp.lng));
        return new ParseGeoPoint(lat, lng);
    }

    /**
     * Checks only that the keys exist, not that their values parse; toGeoPoint can still throw on
     * an empty or non-numeric value.
     */
    private static boolean hasLocation(Map<String, String> parameters) {
        return parameters != null && parameters.containsKey(WithinApp.lat) && parameters.containsKey(WithinApp.lng);
    }

    /**
     * The categories live as a JSON array in the first row of the Category table.
     */
    public static void getCategories(final TallevikAsyncTask<List<CategoryDTO>> task) {
        ParseQuery query = ParseQuery.getQuery(ParseKeys.categoryTable);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // The task runs even when the query failed; a null row then yields an empty list.
                List<CategoryDTO> categories = convertCategories(parseObject);
                task.setObject(categories);
                task.execute();
            }
        });
    }

    /**
     * Sets the item's phase from the phase parameter, e.g. active or inactive, and returns the
     * saved item. If the parameter is missing, the row is saved unchanged and still returned.
     */
    public static void publishItem(final TallevikAsyncTask<ItemDTO> task, final Map<String, String> parameters) {
        ParseQuery parseQuery = ParseQuery.getQuery(ParseKeys.itemTable);
        parseQuery.whereEqualTo(ParseKeys.objectId, parameters.get(itemId));
        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {
                if (e != null) {
                    return;
                }
                // The callback gets the stored row, so only the phase changes; the other fields
                // keep their backend values.
                ParseKeys.putIfNotNull(object, ParseKeys.phase, parameters.get(WithinApp.phase));
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            ItemDTO updatedItem = toItemDto(object);
                            task.setObject(updatedItem);
                            task.execute();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the status column to the sold value and returns the saved item. A failed lookup or save
     * leaves the task unexecuted.
     */
    public static void markAsSold(final TallevikAsyncTask<ItemDTO> task, final Map<String, String> parameters) {
        ParseQuery parseQuery = ParseQuery.getQuery(ParseKeys.itemTable);
        parseQuery.whereEqualTo(ParseKeys.objectId, parameters.get(itemId));
        parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject object, ParseException e) {
                if (e != null) {
                    return;
                }
                ParseKeys.putIfNotNull(object, ParseKeys.status, ParseKeys.soldStatus);
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            ItemDTO updatedItem = toItemDto(object);
                            task.setObject(updatedItem);
                            task.execute();
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes one Review row from the parameters; getReviewsForItem and getReviewsForUser later
     * find it by its itemId and parseUserId. The task is executed without a value on success.
     */
    public static void createReview(final TallevikAsyncTask<ReviewDTO> task, Map<String, String> parameters) {
        ParseObject parseObject = new ParseObject(ParseKeys.reviewTable);
        ParseKeys.putIfNotNull(parseObject, ParseKeys.itemId, parameters.get(itemId));
        ParseKeys.putIfNotNull(parseObject, ParseKeys.review, parameters.get(WithinApp.review));
        ParseKeys.putIfNotNull(parseObject, ParseKeys.reviewerName, parameters.get(WithinApp.reviewerName));
        ParseKeys.putIfNotNull(parseObject, ParseKeys.reviewerOrigin, parameters.get(WithinApp.reviewerOrigin));
        ParseKeys.putIfNotNull(parseObject, ParseKeys.reviewerId, parameters.get(WithinApp.reviewerId));
        // The rating must be present and numeric: parseDouble throws before anything is saved, so
        // no partial review is written.
        ParseKeys.putIfNotNull(parseObject, ParseKeys.rating, Double.parseDouble(parameters.get(WithinApp.rating)));
        ParseKeys.putIfNotNull(parseObject, ParseKeys.parseUserId, parameters.get(WithinApp.parseUserId));
        parseObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    task.execute();
                } else {
                    // On failure the error is only logged and the task is not executed.
                    Log.d("tag", "createReview exception", e);
                }
            }
        });
    }

    /**
     * Returns reviews whose parseUserId equals the given value, newest first.
     */
    public static void getReviewsForUser(final TallevikAsyncTask<List<ReviewDTO>> task, Map<String, String> parameters) {
        ParseQuery query = ParseQuery.getQuery(ParseKeys.reviewTable);
        query.orderByDescending(ParseKeys.createdAt);
        query.whereEqualTo(ParseKeys.parseUserId, parameters.get(WithinApp.parseUserId));
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> reviews, ParseException e) {
                if(e == null) {
                    List<ReviewDTO> reviewDTOList = convertReviews(reviews);
                    task.setObject(reviewDTOList);
                    task.execute();
                }
            }
        });
    }

    /**
     * Returns the reviews of one item, newest first.
     */
    public static void getReviewsForItem(final TallevikAsyncTask<List<ReviewDTO>> task, Map<String, String> parameters) {
        ParseQuery query = ParseQuery.getQuery(ParseKeys.reviewTable);
        query.orderByDescending(ParseKeys.createdAt);
        query.whereEqualTo(ParseKeys.itemId, parameters.get(WithinApp.itemId));

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> reviews, ParseException e) {
                if(e == null) {
                    List<ReviewDTO> reviewDTOList = convertReviews(reviews);
                    task.setObject(reviewDTOList);
                    task.execute();
                }
            }
        });
    }

    /**
     * Applies the client-side "distance" ordering that the backend query cannot express. It sorts
     * ascending, so the nearest item comes first; Collections.sort is stable, so items at equal
     * distance keep the backend order. Distances exist only when the parameters hold lat and lng.
     */
    @NonNull
    private static List<ItemDTO> toItemDtoList(List<ParseObject> items, Map<String, String> parameters) {
        List<ItemDTO> itemList = convertItems(items, parameters);
        // Null parameters skip sorting; otherwise the orderedBy value is compared ignoring case.
        if(parameters != null && WithinApp.distance.equalsIgnoreCase(parameters.get(WithinApp.orderedBy))) {
            Collections.sort(itemList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByDistance((ItemDTO) o1, (ItemDTO) o2);
                }

                public int compareByDistance(ItemDTO o1, ItemDTO o2) {
                    return Double.compare(o1.getDistance(), o2.getDistance());
                }
            });
        }
        return itemList;
    }

    /**
     * One DTO per row, in the backend's order; the parameters pass through so each item's distance
     * can be computed.
     */
    @NonNull
    private static List<ItemDTO> convertItems(List<ParseObject> items, Map<String, String> parameters) {
        List<ItemDTO> itemList = new ArrayList<ItemDTO>();
        for(ParseObject object: items) {
            itemList.add(convertItem(parameters, object));
        }
        return itemList;
    }

    /**
     * Keeps the query order, newest first.
     */
    private static List<ReviewDTO> convertReviews(List<ParseObject> reviews) {
        List<ReviewDTO> reviewDTOList = new LinkedList<ReviewDTO>();
        for(ParseObject parseObject: reviews) {
            ReviewDTO reviewDTO = convertReview(parseObject);
            reviewDTOList.add(reviewDTO);
        }
        return reviewDTOList;
    }

    /**
     * getDouble gives 0 when the rating column is missing, so such a review shows a rating of 0.
     */
    private static ReviewDTO convertReview(ParseObject review) {
        ReviewDTO reviewDTO = new ReviewDTO();
        reviewDTO.setReviewerFullName(review.getString(ParseKeys.reviewerName));
        reviewDTO.setReviewerOrigin(review.getString(ParseKeys.reviewerOrigin));
        reviewDTO.setReviewerId(review.getString(ParseKeys.reviewerId));
        reviewDTO.setReview(review.getString(ParseKeys.review));
        reviewDTO.setRating(review.getDouble(ParseKeys.rating));
        reviewDTO.setCreatedAt(review.getCreatedAt());
        return reviewDTO;
    }

    /**
     * Builds an ItemDTO from an Item row: scalar columns, category path, image files, owner,
     * optional distance and an optional place parsed from JSON. Parse getters return null, or 0
     * for numbers, when a column is missing.
     */
    @NonNull
    private static ItemDTO convertItem(Map<String, String> parameters, ParseObject item) {
        ItemDTO itemDTO = new ItemDTO();
        itemDTO.setItem_id(item.getObjectId());
        itemDTO.setUpdatedAt(item.getUpdatedAt());
        itemDTO.setItem_title(item.getString(ParseKeys.title));
        itemDTO.setItem_detail(item.getString(ParseKeys.detail));
        itemDTO.setItem_price(item.getDouble(ParseKeys.price));
        itemDTO.setItem_likes(item.getInt(ParseKeys.likes));
        itemDTO.setItem_condition(item.getString(ParseKeys.condition));
        itemDTO.setItem_featured(item.getString(ParseKeys.group));
        itemDTO.setItem_status(item.getString(ParseKeys.status));
        itemDTO.setItem_phase(item.getString(ParseKeys.phase));
        itemDTO.setLat(item.getParseGeoPoint(ParseKeys.gps).getLatitude());
        itemDTO.setLng(item.getParseGeoPoint(ParseKeys.gps).getLongitude());
        itemDTO.setAddress(item.getString(ParseKeys.address));
        itemDTO.setPriceGroup(item.getDouble(ParseKeys.priceGroup));
        CategoryDTO category = new CategoryDTO();
        category.setCategory_id(item.getString(ParseKeys.itemCategoryPath));
        itemDTO.setItem_category(category);

        List<ParseFile> imageFiles = (List<ParseFile>) (item.get(ParseKeys.imageFiles));
        if (imageFiles != null) {
            ArrayList<PhotoDTO> photoDTOList = new ArrayList<PhotoDTO>();
            for (ParseFile file : imageFiles) {
                PhotoDTO photoDTO = new PhotoDTO();
                photoDTO.setItem_id(itemDTO.getItem_id());
                // The file URL goes into both photo fields, so a later update sees a non-null URL
                // and updatePhotoFiles keeps the file instead of uploading it again.
                photoDTO.setPhoto_url(file.getUrl());

                photoDTO.setUrl(file.getUrl());
                // The photo id is the file's position in the stored list, e.g. "0" for the first
                // image.
                String indexPosition = String.valueOf(imageFiles.indexOf(file));
                photoDTO.setPhoto_id(indexPosition);

                photoDTOList.add(photoDTO);

            }
            itemDTO.setItem_photos(photoDTOList);
        }
        OwnerDTO ownerDTO = new OwnerDTO();
        ownerDTO.setOwnerOrigin(item.getString(ParseKeys.ownerOrigin));
        ownerDTO.setOwnerId(item.getString(ParseKeys.ownerId));
        ownerDTO.setOwnerPhoneNumber(item.getString(ParseKeys.ownerPhoneNumber));
        ownerDTO.setOwnerName(item.getString(ParseKeys.ownerName));
        ownerDTO.setParseUserId(item.getString(ParseKeys.parseUserId));
        itemDTO.setOwnerDTO(ownerDTO);
        // Distance in kilometers from the request's lat and lng; with no location the DTO's
        // distance is left unset.
        if(hasLocation(parameters)) {
            itemDTO.setDistance(item.getParseGeoPoint(ParseKeys.gps).distanceInKilometersTo(toGeoPoint(parameters)));

        }
        PlaceDTO placeDTO = null;
        try {
            // The place column holds a JSON string mapped onto PlaceDTO by Jackson. An empty or
            // missing string gives a null place; a parse failure prints the error, leaves the
            // place unset and still returns the item.
            String placeStr = item.getString(ParseKeys.place);
            placeDTO = StringUtils.isNotEmpty(placeStr) ?
                    new ObjectMapper().readValue(placeStr, PlaceDTO.class) : null;
            itemDTO.setPlaceDTO(placeDTO);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return itemDTO;
    }

    /**
     * Reads the categories JSON array from the given row, one DTO per element, in array order. A
     * null row gives an empty list.
     */
    private static List<CategoryDTO> convertCategories(ParseObject parseObject) {
        List<CategoryDTO> categoryDTOList = new LinkedList<CategoryDTO>();
        if(parseObject != null) {
            JSONArray categories = parseObject.getJSONArray("categories");
            for (int i = 0; i < categories.length(); i++) {
                JSONObject categoryJSON = categories.optJSONObject(i);
                // optString does not throw when a key is missing, so a partly filled category
                // entry still produces a DTO.
                String pid = categoryJSON.optString("pid");
                String category = categoryJSON.optString("category");
                String category_id = categoryJSON.optString("category_id");
                String categoryIcon = categoryJSON.optString("categoryIcon");
                CategoryDTO categoryDTO = new CategoryDTO();
                categoryDTO.setCategory(category);
                categoryDTO.setCategory_id(category_id);
                categoryDTO.setPid(pid);
                categoryDTO.setCategoryIcon(categoryIcon);
                categoryDTOList.add(categoryDTO);
            }
        }
        return categoryDTOList;
    }

    /**
     * Builds a run of dollar signs whose length is the count, e.g. 3 gives "$$$"; with only one
     * character to choose from, the random output is always the same.
     */
    public static String fromNumToString(int rating) {
        return RandomStringUtils.random(rating, new char[]{'$'});
    }

    /**
     * Inverse of fromNumToString: counts dollar signs, e.g. "$$" gives 2 and "---" gives 0.
     */
    public static int fromStringToInt(String price) {
        return StringUtils.countMatches(price, '$');
    }

    /**
     * Backend table and column names and stored values, kept private so only this class spells
     * them. Several WithinApp names point to these same strings so parameter keys and columns stay
     * in sync.
     */
    private static class ParseKeys {
        private static final String itemTable = "Item";
        private static final String categoryTable = "Category";
        private static final String itemLikeTable = "ItemLike";
        private static final String reviewTable = "Review";
        private static final String userTable = "User";

        private static String itemCategoryPath = "item_category_path";
        private static String condition = "condition";
        private static String detail = "detail";
        private static String imageFiles = "imageFiles";
        private static String ownerPhoneNumber = "ownerPhoneNumber";
        private static String ownerOrigin = "ownerOrigin";
        private static String ownerId = "ownerId";
        private static String ownerName = "ownerName";
        private static String price = "price";
        private static String title = "title";
        private static String place = "place";
        private static String address = "address";
        private static String priceGroup = "priceGroup";
        private static String keywords = "keywords";
        private static String createdAt = "createdAt";
        private static String gps = "gps";
        private static String objectId = "objectId";
        private static String updatedAt = "updatedAt";
        private static String phase = "phase";
        private static String active = "active";
        private static String inactive = "inactive";
        private static String group = "group";
        private static String featured = "featured";
        private static String normal = "normal";
        private static String likes = "likes";
        private static String like = "like";
        private static String status = "status";
        private static String available = "available";
        private static String newCondition = "New";
        private static String usedCondition = "Used";
        private static String soldStatus = "SOLD";
        private static String parseUserId = "parseUserId";
        private static String phoneNumber = "phoneNumber";
        private static String name = "name";
        private static String reviewerName = "reviewerName";
        private static String reviewerOrigin = "reviewerOrigin";
        private static String reviewerId = "reviewerId";
        private static String review = "review";
        private static String rating = "rating";
        private static String updatePhotosAction = "UPDATE_PHOTOS";
        private static String newPhotosAction = "NEW_PHOTOS";
        private static String itemId = "itemId";

        /**
         * Skips nulls so an absent value never overwrites a stored column; this is what lets
         * updates write only the fields the caller supplied.
         */
        private static void putIfNotNull(ParseObject parseObject, String key, Object value) {
            if (value != null) {
                parseObject.put(key, value);
            }
        }
    }

    /**
     * Keys of the parameter maps that callers pass into this class, plus value labels such as the
     * price groups and sort orders. Entries assigned from ParseKeys share their spelling with the
     * backend column.
     */
    public static class WithinApp {
        public static String items = "items";
        public static String item = "item";
        public static String itemId = "itemId";
        public static String editable = "willEdit";
        public static String map = "map";
        public static String priceLowerLimit = "priceLowerLimit";
        public static String priceUpperLimit = "priceUpperLimit";
        public static String name = ParseKeys.name;
        public static String owner = "owner";
        public static String ownerName = ParseKeys.ownerName;
        public static String reviewerOrigin = ParseKeys.reviewerOrigin;
        public static String reviewerId = ParseKeys.reviewerId;
        public static String reviewerName = ParseKeys.reviewerName;
        public static String review = ParseKeys.review;
        public static String rating = ParseKeys.rating;
        public static String phoneNumber = ParseKeys.phoneNumber;
        public static String category = "category";
        public static String keywords = "keywords";
        public static String isNearBy = "isNearBy";
        public static String withinKilometers = "withinKilometers";
        public static String lat = "lat";
        public static String lng = "lng";
        public static String orderedBy = "orderedBy";
        public static String priceLowToHigh = "priceLowToHigh";
        public static String priceHighToLow = "priceHighToLow";
        public static String createdAt = "createdAt";
        public static String title = "title";
        public static String address = ParseKeys.address;
        public static String priceGroup = ParseKeys.priceGroup;
        /**
         * Price group labels; fromStringToInt turns them into the stored group number by counting
         * dollar signs.
         */
        public static String price_ = "---";
        public static String price$ = "$";
        public static String price$$ = "$$";
        public static String price$$$ = "$$$";
        public static String price$$$$ = "$$$$";
        public static String distance = "distance";
        public static String facebook = "facebook";
        public static String active = ParseKeys.active;
        public static String inactive = ParseKeys.inactive;
        public static String NEW = ParseKeys.newCondition;
        public static String USED = ParseKeys.usedCondition;
        public static String SOLD = ParseKeys.soldStatus;
        public static String status = ParseKeys.status;
        public static String phase = ParseKeys.phase;
        public static String objectId = ParseKeys.objectId;
        public static String parseUserId = ParseKeys.parseUserId;

    }

}
