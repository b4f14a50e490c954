/*
 * Serializable stop in a plan, holding its place, text details, image, location and price, with
 * Lombok accessors and builder.
 */
package com.dto.planner;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class StopDTO implements Serializable {
    String itemObjectId;
    PlaceDTO place = new PlaceDTO();
    String name;
    String address;
    String description;
    String imageUrl;
    GPS gps;
    String price;
    String rating;
    String currency;

    public String getImageUrl() {
        // Each read passes the stored URL through ApiKeyFixer instead of returning it as stored.
        return ApiKeyFixer.getLatestApiKey(imageUrl);
    }
}
