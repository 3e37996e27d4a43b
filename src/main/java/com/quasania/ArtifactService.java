package com.quasania;

import java.util.Map;

/**
 * Dataset service, registered as the Camel bean "d" and also created with new by the jobs.
 * Only the members that Java code calls are declared; their behaviour belongs to the Datasets
 * work and is not built yet.
 */
public class ArtifactService {

	private static final String NOT_BUILT = "Datasets: not built yet";

	/**
	 * Runs the dataset with the given id for owner and returns a map with "format" ("json": a
	 * list of row maps, or "sjson": a header list followed by value lists) and "data". When
	 * parameters carries a non-null "outputPath", the result is written to that file.
	 * The id is an Integer in most jobs and a String in DatasetCacheJob and on the REST route,
	 * so it is declared as Object.
	 */
	public Map<String, Object> spreviewDatasetNew(Map<String, Object> parameters, Object id, String owner,
			String pt, String dc, String vdc, String logsCategory, String token, String userName) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * Returns the definition of the dataset with the given id and owner.
	 */
	public Map<String, Object> getDataSet(Integer id, String owner, String pt, String dc, String vdc) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}

	/**
	 * Returns the description text of an annotation group for the given period.
	 */
	public String getDataDescription(String id, String groupName, String startDate, String endDate, String owner,
			String timezone, String dc, String vdc) {
		throw new UnsupportedOperationException(NOT_BUILT);
	}
}
