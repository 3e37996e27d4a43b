/*
 * Quartz housekeeping job run for one request. After the recurring hand-off it marks the request
 * RUNNING and its CLEANER task STARTED, then passes a notification age cutoff to countSince. It
 * then selects temporary files older than housekeeping-temp_clear days, removes their database
 * rows and the matching files or folders on disk, and writes a DELETE audit entry for each id.
 * Finally, task and request are saved as COMPLETED, and a positive success-chain id triggers the
 * next job. If findRequestById returns null, nothing after the recurring step runs.
 */
package com.quasania;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CleanerJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		Map<String, Object> jobData = context.getJobDetail().getJobDataMap().getWrappedMap();
		String dataCenter = jobData.containsKey("dc")?jobData.get("dc").toString():"Default";
		String virtualDc = jobData.containsKey("vdc")?jobData.get("vdc").toString():"Default";
		String dsName = jobData.containsKey("dsname") && jobData.get("dsname") != null ? jobData.get("dsname").toString() : null;
		RequestRepository requestDao= DaoFactory.getRequestDao(AppConfig.DATABASE, dataCenter, virtualDc);
		Request request = null;
		// requestId is cast directly, so it must be stored in the job data as an Integer.
		request = requestDao.findRequestById((Integer)jobData.get("requestId"),"SYSTEM");
		//Next Date Calculation and update the next job in the scheduler
		if ("Recurring".equals(jobData.get("frequency").toString() ) || "Advanced".equals(jobData.get("frequency").toString()  )) {
			RequestScheduler.onRecurringJobFired(request, context, dataCenter, virtualDc);
		}
		// A null request skips all work, including every status update.
		if( request != null ) {
			request.setStartDate(Calendar.getInstance().getTime());
			request.setStatus("RUNNING");
			requestDao.insertRequest(request);
			RequestTaskBean task = requestDao.findRequestTask(request.getId(),"CLEANER");
			task.setStatus("STARTED");
			task.setComments("Cleaner Job start Executing");
			task.setTrial((task.getTrial())+1);
			task.setStartTime(Calendar.getInstance().getTime());
			requestDao.updateRequestTask(task);
			/* Delete the Notifications*/
			NotificationDao2 notificationDao = DaoFactory.getNotificationDao(AppConfig.DATABASE, dataCenter, virtualDc);
			@SuppressWarnings("unused")
			int result = notificationDao.countSince(ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("housekeeping-notification_clear").toString())));		
			
			/* Delete the Temporary Files*/
			FileFolderDAO fileDao=DaoFactory.getFileFolderDao(AppConfig.DATABASE, dataCenter, virtualDc);
			// Ids of temporary files older than housekeeping-temp_clear days.
			List<Integer> files = fileDao.getTempFilesByDate(ConditionUtils.daysAgo(Integer.parseInt(AppConfig.allConfiguration.get("housekeeping-temp_clear").toString())));
			
			if( files != null && !files.isEmpty() ) {
				// Paths are fetched before the rows are deleted, because the lookup is by these
				// ids.
				List<String> absoluteFilePath = fileDao.getAbsoluteFilePaths(files);
				// Privilege and output-type rows are deleted before the file rows themselves.
				result = fileDao.deleteFilesPrivileges(files);
				result = fileDao.deleteFilesOutputTypes(files);
				result = fileDao.deleteFiles(files);
				// i walks the id list alongside absoluteFilePath, so the audit id at position i
				// relies on getAbsoluteFilePaths returning one path per id, in the same order.
				int i =0;
				for (String string : absoluteFilePath) {
					try {
						// The stored path is appended directly after the vdc folder, so
						// "/tmp/a.csv" with vdc "Default" gives REPOSITORYLOCATION_PATH +
						// "/Default/tmp/a.csv"; a path that does not exist is skipped without a
						// log entry.
						if( Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+virtualDc+string).toFile().exists() ){
							if( Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+virtualDc+string).toFile().isDirectory() ){
								// A raw SimpleFileVisitor is used, so the callbacks receive Object
								// and cast it to Path. Files are deleted as they are visited, and
								// each directory is deleted in postVisitDirectory after its
								// entries, so the starting folder goes last.
								Files.walkFileTree(Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+virtualDc+string), new SimpleFileVisitor() 
								{
									@Override
									public FileVisitResult visitFile(Object o,BasicFileAttributes basicFileAttributes) throws IOException 
									{
										return deleteFileEntry((Path) o,basicFileAttributes);
									}
 
									@Override
									public FileVisitResult postVisitDirectory(Object o,IOException e) throws IOException 
									{
										return deleteDirectoryEntry((Path) o,e);
									}
 
									@Override
									public FileVisitResult visitFileFailed(Object o,IOException e) throws IOException 
									{
										// An entry that cannot be visited is logged and the walk
										// continues.
										return logFailure((Path) o,e);
									}
 
									public FileVisitResult deleteFileEntry(Path file,BasicFileAttributes basicFileAttributes) throws IOException 
									{
										Files.delete(file);
										AppLogger.log(AppLogger.SYSTEM,AppLogger.INFO_LEVEL,CleanerJob.class,"Deleting file: " + file.getFileName(),null);
										return FileVisitResult.CONTINUE;
									}
 
									public FileVisitResult deleteDirectoryEntry(Path directory,IOException e) throws IOException 
									{
										AppLogger.log(AppLogger.SYSTEM,AppLogger.INFO_LEVEL,CleanerJob.class,"Deleting Directory: " + directory.getFileName(),null);
										// Files.delete throws if the directory still has entries,
										// for example one whose visit failed; that ends the walk
										// and is caught below.
										Files.delete(directory);
										return FileVisitResult.CONTINUE;
									}
 
									public FileVisitResult logFailure(Path directory,IOException e) throws IOException 
									{
										AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,CleanerJob.class,"Something went wrong while deleting : " + directory.getFileName(),e);
										return FileVisitResult.CONTINUE;
									}
								});
							}else{
								// A plain file is removed with File.delete, which returns false
								// instead of throwing; the result is not checked.
								Paths.get(AppConfig.REPOSITORYLOCATION_PATH+"/"+virtualDc+string).toFile().delete();
							}
						}
					} catch( Exception ex){
						// The per-path catch keeps one failing path from stopping the remaining
						// ones.
						AppLogger.log(AppLogger.SYSTEM,AppLogger.ERROR_LEVEL,CleanerJob.class,ex.getMessage(),ex);
					}
					// An audit entry is written for every id, whether or not the disk delete
					// succeeded.
					AppLogger.audit(String.valueOf(files.get(i)),"FILE",AppLogger.AuditAction.DELETE,request.getUserName(),"File deleted at time of the cleaner job",
									null,null,dataCenter,virtualDc);
					i++;
				}
			}
			
			// Completion is saved task first, then request, as in the archive job.
			task.setStatus("COMPLETED");
			task.setComments("Cleaner Job Executed");
			task.setEndTime(Calendar.getInstance().getTime());
			requestDao.updateRequestTask(task);
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);
			
			/* Check the Next Job Id for the Success or Fail */
			if( request.getOnSuccessNextJobId() > 0 ) {
				RequestService reqService = (RequestService) SpringContextHolder.getBean("r");
				reqService.triggerEvent(request.getUserName(),request.getOnSuccessNextJobId(), false,dataCenter, virtualDc,dsName);
			}
		}
	}
}
