/*
 * Saves a string-keyed map as a JSON file and reads one back as a map. Writing serializes with
 * Jackson, reparses through org.json and overwrites the file, while reading loads a file beneath
 * the configured repository location.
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

public class JsonFileStore2 {
	public void writeJsonFile(Map<String, Object> metaData,String fileName){
		try {
			ObjectMapper mapper = new ObjectMapper();		
			String json = mapper.writeValueAsString(metaData);
			JSONObject jsonObject = new JSONObject(json);
			// CREATE with TRUNCATE_EXISTING replaces any earlier content. Failures are logged, not
			// rethrown, so the caller gets no signal.
			Files.write(Paths.get(fileName), jsonObject.toString().getBytes("utf-8"), StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ConditionUtils.class, e.getMessage(), e);
		}
	}
	
	public Map<String, Object> readJsonFile(String fileName,String dc,String vdc) throws IOException{
		   byte[] jsonData = Files.readAllBytes(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+fileName));
		   ObjectMapper objectMapper = new ObjectMapper();
		   Map<String, Object> metaData = objectMapper.readValue(jsonData, new TypeReference<Map<String, Object>>(){});
		return metaData;
	}

}
