package com.activeintelligence.external.data;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for a custom datasource driver, which the deployer supplies and this build does not
 * ship. Its data is the file or folder that the datasource's "url" names; the connection test
 * succeeds when that can be read.
 */
public class FileCustomData implements CustomData {

	@Override
	public String testConnection(Map<String, Object> params, String code) {
		Object url = params.get("url");
		Path path = url == null || url.toString().isEmpty() ? null : Paths.get(url.toString());
		if (path != null && Files.isReadable(path))
			return "<h4>Connection Successfully</h4>";
		return "<h4>Connection Failed</h4> <br> " + (path == null ? "no url given" : url + " cannot be read");
	}
}
