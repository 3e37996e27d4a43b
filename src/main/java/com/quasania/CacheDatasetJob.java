/*
 * Runs one scheduled dataset-cache request as a Quartz job, driven by the job data map. For
 * recurring or advanced schedules it first clones the request for the next fire time, or it closes
 * the recurring series once its end date has passed. It then marks the request and its
 * EXECUTEDATASET task as running. Grouped datasets get one cache file per group-key row plus a
 * metadata index; other datasets are previewed into a single output file. Both paths register and
 * optionally deliver the result, then hand off to scheduleMailOrComplete. The active flag, cleared
 * by interrupt, stops the row loops, and inside bounds every built path.
 */
package com.quasania;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz stores changes to the job data map after each run, so the requestId and forGroupDash
 * values written back during execute become the input of the next firing.
 */
@PersistJobDataAfterExecution
public class CacheDatasetJob implements InterruptableJob,Job {

	/**
	 * Set at the start of each execute from the dc and vdc parameters; scheduleMailOrComplete also
	 * uses it, so that method only works after execute has assigned it.
	 */
	RequestRepository requestDao = null;
	/**
	 * Cleared by interrupt and by the cancellation branch; the grouped-dataset row loops check it
	 * before each row and stop early once it is false.
	 */
	private boolean active = true;
	
	@SuppressWarnings("unchecked")
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// Values are read from the wrapped map, while anything meant for the next run is written
		// through getJobDataMap().put so that Quartz persists it.
		Map<String, Object> params = context.getJobDetail().getJobDataMap().getWrappedMap();		
		
		// Missing dc and vdc keys fall back to Default; both are passed to every DaoFactory
		// lookup, and vdc also forms a segment of every repository path built below.
		String dc = params.containsKey("dc")?params.get("dc").toString():"Default";
		String vdc = params.containsKey("vdc")?params.get("vdc").toString():"Default";
		// dsname stays null when absent or null and is passed through to spreviewDatasetNew
		// unchanged.
		String dsName = params.containsKey("dsname") && params.get("dsname") != null?params.get("dsname").toString():null;
		Boolean replaceDefaultValue = (params.containsKey("replaceDefault"))?((Boolean)params.get("replaceDefault")):false;
		// dsgroup selects the grouped-dataset branch, which reads forGroupDash and needs at least
		// its tempoutputname entry; a missing key means false.
		Boolean dsgroup = (params.containsKey("dsgroup"))?((Boolean)params.get("dsgroup")):false;
		// forGroupDash carries the group settings such as outputname and tempoutputname; the
		// cloning step writes back a copy with a new tempoutputname that replaces it for the next
		// run.
		Map<String,Object> forGroupDash = (params.containsKey("forGroupDash") && params.get("forGroupDash") != null)?(Map<String,Object>)params.get("forGroupDash"):null;
		
		requestDao = DaoFactory.getRequestDao(AppConfig.DATABASE, dc, vdc);
		Request request = null;
		int newRequestId = 0;
		// 0 means no recurrence work was done, 1 means the recurring series has just ended, and 2
		// means a follow-up request was created; the success, failure and cancel paths all use it
		// to decide what to persist.
		int updateJobMapFlag = 0;
		Request newRequest = null;
		RecurringRequest rr = null;
		// requestId must be an Integer in the job data map; an id that finds no request leaves
		// request null and the whole job does nothing.
		request = requestDao.findRequestById((Integer)params.get("requestId"),"SYSTEM");

		if(request != null) {
			// Only the first run of a request clones it: nextCreated is saved as 1 after cloning,
			// so a retry of the same request skips this block.
			if(("Recurring".equals(params.get("frequency").toString()) || "Advanced".equals(params.get("frequency").toString())) 
					&& 0 == request.getNextCreated()){
				rr = requestDao.findRecurringRequest(request.getRecurringId(), "SYSTEM");
				
				// The series ends when it has an end date and Quartz has either no next fire time
				// or one later than that end date; for example, an end date on the 10th and a next
				// fire on the 11th close the series instead of creating a request.
				if(rr.getEndDate() != null && (context.getNextFireTime() == null || context.getNextFireTime().compareTo(rr.getEndDate()) > 0)){
					updateJobMapFlag = 1;
					rr.setStatus("COMPLETED");
					rr.setNextRuntime(null);
					rr.setRequestId(request.getId());
					rr.setLastRunTime(Calendar.getInstance().getTime());
				}else {
					updateJobMapFlag = 2;
					newRequest = new Request();
					// The new group id is the current request count plus one.
					newRequest.setGroupId(requestDao.countRequests()+1);
					newRequest.setGroupName(request.getGroupName());
					newRequest.setFrequency(request.getFrequency());
					newRequest.setStatus("WAITING");
					// The clone starts at the trigger's next fire time, so it waits for the next
					// firing of this job.
					newRequest.setStartDate(context.getNextFireTime());
					newRequest.setUserName(request.getUserName());
					newRequest.setCreated_by(request.getCreated_by());
					newRequest.setCreated_on(Calendar.getInstance().getTime());
					newRequest.setLast_updated_by(request.getLast_updated_by());
					newRequest.setFileId(request.getFileId());
					newRequest.setReportEndUser(request.getReportEndUser());
					
					// For grouped datasets the previous run's group definition file is copied into
					// a new timestamped folder, so the cloned request gets a source folder of its
					// own.
					if(dsgroup) {
						try {
							Object data = null;
							
							String outputname = (forGroupDash.containsKey("outputname"))?forGroupDash.get("outputname").toString():request.getOutput_name();
							String outputsuffix = (forGroupDash.containsKey("outputsuffix") && forGroupDash.get("output_suffix") != null)?forGroupDash.get("outputsuffix").toString():request.getOutput_name();
							
							// The timestamp keeps folder names distinct between runs; note that
							// the pattern places the day before the month.
							String date = new SimpleDateFormat("yyyy-dd-MM HH-mm-ss-S").format(new Date());
							String datedOutputname = outputname + " " + date;
							
							// destinationpath, sourcepath and datasetsBase share the prefix
							// repository, vdc, owner and DATASETS category, where the owner is the
							// report end user when set and the requester otherwise.
							String destinationpath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
									+ (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) 
									+ AppConfig.getCategory("DATASETS") + request.getOutput_path() + datedOutputname;
							String sourcepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
									+ (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) 
									+ AppConfig.getCategory("DATASETS") + request.getOutput_path() + forGroupDash.get("tempoutputname").toString();
							String datasetsBase = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
									+ (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) 
									+ AppConfig.getCategory("DATASETS");
							// Each check throws IOException when a path normalizes outside the
							// owner's datasets folder; the enclosing catch only logs, so a
							// rejected path leaves the clone without a copied folder.
							inside(datasetsBase, destinationpath);
							inside(datasetsBase, destinationpath + "/" + datedOutputname + ".gds");
							inside(datasetsBase, sourcepath + "/" + forGroupDash.get("tempoutputname").toString() + ".gds");
							
							// createDirectory throws if the folder already exists; that is logged
							// at debug level and the copy still goes into the existing folder.
							try {
								Files.createDirectory(Paths.get(destinationpath));
							}catch(IOException ioe) {
								AppLogger.log(AppLogger.SYSTEM, AppLogger.DEBUG_LEVEL, RequestService.class, ioe.getMessage(), ioe);
							}
							
							// Parsing the text with JSONObject requires the .gds content to be a
							// JSON object before it is written to the new folder;
							// TRUNCATE_EXISTING replaces any earlier file of that name.
							data = new String(Files.readAllBytes(Paths.get(sourcepath + "/" + forGroupDash.get("tempoutputname").toString() + ".gds")), "UTF-8");
							data = new JSONObject(data.toString());
							Files.write(Paths.get(destinationpath + "/" + datedOutputname + ".gds"), data.toString().getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
							
							newRequest.setOutput_path(request.getOutput_path());
							newRequest.setOutput_name(outputname);
							newRequest.setOutput_format("stash");
							// A copy is stored instead of changing the map read at the start, with
							// tempoutputname pointing at the new dated folder that the next run
							// reads from.
							Map<String,Object> forGroupDash_clone = new HashMap<>();
							forGroupDash_clone.putAll(forGroupDash);
							forGroupDash_clone.put("tempoutputname", datedOutputname);
							
							context.getJobDetail().getJobDataMap().put("forGroupDash", forGroupDash_clone);
						}catch(Exception e) {
							AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, e.getMessage(), e);
						}
					}else {
						newRequest.setOutput_name(request.getOutput_name());
						newRequest.setOutput_format(request.getOutput_format());
					}
					// Output path is set after both branches, so the clone always keeps the source
					// request's folder.
					newRequest.setOutput_path(request.getOutput_path());
					newRequest.setOutput_suffix(request.getOutput_suffix());
					newRequest.setOutput_privileges(request.getOutput_privileges());
					newRequest.setOutput_visibility(request.getOutput_visibility());
					newRequest.setDelivery_path(request.getDelivery_path());
					newRequest.setRequestFor(request.getRequestFor());
					newRequest.setNo_of_try_runReport(request.getNo_of_try_runReport());
					newRequest.setTry_frequency_runReport(request.getTry_frequency_runReport());
					newRequest.setRecurringId(request.getRecurringId());
					newRequest.setNextCreated(0);
					newRequest.setEmail_required(request.getEmail_required());
					
					// Email, cc, bcc, approval and group-approval details are copied only when
					// their flag equals 1; any other flag value leaves those fields at the new
					// Request's defaults.
					if(1 == newRequest.getEmail_required()){
						newRequest.setEmail_address(request.getEmail_address());
						newRequest.setEmail_toUsers(request.getEmail_toUsers());
						newRequest.setEmail_toRoles(request.getEmail_toRoles());
						newRequest.setEmail_templateId(request.getEmail_templateId());
						newRequest.setNo_of_try_email(request.getNo_of_try_email());
						newRequest.setTry_frequency_email(request.getTry_frequency_email());
					}
					

					newRequest.setEmail_required_cc(request.getEmail_required_cc());
					newRequest.setEmail_required_bcc(request.getEmail_required_bcc());
					
					if(1 == newRequest.getEmail_required_cc()){
						newRequest.setEmail_cc(request.getEmail_cc());
						newRequest.setEmail_cc_tousers(request.getEmail_cc_tousers());
						newRequest.setEmail_cc_toroles(request.getEmail_cc_toroles());
					}
					
					if(1 == newRequest.getEmail_required_bcc()) {
						newRequest.setEmail_bcc(request.getEmail_bcc());
						newRequest.setEmail_bcc_tousers(request.getEmail_bcc_tousers());
						newRequest.setEmail_bcc_toroles(request.getEmail_bcc_toroles());
					}
					
					// Export and inline flags are copied only when they are 1; otherwise the new
					// request keeps its own default.
					if(1 == request.getExportReport())
						newRequest.setExportReport(request.getExportReport());

					if(1 == request.getInlineReport())
						newRequest.setInlineReport(request.getInlineReport());

					newRequest.setApprovalRequired(request.getApprovalRequired());
					
					if(1 == newRequest.getApprovalRequired()){
						newRequest.setApprovalTo_entity(request.getApprovalTo_entity());
						newRequest.setApprovalTo_id(request.getApprovalTo_id());
						newRequest.setNo_of_try_approval(request.getNo_of_try_approval());
						newRequest.setTry_frequency_approval(request.getTry_frequency_approval());
					}
					
					newRequest.setGroupApprovalRequired(request.getGroupApprovalRequired());
					if(1 == newRequest.getGroupApprovalRequired()){
						newRequest.setGroupApprovalTo_entity(request.getGroupApprovalTo_entity());
						newRequest.setGroupApprovalTo_id(request.getGroupApprovalTo_id());
						newRequest.setNo_of_try_groupApproval(request.getNo_of_try_groupApproval());
						newRequest.setTry_frequency_groupApproval(request.getTry_frequency_groupApproval());
					}
					
					// updateRequest returns the stored id; the original request's parameter rows
					// are then re-pointed to that id and inserted as copies for the new request.
					newRequestId = requestDao.updateRequest(newRequest);
					newRequest.setId(newRequestId);				
					List<RequestParameterBean> requestParams = requestDao.findRequestParameters(request.getId());
					if(requestParams != null && !requestParams.isEmpty()) {
						for(RequestParameterBean param : requestParams) {
							param.setRequestId(newRequestId);
						}
						requestDao.insertRequestParameters(requestParams);
					}
					
					// Task rows for the cloned request are created before the recurring record is
					// updated to point at the next runtime.
					new RequestScheduler().createRequestTasks(newRequest, dc, vdc);
					
					// The recurring record keeps the currently running request as its request id
					// and takes the next fire time as its next runtime.
					rr.setNextRuntime(context.getNextFireTime());
					rr.setRequestId(request.getId());
					rr.setStatus("RUNNING");
					rr.setLastRunTime(Calendar.getInstance().getTime());
					
					// Saving nextCreated as 1 stops a retry of this request from cloning it a
					// second time.
					request.setNextCreated(1);
					requestDao.insertRequest(request);
				}
				// Saved for both flag 1 and flag 2; rr is only assigned inside this block.
				requestDao.updateRecurringRequest(rr);				
			}

			request.setStatus("RUNNING");
			// Each run uses up one of the request's remaining run attempts.
			request.setNo_of_try_runReport(request.getNo_of_try_runReport()-1);
			requestDao.insertRequest(request);
			// The EXECUTEDATASET task must exist for this request; its trial count rises by one
			// per attempt, and every outcome below reports through this same bean.
			RequestTaskBean rt = requestDao.findRequestTask(request.getId(), "EXECUTEDATASET");
			rt.setStatus("STARTED");
			rt.setComments("Task for dataset execution and cache data");
			rt.setTrial(rt.getTrial()+1);
			rt.setStartTime(Calendar.getInstance().getTime());
			requestDao.updateRequestTask(rt);

			String path = null;
			Object paramsValue = null;
			
			try {
				// Grouped branch: the source folder holds a .gds definition that names a
				// referenced dataset (subDs), the group keys and the parameter links, and each
				// output row of the outer dataset yields one cache file of the referenced dataset
				// run with that row's values.
				if(dsgroup) {
					String sourceFolder = forGroupDash.get("tempoutputname").toString();
					path = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
							+ (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) 
							+ AppConfig.getCategory("DATASETS") + request.getOutput_path() + sourceFolder;
					Map<String,Object> dsDetails = null;
					String outputname = request.getOutput_name();
					String datasetsBase = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
							+ (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) 
							+ AppConfig.getCategory("DATASETS");
					inside(datasetsBase, path);
					inside(datasetsBase, path + "/" + sourceFolder + ".gds");
					inside(datasetsBase, path + "/" + outputname + ".metadata");
					
					if (Paths.get(path + "/" + sourceFolder + ".gds").toFile().isFile()) {
						dsDetails = new HashMap<String,Object>();
						// Jackson parses the .gds file into a map; the HashMap assigned just
						// before is replaced at once. When the file is missing, dsDetails stays
						// null.
						dsDetails = new ObjectMapper().readValue(Files.readAllBytes(Paths.get(path + "/" + sourceFolder + ".gds")), new TypeReference<Map<Object, Object>>() {});
					}

					List<RequestParameterBean> requestParams = requestDao.findRequestParameters(request.getId());

					Map<String, Object> paramsForPreview = null;
					if(requestParams != null && !requestParams.isEmpty()) {
						paramsForPreview = new HashMap<>();
						for(RequestParameterBean requestParam : requestParams) {
							// Stored parameter strings are converted by their declared data type
							// and keyed by parameter name; with no parameters the paramValues
							// entry is left out of the preview map.
							paramsValue = ConditionUtils.parseValue(requestParam.getParamDataType(), requestParam.getParamValue());	

							paramsForPreview.put(requestParam.getParamName(), paramsValue);
						}
					}

					Map<String, Object> previewMap = new HashMap<>();
					// Unlike the plain branch, no output path is given; the rows are read
					// afterwards from the data entry of the returned map.
					previewMap.put("outputPath", null);
					if(paramsForPreview != null){
						previewMap.put("paramValues", paramsForPreview);
					}

					ArtifactService as = new ArtifactService();
					Map<String,Object> outputDs = as.spreviewDatasetNew(previewMap, Integer.valueOf(request.getFileId()), request.getUserName(), null, dc, vdc,"DATASETS",dsName,request.getUserName());
					Map<String,Object> dsCont = null;
					Map<String,Object> referencedFile = (Map<String, Object>) dsDetails.get("subDs");
					// dsCont is the referenced dataset's definition, loaded by source id and
					// owner; its paramValues entry is overwritten for each row before that row is
					// run.
					dsCont = as.getDataSet((Integer)referencedFile.get("sourceId"), referencedFile.get("sourceOwner").toString(), null, dc, vdc);

					Map<String,String> metadata = new HashMap<>();
					// groupKeys is a comma-separated list of column aliases, and paramsLink maps
					// each parameter of the referenced dataset to a source holding linkParam (a
					// column alias or none) and defaultValue.
					List<String> groupKeys = Arrays.asList(dsDetails.get("groupKeys").toString().split(","));
					Map<String, Map<String,Object>> linkParams = (Map<String,Map<String,Object>>)dsDetails.get("paramsLink");
					File f = null;
					String  key = null;
					String tempFile = "";
					String tempPath = "";
					// json output is a list of row maps keyed by alias; sjson output is a header
					// row of column descriptors followed by positional value lists.
					if(outputDs.containsKey("format") && outputDs.get("format").equals("json")) {
						List<Map<String,Object>> outputData = (List<Map<String,Object>>)outputDs.get("data");
						for(Map<String,Object> row : outputData) {
							// Checked before each row, so an interrupt stops after the current
							// cache file, and the metadata collected so far is still written
							// below.
							if(!active) break;
							Map<String,List<Object>> paramsSet =  new HashMap<>();
							key = "";
							for (String groupKey : groupKeys) {
								// Keys nest the earlier result: with keys region,year and values
								// EU and 2020, the first pass gives region::EU and the second
								// gives year::region::EU:::2020.
								key = key.length() > 0 ? groupKey+"::"+key+":::"+row.get(groupKey) : groupKey+"::"+row.get(groupKey).toString();	
							}
							if(dsCont != null) {
								for(String param : linkParams.keySet()) {
									if (linkParams.get(param) != null) {
										Map<String, Object> source = linkParams.get(param);
										if (source.get("linkParam") == null || source.get("linkParam").toString().equals("none")) {
											// An unlinked parameter gets its default value and a
											// linked one takes its linked column's value in this
											// row, each wrapped as a one-element list.
											paramsSet.put(param, Arrays.asList(source.get("defaultValue")));
										} else {
											paramsSet.put(param, Arrays.asList(row.get(source.get("linkParam"))));
										}
									}
								}
								dsCont.put("paramValues", paramsSet);
							}

							try {
								// createTempFile gives a unique AIV-prefixed .cds name inside the
								// group folder, and the metadata maps this row's group key to that
								// file name.
								f = File.createTempFile("AIV",".cds",new File(path));
								tempFile = f.getName();
								metadata.put(key,tempFile);
								tempPath = f.getAbsolutePath();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Runs the referenced dataset definition with this row's parameter
							// values, passing the temp file path and the source owner.
							new DatasetPreviewer().callDataset(dsCont, false, -1, referencedFile.get("sourceOwner").toString(), null,
									tempPath, referencedFile.get("sourceOwner").toString(), dc, "DATASETS", null, request.getUserName());
						}							
					}else if(outputDs.containsKey("format") && outputDs.get("format").equals("sjson")) {
						List<Object> outputData = (List<Object>)outputDs.get("data");
						// The first element is the header of column descriptors, each with an
						// alias, and data rows start at index 1. The map built next keeps only
						// header columns used as a link parameter or a group key, mapping alias to
						// position; two selected columns with the same alias make the final toMap
						// throw IllegalStateException.
						List<Map<String,Object>> header = (List<Map<String,Object>>)outputData.get(0);
						// column index by alias, for the header columns used as link parameters or group keys
						Map<String,Integer> headerAliasIndex = IntStream.range(0,header.size())
								.filter(i-> linkParams.values().stream().anyMatch(s-> s.get("linkParam") != null && s.get("linkParam").toString().equals(header.get(i).get("alias"))) ||
								groupKeys.stream().anyMatch(s-> s != null && s.equals(header.get(i).get("alias"))))
								.mapToObj(Integer::valueOf)
								.collect(Collectors.groupingBy(Function.identity(),Collectors.toMap(i->{return header.get(i).get("alias").toString();},i->{return i;}))).values()
								.stream().collect(Collectors.toMap(i->{return i.keySet().iterator().next().toString();},i->{return i.values().iterator().next();}));
						for (Object lineObject : outputData.subList(1, outputData.size())) {
							if(!active) break;
							List<Object> line = (List<Object>) lineObject;
							Map<String,List<Object>> paramsSet =  new HashMap<>();
							key = "";
							for (String groupKey : groupKeys) {
								// Same key format as the json branch, with each value read at the
								// index found for its group key alias.
								key = key.length() > 0 ? groupKey+"::"+key+":::"+ line.get(headerAliasIndex.get(groupKey)) : groupKey+"::"+line.get(headerAliasIndex.get(groupKey)).toString();	
							}
							if(dsCont != null) {
								for(String param : linkParams.keySet()) {
									if (linkParams.get(param) != null) {
										Map<String, Object> source = linkParams.get(param);
										if (source.get("linkParam") == null || source.get("linkParam").toString().equals("none")) {
											paramsSet.put(param, Arrays.asList(source.get("defaultValue")));
										} else {
											// Linked values are read by position through the alias
											// index.
											paramsSet.put(param, Arrays.asList(line.get(headerAliasIndex.get(source.get("linkParam")))));
										}		
									}
								}
								dsCont.put("paramValues", paramsSet);
							}

							try {
								f = File.createTempFile("AIV",".cds",new File(path));
								tempFile = f.getName();
								metadata.put(key,tempFile);
								tempPath = f.getAbsolutePath();
							} catch (IOException e) {
								e.printStackTrace();
							}

							new DatasetPreviewer().callDataset(dsCont, false, -1, referencedFile.get("sourceOwner").toString(), null,
									tempPath, referencedFile.get("sourceOwner").toString(), dc, "DATASETS", null, request.getUserName());
						}
					}
					// The metadata file maps each group key to its cache file name and is written
					// even when the loop stopped early.
					Gson gson = new Gson();
					try {
						Writer writer = new FileWriter(path+"/"+outputname+".metadata");
						gson.toJson(metadata, writer);
						writer.flush();
						writer.close();
						writer = null;												
						request.setReportStatus("EXECUTED");
						
						if(StringUtils.isNotBlank(request.getOutput_suffix())) {
							// The stored suffix is a SimpleDateFormat pattern, and the request's
							// suffix is replaced by the formatted current time; for example,
							// output name Sales with pattern yyyy gives Sales, a space and the
							// four-digit year.
							request.setOutput_suffix(new SimpleDateFormat(request.getOutput_suffix()).format(new Date()));
							outputname = request.getOutput_name() + " " + request.getOutput_suffix();
						} else
							outputname = request.getOutput_name();
						List<PrivilegeBean> privileges = null;
						if(request.getOutput_privileges() != null){
							privileges = new ArrayList<>();
							String[] privilegeStrings = request.getOutput_privileges().split(";");

							// Privileges are semicolon-separated entries of colon-separated
							// fields; a third field is parsed as an integer, otherwise 0 is used,
							// so u:r gives 0 and u:r:3 gives 3, while an entry with one field
							// throws ArrayIndexOutOfBoundsException.
							for(String priv : privilegeStrings) {
								String[] privDetails = priv.split(":");
								privileges.add(new PrivilegeBean(privDetails[0], privDetails[1],null, (2>= privDetails.length)?0:Integer.parseInt(privDetails[2])));
							}
						}
						
						// filepath is the final output folder, named by the suffixed output name.
						String filepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + "/"
								+ (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) 
								+ AppConfig.getCategory("DATASETS") + request.getOutput_path() + outputname;
						inside(datasetsBase, filepath);
						inside(datasetsBase, filepath + "/" + forGroupDash.get("tempoutputname").toString() + ".gds");
						inside(datasetsBase, filepath + "/" + outputname + ".gds");
						int fileId = 0;
						// A new file entry is registered only when the output folder does not yet
						// exist; an existing folder is deleted so that the move below can put the
						// fresh cache folder in its place.
						if(StringUtils.isNotBlank(filepath) && !Files.exists(Paths.get(filepath))) {
							fileId = FileCreator.createFileVersion("DATASETS", request.getOutput_path()
									, (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()), outputname, "stash", request.getOutput_visibility(), privileges
									, "PVT".equalsIgnoreCase(request.getOutput_visibility())? "/"+(StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) : null
											, dc, vdc);
						}
						if(Files.exists(Paths.get(filepath))) {
							ConditionUtils.deleteDirectory(filepath);
						}

						// When registration was skipped or returned 0 or -1, the existing entry's
						// id is looked up by name and path, and its last-update time is refreshed.
						if(fileId == 0 || fileId == -1) {
							fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getFileIdByNameOrPath("DATASETS", request.getOutput_path(),
									outputname, "stash", (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()));
							new FileFolderService().updateFileLastUpdate(fileId, dc, vdc);
						}
						if(Files.exists(Paths.get(path))){
							Path p = Paths.get(path);
							// resolveSibling returns filepath itself when filepath is absolute, so
							// the whole working folder is renamed to the output folder; its .gds
							// file is then renamed from the temp folder name to the output name.
							Files.move(p, p.resolveSibling(filepath), StandardCopyOption.REPLACE_EXISTING);
							p = Paths.get(filepath+"/"+forGroupDash.get("tempoutputname").toString()+".gds");
							Files.move(p, p.resolveSibling(Paths.get(filepath+"/"+outputname+".gds")), StandardCopyOption.REPLACE_EXISTING);
						}
						request.setOutput_name(outputname);
						request.setOutput_id(fileId);
						String deliveryPath = null;
						String fullDeliveryPath = null;
						if(StringUtils.isNotBlank(request.getDelivery_path())){
							deliveryPath = AppConfig.DELIVERY_PATH + request.getDelivery_path();
							fullDeliveryPath = AppConfig.DELIVERY_PATH + "/" + outputname;
						}
						if(StringUtils.isNotBlank(request.getDelivery_path())){
							// The destination is checked against the delivery root, and Files.walk
							// visits the output folder itself first and then each entry, copying
							// each to the same relative place; a failed copy is logged and the
							// walk goes on.
							final Path destination = Paths.get(inside(AppConfig.DELIVERY_PATH, deliveryPath + "/" + outputname));
							final Path source = Paths.get(filepath);
							if (Files.isDirectory(source))
							{
								Files.walk(source).forEach(entry ->
								{
									try
									{
										Files.copy(entry, destination.resolve(source.relativize(entry)), StandardCopyOption.REPLACE_EXISTING);
									}
									catch (final IOException ex)
									{
										AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, FileFolderService.class, ex.getMessage(), ex);
									}
								});
							}
						}
						// The task is marked complete before the request is saved and the user is
						// notified.
						rt.setStatus("COMPLETED");
						rt.setComments("Cache data created for the datasets");
						rt.setEndTime(Calendar.getInstance().getTime());
						requestDao.updateRequestTask(rt);
						requestDao.insertRequest(request);
						DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc).insertNotification(new NotificationBean(request.getUserName(), "USER", "Dataset scheduled and cache created.", 
								"INFORMATIVE", Calendar.getInstance().getTime()));
						scheduleMailOrComplete(request, dc, vdc);
					}catch (JsonIOException ioe) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, ioe.getMessage(), ioe);
						throw new RuntimeException("Error while executing the datasests and cache file not found.Check logs for error stacktrace");
					} catch (IOException e) {
						AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, e.getMessage(), e);
						throw new RuntimeException("Error while executing the datasests and cache file not found.Check logs for error stacktrace");
					}
					
					// The job data is pointed at the cloned request only after a successful run,
					// so the next firing executes that request.
					if(updateJobMapFlag == 2){
						context.getJobDetail().getJobDataMap().put("requestId", newRequestId);
					}
				}else {
					// Plain branch: the dataset's repository path comes from its file id, and a
					// missing database entry or missing file fails the run before any output is
					// produced.
					path = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(Integer.valueOf(request.getFileId()).intValue());
					if(!StringUtils.isNotBlank(path) || !Paths.get(path).toFile().exists()) {
						if(StringUtils.isBlank(path))
							throw new RuntimeException("Dataset with ID:"+request.getFileId()+" doesn't exist in DB");
						else
							throw new RuntimeException("Dataset "+Paths.get(path).getFileName().toString()+" doesn't exist in repository");
					}
					String deliveryPath = null;
					String fullDeliveryPath = null;
					String outputname;
					if(StringUtils.isNotBlank(request.getOutput_suffix())) {
						request.setOutput_suffix(new SimpleDateFormat(request.getOutput_suffix()).format(new Date()));
						outputname = request.getOutput_name() + " " + request.getOutput_suffix();
					} else
						outputname = request.getOutput_name();
					// The dataset is first written to a working file whose name adds the request
					// id and output format, for example Sales_42.csv, under the owner's datasets
					// folder.
					path = AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+"/"
							+ (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) 
							+ AppConfig.getCategory("DATASETS") +request.getOutput_path()+outputname+"_"+request.getId()+"."+request.getOutput_format();
					inside(AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+"/"
							+ (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) 
							+ AppConfig.getCategory("DATASETS"), path);

					List<RequestParameterBean> requestParams = requestDao.findRequestParameters(request.getId());

					Map<String, Object> paramsForPreview = null;
					if(requestParams != null && !requestParams.isEmpty()) {
						paramsForPreview = new HashMap<>();
						for(RequestParameterBean requestParam : requestParams) {
							paramsValue = ConditionUtils.parseValue(requestParam.getParamDataType(), requestParam.getParamValue());	

							paramsForPreview.put(requestParam.getParamName(), paramsValue);
						}
					}

					Map<String, Object> previewMap = new HashMap<>();
					previewMap.put("outputPath", path);
					if(paramsForPreview != null)
						previewMap.put("paramValues", paramsForPreview);

					ArtifactService as = new ArtifactService();
					// The returned map is not used; success is judged only by whether the working
					// file now exists.
					as.spreviewDatasetNew(previewMap, Integer.valueOf(request.getFileId()), request.getUserName(), null, dc, vdc,"DATASETS", dsName, request.getUserName());

					if(!Paths.get(path).toFile().exists())
						throw new RuntimeException("Error while executing the datasests and cache file not found.Check logs for error stacktrace");

					// An id of 0 means no file entry exists yet, so one is created with the parsed
					// privileges; otherwise the existing entry's last-update time is refreshed.
					int fileId = DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getFileIdByPath("DATASETS", request.getOutput_path(), outputname, request.getOutput_format(), (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()));

					if(fileId == 0){
						List<PrivilegeBean> privileges = null;
						if(request.getOutput_privileges() != null){
							privileges = new ArrayList<>();
							String[] privilegeStrings = request.getOutput_privileges().split(";");

							for(String priv : privilegeStrings) {
								String[] privDetails = priv.split(":");
								privileges.add(new PrivilegeBean(privDetails[0], privDetails[1],null, (2>= privDetails.length)?0:Integer.parseInt(privDetails[2])));
							}
						}
						fileId = FileCreator.createFileVersion("DATASETS", request.getOutput_path()
								, (StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()), outputname, request.getOutput_format(), request.getOutput_visibility(), privileges
								, "PVT".equalsIgnoreCase(request.getOutput_visibility())? "/"+(StringUtils.isNotBlank(request.getReportEndUser())?request.getReportEndUser():request.getUserName()) : null, dc, vdc);
					}else
						new FileFolderService().updateFileLastUpdate(fileId, dc, vdc);

					request.setOutput_id(fileId);
					request.setReportStatus("EXECUTED");
					// The registered file's absolute path is where the working file ends up.
					String filepath = AppConfig.REPOSITORYLOCATION_PATH + "/" + vdc + DaoFactory.getFileFolderDao(AppConfig.DATABASE, dc, vdc).getAbsoluteFilePath(fileId);
					if(StringUtils.isNotBlank(request.getDelivery_path())){
						deliveryPath = AppConfig.DELIVERY_PATH + request.getDelivery_path();
						fullDeliveryPath = AppConfig.DELIVERY_PATH + request.getDelivery_path() + outputname + "." +request.getOutput_format();
					}
					// Moves the working file onto the registered path, replacing any previous
					// version.
					Files.move(Paths.get(path), Paths.get(Paths.get(filepath).getParent().toString()).resolve(Paths.get(filepath).getFileName()), StandardCopyOption.REPLACE_EXISTING);
					//Copy to delivery folder
					if(StringUtils.isNotBlank(request.getDelivery_path())){
						// The delivered copy is named by output name and format inside the
						// delivery folder, which is checked to stay under the delivery root.
						Files.copy(Paths.get(filepath), Paths.get(inside(AppConfig.DELIVERY_PATH, deliveryPath)).resolve(Paths.get(fullDeliveryPath).getFileName()), StandardCopyOption.REPLACE_EXISTING);
					}
					rt.setStatus("COMPLETED");
					rt.setComments("Cache data created for the datasets");
					rt.setEndTime(Calendar.getInstance().getTime());
					requestDao.updateRequestTask(rt);
					requestDao.insertRequest(request);
					DaoFactory.getNotificationDao(AppConfig.DATABASE, dc, vdc).insertNotification(new NotificationBean(request.getUserName(), "USER", "Dataset scheduled and cache created.", 
							"INFORMATIVE", Calendar.getInstance().getTime()));
					scheduleMailOrComplete(request, dc, vdc);
					
					if(updateJobMapFlag == 2){
						context.getJobDetail().getJobDataMap().put("requestId", newRequestId);
					}
				}
			}catch(Exception e) {
				// An InterruptedException that reaches this catch is handled as a user cancel; any
				// other failure marks the task FAILED.
				if(!(e instanceof InterruptedException)) {
					rt.setStatus("FAILED");
					rt.setComments("Dataset failed to execute");
					rt.setEndTime(Calendar.getInstance().getTime());
					// Error text longer than 255 characters is cut down to its first 254.
					rt.setErrorLog((e.getMessage() != null && e.getMessage().length()>255)?e.getMessage().substring(0, 254) : e.getMessage());

					requestDao.updateRequestTask(rt);

					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, CacheDatasetJob.class, e.getMessage(), e);
					
					// When recurrence work was done, the new request id and the flag are kept in
					// the job data map; unlike the success path, requestId itself is left
					// unchanged.
					if(updateJobMapFlag>0){
						JobDetail jd = context.getJobDetail();
						jd.getJobDataMap().put("nextCreatedId", newRequestId);
						jd.getJobDataMap().put("updateJobMapFlag", updateJobMapFlag);
					}
					// Throwing JobExecutionException reports the failed run to Quartz.
					throw new JobExecutionException();
				}else {
					// Cancellation stops the row loops, marks this task and all of the request's
					// tasks CANCELLED, and closes the request with an end time.
					active = false;
					rt.setStatus("CANCELLED");
					rt.setComments("Dataset Execution cancelled");
					rt.setEndTime(Calendar.getInstance().getTime());
					rt.setErrorLog("Dataset Job cancelled by user");
					requestDao.updateRequestTask(rt);
					requestDao.updateRequestTaskStatus(request.getId(),"CANCELLED");
					request.setStatus("CANCELLED");
					request.setEndDate(Calendar.getInstance().getTime());
					requestDao.insertRequest(request);

					// Flag 1 closes the recurring series again, using the cancelled run's start
					// date as its last run; flag 2 still hands the next firing to the cloned
					// request.
					if(1 == updateJobMapFlag){
						rr.setStatus("COMPLETED");
						rr.setNextRuntime(null);
						rr.setRequestId(request.getId());
						rr.setLastRunTime(request.getStartDate());
						requestDao.updateRecurringRequest(rr);
					}else if(2 == updateJobMapFlag){
						context.getJobDetail().getJobDataMap().put("requestId", newRequestId);
					}
					
					AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL, ReportExecutionJob3.class, "Report Execution Job cancelled by user",e);
				}
			}
		}
	}

	/**
	 * Quartz calls this to interrupt the job; it only clears active, so a grouped run stops before
	 * its next row while a plain run goes on to completion.
	 */
	@Override
	public void interrupt() throws UnableToInterruptJobException {
		active = false;		
	}
	
	/**
	 * Returns path unchanged when it normalizes to a location under base and throws IOException
	 * otherwise; a blank base skips the check. Both paths are made absolute and normalized first,
	 * so base /r accepts /r/a/../b and rejects /r/../x. Returning the path lets callers check
	 * inline, as the delivery copies do.
	 */
	private static String inside(String base, String path) throws IOException {
		if (StringUtils.isBlank(base))
			return path;
		Path root = Paths.get(base).toAbsolutePath().normalize();
		if (!Paths.get(path).toAbsolutePath().normalize().startsWith(root))
			throw new IOException("Path " + path + " is outside of " + base);
		return path;
	}
	
	/**
	 * With email required and attempts left, schedules an immediate one-off EmailRequestJob named
	 * Mail plus the request id and returns false, leaving the request open for that job; with
	 * email not required, marks the request COMPLETED, saves it and returns true. Email required
	 * with no attempts left changes nothing and returns false.
	 */
	private boolean scheduleMailOrComplete(Request request, String dc, String vdc) {
		if(request.getEmail_required() == 1 && request.getNo_of_try_email() > 0){
			Map<String, Object> emailJobDetails = new HashMap<String, Object>();
			emailJobDetails.put("jobName", "Mail-"+request.getId());
			emailJobDetails.put("jobGroupName", "MailGroup");
			emailJobDetails.put("jobListener", new MailJobListener());
			emailJobDetails.put("jobClass", EmailRequestJob.class);
			emailJobDetails.put("rightNow", true);
			emailJobDetails.put("startDate", null);
			emailJobDetails.put("reSchedule", false);
			emailJobDetails.put("dc", dc);
			emailJobDetails.put("vdc", vdc);
			emailJobDetails.put("requestId", request.getId());
			new RequestScheduler().scheduleJob(emailJobDetails);
		}else if(request.getEmail_required() == 0){
			request.setStatus("COMPLETED");
			request.setEndDate(Calendar.getInstance().getTime());
			requestDao.insertRequest(request);
			return true;
		}
		return false;
	}
}
