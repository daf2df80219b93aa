/*
 * Rewrites each outgoing OkHttp request before it is sent. A request marked with a Resource header
 * loses only that header. Any other request gets the current salt and user_id from UserInfoManager
 * appended as query parameters. The response is then fully buffered and returned.
 */
package com.we.cjwords.base;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.we.cjwords.user.UserInfoManager;

import java.io.IOException;

public class AuthInterceptor implements Interceptor {
	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException {
		Request request = chain.request();

		HttpUrl.Builder urlBuilder = request.url().newBuilder()
				.scheme(request.url().scheme()).host(request.url().host());

		Request.Builder requestBuilder = request.newBuilder().method(request.method(), request.body());

		// requests carrying a Resource header are not given the user's salt and id
		if (request.headers("Resource").size() > 0) {
			requestBuilder.headers(request.headers()
					.newBuilder().removeAll("Resource").build());
		} else {
			urlBuilder.addQueryParameter("salt", UserInfoManager.getInstance().getSalt());
			urlBuilder.addQueryParameter("user_id", UserInfoManager.getInstance().getUserid());
		}
		request = requestBuilder.url(urlBuilder.build()).build();

        Response response = null;
        try {
            response = chain.proceed(request);
        }catch (Exception e) {
            throw e;
        }
        // Loads the entire body into the source's buffer before returning, so the body has already
        // been read when callers consume it.
        response.body().source().request(Long.MAX_VALUE);

		return response;
	}
}
