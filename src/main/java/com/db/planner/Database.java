/*
 * Wraps the Parse backend for the planner app: each public method builds a ParseQuery or
 * ParseObject from a string-keyed request map, runs it, and turns the rows into CityDTO, ItemDTO
 * or PlanDTO objects. Most methods work in the background and report back through a
 * TallevikAsyncTask, storing the result with setObject before running the task. getCity(Map) and
 * getHotel instead block the caller and return lists. Request keys come from WithinApp, and class
 * and column names from WithinDatabase, whose constants are statically imported, so unqualified
 * names such as city or gps mean database columns. Plans keep a few plain columns plus a detail
 * JSON column written and read with Jackson, while plan and place text is parsed with Gson.
 */
package com.db.planner;

import android.support.annotation.NonNull;
import android.util.Log;

import com.jalvibex.library.Jalvibex;
import com.dto.planner.CityDTO;
import com.dto.planner.GPS;
import com.dto.planner.ItemDTO;
import com.dto.planner.PhotoDTO;
import com.dto.planner.PlaceDTO;
import com.dto.planner.PlanDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.tallevik.common.asyntask.TallevikAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import static com.db.planner.Database.WithinDatabase.*;

public class Database {

    /**
     * Asks whether the installed build must update, using the Version row whose os, code and name
     * match the request. For os "android", code "12" and name "1.2", a matching row with
     * shouldUpdate true yields true. No match, an error or a missing flag all yield false, so the
     * task always receives a Boolean before executeIfNotCancelled.
     */
    public static void readVersion(final Map<String, String> request, final TallevikAsyncTask<Boolean> task) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(WithinDatabase.VERSION_CLASSNAME);

        query.whereEqualTo(os, request.get(WithinApp.os));
        query.whereEqualTo(version_code, request.get(WithinApp.version_code));
        query.whereEqualTo(version_name, request.get(WithinApp.version_name));
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null && parseObject != null) {
                    task.setObject(parseObject.getBoolean("shouldUpdate"));
                } else {
                    task.setObject(false);
                }
                task.executeIfNotCancelled();
            }
        });
    }

    /**
     * Copies one City row into a CityDTO. Each stored ParseFile becomes a PhotoDTO holding only
     * its URL, and the gps geopoint is split into latitude and longitude. The row must carry both
     * the photos list and the gps point, because neither is checked for null here.
     */
    private static CityDTO toCityDTO(ParseObject city) {
        List<PhotoDTO> photos = new ArrayList<PhotoDTO>();
        for (ParseFile photoFile : city.<ParseFile>getList(WithinDatabase.photos)) {
            photos.add(PhotoDTO.builder().url(photoFile.getUrl()).build());
        }
        ParseGeoPoint parseGeoPoint = city.getParseGeoPoint(gps);

        return CityDTO.builder()
                .objectId(city.getObjectId())
                .name(city.getString(WithinDatabase.name))
                .country(city.getString(country))
                .location(city.getString(location))
                .likes(city.getInt(likes))
                .gps(GPS.builder()
                        .latitude(parseGeoPoint.getLatitude())
                        .longitude(parseGeoPoint.getLongitude())
                        .build())
                .photos(photos)
                .build();
    }

    /**
     * Finds the single city closest to a point. latitude and longitude arrive as decimal strings
     * such as "59.91" and "10.75". A missing or non-numeric value makes Double.parseDouble throw
     * before any query runs.
     */
    public static void getNearestCity(final Map<String, String> request, final TallevikAsyncTask<CityDTO> task) {
        final double latitude = Double.parseDouble(request.get(WithinApp.latitude));
        final double longitude = Double.parseDouble(request.get(WithinApp.longitude));
        ParseGeoPoint nearest = new ParseGeoPoint(latitude, longitude);

        ParseQuery<ParseObject> query = ParseQuery.getQuery(CITY_CLASSNAME);
        // whereNear sorts results by distance from the point, so the first row fetched is the
        // nearest city.
        query.whereNear(gps, nearest);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject city, ParseException e) {
                // On failure no object is set, but the task below is still run.
                if (e == null) {
                    CityDTO cityDTO = toCityDTO(city);
                    task.setObject(cityDTO);
                }
                task.execute();
            }
        });
    }

    /**
     * Blocking city search; find() runs the query on the calling thread. The text is lower-cased,
     * so "Paris" becomes "paris" and matches a keywords value such as "paris france". The most
     * liked city comes first, e.g. 120 likes before 80. Any ParseException gives an empty list
     * instead of propagating.
     */
    public static List<CityDTO> getCity(Map<String, String> request) {
        List<CityDTO> cities;

        ParseQuery<ParseObject> query = ParseQuery.getQuery(CITY_CLASSNAME);
        query.whereContains(keywords, StringUtils.lowerCase(request.get(WithinApp.city)));
        query.orderByDescending(likes);
        try {
            cities = new ArrayList<CityDTO>();
            List<ParseObject> parseCities = query.find();

            for (ParseObject parseCity : parseCities) {
                cities.add(toCityDTO(parseCity));
            }
        } catch (ParseException e) {
            // Collections.emptyList is immutable, so callers must not add to the list returned on
            // failure.
            cities = Collections.emptyList();
        }

        return cities;
    }

    /**
     * Loads every active city, most liked first; the request map is not read. The task runs only
     * when the query succeeds and the task has not been cancelled, so on failure the caller gets
     * no callback.
     */
    public static void getCity(Map<String, String> request, final TallevikAsyncTask<List<CityDTO>> task) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CITY_CLASSNAME);
        query.orderByDescending(likes);
        query.whereEqualTo(status, active);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> cities, ParseException e) {
                if (e == null) {
                    task.setObject(toCityDTOs(cities));
                    if (!task.isCancelled()) {
                        task.execute();
                    }
                }
            }

            // Converts each row with toCityDTO, keeping the query's ordering by likes.
            private List<CityDTO> toCityDTOs(List<ParseObject> cities) {
                List<CityDTO> cityDTOs = new ArrayList<CityDTO>();
                for (ParseObject city : cities) {
                    cityDTOs.add(toCityDTO(city));
                }
                return cityDTOs;
            }
        });
    }

    /**
     * Lists City rows whose city column equals the request's city value exactly, with no
     * lower-casing unlike the keyword search. The task then runs under the same
     * success-and-not-cancelled rule as getCity.
     */
    public static void getCityObjectId(Map<String, String> request, final TallevikAsyncTask<List<CityDTO>> task) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CITY_CLASSNAME);
        query.whereEqualTo(city, request.get(WithinApp.city));

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> cities, ParseException e) {
                if (e == null) {
                    task.setObject(toCityDTOs(cities));
                    if (!task.isCancelled()) {
                        task.execute();
                    }
                }
            }

            private List<CityDTO> toCityDTOs(List<ParseObject> cities) {
                List<CityDTO> cityDTOs = new ArrayList<CityDTO>();
                for (ParseObject city : cities) {
                    cityDTOs.add(toCityDTO(city));
                }
                return cityDTOs;
            }
        });
    }

    /**
     * Only a type of "hotels" loads an item, compared ignoring case so "Hotels" also qualifies.
     * Any other type runs the task at once without setting an object.
     */
    public static void getShareData(Map<String, String> request, final TallevikAsyncTask<ItemDTO> task) {
        if (StringUtils.equalsIgnoreCase(request.get(WithinApp.type), hotels)){
            fetchHotelShare(request, task);
        } else {
            task.execute();
        }
    }

    /**
     * Fetches one Item by the request's objectId. whereMatches treats the value as a
     * regular-expression pattern on the column, and the first match is taken. The task is run only
     * on success.
     */
    private static void fetchHotelShare(Map<String, String> request, final TallevikAsyncTask<ItemDTO> task) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ITEM_CLASSNAME);
        query.whereMatches(objectId, request.get(WithinApp.objectId));

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    ItemDTO itemDTO = toItemDTO(parseObject);
                    task.setObject(itemDTO);
                    task.execute();
                }
            }

        });
    }


    /**
     * Synchronous variant of getHotels: blocks the calling thread. Distance is in kilometres, so
     * "5" keeps hotels within 5 km of the point, highest rated first; a "city" text keeps those
     * whose keywords hold it, in lower case like the city search.
     */
    public static List<ItemDTO> getHotel(Map<String, String> request) {
        List<ItemDTO> items;

        // Starts from the shared geo, rate and rating filters, then narrows by keyword only when a
        // city is given.
        ParseQuery<ParseObject> query = buildHotelQuery(request);
        if (request.get(WithinApp.city) != null) {
            query.whereContains(keywords, StringUtils.lowerCase(request.get(WithinApp.city)));
        }
        try {
            items = new ArrayList<ItemDTO>();
            List<ParseObject> parseItems = query.find();

            for (ParseObject parseItem : parseItems) {
                items.add(toItemDTO(parseItem));
            }
        } catch (ParseException e) {
            items = Collections.emptyList();
        }

        return items;
    }

    /**
     * Background form of getHotel with only the geo, rate and rating filters. Results reach the
     * task through toItemDTOs and executeIfNotCancelled; on an error the task is not run.
     */
    public static void getHotels(Map<String, String> request, final TallevikAsyncTask<List<ItemDTO>> task) {
        ParseQuery<ParseObject> query = buildHotelQuery(request);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                if (e == null) {
                    task.setObject(Database.toItemDTOs(items));
                    task.executeIfNotCancelled();
                }
            }
        });
    }

    /**
     * Builds the Item query shared by getHotel and getHotels. For latitude "48.85", longitude
     * "2.35" and distance "5", it keeps items whose gps lies within 5 km of that point. All three
     * values must be present and numeric, or parsing throws.
     */
    @NonNull
    private static ParseQuery<ParseObject> buildHotelQuery(Map<String, String> request) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ITEM_CLASSNAME);

        final double latitude = Double.parseDouble(request.get(WithinApp.latitude));
        final double longitude = Double.parseDouble(request.get(WithinApp.longitude));
        final double distance = Double.parseDouble(request.get(WithinApp.distance));
        query.whereWithinKilometers(gps, new ParseGeoPoint(latitude, longitude), distance);
        // Only items with a minrate above 0 pass, so an item at 0 is dropped and one at 45.5 is
        // kept.
        query.whereGreaterThan(minrate, 0);
        // Rating is the only sort key, so inside the radius a 4.8 item comes before a 4.1 one
        // whatever their distances.
        query.orderByDescending(rating);
        return query;
    }

    /**
     * Converts rows in order, keeping the query's rating ordering.
     */
    private static List<ItemDTO> toItemDTOs(List<ParseObject> items) {
        List<ItemDTO> itemDTOs = new ArrayList<ItemDTO>();
        for (ParseObject item : items) {
            itemDTOs.add(toItemDTO(item));
        }
        return itemDTOs;
    }

    /**
     * Copies an Item row into an ItemDTO. Besides the plain columns, photos become URL-only
     * PhotoDTOs and the gps point is split into latitude and longitude. The place column holds
     * JSON text that Gson turns into a PlaceDTO.
     */
    private static ItemDTO toItemDTO(ParseObject parseItem) {
        List<PhotoDTO> photos = new ArrayList<PhotoDTO>();
        for (ParseFile photoFile : parseItem.<ParseFile>getList(WithinDatabase.photos)) {
            photos.add(PhotoDTO.builder().url(photoFile.getUrl()).build());
        }

        final PlaceDTO place = toPlaceDTO(parseItem);
        final ParseGeoPoint parseGeoPoint = parseItem.getParseGeoPoint(gps);

        return ItemDTO.builder()
                .objectId(parseItem.getObjectId())
                .name(parseItem.getString(name))
                .description(parseItem.getString(description))
                .address(parseItem.getString(address))
                .minrate(parseItem.getDouble(minrate))
                .rating(parseItem.getDouble(rating))
                .currency(parseItem.getString(currency))
                .gps(GPS.builder()
                        .latitude(parseGeoPoint.getLatitude())
                        .longitude(parseGeoPoint.getLongitude())
                        .build())
                .place(place)
                .photos(photos)
                .build();
    }

    /**
     * Lists one owner's plans, most recently updated first, converting each with toPlanDTO. The
     * task runs only on success and when it has not been cancelled.
     */
    public static void getPlansByOwner(Map<String, String> request, final TallevikAsyncTask<List<PlanDTO>> task) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(PLAN_CLASSNAME);
        query.whereEqualTo(ownerId, request.get(WithinApp.ownerId));
        query.orderByDescending(updatedAt);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> plans, ParseException e) {
                if (e == null) {
                    task.setObject(toPlanDTOs(plans));
                    task.executeIfNotCancelled();
                }
            }

            private List<PlanDTO> toPlanDTOs(List<ParseObject> plans) {
                List<PlanDTO> planDTOs = new ArrayList<PlanDTO>();
                for (ParseObject plan : plans) {
                    planDTOs.add(toPlanDTO(plan));
                }

                return planDTOs;
            }
        });
    }


    /**
     * Active plans of one city.
     */
    public static void getPlans(Map<String, String> request, final TallevikAsyncTask<List<PlanDTO>> task) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(PLAN_CLASSNAME);
        // cityObjectId and status are both equality filters, so only plans whose status is exactly
        // "active" are returned.
        query.whereEqualTo(cityObjectId, request.get(WithinApp.cityObjectId));
        query.whereEqualTo(status, active);

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> plans, ParseException e) {
                if (e == null) {
                    task.setObject(toPlanDTOs(plans));
                    task.executeIfNotCancelled();
                }
            }

            private List<PlanDTO> toPlanDTOs(List<ParseObject> plans) {
                List<PlanDTO> planDTOs = new ArrayList<PlanDTO>();
                for (ParseObject plan : plans) {
                    // Same conversion as toPlanDTO: the detail JSON gives the base object, then
                    // the row's id, name and description columns overwrite it.
                    PlanDTO planDTO = parsePlanDetail(plan);
                    planDTO.setObjectId(plan.getObjectId());
                    planDTO.setName(plan.getString(name));
                    planDTO.setDescription(plan.getString(description));
                    planDTOs.add(planDTO);
                }

                return planDTOs;
            }
        });
    }

    /**
     * Builds the full PlanDTO for one Plan row. The detail JSON is parsed first, then objectId,
     * name and description are set from the row itself. These columns therefore win over any
     * values stored inside detail.
     */
    @NonNull
    private static PlanDTO toPlanDTO(ParseObject plan) {
        PlanDTO planDTO = parsePlanDetail(plan);
        planDTO.setObjectId(plan.getObjectId());
        planDTO.setName(plan.getString(name));
        planDTO.setDescription(plan.getString(description));
        return planDTO;
    }

    /**
     * Reads the detail column into a PlanDTO with Jackson. A missing detail, or JSON that Jackson
     * cannot map, yields an empty builder-made PlanDTO instead. The failure is logged and passed
     * to Jalvibex.logException, so callers get an object even when detail is unusable.
     */
    private static PlanDTO parsePlanDetail(ParseObject plan) {
        try {
            JSONObject planDetail = plan.getJSONObject(detail);
            if (planDetail != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                return objectMapper.readValue(planDetail.toString(), PlanDTO.class);
            }
        } catch (Exception e) {
            Log.d("database", e.getMessage());
            Jalvibex.logException(e);
        }
        return PlanDTO.builder().build();
    }

    /**
     * Parses the plan JSON sent in a request with Gson; the anonymous TypeToken subclass supplies
     * the PlanDTO type.
     */
    private static PlanDTO jsonToPlanDTO(String json){
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<PlanDTO>() {}.getType());
    }

    private static String planToJson(PlanDTO planDTO){
        Gson gson = new Gson();
        return gson.toJson(planDTO, PlanDTO.class);
    }

    /**
     * Parses the place column's JSON text into a PlaceDTO with Gson.
     */
    private static PlaceDTO jsonToPlaceDTO(String json){
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<PlaceDTO>() {}.getType());
    }

    @NonNull
    private static PlaceDTO toPlaceDTO(ParseObject parseItem) {
        return jsonToPlaceDTO(parseItem.getString(place));
    }

    /**
     * Creates a Plan row from the request's plan JSON, which is read with Gson. The plan's name,
     * description and ownerId, and its city's objectId and name, are copied into plain columns so
     * getPlans and getPlansByOwner can filter on them; getCityDTO must not be null. The whole DTO
     * is also stored as the detail JSON via Jackson.
     */
    public static void createPlan(final Map<String, String> request, final TallevikAsyncTask<PlanDTO> task) {
        final ParseObject parsePlan = new ParseObject(PLAN_CLASSNAME);
        PlanDTO planDTO = jsonToPlanDTO(request.get(WithinApp.plan));
        parsePlan.put(name, planDTO.getName());
        parsePlan.put(cityObjectId, planDTO.getCityDTO().getObjectId());
        parsePlan.put(city, planDTO.getCityDTO().getName());
        parsePlan.put(description, planDTO.getDescription());
        parsePlan.put(ownerId, planDTO.getOwnerId());

        parsePlan.put(detail, planToJsonObject(planDTO));

        // After a successful save the row holds its server-assigned objectId, so toPlanDTO returns
        // the plan with its new id. On failure the task is not run.
        parsePlan.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    task.setObject(toPlanDTO(parsePlan));
                    task.execute();
                }
            }
        });
    }

    /**
     * Serialises the plan with Jackson, the same library parsePlanDetail uses to read detail, so
     * written and read fields map the same way.
     */
    private static String writePlanJson(PlanDTO planDTO) {
        String json = "";
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            json = objectMapper.writeValueAsString(planDTO);
        } catch (JsonProcessingException e) {
        }
        return json;
    }

    /**
     * Wraps the Jackson output in an org.json JSONObject, the type stored in the detail column.
     * When the text cannot be parsed as JSON, an empty JSONObject is stored instead.
     */
    @NonNull
    private static JSONObject planToJsonObject(PlanDTO planDTO) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(writePlanJson(planDTO));
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Rewrites only name, description and detail; city, cityObjectId and ownerId columns keep
     * their saved values. A failed lookup or save runs the task with no object.
     */
    public static void updatePlan(final PlanDTO planDTO, final TallevikAsyncTask<PlanDTO> task) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(PLAN_CLASSNAME);
        query.whereEqualTo(objectId, planDTO.getObjectId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final  ParseObject parseObject, ParseException e) {
                if (e != null) {
                    task.execute();
                    return;
                }
                // planToJsonObject stores the whole DTO, so a changed city inside planDTO reaches
                // the detail JSON but not the city or cityObjectId columns.
                parseObject.put(name, planDTO.getName());
                parseObject.put(description, planDTO.getDescription());
                parseObject.put(detail, planToJsonObject(planDTO));
                parseObject.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The result is built from the saved object, once the server has
                        // confirmed the values just put.
                        if (e == null) {
                            task.setObject(toPlanDTO(parseObject));
                        }
                        task.execute();
                    }
                });
            }
        });
    }

    /**
     * Deletes the plan with the request's objectId. deleteEventually lets the Parse SDK hold the
     * delete until it can reach the server. The task receives true only when that callback reports
     * no error, and false when the lookup or the delete fails; it is run in both paths once a
     * result is known.
     */
    public static void deletePlan(Map<String, String> request, final TallevikAsyncTask<Boolean> task) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(PLAN_CLASSNAME);
        query.whereEqualTo(objectId, request.get(WithinApp.objectId));
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject parseObject, ParseException e) {
                if (e == null) {
                    parseObject.deleteEventually(new DeleteCallback() {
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
     * Loads one plan by objectId and converts it with toPlanDTO. When the lookup fails, including
     * when no row matches, the task is not run.
     */
    public static void getPlan(Map<String, String> request, final TallevikAsyncTask<PlanDTO> task) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(PLAN_CLASSNAME);
        query.whereEqualTo(objectId, request.get(WithinApp.objectId));
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    PlanDTO planDTO = toPlanDTO(parseObject);
                    task.setObject(planDTO);
                    task.execute();
                }
            }
        });
    }

    /**
     * String keys for the request maps passed into Database's methods, plus other app-level keys.
     * Database names them with the WithinApp prefix.
     */
    public static class WithinApp {
        public static final String intentType = "INTENT_TYPE";
        public static final String shareFacebook = "SHARE_FACEBOOK";
        public static final String isLoadFromAppLink = "isLoadFromAppLink";

        public static final String os = "os";
        public static final String version_code = "code";
        public static final String version_name = "name";
        public static final String android = "android";

        public static final String city = "city";
        public static final String longitude = "longitude";
        public static final String latitude = "latitude";
        public static final String type = "type";
        public static final String google = "google";
        public static final String tallevik = "tallevik";
        public static final String objectId = "objectId";
        public static final String distance = "distance";
        public static final String gps = "gps";
        public static final String hotels = "hotels";

        public static final String ownerId = "ownerId";
        public static final String plan = "plan";
        public static final String day = "day";
        public static final String stop = "stop";
        public static final String position = "position";
        public static final String detail = "detail";

        public static final String editable = "editable";
        public static final String origin = "origin";

        public static final String cityObjectId = "cityObjectId";
    }

    /**
     * Parse class and column names. They are statically imported at the top, so unqualified names
     * in Database resolve here.
     */
    public static class WithinDatabase {
        public static final String photos = "photos";
        public static final String location = "location";
        public static final String likes = "likes";
        public static final String keywords = "keywords";
        public static final String country = "country";
        public static final String name = "name";
        public static final String status = "status";
        /**
         * active is a value of the status column, not a column name; getCity and getPlans filter
         * on it.
         */
        public static final String active = "active";
        public static final String city = "city";
        public static final String cityObjectId = "cityObjectId";

        public static final String hotels = "hotels";
        public static final String type = "type";
        public static final String distance = "distance";
        public static final String os = "os";

        public static final String rating = "rating";
        public static final String minrate = "minrate";
        public static final String address = "address";
        public static final String currency = "currency";
        public static final String gps = "gps";
        public static final String description = "description";
        public static final String place = "place";

        public static final String updatedAt = "updatedAt";
        public static final String objectId = "objectId";

        public static final String ownerId = "ownerId";
        public static final String plan = "plan";
        public static final String day = "day";
        public static final String stop = "stop";
        public static final String detail = "detail";

        public static final String latitude = "latitude";
        public static final String longitude = "longitude";

        /**
         * Class names passed to ParseQuery.getQuery and to the ParseObject constructor.
         */
        public static final String CITY_CLASSNAME = "City";
        public static final String PLAN_CLASSNAME = "Plan";
        public static final String ITEM_CLASSNAME = "Item";
        public static final String version_code = "code";
        public static final String version_name = "name";
        /**
         * Private, yet readVersion can use it because a nested class's private members are visible
         * to its enclosing class.
         */
        private static final String VERSION_CLASSNAME = "Version";
    }
}
