/*
 * Writes java.util.Date values to JSON as strings in year-month-day hours:minutes:seconds form;
 * Jackson calls serialize, which hands off to writeFormatted.
 */
package com.quasania;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer2 extends JsonSerializer<Date> {

    /**
     * One formatter is shared by every instance and thread, and it formats in the JVM default time
     * zone.
     */
    private static final SimpleDateFormat dateFormat
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public void writeFormatted(Date datetime, JsonGenerator jgen, SerializerProvider sp) throws IOException, JsonProcessingException {
           String formatted;
           // SimpleDateFormat keeps mutable state while formatting, so concurrent calls must hold
           // its lock.
           synchronized (dateFormat) {
               formatted = dateFormat.format(datetime);
           }
           jgen.writeString(formatted);
    }

    @Override
    public void serialize(Date t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
       writeFormatted(t, jg, sp);
    }


}
