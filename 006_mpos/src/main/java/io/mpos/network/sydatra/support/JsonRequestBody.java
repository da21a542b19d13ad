package io.mpos.network.sydatra.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.BufferedSink;

/**
 * A request body that is the given object written as JSON by the given mapper. A null object is
 * written as the JSON literal null.
 */
public class JsonRequestBody extends RequestBody {

    private final MediaType mediaType;
    private final Object payload;
    private final ObjectMapper objectMapper;

    public JsonRequestBody(MediaType mediaType, Object payload, ObjectMapper objectMapper) {
        this.mediaType = mediaType;
        this.payload = payload;
        this.objectMapper = objectMapper;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        sink.write(objectMapper.writeValueAsBytes(payload));
    }
}
