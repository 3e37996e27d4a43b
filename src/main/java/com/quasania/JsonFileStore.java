/*
 * Reads and writes UTF-8 JSON and text files. Each writer serializes the map's "data" entry with
 * Jackson, re-parses the result into an org.json JSONObject, and writes that object's text,
 * creating the file or overwriting it. Errors are logged instead of thrown, except in readJsonFile
 * and readTextFile.
 */
package com.quasania;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.json.JSONObject;

public class JsonFileStore {
	/**
	 * Returns 1 on success and -1 on any failure; a null "data" entry writes "{}".
	 */
	public int writeJsonFile(String strFilePath, Map<String, Object> map) {
		try {
			String jsonfile = "{}";
			if (map.get("data") != null) {
				ObjectMapper objectMapper = new ObjectMapper();
				jsonfile = objectMapper.writeValueAsString((Map<String, Object>) map.get("data"));
			}
			// Re-parse as JSONObject before writing
			JSONObject json = new JSONObject(jsonfile);
			byte[] strToBytes = json.toString().getBytes("utf-8");
			// The parent directory must already exist; otherwise the IOException is caught and -1
			// is returned.
			Files.write(Paths.get(strFilePath), strToBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, JsonFileStore.class, e.getMessage(), e);
			return -1;
		}
		return 1;
	}

	public void writeJsonFileSilently(String path, Map<String, Object> map) {
		try {
			ObjectMapper objectMapper = new ObjectMapper();

			// Re-parse as JSONObject before writing
			JSONObject json = new JSONObject(objectMapper.writeValueAsString(map.get("data")));
			byte[] strToBytes = json.toString().getBytes("utf-8");
			Files.write(Paths.get(path), strToBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, JsonFileStore.class, e.getMessage(), e);
		}

	}

	public Map<String, Object> readJsonFile(String strFilePath) throws IOException {
		// Returns null when the file is absent; read and parse errors propagate.
		if (Paths.get(strFilePath).toFile().exists()) {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(Files.readAllBytes(Paths.get(strFilePath)), new TypeReference<Map<String, Object>>() {
			});
		}
		return null;
	}
	
	public String readTextFile(String strFilePath) throws IOException {
		return  new String (Files.readAllBytes(Paths.get(strFilePath)), "UTF-8");
	}
	
	public String readTextFileSafely(String strFilePath) {
		try {
			// Returns null both for a missing file and for a read failure.
			if (!Paths.get(strFilePath).toFile().exists()) return null;
			return  new String (Files.readAllBytes(Paths.get(strFilePath)), "UTF-8");
		} catch (IOException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, JsonFileStore.class, e.getMessage(), e);
		}
		return null;
	}
}
