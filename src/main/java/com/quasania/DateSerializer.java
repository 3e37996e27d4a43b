/*
 * Serializes `Date` values for Jackson as year-month-day text with no time part, formatted in the
 * JVM's default time zone.
 */
package com.quasania;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer extends JsonSerializer<Date> {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public void writeDate(Date value, JsonGenerator json, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		String formatted;
		// A single `SimpleDateFormat` is shared by all calls, and that class is not thread-safe,
		// so its use is serialized on the instance.
		synchronized (dateFormat) {
			formatted = dateFormat.format(value);
		}
		json.writeString(formatted);
	}

	@Override
	public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider)
			throws IOException, JsonProcessingException {
		writeDate(value, jgen, provider);
	}
}
