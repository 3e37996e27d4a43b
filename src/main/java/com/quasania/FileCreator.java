/*
 * Fills a new FileBean from the caller's arguments and hands it, with the acting user, label and
 * version, to the FileFolderService bean registered under "f", returning the int that service's
 * addFileNewVersion gives back.
 */
package com.quasania;

import java.util.Calendar;
import java.util.List;

public class FileCreator {

	public static int createFileVersion(String createdFileCategory, String createdFilePath, String createdFileProperty,
			String fileName, String createdFileType, String visibilityType, List<PrivilegeBean> privileges,
			String version, String createdFileLabel, String createdFileVersion) {
	
		FileFolderService fileService = (FileFolderService) SpringContextHolder.getBean("f");

		Calendar cal = Calendar.getInstance();
		FileBean fileObj = new FileBean();
	
		fileObj.setCategory(createdFileCategory);
		fileObj.setCreatedBy(createdFileProperty);
		// A single Calendar reading feeds both the created and last-updated times, so the two are
		// equal on a new version.
		fileObj.setCreatedOn(cal.getTime());
		fileObj.setLastUpdatedBy(createdFileProperty);
		fileObj.setLastUpdatedOn(cal.getTime());
		fileObj.setName(fileName);
		fileObj.setOwner(createdFileProperty);
		fileObj.setPath(createdFilePath);
		fileObj.setType(createdFileType);
		
		// A null visibility falls back to "PVT"; any other value is stored as given.
		if(visibilityType!=null)
			fileObj.setVisibilityType(visibilityType);
		else
			fileObj.setVisibilityType("PVT");
		
		fileObj.setIsArchivable(1);
		fileObj.setIsPurgeable(1);
		// The version argument is stored as the root folder.
		fileObj.setRootFolder(version);
		if(privileges!=null)
				fileObj.setPrivileges(privileges);
		return fileService.addFileNewVersion(fileObj,createdFileProperty,createdFileLabel,createdFileVersion);
	}
}
