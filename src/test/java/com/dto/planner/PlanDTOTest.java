/*
 * Robolectric tests of plain planner DTO rules: finding and removing stops by name regardless of
 * case, choosing a plan's default photo, replacing the key in a URL through ApiKeyFixer, and an
 * item's default description. stop and day build the fixtures.
 */
package com.dto.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlanDTOTest {

    private static StopDTO stop(String name, String imageUrl) {
        StopDTO stop = new StopDTO();
        stop.setName(name);
        stop.setImageUrl(imageUrl);
        return stop;
    }

    private static DayDTO day(StopDTO... stops) {
        // Arrays.asList is fixed-size, so the stops are copied into an ArrayList that removeStop
        // can change.
        return DayDTO.builder().stops(new ArrayList<>(Arrays.asList(stops))).build();
    }

    @Test
    public void stopsAreFoundInAnyDayIgnoringCase() {
        // A new PlanDTO starts with a days list that can be added to and a non-null cityDTO, as
        // the calls below rely on.
        PlanDTO plan = new PlanDTO();
        plan.getDays().add(day(stop("Museum", null)));
        plan.getDays().add(day(stop("Harbour", null)));

        assertTrue(plan.isStopExist("harbour"));
        assertFalse(plan.isStopExist("Castle"));
    }

    @Test
    public void removeStopRemovesEveryMatch() {
        DayDTO day = day(stop("Museum", null), stop("Park", null), stop("MUSEUM", null));

        // Museum and MUSEUM both go, leaving Park.
        day.removeStop("museum");

        assertEquals(1, day.getStops().size());
        assertEquals("Park", day.getStops().get(0).getName());
    }

    @Test
    public void defaultPhotoPrefersCityPhotosThenTheFirstValidStopImage() {
        PlanDTO plan = new PlanDTO();
        // "not a url" is skipped as invalid, so Park's image is chosen until the city has photos
        // of its own.
        plan.getDays().add(day(stop("Museum", "not a url"), stop("Park", "http://127.0.0.1/park.png")));
        assertEquals("http://127.0.0.1/park.png", plan.getDefaultPhoto());

        plan.getCityDTO().setPhotos(new ArrayList<>(Arrays.asList(
                PhotoDTO.builder().url("http://127.0.0.1/city.png").build())));
        assertEquals("http://127.0.0.1/city.png", plan.getDefaultPhoto());
    }

    @Test
    public void apiKeyIsReplacedUpToItsOwnAmpersand() {
        // Only the key's value, up to its own ampersand, is replaced, keeping b and c; a URL with
        // no key is unchanged, and null gives an empty string.
        assertEquals("http://h/p?key=YOUR_API_KEY&b=2&c=3",
                ApiKeyFixer.getLatestApiKey("http://h/p?key=old&b=2&c=3"));
        assertEquals("http://h/p?q=1", ApiKeyFixer.getLatestApiKey("http://h/p?q=1"));
        assertEquals("", ApiKeyFixer.getLatestApiKey(null));
    }

    @Test
    public void anItemWithNoDescriptionHasAnEmptyOne() {
        assertEquals("", ItemDTO.builder().build().getDescription("en"));
    }
}
