package com.quadara.yogrt.commons.http.entity;

import lombok.Data;

/**
 * The answer every Yogrt server call gives: code 0 for success, otherwise a server code
 * (request.YogrtEventCode).
 */
@Data
public class StatusResponse {
    private int code;
}
