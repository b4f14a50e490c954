package com.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A category as stored in the Category row's "categories" array and in the local store.
 * category_id is the category's path ("/" is the root); pid is the path of its parent.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CategoryDTO implements Serializable {
    String pid;
    String category;
    String category_id;
    String categoryIcon;
}
