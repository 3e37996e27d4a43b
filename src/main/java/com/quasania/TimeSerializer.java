/*
 * Jackson serializer that writes a Date as a JSON string holding only its 24-hour time of day,
 * such as 14:05:09, dropping the date part.
 */
package com.quasania;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeSerializer extends JsonSerializer<Date> {
/**
 * Shared across all instances and threads, and formats in the JVM default time zone.
 */
private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

public void writeFormatted(Date datetime, JsonGenerator jgen, SerializerProvider sp) throws IOException, JsonProcessingException {
       String formatted;
       // SimpleDateFormat is not thread-safe, so concurrent calls must take turns on the lock.
       synchronized (timeFormat) {
              formatted = timeFormat.format(datetime);
       }
       jgen.writeString(formatted);
}

@Override
public void serialize(Date t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
   writeFormatted(t, jg, sp);
}


}
