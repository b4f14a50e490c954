/*
 * Serializable photo holding a URL; the getter passes the stored URL through ApiKeyFixer instead
 * of returning it raw.
 */
package com.dto.planner;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PhotoDTO implements Serializable {


    private String url;

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * The field keeps the stored URL; a null or empty URL reads back as "".
     */
    public String getUrl() {
        return ApiKeyFixer.getLatestApiKey(url);
    }

}
