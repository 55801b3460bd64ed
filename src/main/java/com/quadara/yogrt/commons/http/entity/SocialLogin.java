package com.quadara.yogrt.commons.http.entity;

import com.quadara.yogrt.commons.constant.Gender;

import lombok.Data;

/**
 * Login with a social network account: the account's id there and the token it gave.
 */
public class SocialLogin {
    @Data
    public static class Request {
        private String socialUid;
        private String socialToken;
    }

    @Data
    public static class Response {
        private String uid;
        private String token;
        private String name;
        private Gender gender;
        private String birthDate;
        private String imgUrl;
    }
}
