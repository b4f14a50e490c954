package util;

import com.dto.planner.GPS;
import com.dto.planner.ItemDTO;
import com.tallevik.mobile.connector.google.place.data.result.Geometry;
import com.tallevik.mobile.connector.google.place.data.result.Location;
import com.tallevik.mobile.connector.google.place.data.result.Photo;
import com.tallevik.mobile.connector.google.place.data.result.Result;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectUtil {
    /** Stands in for a missing photo; the map shows the category's icon for it. */
    private static final String NO_IMAGE = "no_image";

    /**
     * The app's own places (hotels) as place results of that origin, so the map shows them beside
     * the Places ones. The first photo's address stands as the photo reference.
     */
    public static List<Result> buildObjects(List<ItemDTO> items, String language, String origin) {
        List<Result> results = new ArrayList<>();
        for (ItemDTO item : items) {
            Result result = new Result();
            result.setId(item.getObjectId());
            result.setName(item.getName());
            result.setVicinity(item.getAddress());
            GPS gps = item.getGps();
            if (gps != null) {
                result.setGeometry(new Geometry(new Location(gps.getLatitude(), gps.getLongitude())));
            }
            if (item.getPlace() != null) {
                result.setPlace_id(item.getPlace().getPlaceId());
            }
            result.setPlace_origin(origin);
            String photo = item.getDefaultPhoto();
            result.setUrl(photo);
            result.setPhotos(Collections.singletonList(new Photo("0", "0", StringUtils.isBlank(photo) ? NO_IMAGE : photo)));
            result.setDescription(item.getDescription(language));
            result.setRating(String.valueOf(item.getRating()));
            result.setPrice_level(String.valueOf(item.getMinrate()));
            result.setCurrency(item.getCurrency());
            results.add(result);
        }
        return results;
    }
}
