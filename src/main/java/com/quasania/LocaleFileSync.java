/*
 * Command-line tool that adds to the Chinese locale file every top-level key of the English file
 * that it lacks, copying the English value, then rewrites the Chinese file pretty-printed. Only
 * top-level keys are compared, so a nested object present in both files is left as it is, and
 * values already in the target are never overwritten.
 */
package com.quasania;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;

public class LocaleFileSync {

	public static void main(String[] args) {
		try {
			System.out.println("Process Started");
			// Relative paths, resolved against the working directory the tool is started from.
			String source = "WebContent/assets/i18n/en.json";
			String target = "WebContent/assets/i18n/zh.json";

			ObjectMapper mapper = new ObjectMapper();

			Map<String, Object> sourceMap = mapper.readValue(Files.readAllBytes(Paths.get(source)),
					new TypeReference<Map<String, Object>>() {
					});
			Map<String, Object> targetMap = mapper.readValue(Files.readAllBytes(Paths.get(target)),
					new TypeReference<Map<String, Object>>() {
					});

			Set<String> sourceKeys = sourceMap.keySet();
			Set<String> targetKeys = targetMap.keySet();

			// Keys already in the target keep their translation, even when the English text has
			// changed.
			for (String key : sourceKeys) {
				if (!targetKeys.contains(key)) {
					targetMap.put(key, sourceMap.get(key));
				}
			}

			// TRUNCATE_EXISTING replaces the whole file; a read or parse failure earlier jumps to
			// the catch and leaves the file untouched.
			Files.write((Paths.get(target)),
					mapper.writerWithDefaultPrettyPrinter().writeValueAsString(targetMap).toString()
							.getBytes("utf-8"),
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			System.out.println("Process Stopped");
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

}
