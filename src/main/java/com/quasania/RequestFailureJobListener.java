/*
 * A Quartz job listener that acts only after a run that ended with a non-empty exception message.
 * It reads its settings from the job's data map, loads the request, and saves it with status
 * Failed unless the job is recurring. When email is required, it mails a failure notice to each
 * listed address. Any exception inside is logged and printed, never passed back to the scheduler.
 */
package com.quasania;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

public class RequestFailureJobListener implements JobListener {

	public static final String NAME = "JobListener";

	public String getName() {
		return NAME;
	}

	public void jobToBeExecuted(JobExecutionContext context) {

	}

	public void jobExecutionVetoed(JobExecutionContext context) {
	}

	// On a failed run, marks one-time requests as failed and sends the notification mail if one is required
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) 
	{
		try{
			if(jobException != null && !jobException.getMessage().equals(""))
			{
				Map map = context.getJobDetail().getJobDataMap().getWrappedMap();
				String dc = map.containsKey("dc") ? map.get("dc").toString() : "Default";
				String vdc = map.containsKey("vdc") ?  map.get("vdc").toString() : "Default";
				RequestRepository requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE,dc,vdc);
				// requestId, frequency and email_required have no fallback, so a missing one
				// throws a NullPointerException that the outer catch logs.
				int requestId = Integer.valueOf(map.get("requestId").toString());
				Request request = requestDao.findRequestById(requestId, "SYSTEM");
				if(!(map.get("frequency").toString().equals("Recurring"))){
					request.setStatus("Failed");
					requestDao.insertRequest(request);
				}
				else{
					// For a recurring job the status is changed only on the loaded object and is
					// not written back.
					request.setStatus("Scheduled");
				}

				int isEmail = Integer.valueOf(map.get("email_required").toString());
				if(isEmail == 1)
				{
					MailSender ms = new MailSender();
					// Splits on commas without trimming, so a space after a comma stays at the
					// start of the next address.
					String[] arr = map.get("email_address").toString().split(",");
					List<String> emailIds = new ArrayList<String>();
					for(String id : arr)
						emailIds.add(id);

					// subList(i, i + 1) sends a separate mail per address, so recipients do not
					// see each other.
					for(int i = 0;i<emailIds.size() ;i++)
					{
						ms.sendMail("Schedule Notification of Request with id: "+requestId,
								"Hello  \n\n Status of Request with id: "+requestId+" is Failed",
								emailIds.subList(i, i + 1),null,null);
					}
				}
			}
		}catch(Exception ex){
			AppLogger.log(AppLogger.DATABASE, AppLogger.ERROR_LEVEL, RequestFailureJobListener.class, ex.getMessage(), ex);
			ex.printStackTrace();
		}

	}

}
