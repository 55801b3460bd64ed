/*
 * Publishes a post with attached media. setData builds a Request from the text and the last known
 * location, shared to NEARBY with type 0. doRequest uploads the TypedMedia through addPost,
 * leaving three further arguments null. It stores the response, then signals success or
 * failure(code) depending on whether response() accepts it.
 */
package com.quadara.yogrt.android.request;

import android.content.Context;
import android.location.Location;

import com.quadara.yogrt.android.entity.TypedMedia;
import com.quadara.yogrt.android.utils.LocationUtil;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.Callback;
import retrofit.RetrofitError;

public class CreatePostRequest extends BaseRequest {
    /**
     * Audience of a post. setData always picks NEARBY.
     */
    public enum ShareType {
        NEARBY,
        FOLLOWERS;

    }

    public static class Response {
        public long id;
        public long created_time;
    }

    public static class Request {
        public int type;
        public double latitude;
        public double longitude;
        public String content;
        public ShareType shareTo;

    }

    private TypedMedia typedMedia;
    private Request request;
    private Context mContext;

    public void setData(Context context, String content, TypedMedia typedMedia) {
        this.typedMedia = typedMedia;
        mContext = context;
        request = new Request();
        request.content = content;
        // With no last location, latitude and longitude keep their default of 0.0, and the post is
        // sent with those coordinates.
        Location location = LocationUtil.getInstance().getLastLocation();
        if(location != null) {
            request.latitude = location.getLatitude();
            request.longitude = location.getLongitude();
        }
        request.shareTo = ShareType.NEARBY;
        request.type = 0;
    }


    @Override
    protected void doRequest() {
        // Sends the media and the Request in one call. setData must have run first, or both fields
        // are null.
        mService.addPost(typedMedia, null, null, null, request, new retrofit.Callback<DataResponse<Response>>() {
            @Override
            public void success(DataResponse<Response> mResponse, retrofit.client.Response response) {
                CreatePostRequest.this.mResponse = mResponse;
                if (response(mResponse)) {
                    CreatePostRequest.this.success();
                } else {
                    CreatePostRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                CreatePostRequest.this.failure(code);
            }
        });

    }

}
