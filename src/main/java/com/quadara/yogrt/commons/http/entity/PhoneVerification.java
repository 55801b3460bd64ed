package com.quadara.yogrt.commons.http.entity;

import lombok.Data;

/**
 * SMS verification: GenerateRequest asks the server to text a code to a phone and
 * GenerateResponse names the reference of that code; a later call sends the reference with the
 * code the user typed.
 */
public class PhoneVerification {
    @Data
    public static class GenerateRequest {
        private String countryCode;
        private String phoneNumber;
    }

    @Data
    public static class GenerateResponse {
        private String referenceCode;
    }

    /**
     * The data of a successful check; its code says all.
     */
    @Data
    public static class ValidateResponse {
    }
}
