package com.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * The owner of an item. ownerId is the id within ownerOrigin ("facebook" or "parse"); parseUserId
 * is the owner's _User objectId.
 */
@Data
public class OwnerDTO implements Serializable {
    String ownerOrigin;
    String ownerId;
    String ownerPhoneNumber;
    String ownerName;
    String parseUserId;
}
