package com.dto;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A photo of an item. url is the stored file's URL (null for a photo not uploaded yet); photo_url
 * is where the photo is read from: the file URL, or a local path for a photo still to upload.
 */
@Data
@NoArgsConstructor
public class PhotoDTO implements Serializable {
    String item_id;
    String photo_id;
    String photo_url;
    String url;
    @JsonIgnore
    transient Uri uri;
    String state;

    public PhotoDTO(Uri uri, String url, String state) {
        this.uri = uri;
        // a photo added on the device ("ADD") has no file URL yet, only its local path
        this.url = "ADD".equals(state) ? null : url;
        this.photo_url = url;
        this.state = state;
    }
}
