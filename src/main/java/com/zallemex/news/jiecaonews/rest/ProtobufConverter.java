/*
 * Converts Retrofit bodies to and from protobuf messages. fromBody checks the declared type: a
 * plain Class that implements MessageLite is parsed by calling its static parseFrom(InputStream)
 * through reflection, and any other type goes to Gson. toBody accepts only MessageLite instances
 * and sends their serialized bytes under the protobuf MIME type.
 */
package com.zallemex.news.jiecaonews.rest;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Retrofit converter for protobuf messages: responses through the type's static parseFrom,
 * request bodies through toByteArray. Other response types are read as JSON.
 */
public class ProtobufConverter implements Converter {
    private static final String MIME_TYPE = "application/x-protobuf";

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // A parameterised type such as List<Foo> is not a Class, so it takes the JSON path even
        // when Foo is a message.
        if (!(type instanceof Class) || !MessageLite.class.isAssignableFrom((Class<?>) type)) {
            return fromJson(body, type);
        }
        Class<?> clazz = (Class<?>) type;
        InputStream in = null;
        try {
            Method parseFrom = clazz.getMethod("parseFrom", InputStream.class);
            in = body.in();
            // The receiver is null because parseFrom is static; the returned object is the parsed
            // message.
            return parseFrom.invoke(null, in);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the caller sees the parser's own exception, such
            // as a malformed-message error, as the cause.
            throw new ConversionException(clazz.getName() + ".parseFrom() failed", e.getCause());
        } catch (NoSuchMethodException e) {
            throw new ConversionException(e);
        } catch (IllegalAccessException e) {
            throw new ConversionException(e);
        } catch (IOException e) {
            throw new ConversionException(e);
        } finally {
            // in stays null when getMethod or body.in() failed, so only an opened stream is
            // closed. Errors on close are dropped because the result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The one JSON answer among the protobuf ones, ServerConfig from /jump/v2, through Gson.
     */
    private static Object fromJson(TypedInput body, Type type) throws ConversionException {
        try (Reader reader = new InputStreamReader(body.in(), "UTF-8")) {
            return new Gson().fromJson(reader, type);
        } catch (IOException | JsonParseException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        if (!(object instanceof MessageLite)) {
            throw new IllegalArgumentException("Not a protobuf message: " + object.getClass().getName());
        }
        return new TypedByteArray(MIME_TYPE, ((MessageLite) object).toByteArray());
    }
}
