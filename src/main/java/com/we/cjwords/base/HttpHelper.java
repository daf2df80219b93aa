/*
 * Retrofit converter factory that handles only String responses, returning the whole body as text.
 */
package com.we.cjwords.base;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Http 返回处理类
 *
 */
public class HttpHelper extends Converter.Factory {

    public HttpHelper() {
    }

    public static HttpHelper create() {
        return new HttpHelper();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, final Annotation[] annotations, Retrofit retrofit) {

        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {

                @Override
                public String convert(ResponseBody value) throws IOException {
                    return value.string();
                }
            };
        }
        // Returning null tells Retrofit this factory does not convert the type, so Retrofit asks
        // the next registered converter factory.
        return null;
    }

}
