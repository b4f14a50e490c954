package com.dto.planner;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
@Builder
public class ItemDTO implements Serializable {
    String objectId;
    String name = "";
    String address;
    Double minrate = 0d;
    Double maxrate = 0d;
    Double rating;
    String currency;
    GPS gps;
    PlaceDTO place;
    List<PhotoDTO> photos;
    String description;
    String keywords;

    /**
     * The description field holds a JSON array such as [{"d":"text","l":"en"}]. This returns the
     * first entry whose language matches ignoring case, and "" if there is no match, no description
     * or the JSON cannot be parsed.
     */
    public String getDescription(String language) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            Description[] descriptions = objectMapper.readValue(description, Description[].class);
            for (Description d : descriptions) {
                if (StringUtils.equalsIgnoreCase(d.language, language)) {
                    return d.description;
                }
            }
            return "";
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * A null or empty photos list, or a failing getUrl, yields "".
     */
    public String getDefaultPhoto() {
        try {
            return photos.get(0).getUrl();
        } catch (Throwable e) {
            return "";
        }
    }

}
