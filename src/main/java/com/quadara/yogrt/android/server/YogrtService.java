/*
 * Each method is an asynchronous retrofit call: it returns at once, and the answer or a
 * RetrofitError arrives in the Callback. Request classes own the bodies and make these calls from
 * their doRequest, as RegisterUserRequest does with registerUser, and the response types sit
 * beside the request types.
 */
package com.quadara.yogrt.android.server;

import com.quadara.yogrt.android.entity.ApplicationConfig;
import com.quadara.yogrt.android.entity.TypedMedia;
import com.quadara.yogrt.android.request.BindPhoneRequest;
import com.quadara.yogrt.android.request.BindingAccountRequest;
import com.quadara.yogrt.android.request.CheckYogrtRegisterRequest;
import com.quadara.yogrt.android.request.CoinsPayRequest;
import com.quadara.yogrt.android.request.CreateOrderRequest;
import com.quadara.yogrt.android.request.CreatePostRequest;
import com.quadara.yogrt.android.request.FacebookLoginRequest;
import com.quadara.yogrt.android.request.GetOrderDetailRequest;
import com.quadara.yogrt.android.request.GetPayHistoryRequest;
import com.quadara.yogrt.android.request.GetProductListRequest;
import com.quadara.yogrt.android.request.GetTransactionIdRequest;
import com.quadara.yogrt.android.request.GooglePayResultRequest;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.request.RegisterRequest;
import com.quadara.yogrt.android.request.RegisterUserRequest;
import com.quadara.yogrt.android.request.SMSVerificationRequest;
import com.quadara.yogrt.android.request.SdkLoginRequest;
import com.quadara.yogrt.android.request.UpdateCoinsRequest;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;
import com.quadara.yogrt.commons.http.entity.SocialLogin;
import com.quadara.yogrt.commons.http.entity.StatusResponse;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;

/**
 * The Yogrt server's REST interface (retrofit 1.x, JSON bodies; ServerManager adds the app and
 * sign-in headers). Every answer is a StatusResponse or a DataResponse of the call's data.
 */
public interface YogrtService {

    // ---- accounts

    @POST("/account/register")
    void register(@Body RegisterRequest.Request request, Callback<DataResponse<RegisterRequest.Response>> callback);

    /**
     * Logs in with an SdkLoginRequest body; loginUser and facebookLogin are the other login
     * routes.
     */
    @POST("/account/login")
    void login(@Body SdkLoginRequest.Request request, Callback<DataResponse<SdkLoginRequest.Response>> callback);

    /** authUid: the id derived for accounts of the old SDK (LoginRequest.AdaptationOldSdk), or null. */
    @POST("/account/login/user")
    void loginUser(@Header("X-abn-auth-uid") String authUid, @Body LoginRequest.Request request,
                   Callback<DataResponse<LoginRequest.Response>> callback);

    /**
     * Facebook sign-in has its own body and answer types, separate from the social check and
     * register calls below.
     */
    @POST("/account/login/facebook")
    void facebookLogin(@Body FacebookLoginRequest.Request request,
                       Callback<DataResponse<FacebookLoginRequest.Response>> callback);

    /**
     * Answers the same SocialLogin.Response as registerUser, so a checked social user and a newly
     * registered one come back in one shape.
     */
    @POST("/account/social/check")
    void checkSocialId(@Body SocialLogin.Request request, Callback<DataResponse<SocialLogin.Response>> callback);

    /**
     * RegisterUserRequest builds its AccessToken from this answer: uid, token, name, birth date,
     * gender and image URL.
     */
    @POST("/account/social/register")
    void registerUser(@Body RegisterUserRequest.Request request, Callback<DataResponse<SocialLogin.Response>> callback);

    @POST("/account/register/check")
    void checkYogrtRegister(@Body CheckYogrtRegisterRequest.Request request,
                            Callback<DataResponse<CheckYogrtRegisterRequest.Response>> callback);

    /**
     * Binding answers in the LoginRequest.Response shape, the same data that loginUser returns.
     */
    @POST("/account/bind")
    void bindingAccount(@Body BindingAccountRequest.Request request, Callback<DataResponse<LoginRequest.Response>> callback);

    /**
     * Binding a phone has its own body and answer, apart from the account binding above.
     */
    @POST("/account/bind/phone")
    void bind(@Body BindPhoneRequest.Request request, Callback<DataResponse<BindPhoneRequest.Response>> callback);

    @POST("/account/coins")
    void updateCois(@Body UpdateCoinsRequest.Request request, Callback<DataResponse<UpdateCoinsRequest.Response>> callback);

    // ---- SMS codes

    @POST("/sms/send")
    void sendSMSVerification(@Body PhoneVerification.GenerateRequest request,
                             Callback<DataResponse<PhoneVerification.GenerateResponse>> callback);

    /**
     * Verification answers a ValidateResponse, the counterpart of the GenerateResponse that
     * /sms/send returns.
     */
    @POST("/sms/verify")
    void verifySMS(@Body SMSVerificationRequest.Request request,
                   Callback<DataResponse<PhoneVerification.ValidateResponse>> callback);

    // ---- app and products

    @GET("/sdk/config")
    void getSdkConfig(Callback<DataResponse<ApplicationConfig>> callback);

    /**
     * Unlike getSdkConfig, which takes no body, the product list is requested with a body.
     */
    @POST("/product/list")
    void getProductList(@Body GetProductListRequest.Request request, Callback<DataResponse<GetProductListRequest.Response>> callback);

    // ---- orders and payments

    @POST("/order/create")
    void createProductOder(@Body CreateOrderRequest.Request request, Callback<DataResponse<CreateOrderRequest.Response>> callback);

    /**
     * Yogrt2ActivityCycle polls this for orders paid in the browser, keyed by the order id that
     * /order/create answered.
     */
    @POST("/order/detail")
    void getOrderDetail(@Body GetOrderDetailRequest.Request request, Callback<DataResponse<GetOrderDetailRequest.Response>> callback);

    /**
     * Answers a bare StatusResponse: the coin payment returns a status and no data.
     */
    @POST("/order/pay/coins")
    void payCoins(@Body CoinsPayRequest.Request request, Callback<StatusResponse> callback);

    /**
     * Takes the Google purchase's original JSON and signature with the server order id.
     * Yogrt2ActivityCycle consumes the purchase only after this succeeds.
     */
    @POST("/order/pay/google")
    void googlePayResult(@Body GooglePayResultRequest.Request request,
                         Callback<DataResponse<GooglePayResultRequest.Response>> callback);

    @POST("/pay/history")
    void getPayHistory(@Body GetPayHistoryRequest.Request request, Callback<DataResponse<GetPayHistoryRequest.Response>> callback);

    /**
     * The data of this answer is a bare String.
     */
    @POST("/pay/transaction")
    void getTransactionId(@Body GetTransactionIdRequest.Request request, Callback<DataResponse<String>> callback);

    // ---- posts

    /** A post with its media; a media part left null is not sent. */
    @Multipart
    @POST("/post/add")
    void addPost(@Part("image") TypedMedia image, @Part("video") TypedMedia video,
                 @Part("audio") TypedMedia audio, @Part("thumbnail") TypedMedia thumbnail,
                 @Part("post") CreatePostRequest.Request post, Callback<DataResponse<CreatePostRequest.Response>> callback);
}
