/*
 * Declares the application's whole HTTP interface with Camel's REST DSL, plus two timer-driven
 * background jobs, and ends each endpoint in a method call on a bean looked up by name in the
 * registry. configure runs when the builder is added to a Camel context. It first sets the shared
 * REST options, then registers a completion hook and an interceptor that apply to this builder's
 * routes, and then declares the resource groups one after another. Request data reaches the beans
 * through Camel message headers (query parameters, path templates and request headers) and the
 * JSON body. Each route's bean expression picks which headers become arguments and in what order.
 * Plain GETs on many resources branch on the action header through the shared predicates.
 */
package com.quasania;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Predicate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.rest.RestBindingMode;

/**
 * Being a Camel RouteBuilder, it declares no fields of its own. Everything it defines is built
 * inside configure and then belongs to the CamelContext it is added to.
 */
public class RestRouteBuilder extends RouteBuilder {
    /**
     * The order inside this method matters. Camel accepts builder-wide onCompletion and
     * interceptFrom only before any route of the same builder is declared, so both sit ahead of
     * the first rest and from calls. The REST configuration uses the servlet component, so the
     * endpoints are served through the hosting servlet container. Json binding mode unmarshals
     * bodies into the classes named by type or typeList and marshals return values back to
     * pretty-printed JSON. The predicates are plain local objects without per-request state, so
     * every choice block below can share them.
     */
    @Override
    public void configure() throws Exception {

        /**
         * Predicates Start Here
         */
        Predicate predicateAdd = header("action").isEqualTo("add");
        // Matches only when the action header equals the string delete; a missing header never
        // matches. Several resources use it on their bare GET, so a delete there is a GET carrying
        // action and an id or name. For example, GET /event?action=delete&id=7 lands in
        // deleteEvent with the id header set to 7.
        Predicate predicateDelete = header("action").isEqualTo("delete");
        // Only the notification resource tests this predicate. Any other action value there, or
        // none at all, leaves its bare GET without a matching branch.
        Predicate predicateAll = header("action").isEqualTo("all");
        // Selects the fetch-one branch of a bare GET. Where a resource has no otherwise branch
        // (mapping, merge, olap, dashboard, message and flyreport), a GET whose action is not
        // single matches nothing, and no bean is called.
        Predicate predicateSingle = header("action").isEqualTo("single");
        /**
         * Predicates end here
         */
        restConfiguration().component("servlet").bindingMode(RestBindingMode.json)
                .dataFormatProperty("prettyPrint", "true")
                .contextPath("activei/rest").port(8080);


        // Runs once the exchange has been processed, on success and on failure alike. Because of
        // modeBeforeConsumer it runs before the consumer writes the reply, so the
        // notificationCount header it sets is still on the message when the response is produced.
        // It fires only when a dc header is present. The value is the return of
        // getNotificationAllCount on bean n, fed the owner, owner_roles, dc and vdc headers.
        onCompletion().modeBeforeConsumer().onWhen(header("dc").isNotNull()).setHeader("notificationCount").
                method("n", "getNotificationAllCount(${header.owner},${header.owner_roles},${header.dc},${header.vdc})");


        // Puts InterceptorProcessor in front of every route this builder creates, REST and timer
        // routes alike. It therefore sees each incoming exchange before any choice tests the
        // action header and before any bean expression reads owner, dc or vdc.
        interceptFrom().process(new InterceptorProcessor());

        // Add and update share addUpdateEvent and differ only in the literal third argument: 0 for
        // /add and 1 for /update. /trigger likewise passes the literal true. type(EventBean.class)
        // makes the JSON binding turn the posted body into an EventBean first. The bare GET
        // branches on action: single calls getEventById and delete calls deleteEvent. Anything
        // else, including a missing action, lists all of the owner's events, so GET
        // /event?action=add also returns the list.
        rest("/event").description("Events web services").consumes("application/json").produces("application/json")
                .post("/add").type(EventBean.class).to("bean:r?method=addUpdateEvent(${body},${header.owner},0,${header.dc},${header.vdc})").post("/update").type(EventBean.class)
                .to("bean:r?method=addUpdateEvent(${body},${header.owner},1,${header.dc},${header.vdc})")
                .get("/request").to("bean:r?method=getRequestsForEvent(${header.id},${header.owner},${header.dc},${header.vdc})").post("/request/add").to("bean:r?method=updateRequestsForEvent(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/number").to("bean:r?method=getEventByNumber(${header.owner},${header.number},${header.dc},${header.vdc})")
                .get("/trigger").to("bean:r?method=triggerEvent(${header.owner},${header.number},true,${header.dc},${header.vdc},${header.token})")
                .get().route()
                .choice().when(predicateSingle).to("bean:r?method=getEventById(${header.id},${header.owner},${header.dc},${header.vdc})").when(predicateDelete)
                .to("bean:r?method=deleteEvent(${header.id},${header.owner},${header.dc},${header.vdc})").otherwise()
                .to("bean:r?method=getAllEvents(${header.owner},${header.dc},${header.vdc})");

        // The only route takes no header and no body. readBuildVersion on bean n is called without
        // arguments, so the reply does not depend on owner, dc or vdc.
        rest("/aivverion").description("Events web services").consumes("application/json").produces("application/json")
                .get().to("bean:n?method=readBuildVersion()");

        // The posted JSON is bound to a Map and handed to executedRequest as its only argument. No
        // owner, dc or vdc header is read on this path.
        rest("/endpoint").description("Incoming Execution Result").consumes("application/json").produces("application/json")
                .post("/executed").type(Map.class).to("bean:r?method=executedRequest(${body})");
        // /addMultiple, /reRun and /task/reExecute bind the body to a list of maps, while /add
        // binds a single map. The {status} and {groupId} templates place the path segment in
        // headers of the same name. In the bare GET's delete branch, the int entry in the
        // expression names a parameter type rather than an expression, so the value has to come
        // from the body. That is why the id header is copied into the body first; POST /delete
        // instead passes the posted body. The fallback passes startDate, endDate and recurringId
        // headers, and any that are absent arrive as null.
        rest("/request").description("Request rest service").consumes("application/json").produces("application/json")
                .post("/addMultiple").typeList(Map.class).to("bean:r?method=addGroupRequest(${body},${header.owner},${header.timezone},${header.dc},${header.vdc},${header.logs_category},${header.token})")
                .post("/add").type(Map.class).to("bean:r?method=addRequest(${body},${header.owner},${header.timezone},${header.dc},${header.vdc},${header.logs_category},${header.token})")
                .post("/reRun").typeList(Map.class).to("bean:r?method=reRunRequest(${body},${header.owner},${header.timezone},${header.dc},${header.vdc},${header.logs_category},${header.token})")
                .post("/clone").to("bean:r?method=cloneRequest(${body},${header.owner},${header.timezone},${header.dc},${header.vdc},${header.logs_category},${header.token})")
                .get("/group/reRunFailed").to("bean:r?method=reRunFailedGroupJobs(${header.groupId},${header.dc},${header.vdc})")
                .get("/requestLovData").to("bean:r?method=getRequestLovData(${header.id},${header.owner},${header.dc},${header.vdc},${header.logs_category})")
                .get("/status/{status}").description("Find all request by status").outTypeList(Request.class)
                .to("bean:r?method=getRequestByStatus(${header.status},${header.owner},${header.dc},${header.vdc})")
                .get("/group/{groupId}").description("Find request by group").outTypeList(Request.class)
                .to("bean:r?method=getRequestByGroupId(${header.groupId},${header.timezone},${header.dc},${header.vdc})")
                .get("/status").description("Find request status by request Id")
                .to("bean:r?method=getRequestStatus(${header.id},${header.owner},${header.dc},${header.vdc})")
                .post("/task").description("Find the tasks for the Request")
                .to("bean:r?method=getRequestTasks(${body},${header.timezone},${header.owner},${header.dc},${header.vdc})")
                .get("/output").description("Get the output for the request")
                .to("bean:r?method=viewOutputForRequest(${header.id},${header.owner},${header.dc},${header.vdc})")
                .post("/task/reExecute").typeList(Map.class).to("bean:r?method=reExecuteTasks(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/recurring").description("Get the all recurring request for the owner")
                .to("bean:r?method=getAllRecurringRequests(${header.owner},${header.timezone},${header.dc},${header.vdc})")
                .get("/recurring/lastCompleted").description("get the Object of the last recurring COMPLETED request")
                .to("bean:r?method=getLastCompletedRequest(${header.recurringId},${header.timezone},${header.dc},${header.vdc})")
                .get("/reportManagement").description("Get the all report management")
                .to("bean:r?method=getAllManagementByLovId(${header.id},${header.owner},${header.timezone},${header.dc},${header.vdc})")
                .post("/reportManagement/addComments").to("bean:r?method=addCommentsInRptMngt(${body},${header.dc},${header.vdc})")
                .get("/getAdditionalInfo").description("get the object of additional info")
                .to("bean:r?method=getAdditionalInfo(${header.id},${header.owner},${header.dc},${header.vdc},${header.owner})")
                .post("/delete").to("bean:r?method=deleteRequest(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/cancel").to("bean:r?method=cancelRequest(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/recurring/cancel").to("bean:r?method=cancelRecurringRequest(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/parameters").to("bean:r?method=getRequestParameters(${header.id},${header.owner},${header.dc},${header.vdc})").outTypeList(RequestParameterBean.class)
                .get().route()
                .choice().when(predicateSingle).to("bean:r?method=getRequestById(${header.id},${header.owner},${header.timezone},${header.dc},${header.vdc})").when(predicateDelete)
                .setBody(header("id")).to("bean:r?method=deleteRequest(int,${header.owner},${header.dc},${header.vdc})").otherwise()
                .to("bean:r?method=getAllRequests(${header.owner},${header.startDate},${header.endDate},${header.timezone},${header.recurringId},${header.dc},${header.vdc})");


        // Every route here targets bean f. Calls that move, copy or restructure files (move,
        // moveTo, copyTo, copy, migrateOwner, changeStructure) also pass owner_roles, and the
        // cross-user ones add userName. /outputTypes exists as both a GET and a POST, told apart
        // by verb. The bare GET has no delete branch: action=single returns one file through
        // getFile, and any other value lists files and folders filtered by the category and
        // archiveMode headers. Deletion goes through POST /delete with a body instead.
        rest("/file").description("FileAndFolder rest service").consumes("application/json").produces("application/json")
                .post("/add").type(FileBean.class).to("bean:f?method=addFileNewVersion(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/move").to("bean:f?method=moveFile(${body},${header.owner},${header.owner_roles},${header.dc},${header.vdc})")
                .post("/moveTo").to("bean:f?method=moveFileOwner(${body},${header.owner},${header.owner_roles},${header.dc},${header.vdc},${header.userName})")
                .post("/copyTo").to("bean:f?method=copyFileNewUser(${body},${header.owner},${header.owner_roles},${header.dc},${header.vdc},${header.userName})")
                .post("/copy").to("bean:f?method=copyFileFolder(${body},${header.owner},${header.owner_roles},${header.dc},${header.vdc})")
                .post("/migrateOwner").to("bean:f?method=migrateOwner(${body},${header.owner},${header.owner_roles},${header.dc},${header.vdc},${header.userName})")
                .post("/outputTypes").to("bean:f?method=updateFileOutputTypes(${header.fileId},${header.outputTypes},${header.owner},${header.dc},${header.vdc})")
                .post("/changeStructure").to("bean:f?method=changeStructureOwner(${body},${header.owner},${header.owner_roles},${header.dc},${header.vdc})")
                .get("/outputTypes").to("bean:f?method=getFileOutputTypes(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/archive").to("bean:f?method=archiveFiles(${header.owner},${header.dc},${header.vdc})")
                .get("/purge").to("bean:f?method=purgeFiles(${header.owner},${header.dc},${header.vdc})")
                .get("/runCleaner").description("Will Clean Temp Files and Notifications")
                .to("bean:f?method=runCleaner(${header.owner},${header.dc},${header.vdc})")
                .post("/markUnArchivable").to("bean:f?method=markUnArchivable(${header.owner},${body},${header.dc},${header.vdc})")
                .post("/markUnPurgeable").to("bean:f?method=markUnPurgeable(${header.owner},${body},${header.dc},${header.vdc})")
                .post("/changeVisibility").to("bean:f?method=changeVisibility(${header.owner},${body},${header.dc},${header.vdc})")
                .get("/jasperParameters").to("bean:f?method=getJasperParameters(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/pentahoParameters").to("bean:f?method=getPentahoParameters(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/reportParameters").to("bean:f?method=getReportDesignParameters(${header.id},${header.owner},${header.dc},${header.vdc},${header.logs_category})")
                .get("/reportParametersView").to("bean:f?method=getReportDesignParametersView(${header.id},${header.owner},${header.dc},${header.vdc},${header.logs_category})")
                .get("/reportParametersNames").to("bean:f?method=getReportDesignParametersName(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/reportMasterPage").to("bean:f?method=getReportMasterPages(${header.id},${header.owner},${header.dc},${header.vdc})")
                .post("/cascadingParameters").to("bean:f?method=getCascadingParameters(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/libraryParameters").to("bean:f?method=getRofLibraryParams(${header.owner},${body},${header.dc},${header.vdc})")
                .get("/exportColumns").to("bean:f?method=getExportColumns(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/exportColumnsCall").to("bean:f?method=getExportColumnsNew(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/versions").to("bean:f?method=getFilesForAllVersions(${header.id},${header.owner},${header.timezone},${header.dc},${header.vdc})")
                .get("/changeDefaultVersion").to("bean:f?method=changeDefaultVersion(${header.curr_defId},${header.new_defId},${header.owner},${header.dc},${header.vdc})")
                .get("/categories").description("get all categories").to("bean:f?method=getAllCategories(${header.dc},${header.vdc})")
                .get("/privileges").to("bean:f?method=getPrivileges(${header.owner},${header.id},${header.dc},${header.vdc})")
                .post("/updatePrivileges").typeList(PrivilegeBean.class).to("bean:f?method=updateFilePrivileges(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/privileges/delete").to("bean:f?method=deletePrivileges(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/runRptDocument").to("bean:f?method=runRptDocument(${header.id},${header.owner},${header.dc},${header.vdc})")
                .post("/runRptDesign").to("bean:f?method=runRptDesignHtml(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/delete").to("bean:f?method=deleteFiles(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/audit").to("bean:f?method=getAuditReportForResource(${header.type},${header.id},${header.timezone},${header.owner},${header.dc},${header.vdc})")
                .post("/add/audit").type(AuditBean.class).to("bean:f?method=addAuditEntry(${body},${header.dc},${header.vdc})")
                .get("/data").to("bean:f?method=getFileData(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/groupReportData").to("bean:f?method=getGroupReportFileData(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/groupStashData").to("bean:f?method=getGroupStashFileData(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/deliveryFolders").to("bean:f?method=getDeliveryFolders(${header.owner},${header.dc},${header.vdc})")
                .post("/security").to("bean:f?method=getCryptographic(${body},${header.dc},${header.vdc})")
                .post("/library/hide").to("bean:f?method=hideLibraries(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/library/visible").to("bean:f?method=markLibrariesVisible(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/baseImage").typeList(Map.class).to("bean:f?method=uploadBaseImage(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/profilePic").type(Map.class).to("bean:f?method=uploadProfilePic(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/updateArtifact").to("bean:f?method=updateDependentArtifacts(${header.owner},${header.id},${header.category},${header.dc},${header.vdc})")
                .get("/properties").to("bean:f?method=getFileProperties(${header.owner},${header.id},${header.dc},${header.vdc})")
                .post("/generateLink").to("bean:f?method=generateEbLink(${body},${header.dc},${header.vdc},${header.timezone})")
                .get("/getEbLink").to("bean:f?method=getEbLink(${header.eb},${header.dc},${header.vdc},${header.timezone})")
                .post("/getExistingLinks").to("bean:f?method=getExtLinks(${body},${header.dc},${header.vdc},${header.timezone})").outTypeList(EmbedBean.class)
                .post("/deleteExitingLinks").to("bean:f?method=deleteEmbededLink(${body},${header.dc},${header.vdc},${header.timezone})")
                .post("/updateLink").to("bean:f?method=updateEbLink(${body},${header.dc},${header.vdc},${header.timezone})")
                .post("/artifactForDash").to("bean:f?method=getFilesAndFoldersForDash(${body},${header.category},${header.owner},${header.archiveMode},${header.timezone},${header.dc},${header.vdc})")
                .get().route()
                .choice().when(predicateSingle).to("bean:f?method=getFile(${header.id},${header.timezone},${header.owner},${header.dc},${header.vdc})").otherwise()
                .to("bean:f?method=getFilesAndFolders(${header.category},${header.owner},${header.archiveMode},${header.timezone},${header.dc},${header.vdc})");

        // The bare GET has no choice block, so it always calls getAllFileTypes whatever the action
        // header holds. /outputTypes reads the fileType header rather than an id.
        rest("/fileTypes").description("FileAndFolder rest service").consumes("application/json").produces("application/json")
                .post("/addFileType").to("bean:f?method=addFileType(${body},${header.dc},${header.vdc})")
                .get("/outputTypes").description("get all outputTypes of fileType").to("bean:f?method=getFileTypeOutputTypes(${header.fileType},${header.dc},${header.vdc})")
                .post("/delete").to("bean:f?method=deleteFileTypes(${body},${header.owner},${header.dc},${header.vdc})")
                .get().to("bean:f?method=getAllFileTypes(${header.owner},${header.dc},${header.vdc})");

        // /add and /upload bind the body to a list of maps, /update to a single map, and /delete
        // to a list of strings. outTypeList on /getAllEmailUser only declares that the reply is a
        // list of EmailUsersBean.
        rest("/emailuser").description("Email users rest service").consumes("application/json")
                .produces("application/json").post("/add").typeList(Map.class).to("bean:u?method=addEmailUsers(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/update").type(Map.class).to("bean:u?method=updateEmailUser(${body},${header.owner},${header.dc},${header.vdc})").post("/upload").typeList(Map.class)
                .to("bean:u?method=uploadEmailUser(${body},${header.owner},${header.dc},${header.vdc})").post("/delete").typeList(String.class)
                .to("bean:u?method=deleteEmailUser(${body},${header.owner},${header.dc},${header.vdc})").get("/getAllEmailUser")
                .to("bean:u?method=getAllEmailUser(${header.owner},${header.dc},${header.vdc})").outTypeList(EmailUsersBean.class);
        // The two department listings need only dc and vdc. /addDept identifies the caller through
        // the userName header, while /deptDelete uses owner and puts it ahead of the body.
        rest("/dept")
                .description("REST service for user resource").consumes("application/json").produces("application/json")
                .get("/deptList").to("bean:u?method=getAllDept(${header.dc},${header.vdc})")
                .get("/deptListAdmin").to("bean:u?method=getAllDeptAdmin(${header.dc},${header.vdc})")
                .post("/addDept").to("bean:u?method=addDepartment(${body},${header.userName},${header.dc},${header.vdc})")
                .post("/deptDelete").to("bean:u?method=deleteDept(${header.owner},${body},${header.dc},${header.vdc})");
        // Most calls identify the caller by userName rather than owner. The {name} template puts
        // the final path segment into the name header, and that route's getUser also receives the
        // caller's userName, whereas the action=single branch of the bare GET calls a getUser
        // without it. /authenticate passes only the body and the User-Agent request header, with
        // no dc or vdc. /userRole, /roleUser and /deleteUserRole go to bean q instead of u. With
        // no action, or an unmatched one, the bare GET lists all users.
        rest("/user")
                .description("REST service for user resource").consumes("application/json").produces("application/json")
                .post("/add").type(UserBean.class).to("bean:u?method=addUser(${body},${header.userName},${header.dc},${header.vdc})")
                .get("/setArchiveMode").to("bean:u?method=changeArchiveMode(${header.archiveMode})")
                .get("/getExtInsertUsers").to("bean:u?method=refreshExternalUserRoles()")
                .post("/userExist").to("bean:u?method=userExist(${body},${header.dc},${header.vdc})")
                .post("/update").type(UserBean.class).to("bean:u?method=updateUser(${body},${header.userName},${header.pwdFlag},${header.dc},${header.vdc})")
                .post("/updateUserProfile").type(Map.class).to("bean:u?method=updateUserProfile(${body},${header.userName},${header.dc},${header.vdc})")
                .get("/{name}").description("Get User by username").to("bean:u?method=getUser(${header.name},${header.userName},${header.dc},${header.vdc})")
                .get("/userRole").to("bean:q?method=getRolesByUserName(${header.name},${header.dc},${header.vdc})")
                .get("/roleUser").to("bean:q?method=getUserbyRole(${header.name},${header.dc},${header.vdc})")
                .get("/deleteUserRole").to("bean:q?method=deleteRolesForUser(${header.name},${header.userName},${header.dc},${header.vdc})")
                .get("/userTypeMap").to("bean:u?method=getUserTypeMap(${header.dc},${header.vdc})")
                .get("/backupUserInfo").to("bean:u?method=getBackupUserInfo(${header.name},${header.dc},${header.vdc})")
                .post("/enableBackupUser").to("bean:u?method=enableBackupUser(${body},${header.userName},${header.timezone},${header.dc},${header.vdc})")
                .post("/updatePersonalize").to("bean:u?method=updateUserPersonalInfo(${body},${header.userName},${header.dc},${header.vdc})")
                .post("/refreshProps").to("bean:u?method=refreshProperties(${body},${header.userName},${header.dc},${header.vdc})")
                .post("/updateProps").to("bean:u?method=updateProps(${body},${header.userName},${header.dc},${header.vdc})")
                .get("/getProperties").type(LinkedHashMap.class).to("bean:u?method=getProperties(${header.userName},${header.dc},${header.vdc})")
                .post("/addPersonalize").to("bean:u?method=addUserPersonalInfo(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/availableTimeZones").to("bean:u?method=getAvailableTimeZones(${header.dc},${header.vdc})")
                .get("/licenseInfo").to("bean:u?method=getLicenseInfo(${header.dc},${header.vdc},${header.userName})")
                .post("/authenticate").to("bean:u?method=getUserToken( ${body}, ${header.User-Agent})")
                .post("/disableBackupUser").to("bean:u?method=disableBackupUser(${header.userName},${header.dc},${header.vdc})")
                .get("/backupDetails").to("bean:u?method=getBackupDetails(${header.userName},${header.timezone},${header.dc},${header.vdc})")
                .post("/changePassword").to("bean:u?method=changeUserPassword(${body},${header.userName},${header.dc},${header.vdc})")
                .get("/ucount").to("bean:u?method=getUsersCount(${header.userName},${header.dc},${header.vdc})").get().route()
                .choice().when(predicateSingle).to("bean:u?method=getUser(${header.name},${header.dc},${header.vdc})")
                .when(predicateDelete).to("bean:u?method=deleteUser(${header.name},${header.userName},${header.dc},${header.vdc})")
                .otherwise().to("bean:u?method=getAllUsers(${header.userName},${header.dc},${header.vdc})");
        // All calls go to bean q. On the bare GET a role is addressed by the roleName header, so
        // GET /role?action=single&roleName=x calls getRoleByName with x. With no action, every
        // role is listed. /usersByRoles binds the body to a list of strings.
        rest("/role")
                .description("REST service for role resource").consumes("application/json").produces("application/json")
                .post("/roleexists").to("bean:q?method=roleValidate(${body},${header.owner},${header.dc},${header.vdc})").
                        post("/add").type(RoleBean.class).to("bean:q?method=addRole(${body},${header.owner},${header.dc},${header.vdc})").post("/update")
                .type(RoleBean.class).to("bean:q?method=updateRole(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/updateUserRole").type(Map.class).to("bean:q?method=updateRolesForUser(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/updateRoleUser").type(Map.class).to("bean:q?method=updateUsersForRole(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/usersByRoles").typeList(String.class).to("bean:q?method=getUsersByRoleName(${body},${header.dc},${header.vdc})")
                .get().route().choice().when(predicateSingle).to("bean:q?method=getRoleByName(${header.roleName},${header.owner},${header.dc},${header.vdc})")
                .when(predicateDelete).to("bean:q?method=deleteRole(${header.roleName},${header.owner},${header.dc},${header.vdc})")
                .otherwise().to("bean:q?method=getAllRoles(${header.owner},${header.dc},${header.vdc})");
        // Only action=delete does anything here, calling deleteSession with the caller's headers.
        // A GET with any other action, or none, matches no branch, and no bean is called.
        rest("/session")
                .description("REST service for session resource").consumes("application/json").produces("application/json")
                .get().route().choice().when(predicateDelete).to("bean:p?method=deleteSession(${header.owner},${header.dc},${header.vdc})");

        // /acknowledge binds the body to a list of maps. /markRead and /delete pass owner and
        // owner_roles ahead of the body. /count and /typeCount also read owner_roles. The bare GET
        // handles only action=all, which calls getNotificationsByUserRole with the types and
        // notiFor headers as filters.
        rest("/notification")
                .description("Notification rest service").consumes("application/json").produces("application/json")
                .post("/acknowledge").typeList(Map.class).
                        to("bean:n?method=acknowledgeNotification(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/markRead").to("bean:n?method=markReadNotification(${header.owner},${header.owner_roles},${body},${header.dc},${header.vdc})")
                .post("/delete").to("bean:n?method=deleteNotification(${header.owner},${header.owner_roles},${body},${header.dc},${header.vdc})")
                .post("/update")
                .type(NotificationBean.class).to("bean:n?method=updateNotification(${body},${header.timezone},${header.owner},${header.dc},${header.vdc})")
                .post("/comments").type(Map.class).to("bean:n?method=addComments(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/count").to("bean:n?method=getNotificationCount(${header.owner},${header.owner_roles},${header.dc},${header.vdc})")
                .get("/getComments").to("bean:n?method=getNotificationComments(${header.id},${header.owner},${header.dc},${header.vdc})")
                .post("/add").type(NotificationBean.class).to("bean:n?method=addNotification(${header.owner},${body},${header.timezone},${header.dc},${header.vdc})")
                .get("/messageComments").to("bean:n?method=getMessageComments(${header.notificationId},${header.owner},${header.dc},${header.vdc})")
                .post("/addMessageComments").to("bean:n?method=addMessageComments(${header.owner},${body},${header.dc},${header.vdc})")
                .get("/typeCount").to("bean:n?method=getNotificationTypeCount(${header.owner},${header.owner_roles},${header.dc},${header.vdc})")
                .get().route().choice().when(predicateAll).to("bean:n?method=getNotificationsByUserRole(${header.owner},${header.owner_roles},${header.timezone},${header.types},${header.notiFor},${header.dc},${header.vdc})");
        // /manuallyLOV binds its body to a Map, while the datasource-based builders take the body
        // without a declared type. The normal and parameter builders and the /LOV read also pass
        // logs_category, and /LOV adds the pt header. Every route targets bean d.
        rest("/data").description("Data rest service").consumes("application/json").produces("application/json")
                .post("/manuallyLOV").type(Map.class).to("bean:d?method=createLovManually(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/NormalDSLOV").to("bean:d?method=createNormalDSLov(${body},${header.owner},${header.dc},${header.vdc},${header.logs_category})")
                .post("/ParameterDSLOV").to("bean:d?method=createParameterDSLov(${body},${header.owner},${header.dc},${header.vdc},${header.logs_category})")
                .post("/DynamicDSLOV").to("bean:d?method=createDynamicLOV(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/LOV").to("bean:d?method=getLovContents(${header.id},${header.owner},${header.pt},${header.dc},${header.vdc},${header.logs_category})")
                .get("/LOVHeaders").to("bean:d?method=getLOVHeaders(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/datasources").to("bean:d?method=getAllDataSources(${header.owner},${header.dc},${header.vdc})")
                .post("/read/csv").to("bean:d?method=getCsvData(${body},${header.dc},${header.vdc})");
        // /add and /update bind the body to ParameterBean. /clone is driven only by the id, name
        // and type headers. On the bare GET, action=single calls getParameter and anything else
        // lists all parameters. So action=delete also lists; deletion is POST /delete.
        rest("/parameter").description("Parameter rest service").consumes("application/json").produces("application/json")
                .post("/add").type(ParameterBean.class).to("bean:d?method=addParameter(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/update").type(ParameterBean.class).to("bean:d?method=updateParameter(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/delete").to("bean:d?method=deleteParameter(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/linkedParameters").to("bean:d?method=getLinkedParameters(${header.name},${header.owner},${header.dc},${header.vdc})")
                .get("/clone").to("bean:d?method=cloneArtifact(${header.id},${header.name},${header.type},${header.owner},${header.dc},${header.vdc})")
                .get().route()
                .choice().when(predicateSingle).to("bean:d?method=getParameter(${header.id},${header.owner},${header.dc},${header.vdc})")
                .otherwise().to("bean:d?method=getAllParameters(${header.owner},${header.dc},${header.vdc})");
        // All four alert calls go to bean f rather than to a separate bean. /alRcLmt posts a body
        // together with the timezone header, while /file and /allSuccess are pure header lookups.
        rest("/alert").description("Alert rest service").consumes("application/json").produces("application/json")
                .get("/file").to("bean:f?method=getAlertFileDetails(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/allSuccess").to("bean:f?method=getAllSuccessAlerts(${header.timezone},${header.owner},${header.dc},${header.vdc})")
                .post("/alRcLmt").to("bean:f?method=getLimitedAlerts(${body},${header.timezone},${header.owner},${header.dc},${header.vdc})")
                .post("/add").to("bean:f?method=addEditAlerts(${body},${header.owner},${header.dc},${header.vdc})");
        // Several preview and metadata calls hand token and userName to bean d in addition to
        // owner, dc, vdc and logs_category. outTypeList(Map.class) declares list-of-map replies
        // for /preview, /metadata and /metadataFromDs, and outType(Map.class) a single map for
        // /previewInJson. /parameterValues binds its body to a List. On the bare GET, single calls
        // getDataSet with the pt header, delete calls deleteDataSet, and anything else lists the
        // datasets visible through owner and owner_roles.
        rest("/dataset").description("Dataset rest service").consumes("application/json").produces("application/json")
                .post("/add").to("bean:d?method=createDataSet(${body},${header.owner},${header.dc},${header.vdc})").post("/addDML")
                .to("bean:d?method=createDataSetDML(${body},${header.owner},${header.dc},${header.vdc})").post("/updateGds")
                .to("bean:d?method=updateGroupDataset(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/preview").to("bean:d?method=previewDataset(${body},${header.owner},${header.dc},${header.vdc},${header.logs_category})").outTypeList(Map.class)
                .post("/previewInJson").to("bean:d?method=previewDatasetInJson(${body},${header.owner},${header.dc},${header.vdc},${header.logs_category},${header.token},${header.userName})").outType(Map.class)
                .post("/metadata").to("bean:d?method=getMetadata(${body},${header.owner},${header.dc},${header.vdc},${header.logs_category},${header.token},${header.userName})").outTypeList(Map.class)
                .post("/metadataFromDs").to("bean:d?method=getMetadataFromDs(${body},${header.owner},${header.dc},${header.vdc},${header.logs_category},${header.token},${header.userName})").outTypeList(Map.class)
                .post("/getSheets").to("bean:d?method=getSheetsDetails(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/datasourceDetails").to("bean:d?method=datasourceDetails(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/columnNames").to("bean:d?method=getDatasetColumns(${header.id},${header.dc},${header.vdc})")
                .post("/parameterValues").type(List.class)
                .to("bean:d?method=getDatasetParameterValues(${body},${header.owner},${header.dc},${header.vdc},${header.logs_category},${header.token},${header.userName})")
                .get("/allWithType").to("bean:d?method=getAllDataSetsWithType(${header.owner},${header.owner_roles},${header.dc},${header.vdc})")
                .get("/parameters").to("bean:d?method=getDataSetParametersWithValues(${header.id},${header.owner},${header.pt},${header.dc},${header.vdc},${header.logs_category},${header.token},${header.userName})")
                .get("/parametersGroupDs").to("bean:d?method=getGroupDataSetParametersWithValues(${header.id},${header.owner},${header.pt},${header.dc},${header.vdc},${header.logs_category},${header.token},${header.userName})")
                .get("/dsGroupParam").to("bean:d?method=getDataSetGroupParam(${header.id},${header.owner},${header.pt},${header.dc},${header.vdc})")
                .get("/dmldata").to("bean:d?method=getdatasetdml(${header.id},${header.owner},${header.pt},${header.dc},${header.vdc},${header.logs_category},${header.token},${header.userName})")
                .post("/spreviewGroupCds").to("bean:d?method=previewGroupCds(${body},${header.id},${header.owner},${header.pt},${header.dc},${header.vdc},${header.logs_category},${header.token},${header.userName})")
                .post("/spreviewNew").to("bean:d?method=spreviewDatasetNew(${body},${header.id},${header.owner},${header.pt},${header.dc},${header.vdc},${header.logs_category},${header.token},${header.userName})")
                .get("/supportedLang").to("bean:d?method=getSupportedLanguages()")
                .get("/detailsdml").to("bean:d?method=getDmlDetails(${header.id},${header.owner},${header.pt},${header.dc},${header.vdc})")
                .get().route()
                .choice().when(predicateSingle).to("bean:d?method=getDataSet(${header.id},${header.owner},${header.pt},${header.dc},${header.vdc})").when(predicateDelete)
                .to("bean:d?method=deleteDataSet(${header.id},${header.owner},${header.dc},${header.vdc})").otherwise().to("bean:d?method=getAllDataSets(${header.owner},${header.owner_roles},${header.dc},${header.vdc})");
        // Deletion exists in two forms: POST /delete passes the body, and the bare GET with
        // action=delete passes the id header, both calling deleteAnnotation. The delete test comes
        // before single, but one header value can match only one of them, so the order changes
        // nothing. /renameGroup and /renameKey take both the old and the new names from headers.
        // The fallback lists annotations using the userType and timezone headers.
        rest("/annotation").description("Annotation rest service").consumes("application/json").produces("application/json")
                .post("/add").to("bean:d?method=addAnnotation(${body},${header.owner},${header.timezone},${header.dc},${header.vdc})")
                .get("/renameGroup").to("bean:d?method=renameGroup(${header.newName},${header.oldName},${header.owner},${header.dc},${header.vdc})")
                .get("/renameKey").to("bean:d?method=renameKey(${header.newKey},${header.oldKey},${header.groupName},${header.owner},${header.dc},${header.vdc})")
                .get("/description").to("bean:d?method=getDiscription(${header.owner},${header.id},${header.dc},${header.vdc})")
                .post("/update").to("bean:d?method=updateAnnoation(${body},${header.owner},${header.timezone},${header.dc},${header.vdc})")
                .post("/delete").to("bean:d?method=deleteAnnotation(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/getDataDescription").to("bean:d?method=getDataDescription(${header.id},${header.groupName},${header.startDate},${header.endDate},${header.owner},${header.timezone},${header.dc},${header.vdc})")
                .get().route()
                .choice().when(predicateDelete).to("bean:d?method=deleteAnnotation(${header.id},${header.owner},${header.dc},${header.vdc})").when(predicateSingle)
                .to("bean:d?method=getAnnotation(${header.id},${header.timezone},${header.owner},${header.dc},${header.vdc})").otherwise()
                .to("bean:d?method=getAllAnnotations(${header.owner},${header.userType},${header.timezone},${header.dc},${header.vdc})");
        // Plain mappings are created and read through bean d, while LOV row mappings go to bean f.
        // /addLovMap binds the body to an array of LovRowMappingBean rather than a list. The bare
        // GET handles only action=single.
        rest("/mapping").description("Mapping rest service").consumes("application/json").produces("application/json")
                .post("/add").to("bean:d?method=createMapping(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/addLovMap").type(LovRowMappingBean[].class).to("bean:f?method=addLovMapping(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/lovRowMap").to("bean:f?method=getLovMapById(${header.id},${header.owner},${header.dc},${header.vdc},${header.logs_category})")
                .post("/lovRowMapDelete").to("bean:f?method=deleteLovMapRow(${body},${header.owner},${header.dc},${header.vdc})")
                .get().route().choice().when(predicateSingle).to("bean:d?method=getMapping(${header.id},${header.owner},${header.dc},${header.vdc})");
        // Merged reports are created by createMerge on bean f. Reading one back with action=single
        // calls the same getFileData as GET /file/data, and no other action is handled.
        rest("/merge").description("Merge Report rest service").consumes("application/json").produces("application/json")
                .post("/add").to("bean:f?method=createMerge(${body},${header.owner},${header.dc},${header.vdc})")
                .get().route().choice().when(predicateSingle).to("bean:f?method=getFileData(${header.id},${header.owner},${header.dc},${header.vdc})");
        // /forReport selects by the reportId header. On the bare GET, action=single fetches one
        // quick run by id, and any other action lists all of the owner's quick runs.
        rest("/quickRun").description("QuickRun rest service").consumes("application/json").produces("application/json")
                .post("/add").to("bean:f?method=createQuickRun(${body},${header.owner},${header.dc},${header.vdc})").post("/update")
                .to("bean:f?method=updateQuickRun(${body},${header.owner},${header.dc},${header.vdc})").post("/updateParameters")
                .to("bean:f?method=updateQuickRunParameters(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/forReport").to("bean:f?method=getQuickRunForReport(${header.owner},${header.reportId},${header.dc},${header.vdc})")
                .post("/delete").to("bean:f?method=deleteQuickRun(${body},${header.owner},${header.dc},${header.vdc})")
                .get().route().choice().when(predicateSingle).to("bean:f?method=getQuickRun(${header.id},${header.owner},${header.dc},${header.vdc})")
                .otherwise().to("bean:f?method=getAllQuickRun(${header.owner},${header.dc},${header.vdc})");
        // There is no bare GET here. Element changes are POSTs that carry the change in the body,
        // and the two reads take only headers, with /reportDetails selecting by id.
        rest("/editReport").description("Edit Report rest service").consumes("application/json").produces("application/json")
                .post("/addElement").to("bean:f?method=addElementToReport(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/addParameter").to("bean:f?method=addParameterToReport(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/sortElement").to("bean:f?method=sortReportElements(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/deleteElement").to("bean:f?method=deleteReportElements(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/reportDetails").to("bean:f?method=getReportDetails(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/libraryElements").to("bean:f?method=getAllLibraryDetails(${header.owner},${header.dc},${header.vdc})");
        // Cube browsing, pivot update, preview, drill-down, save and filter lookups all post their
        // state as the body to bean d. Only GET /datasources and the action=single pivot fetch
        // read exclusively from headers.
        rest("/olap").description("OLAP analytics web services").consumes("application/json").produces("application/json")
                .get("/datasources").to("bean:d?method=getOlapDataSources(${header.dc},${header.vdc})")
                .post("/cubes").to("bean:d?method=listCubes(${body},${header.dc},${header.vdc})")
                .post("/cube/childrens").to("bean:d?method=getCubeConfig(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/pivot/update").to("bean:d?method=updatePivot(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/preview").to("bean:d?method=previewOlap(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/drill/data").to("bean:d?method=getDrilledData(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/save").to("bean:d?method=savePivot(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/filter/items").to("bean:d?method=getFilterChildrens(${body},${header.owner},${header.dc},${header.vdc})")
                .get().route().choice().when(predicateSingle).to("bean:d?method=getPivot(${header.id},${header.owner},${header.dc},${header.vdc})");
        // /pks calls publicKeyString with no arguments, so it reads no header at all. /save binds
        // the body to DatasourceBean, while /nameAvail, /test/connection, /edit and /delete post
        // bodies without a declared type.
        rest("/datasources").description("Datasource Services").consumes("application/json").produces("application/json")
                .get("/data/all").to("bean:d?method=getDatasource(${header.owner},${header.dc},${header.vdc})")
                .post("/nameAvail").to("bean:d?method=checkDataSourceName(${body},${header.owner},${header.dc},${header.vdc})")
                .get("/type").to("bean:d?method=getDatasourceType(${header.owner},${header.dc},${header.vdc})")
                .get("/pks").to("bean:d?method=publicKeyString()")
                .post("/test/connection").to("bean:d?method=testConnection(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/save").type(DatasourceBean.class).to("bean:d?method=saveConnection(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/edit").to("bean:d?method=editDatasource(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/delete").to("bean:d?method=deleteDatasource(${body},${header.owner},${header.dc},${header.vdc})");
        // /addDashboard and /addApp reach the same addDashboard call; only the fileType header the
        // caller sends tells them apart. /setDefaultDashboard goes to bean u, the table and form
        // submissions to bean d, and the rest to bean f. The bare GET handles only action=single.
        rest("/dashboard").description("Dashboard rest service").consumes("application/json").produces("application/json")
                .get("/defaultDashboard").to("bean:f?method=getDefaultDashboard(${header.owner},${header.owner_roles},${header.dc},${header.vdc})")
                .get("/setDefaultDashboard").to("bean:u?method=setDefaultDashboard(${header.owner},${header.id},${header.dc},${header.vdc})")
                .get("/widget").to("bean:f?method=getWidget(${header.id},${header.dc},${header.vdc})")
                .get("/readIB").to("bean:f?method=getIpybn(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/readNbParams").to("bean:f?method=getNotebookParameters(${header.id},${header.owner},${header.dc},${header.vdc})")
                .get("/getScratchPad").to("bean:f?method=getScratchPadData(${header.owner},${header.dc},${header.vdc},${header.userName})")
                .post("/saveDashTable").to("bean:d?method=submitDashTable(${body},${header.owner},${header.dc},${header.vdc},${header.userName})")
                .post("/submitFormBuilder").to("bean:d?method=submitFormBuilder(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/addDashboard").to("bean:f?method=addDashboard(${body},${header.owner},${header.dc},${header.vdc},${header.fileType})")
                .post("/addApp").to("bean:f?method=addDashboard(${body},${header.owner},${header.dc},${header.vdc},${header.fileType})")
                .post("/addScratchDashboard").to("bean:f?method=addScratchDashboard(${body},${header.owner},${header.dc},${header.vdc},${header.userName})")
                .get().route().choice().when(predicateSingle).to("bean:f?method=getDashboard(${header.id},${header.owner},${header.dc},${header.vdc})");
        // The bean methods take owner before id. /add binds the body to QuickLinkBean. On the bare
        // GET, single fetches and delete removes one link by id, and anything else lists all of
        // the owner's links.
        rest("/quickLink").description("QuickLink rest service").consumes("application/json").produces("application/json")
                .post("/add").type(QuickLinkBean.class).to("bean:u?method=addQuickLink(${body},${header.owner},${header.dc},${header.vdc})")
                .get().route().choice().when(predicateSingle).to("bean:u?method=getQuickLinkById(${header.owner},${header.id},${header.dc},${header.vdc})")
                .when(predicateDelete).to("bean:u?method=deleteQuickLinkById(${header.owner},${header.id},${header.dc},${header.vdc})")
                .otherwise().to("bean:u?method=getAllQuickLinks(${header.owner},${header.dc},${header.vdc})");
        // Messages are read per section or per file together with owner_roles, so visibility can
        // depend on roles as well as owner. Acknowledgements, privileges, application areas and
        // comments select by the dm_id header, not id. The bare GET handles only action=single,
        // calling getDynamicMessageById with id and timezone.
        rest("/message").description("Dynamic Message rest service").consumes("application/json").produces("application/json")
                .post("/add").to("bean:m?method=addDynamicMessage(${header.owner},${body},${header.timezone},${header.dc},${header.vdc})")
                .post("/update")
                .to("bean:m?method=updateDynamicMessage(${header.owner},${body},${header.timezone},${header.dc},${header.vdc})")
                .get("/forsection").to("bean:m?method=getDynamicMessagesForSection(${header.owner},${header.owner_roles},${header.section},${header.timezone},${header.dc},${header.vdc})")
                .get("/forfile").to("bean:m?method=getDynamicMessagesForFile(${header.owner},${header.owner_roles},${header.fileId},${header.timezone},${header.dc},${header.vdc})")
                .get("/createdMessages").to("bean:m?method=getCreatedMessages(${header.owner},${header.timezone},${header.dc},${header.vdc})")
                .get("/createdMsgDescription").to("bean:m?method=getCreatedMsgDescription(${header.owner},${header.id},${header.dc},${header.vdc})")
                .get("/acknowledgements").to("bean:m?method=getMessageAcknowledgements(${header.dm_id},${header.timezone},${header.dc},${header.vdc})")
                .get("/privileges").to("bean:m?method=getMessagePrivileges(${header.dm_id},${header.dc},${header.vdc})")
                .get("/applicationAreas").to("bean:m?method=getMessageApplicationAreas(${header.dm_id},${header.dc},${header.vdc})")
                .post("/delete").to("bean:m?method=deleteMessages(${header.owner},${body},${header.dc},${header.vdc})")
                .post("/acknowledge").to("bean:m?method=acknowledgeMessage(${header.owner},${body},${header.dc},${header.vdc})")
                .get("/comments").to("bean:m?method=getComments(${header.dm_id},${header.messageFor},${header.owner},${header.dc},${header.vdc})")
                .post("/addComments").to("bean:m?method=addComments(${header.owner},${body},${header.dc},${header.vdc})")
                .get().route().choice().when(predicateSingle).to("bean:m?method=getDynamicMessageById(${header.id},${header.owner},${header.timezone},${header.dc},${header.vdc})");
        // /preview passes token, locale and the CamelHttpServletResponse header, which Camel's
        // servlet binding fills with the live servlet response object. This hands the bean direct
        // access to the HTTP response. /add identifies the caller by userName rather than owner.
        rest("/flyreport").description("Fly Reports web services").consumes("application/json").produces("application/json")
                .post("/add").to("bean:f?method=addFlyReport(${body},${header.userName},${header.dc},${header.vdc})")
                .post("/preview").to("bean:f?method=previewReportOnFlyDirect(${body},${header.owner},${header.dc},${header.vdc},${header.token},${header.locale},${header.CamelHttpServletResponse})")
                .get().route().choice().when(predicateSingle).to("bean:f?method=getFlyReport(${header.id},${header.owner},${header.dc},${header.vdc})");

        // Declares another rest definition on the /session base path, holding only POST
        // /reScheduleSession. That route calls updateSessionExt with no arguments, so neither body
        // nor headers reach it.
        rest("/session").description("Reschedule Session services").consumes("application/json").produces("application/json")
                .post("/reScheduleSession").to("bean:f?method=updateSessionExt()");

        // The GET passes the literal string "2" as the only argument, so no request data reaches
        // callExternalUserRolesHere. The POST reads the type and userrolename headers with the
        // body and, unlike most routes, no dc or vdc.
        rest("/external").description("External Rest services").consumes("application/json").produces("application/json")
                .get("/updateUserRoleExternally").to("bean:u?method=callExternalUserRolesHere(\"2\")")
                .post("/updateRoleOrUserExt").to("bean:u?method=updateUserOrRole(${header.type},${header.userrolename},${body})");
        // External database entries are keyed by the dbKey header, and the caller is identified by
        // userName. Deletion is a GET that carries only headers.
        rest("/dataMap").description("External datasource mapping").consumes("application/json").produces("application/json")
                .post("/addUpdate").to("bean:d?method=addUpdateExtDb(${body},${header.userName},${header.dc},${header.vdc})")
                .get("/delete").to("bean:d?method=deleteExtDb(${header.dbKey},${header.userName},${header.dc},${header.vdc})")
                .get("/all").to("bean:d?method=getAllExtDbs(${header.userName},${header.dc},${header.vdc})");


        // The period is in milliseconds: 86400000 / 1000 / 3600 = 24, so setMessage(true) on bean
        // n runs once a day for as long as the context runs. The next timer builds the same
        // conditional twice, once for its period and once as the argument to
        // callExternalUserRolesHere, so the bean receives the configured refresh time or 0. Both
        // values are read once, when configure runs. Boolean.valueOf counts only a
        // case-insensitive "true" as enabled, so a setting such as yes or 1 counts as disabled.
        from("timer://simpleTimer?period=86400000").to("bean:n?method=setMessage(true)");
        // the refresh period comes from configuration and is "0" when security is disabled
        from("timer://cacheRefreshTime?period=" + (Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString()) ? AppConfig.allConfiguration.get("security-refresh_time").toString() : "0")).to("bean:u?method=callExternalUserRolesHere(" + (Boolean.valueOf(AppConfig.allConfiguration.get("security-enabled").toString()) ? AppConfig.allConfiguration.get("security-refresh_time").toString() : "0") + ")");

        // The single GET sends no body. It passes only owner, dc and vdc to embedEncrypt on bean
        // n.
        rest("/encDec").description("Encryption Decryption rest service").consumes("application/json")
                .produces("application/json")
                .get("/encryptpass").to("bean:n?method=embedEncrypt(${header.owner},${header.dc},${header.vdc})");

        // Here consumes and produces are chained after the post verb, so they attach to POST /send
        // itself rather than to the rest definition. For this one-verb resource the result is the
        // same JSON-in, JSON-out declaration as elsewhere.
        rest("/email").description("Send Email").post("/send").to("bean:f?method=sendEmail(${body},${header.owner},${header.dc},${header.vdc})")
                .consumes("application/json")
                .produces("application/json");
        
        // The trailing consumes and produces attach to the last verb, POST /updatePrivileges,
        // whose body is bound to a list of WidgetPrivilegeBean. GET /getPrivilegebyId picks a
        // privilege through the privilegeId, dashboardId and widgetId headers together.
        rest("/widget").description("Set Dashboard widget annotation privileges")
                .get("/getPrivilegebyId").to("bean:f?method=getPrivilegebyId(${header.privilegeId},${header.dashboardId},${header.widgetId},${header.owner},${header.dc},${header.vdc})")
                .post("/savePrivileges").to("bean:f?method=savePrivilege(${body},${header.owner},${header.dc},${header.vdc})")
                .post("/updatePrivileges").typeList(WidgetPrivilegeBean.class).to("bean:f?method=updatePrivilegeById(${body},${header.owner},${header.dc},${header.vdc})").consumes("application/json")
                .produces("application/json");
    }
}
