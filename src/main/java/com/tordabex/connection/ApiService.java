/*
 * Declares the three request shapes the connector is reached with: a GET with the parameters in
 * the query, a form POST with some parameters in the query and the rest in the body, and a
 * multipart POST carrying files. Each returns the raw body, so parsing is left to the caller.
 */
package com.tordabex.connection;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * The connector's endpoint for Retrofit. service is the path of the script without the leading
 * slash, e.g. "index.php".
 */
public interface ApiService {

    /**
     * encoded = true keeps slashes in service as they are, so a path such as "dir/index.php" is
     * not escaped.
     */
    @GET("{service}")
    Call<ResponseBody> get(@Path(value = "service", encoded = true) String service,
                           @QueryMap Map<String, String> params);

    /**
     * urlParams go in the query string, params in the form-encoded body.
     */
    @FormUrlEncoded
    @POST("{service}")
    Call<ResponseBody> post(@Path(value = "service", encoded = true) String service,
                            @QueryMap Map<String, String> urlParams,
                            @FieldMap Map<String, String> params);

    /**
     * Parameters ride in the query; each file is one part of the multipart body.
     */
    @Multipart
    @POST("{service}")
    Call<ResponseBody> upload(@Path(value = "service", encoded = true) String service,
                              @QueryMap Map<String, String> params,
                              @Part MultipartBody.Part... files);
}
