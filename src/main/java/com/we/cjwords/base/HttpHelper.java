package com.we.cjwords.base;

import a.ac;

import c.m;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Http 返回处理类
 *
 */
public class HttpHelper extends c.e.a_2 {

    public HttpHelper() {
    }

    public static HttpHelper create() {
        return new HttpHelper();
    }

    /**
     * A converter is supplied only when the requested type is exactly String. Every other type
     * gets null.
     */
    @Override
    public c.e<ac, ?> a(Type type, final Annotation[] annotations, m retrofit) {

        if (String.class.equals(type)) {
            return new c.e<ac, String>() {

                @Override
                public String convert(ac value) throws IOException {
                    return value.uS();
                }
            };
        }
        return null;
    }

}
