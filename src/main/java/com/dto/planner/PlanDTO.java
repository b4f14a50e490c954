/*
 * Serializable plan of days, a city and an owner, whose helpers read or write through the nested
 * city and search days and stops; @JsonIgnore keeps these derived accessors out of JSON.
 */
package com.dto.planner;

import android.webkit.URLUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class PlanDTO implements Serializable {
    String objectId;
    /**
     * Only the no-argument constructor keeps this initial list; a builder call that omits days
     * leaves it null.
     */
    List<DayDTO> days = new ArrayList<>();
    String name;
    String description;
    @JsonProperty("city")
    CityDTO cityDTO = new CityDTO();
    String ownerId;

    @JsonIgnore
    public String getDefaultPhoto() {
        // Candidates go in priority order: city photos first, then one per stop in day order, so
        // any valid city photo wins.
        List<PhotoDTO> photos = new ArrayList<>();
        if (cityDTO != null && cityDTO.getPhotos() != null) {
            for(PhotoDTO photoDTO : cityDTO.getPhotos()) {
                photos.add(photoDTO);
            }
        }

        if (days != null) {
            for(DayDTO dayDTO : days) {
                if (dayDTO.getStops() != null) {
                    for (StopDTO stopDTO : dayDTO.getStops()) {
                        // Stop images are wrapped as PhotoDTOs so a single loop tests both
                        // sources.
                        photos.add(PhotoDTO.builder().url(stopDTO.getImageUrl()).build());
                    }
                }
            }
        }

        for (PhotoDTO photoDTO : photos) {
            String url = photoDTO.getUrl();
            // The first URL that URLUtil accepts is returned; with none, the result is the empty
            // string.
            if (URLUtil.isValidUrl(url)) return url;
        }

        return StringUtils.EMPTY;
    }

    @JsonIgnore
    public boolean isStopExist(String stopName) {
        // Returns true once any day reports the name, and false for an empty list.
        for (DayDTO dayDTO : days) {
            if (dayDTO.isStopExist(stopName)) return true;
        }

        return false;
    }

    @JsonIgnore
    public String getCityName() {
        CityDTO cityDTO = getCityDTO();
        return cityDTO != null ? cityDTO.getName() : "";
    }

    @JsonIgnore
    public void setCityName(String cityName) {
        if (cityDTO == null) cityDTO = CityDTO.builder().name(cityName).build();
        else cityDTO.setName(cityName);
    }

    @JsonIgnore
    public String getCountryName() {
        CityDTO cityDTO = getCityDTO();
        return cityDTO != null ? cityDTO.getCountry() : "";
    }

    @JsonIgnore
    public void setCountryName(String countryName) {
        if (cityDTO == null) cityDTO = CityDTO.builder().country(countryName).build();
        else cityDTO.setCountry(countryName);
    }

    @JsonIgnore
    public GPS getCityGps() {
        // The 0.0, 0.0 fallback applies only when city is null; a city without gps yields null.
        return cityDTO == null ? new GPS(0.0, 0.0) : cityDTO.getGps();
    }
}
