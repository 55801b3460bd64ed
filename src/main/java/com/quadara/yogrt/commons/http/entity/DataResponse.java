package com.quadara.yogrt.commons.http.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A StatusResponse that carries the call's data (null when the code is not 0).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataResponse<T> extends StatusResponse {
    private T data;
}
