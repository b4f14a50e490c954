package com.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * The share server's answer: the id of the app link it stored.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudModuleDtoResponse {
    String id;
}
