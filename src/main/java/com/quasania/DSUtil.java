/*
 * Creates a new DatasetPreviewer on each call, passes all six arguments to loadFromArtifact and
 * returns its map as is.
 */
package com.quasania;

import java.util.Map;

public class DSUtil {
	
	public Map<String,Object> fetchDSResponse(Map<String,Object> parameters,String appPath,String destPath,String whichKey,String user,String tenantId){
		return new DatasetPreviewer().loadFromArtifact(parameters,appPath,destPath,whichKey,user,tenantId);
	}
}
