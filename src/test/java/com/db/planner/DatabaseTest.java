/*
 * Robolectric tests call com.db.planner.Database against a Parse server whose address must come
 * from the parse.server system property; maxRetries(0) stops failed requests from being retried.
 * Calls that take a task go through await, which builds a task with no context, runs the call and
 * idles until the post-execute callback sets a flag. Some getCity calls use an overload that
 * returns the list directly. request builds one-entry request maps, names pulls names from city or
 * plan lists, and the tests rely on cities, a user and plans seeded on the server.
 */
package com.db.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dto.planner.CityDTO;
import com.dto.planner.DayDTO;
import com.dto.planner.GPS;
import com.dto.planner.PlaceDTO;
import com.dto.planner.PlanDTO;
import com.dto.planner.StopDTO;
import com.google.gson.Gson;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;
import com.tallevik.common.asyntask.OnAsyncTaskListenerImp;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.TestSupport;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** com.db.planner.Database against the Parse backend and its seed (backend/seed/planner.json). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication())
                .applicationId("testAppId").server(System.getProperty("parse.server")).maxRetries(0).build());
    }

    @After
    public void tearDown() {
        ParseTestHelper.destroy();
    }

    /** Runs a Database call and waits for its task's result. */
    static <T> T await(Consumer<TallevikAsyncTask<T>> call) throws Exception {
        // The flag is set only from the post-execute callback, so the result read afterwards is
        // final.
        AtomicBoolean done = new AtomicBoolean();
        TallevikAsyncTask<T> task = new TallevikAsyncTask<>(null);
        task.setCallback(new OnAsyncTaskListenerImp<T>() {
            @Override
            public void onAsyncTaskPostExecute(TallevikAsyncTask<T> task) {
                done.set(true);
            }
        });
        call.accept(task);
        TestSupport.idleUntil(done::get);
        return task.getObject();
    }

    static HashMap<String, String> request(String key, String value) {
        HashMap<String, String> request = new HashMap<>();
        request.put(key, value);
        return request;
    }

    private static List<String> names(List<?> list) {
        List<String> names = new ArrayList<>();
        // Anything that is not a CityDTO is cast to PlanDTO, so only lists of those two types may
        // be passed.
        for (Object o : list) names.add(o instanceof CityDTO ? ((CityDTO) o).getName() : ((PlanDTO) o).getName());
        return names;
    }

    @Test
    public void citiesAreTheActiveOnesMostLikedFirstFoundByKeywordOrNearness() throws Exception {
        // An empty request lists every active city, most liked first: Paris, Oslo, Bergen.
        List<CityDTO> cities = await(task -> Database.getCity(new HashMap<>(), task));
        assertEquals(Arrays.asList("Paris", "Oslo", "Bergen"), names(cities));
        assertEquals(59.9139, cities.get(1).getGps().getLatitude(), 1e-6);
        assertTrue(cities.get(1).getPhotos().get(0).getUrl().startsWith("http://127.0.0.1"));

        // Keyword matching ignores case, so BERG finds Bergen; a keyword with no match gives an
        // empty list, not null.
        assertEquals(Arrays.asList("Bergen"), names(Database.getCity(request("city", "BERG"))));
        assertEquals(Collections.emptyList(), Database.getCity(request("city", "rome")));

        // The point 60.2, 5.9 lies nearer Bergen than Oslo or Paris, so Bergen is the nearest
        // city.
        HashMap<String, String> near = request("latitude", "60.2");
        near.put("longitude", "5.9");
        assertEquals("Bergen", DatabaseTest.<CityDTO>await(task -> Database.getNearestCity(near, task)).getName());
    }

    @Test
    public void aPlanRoundTripsThroughCreateUpdateAndItsQueries() throws Exception {
        // The plan's owner is the logged-in seeded user, whose objectId is later used to list that
        // owner's plans.
        ParseUser user = ParseUser.logIn("kari", "kari-pass");
        CityDTO oslo = Database.getCity(request("city", "oslo")).get(0);
        StopDTO opera = StopDTO.builder().name("Oslo Opera House").place(PlaceDTO.builder().placeOrigin("google").placeId("oslo-opera").build())
                .gps(GPS.builder().latitude(59.9075).longitude(10.7531).build()).rating("4.7").build();
        // A stop with an empty PlaceDTO and no GPS must also survive the round trip.
        StopDTO munch = StopDTO.builder().name("MUNCH").place(new PlaceDTO()).build();
        PlanDTO plan = PlanDTO.builder().name("Test trip").description("Test trip").ownerId(user.getObjectId()).cityDTO(oslo)
                .days(new ArrayList<>(Arrays.asList(DayDTO.builder().stops(new ArrayList<>(Arrays.asList(opera, munch))).build()))).build();

        // The create request carries the plan as Gson writes it (cityDTO), the stored detail as Jackson does (city).
        PlanDTO created = await(task -> Database.createPlan(request("plan", new Gson().toJson(plan)), task));
        // The created plan gets a server objectId and comes back with the same city and stops,
        // equal field by field.
        assertNotNull(created.getObjectId());
        assertEquals(oslo, created.getCityDTO());
        assertEquals(opera, created.getDays().get(0).getStops().get(0));
        // Plans travel between the screens as Serializable extras.
        assertEquals(created, SerializationUtils.roundtrip(created));

        // Renaming, adding an empty second day and swapping the first day's two stops must all
        // reach the server through updatePlan.
        created.setName("Renamed trip");
        created.getDays().add(DayDTO.builder().stops(new ArrayList<>()).build());
        Collections.swap(created.getDays().get(0).getStops(), 0, 1);
        DatabaseTest.<PlanDTO>await(task -> Database.updatePlan(created, task));

        // Read back by objectId, MUNCH now leads the first day because of the swap.
        PlanDTO read = await(task -> Database.getPlan(request("objectId", created.getObjectId()), task));
        assertEquals("Renamed trip", read.getName());
        assertEquals(2, read.getDays().size());
        assertEquals("MUNCH", read.getDays().get(0).getStops().get(0).getName());
        assertEquals(oslo, read.getCityDTO());

        // The new plan is first in the owner's list, and the owner's seeded plan is listed too.
        List<PlanDTO> mine = await(task -> Database.getPlansByOwner(request("ownerId", user.getObjectId()), task));
        assertEquals(created.getObjectId(), mine.get(0).getObjectId());
        assertTrue(names(mine).contains("Oslo in a weekend"));

        // A city's plans carry their ids, so a plan opened from that list can be saved.
        List<PlanDTO> osloPlans = await(task -> Database.getPlans(request("cityObjectId", oslo.getObjectId()), task));
        // Only the seeded plan is listed for Oslo's city id; the test plan, though set to Oslo, is
        // not among them.
        assertEquals(Arrays.asList("Oslo in a weekend"), names(osloPlans));
        assertNotNull(osloPlans.get(0).getObjectId());
        // The seeded plan's first day holds three stops.
        assertEquals(3, osloPlans.get(0).getDays().get(0).getStops().size());
        // Logs out so later tests run with no user.
        ParseUser.logOut();
    }

    @Test
    public void anUpdateThatIsNotSavedGivesNoPlan() throws Exception {
        // Updating an id that does not exist ends with a null result instead of a plan.
        assertNull(DatabaseTest.<PlanDTO>await(task -> Database.updatePlan(PlanDTO.builder().objectId("noSuchPlan").name("Lost").description("Lost").build(), task)));

        // Anyone may read this plan, nobody may write it.
        ParseObject locked = new ParseObject("Plan");
        locked.put("name", "Locked trip");
        ParseACL readOnly = new ParseACL();
        readOnly.setPublicReadAccess(true);
        locked.setACL(readOnly);
        // With public read but no write access, the server refuses the update below, and
        // updatePlan again yields null.
        locked.save();
        assertNull(DatabaseTest.<PlanDTO>await(task -> Database.updatePlan(PlanDTO.builder().objectId(locked.getObjectId()).name("Renamed").description("Renamed").build(), task)));
    }

    @Test
    public void theVersionRowIsTheOneWithExactlyThisCodeAndName() throws Exception {
        // readVersion matches the row on os, code and name, and returns its shouldUpdate value,
        // true here.
        ParseObject version = new ParseObject("Version");
        version.put("os", "android");
        version.put("code", "12");
        version.put("name", "1.2");
        version.put("shouldUpdate", true);
        version.save();
        HashMap<String, String> request = request("os", "android");
        request.put("code", "12");
        request.put("name", "1.2");
        assertTrue(DatabaseTest.<Boolean>await(task -> Database.readVersion(request, task)));
        // Code 2 matches no row, which gives false, not null; a null would fail when assertFalse
        // unboxes it.
        request.put("code", "2");
        assertFalse(DatabaseTest.<Boolean>await(task -> Database.readVersion(request, task)));
    }
}
