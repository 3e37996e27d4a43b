-- Metadata schema for the "mysql" dialect (MariaDB), department "Default" (unprefixed tables).
-- Load into a fresh, empty database, e.g.: mariadb -u<user> <database> < mariadb.sql
--
-- Rules the DAO code imposes on this schema:
--  * SimpleJdbcInsert inserts every column of a table that matches a bean property or map key
--    and binds NULL for the others (it never uses DEFAULT), so columns are nullable unless they
--    are keys.
--  * 0/1 flags are INT, not TINYINT(1); option columns are VARCHAR holding '0', '1' or '2'.
--  * ONLY_FULL_GROUP_BY must stay off in sql_mode (several queries select columns they do not
--    group by).
--  * Mixed-case table name ai_alertSuccess must be kept exactly (case-sensitive on Linux).
--  * For another department, create the per-department tables again with the prefix
--    "<DEPT>_" (ai_fileandfolder, ai_privilege, ai_request*, ai_notification, ai_dm*, ...).

SET NAMES utf8mb4;

-- ---------------------------------------------------------------------------
-- Users, roles, licences, sessions (shared tables, never prefixed)
-- ---------------------------------------------------------------------------

CREATE TABLE ai_user (
  id                 INT NOT NULL AUTO_INCREMENT,
  userName           VARCHAR(100),
  department         VARCHAR(50),
  firstName          VARCHAR(100),
  lastName           VARCHAR(100),
  email              VARCHAR(255),
  password           VARCHAR(255),
  status             VARCHAR(20),
  userType           VARCHAR(20),
  backupUserId       VARCHAR(100),
  managerUserId      VARCHAR(100),
  dashboardOption    VARCHAR(2),
  alertsOption       VARCHAR(2),
  reportOption       VARCHAR(2),
  mergeReportOption  VARCHAR(2),
  adhocOption        VARCHAR(2),
  resourceOption     VARCHAR(2),
  quickRunOption     VARCHAR(2),
  mappingOption      VARCHAR(2),
  messageOption      VARCHAR(2),
  datasetOption      VARCHAR(2),
  parameterOption    VARCHAR(2),
  annotationOption   VARCHAR(2),
  notificationOption VARCHAR(2),
  requestOption      VARCHAR(2),
  adminOption        VARCHAR(2),
  scheduleOption     VARCHAR(2),
  landing_page       VARCHAR(255),
  default_dashboard  VARCHAR(255),
  locale             VARCHAR(20),
  timezone           VARCHAR(64),
  notification       INT,
  showname           VARCHAR(255),
  showimage          LONGTEXT,
  theme              VARCHAR(50),
  homeFolder         VARCHAR(255),
  PRIMARY KEY (id),
  UNIQUE KEY uk_ai_user_name_dept (userName, department)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_role (
  id                 INT NOT NULL AUTO_INCREMENT,
  name               VARCHAR(100),
  description        VARCHAR(1000),
  email              VARCHAR(255),
  dashboardOption    VARCHAR(2),
  alertsOption       VARCHAR(2),
  reportOption       VARCHAR(2),
  mergeReportOption  VARCHAR(2),
  adhocOption        VARCHAR(2),
  resourceOption     VARCHAR(2),
  quickRunOption     VARCHAR(2),
  mappingOption      VARCHAR(2),
  messageOption      VARCHAR(2),
  datasetOption      VARCHAR(2),
  parameterOption    VARCHAR(2),
  annotationOption   VARCHAR(2),
  notificationOption VARCHAR(2),
  requestOption      VARCHAR(2),
  adminOption        VARCHAR(2),
  scheduleOption     VARCHAR(2),
  department         VARCHAR(50),
  PRIMARY KEY (id),
  UNIQUE KEY uk_ai_role_name_dept (name, department)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_user_role (
  id       INT NOT NULL AUTO_INCREMENT,
  userName VARCHAR(100),
  roleName VARCHAR(100),
  PRIMARY KEY (id),
  KEY idx_ai_user_role_user (userName),
  KEY idx_ai_user_role_role (roleName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_ldap_user_role (
  id                 INT NOT NULL AUTO_INCREMENT,
  user_role          VARCHAR(10),
  user_roleName      VARCHAR(100),
  defaultDashboard   VARCHAR(255),
  dashboardOption    VARCHAR(2),
  alertsOption       VARCHAR(2),
  reportOption       VARCHAR(2),
  mergeReportOption  VARCHAR(2),
  flyReportOption    VARCHAR(2),
  resourceOption     VARCHAR(2),
  quickRunOption     VARCHAR(2),
  mappingOption      VARCHAR(2),
  messageOption      VARCHAR(2),
  datasetOption      VARCHAR(2),
  parameterOption    VARCHAR(2),
  annotationOption   VARCHAR(2),
  notificationOption VARCHAR(2),
  requestOption      VARCHAR(2),
  adminOption        VARCHAR(2),
  scheduleOption     VARCHAR(2),
  PRIMARY KEY (id),
  UNIQUE KEY uk_ai_ldap_user_role (user_role, user_roleName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_backupuser (
  id       INT NOT NULL AUTO_INCREMENT,
  userName VARCHAR(100),
  PRIMARY KEY (id),
  KEY idx_ai_backupuser_user (userName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_license (
  id               INT NOT NULL AUTO_INCREMENT,
  machine_id       VARCHAR(255),
  machine_name     VARCHAR(255),
  license_filename VARCHAR(255),
  cpuoruser        INT,
  ulimit           INT,
  created_on       DATETIME,
  expiry_date      DATETIME,
  last_used        DATETIME,
  status           VARCHAR(20),
  is_primary       INT,
  token            VARCHAR(512),
  PRIMARY KEY (id),
  UNIQUE KEY uk_ai_license_machine (machine_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_session (
  id         INT NOT NULL AUTO_INCREMENT,
  userName   VARCHAR(100),
  loginTime  DATETIME,
  expireTime DATETIME,
  token      VARCHAR(64),
  ipAddress  VARCHAR(255),
  agent      VARCHAR(1000),
  PRIMARY KEY (id),
  UNIQUE KEY uk_ai_session_user (userName),
  KEY idx_ai_session_token (token)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_userlog_details (
  id        INT NOT NULL AUTO_INCREMENT,
  sid       INT,
  details   LONGTEXT,
  sectionIn VARCHAR(50),
  fileId    VARCHAR(1000),
  atTime    DATETIME,
  PRIMARY KEY (id),
  KEY idx_ai_userlog_details_sid (sid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_audit (
  id           INT NOT NULL AUTO_INCREMENT,
  resourceId   VARCHAR(1000),
  resourceType VARCHAR(50),
  actionType   VARCHAR(30),
  userName     VARCHAR(100),
  startTime    DATETIME,
  comments     LONGTEXT,
  oldValues    LONGTEXT,
  newValues    LONGTEXT,
  PRIMARY KEY (id),
  KEY idx_ai_audit_user (userName),
  KEY idx_ai_audit_resource (resourceType, resourceId(191)),
  KEY idx_ai_audit_start (startTime)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_department (
  id       INT NOT NULL AUTO_INCREMENT,
  deptName VARCHAR(255),
  deptCode VARCHAR(50),
  PRIMARY KEY (id),
  UNIQUE KEY uk_ai_department_code (deptCode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_email_users (
  email       VARCHAR(255),
  displayname VARCHAR(255),
  status      VARCHAR(20),
  department  VARCHAR(50),
  KEY idx_ai_email_users (department, email)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Files and folders
-- ---------------------------------------------------------------------------

CREATE TABLE ai_category (
  category   VARCHAR(50) NOT NULL,
  folderpath VARCHAR(255),
  PRIMARY KEY (category)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_fileandfolder (
  id             INT NOT NULL AUTO_INCREMENT,
  description    VARCHAR(1000),
  owner          VARCHAR(100),
  rootFolder     VARCHAR(255),
  category       VARCHAR(50),
  path           VARCHAR(1000),
  name           VARCHAR(255),
  type           VARCHAR(50),
  versionNo      INT,
  visibilityType VARCHAR(3),
  visible        INT,
  createdBy      VARCHAR(100),
  createdOn      DATETIME,
  isDefault      INT,
  lastUpdatedOn  DATETIME,
  lastUpdatedBy  VARCHAR(100),
  isArchivable   INT,
  isArchived     INT,
  isPurgeable    INT,
  isPurged       INT,
  PRIMARY KEY (id),
  KEY idx_ai_fileandfolder_ident (category, path(191), name(191), type),
  KEY idx_ai_fileandfolder_owner (owner)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_privilege (
  id             INT NOT NULL AUTO_INCREMENT,
  fileId         INT,
  privilegeType  VARCHAR(10),
  user_roleName  VARCHAR(100),
  privilegeValue VARCHAR(50),
  canedit        INT,
  PRIMARY KEY (id),
  KEY idx_ai_privilege_file (fileId),
  KEY idx_ai_privilege_user (user_roleName, privilegeType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_filefolder_output (
  id         INT NOT NULL AUTO_INCREMENT,
  fileId     INT,
  outputType VARCHAR(50),
  PRIMARY KEY (id),
  KEY idx_ai_filefolder_output_file (fileId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_file_output (
  id     INT NOT NULL AUTO_INCREMENT,
  fileid INT,
  oid    INT,
  status VARCHAR(20),
  PRIMARY KEY (id),
  KEY idx_ai_file_output_file (fileid, oid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_filetype (
  id              INT NOT NULL AUTO_INCREMENT,
  fileType        VARCHAR(50),
  longDescription VARCHAR(255),
  isOutputType    INT,
  className       VARCHAR(255),
  PRIMARY KEY (id),
  KEY idx_ai_filetype_type (fileType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_filetype_output (
  id         INT NOT NULL AUTO_INCREMENT,
  fileType   VARCHAR(50),
  outputType VARCHAR(50),
  PRIMARY KEY (id),
  KEY idx_ai_filetype_output_type (fileType)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_lovrow_mapping (
  id       INT NOT NULL AUTO_INCREMENT,
  lovId    INT,
  mapId    INT,
  rowNo    VARCHAR(50),
  owner    VARCHAR(100),
  comments LONGTEXT,
  PRIMARY KEY (id),
  KEY idx_ai_lovrow_mapping_lov (lovId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_parameter (
  id                INT NOT NULL AUTO_INCREMENT,
  name              VARCHAR(255),
  datatype          VARCHAR(100),
  displayName       VARCHAR(255),
  displayType       VARCHAR(100),
  defaultValue      LONGTEXT,
  defaultValueType  VARCHAR(100),
  helpText          LONGTEXT,
  format            VARCHAR(255),
  isVisible         INT,
  isRequired        INT,
  filterBy          VARCHAR(255),
  filterCondition   LONGTEXT,
  linkedParam       VARCHAR(255),
  dataSetId         INT,
  dataSetColumnName VARCHAR(255),
  userName          VARCHAR(100),
  value_displayText LONGTEXT,
  PRIMARY KEY (id),
  KEY idx_ai_parameter_user (userName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Requests, schedules, events
-- ---------------------------------------------------------------------------

CREATE TABLE ai_request (
  id                          INT NOT NULL AUTO_INCREMENT,
  groupId                     INT,
  onSuccessNextJobId          INT,
  onFailNextJobId             INT,
  frequency                   VARCHAR(50),
  status                      VARCHAR(50),
  startDate                   DATETIME,
  endDate                     DATETIME,
  approvalRequired            INT,
  groupApprovalRequired       INT,
  userName                    VARCHAR(100),
  privilegeTemplateId         VARCHAR(255),
  reportStatus                VARCHAR(50),
  priority                    DATETIME,
  created_by                  VARCHAR(100),
  created_on                  DATETIME,
  last_updated_by             VARCHAR(100),
  last_updated_on             DATETIME,
  fileId                      VARCHAR(255),
  output_path                 LONGTEXT,
  output_name                 VARCHAR(255),
  output_format               VARCHAR(255),
  output_id                   INT,
  delivery_path               LONGTEXT,
  email_address               LONGTEXT,
  email_required              INT,
  no_of_try_runReport         INT,
  no_of_try_approval          INT,
  no_of_try_groupApproval     INT,
  no_of_try_email             INT,
  try_frequency_runReport     VARCHAR(100),
  try_frequency_approval      VARCHAR(100),
  try_frequency_groupApproval VARCHAR(100),
  try_frequency_email         VARCHAR(100),
  servedBy                    VARCHAR(255),
  groupRunType                VARCHAR(50),
  groupExecution              VARCHAR(50),
  sched_pattern               VARCHAR(255),
  approvalTo_id               LONGTEXT,
  approvalTo_entity           VARCHAR(50),
  groupApprovalTo_id          LONGTEXT,
  groupApprovalTo_entity      VARCHAR(50),
  approvedBy                  VARCHAR(255),
  groupApprovedBy             LONGTEXT,
  approvalNotificationId      INT,
  grpApprovalNotificationId   INT,
  groupName                   VARCHAR(255),
  reportEndUser               VARCHAR(100),
  email_toUsers               LONGTEXT,
  email_toRoles               LONGTEXT,
  requestFor                  VARCHAR(50),
  output_privileges           LONGTEXT,
  output_visibility           VARCHAR(10),
  output_suffix               VARCHAR(255),
  email_templateId            INT,
  recurringId                 INT,
  nextCreated                 INT,
  email_cc                    LONGTEXT,
  email_required_cc           INT,
  email_cc_tousers            LONGTEXT,
  email_cc_toroles            LONGTEXT,
  email_bcc                   LONGTEXT,
  email_required_bcc          INT,
  email_bcc_tousers           LONGTEXT,
  email_bcc_toroles           LONGTEXT,
  exportReport                INT,
  inlineReport                INT,
  nbid                        INT,
  PRIMARY KEY (id),
  KEY idx_ai_request_group (groupId),
  KEY idx_ai_request_recurring (recurringId),
  KEY idx_ai_request_user (userName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_request_parameter (
  id            INT NOT NULL AUTO_INCREMENT,
  requestId     INT,
  paramName     VARCHAR(255),
  paramValue    LONGTEXT,
  paramDataType VARCHAR(100),
  PRIMARY KEY (id),
  KEY idx_ai_request_parameter_req (requestId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_request_task (
  id        INT NOT NULL AUTO_INCREMENT,
  requestId INT,
  name      VARCHAR(100),
  status    VARCHAR(30),
  comments  LONGTEXT,
  userName  VARCHAR(100),
  trial     INT,
  startTime DATETIME,
  endTime   DATETIME,
  errorLog  LONGTEXT,
  PRIMARY KEY (id),
  KEY idx_ai_request_task_req (requestId, name),
  KEY idx_ai_request_task_user (userName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- scheduleTime is a time of day: RequestService parses it with "HH:mm:ss" and
-- AiRequestDao.updateRecurringRequest binds it as Types.TIME, which a DATETIME column rejects
-- in strict mode.
CREATE TABLE ai_recurring_request (
  id              INT NOT NULL AUTO_INCREMENT,
  requestId       INT,
  userName        VARCHAR(100),
  description     VARCHAR(1000),
  schedulePattern VARCHAR(255),
  scheduleTime    TIME,
  startDate       DATETIME,
  endDate         DATETIME,
  status          VARCHAR(30),
  nextRuntime     DATETIME,
  lastRunTime     DATETIME,
  sch_status      VARCHAR(30),
  PRIMARY KEY (id),
  KEY idx_ai_recurring_request_req (requestId),
  KEY idx_ai_recurring_request_user (userName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_report_management (
  id              INT NOT NULL AUTO_INCREMENT,
  lovId           INT,
  lovMappingId    INT,
  lovRowId        VARCHAR(50),
  name            VARCHAR(255),
  previousRunId   INT,
  previousRunTime DATETIME,
  currentRunId    INT,
  currentRunTime  DATETIME,
  owner           VARCHAR(100),
  comments        LONGTEXT,
  PRIMARY KEY (id),
  KEY idx_ai_report_management_lov (lovId, lovMappingId, lovRowId),
  KEY idx_ai_report_management_run (currentRunId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_time_scheduler_cron (
  id                INT NOT NULL AUTO_INCREMENT,
  name              VARCHAR(255),
  interval_time     VARCHAR(50),
  start_time        DATETIME,
  end_time          DATETIME,
  actual_start_time DATETIME,
  actual_end_time   DATETIME,
  cron_expression   VARCHAR(255),
  extra_info        LONGTEXT,
  status            VARCHAR(20),
  type_of_job       VARCHAR(20),
  req_rec_id        INT,
  PRIMARY KEY (id),
  KEY idx_ai_time_scheduler_cron_rec (req_rec_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_event (
  id               INT NOT NULL AUTO_INCREMENT,
  description      VARCHAR(1000),
  type             VARCHAR(50),
  event_number     VARCHAR(100),
  owner            VARCHAR(100),
  email_templateId INT,
  PRIMARY KEY (id),
  UNIQUE KEY uk_ai_event_owner_number (owner, event_number)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_event_request (
  id         INT NOT NULL AUTO_INCREMENT,
  event_id   INT,
  request_id INT,
  PRIMARY KEY (id),
  KEY idx_ai_event_request_event (event_id),
  KEY idx_ai_event_request_req (request_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_event_mail (
  id        INT NOT NULL AUTO_INCREMENT,
  event_id  INT,
  recipient VARCHAR(255),
  entity    VARCHAR(20),
  PRIMARY KEY (id),
  KEY idx_ai_event_mail_event (event_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Notifications and dynamic messages
-- ---------------------------------------------------------------------------

CREATE TABLE ai_notification (
  id                        INT NOT NULL AUTO_INCREMENT,
  user_roleName             VARCHAR(255),
  notifiedTo                VARCHAR(10),
  readStatus                INT,
  message                   LONGTEXT,
  notification_type         VARCHAR(30),
  createdOn                 DATETIME,
  acknowledgement           VARCHAR(1000),
  acknowledgedBy            VARCHAR(100),
  acknowledgedOn            DATETIME,
  comments                  LONGTEXT,
  approvalReport_outputType VARCHAR(50),
  approvalReport_outputId   INT,
  sender                    VARCHAR(100),
  PRIMARY KEY (id),
  KEY idx_ai_notification_recipient (user_roleName(191), notifiedTo),
  KEY idx_ai_notification_created (createdOn)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_im_comments (
  id              INT NOT NULL AUTO_INCREMENT,
  notification_id INT,
  comments        LONGTEXT,
  owner_count     INT,
  user_count      INT,
  PRIMARY KEY (id),
  KEY idx_ai_im_comments_notification (notification_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_dm (
  id             INT NOT NULL AUTO_INCREMENT,
  type           VARCHAR(50),
  subject        VARCHAR(500),
  description    LONGTEXT,
  owner          VARCHAR(100),
  visibility     VARCHAR(20),
  active         VARCHAR(10),
  start_date     DATETIME,
  end_date       DATETIME,
  created_on     DATETIME,
  lastupdated_on DATETIME,
  option1        VARCHAR(255),
  option2        VARCHAR(255),
  option3        VARCHAR(255),
  option4        VARCHAR(255),
  option5        VARCHAR(255),
  option6        VARCHAR(255),
  option7        VARCHAR(255),
  option8        VARCHAR(255),
  option9        VARCHAR(255),
  option10       VARCHAR(255),
  PRIMARY KEY (id),
  KEY idx_ai_dm_owner (owner)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_dm_privilege (
  id             INT NOT NULL AUTO_INCREMENT,
  dm_id          INT,
  privilegeType  VARCHAR(10),
  user_roleName  VARCHAR(100),
  isAcknowledged VARCHAR(1),
  PRIMARY KEY (id),
  KEY idx_ai_dm_privilege_dm (dm_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_dm_detail (
  id                 INT NOT NULL AUTO_INCREMENT,
  dm_id              INT,
  acknowledging_user VARCHAR(100),
  comments           LONGTEXT,
  owner              VARCHAR(100),
  optionselected     VARCHAR(255),
  datetime           DATETIME,
  owner_count        INT,
  user_count         INT,
  PRIMARY KEY (id),
  KEY idx_ai_dm_detail_dm_user (dm_id, acknowledging_user)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_dm_applicable_area (
  id                    INT NOT NULL AUTO_INCREMENT,
  dm_id                 INT,
  applicableTo_area     VARCHAR(20),
  applicableTo_area_val VARCHAR(255),
  PRIMARY KEY (id),
  KEY idx_ai_dm_applicable_area_dm (dm_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Quick run, quick links, annotations, widget privileges, alerts, embeds
-- ---------------------------------------------------------------------------

CREATE TABLE ai_quickrun (
  id       INT NOT NULL AUTO_INCREMENT,
  name     VARCHAR(255),
  reportId INT,
  userName VARCHAR(100),
  PRIMARY KEY (id),
  KEY idx_ai_quickrun_user (userName, reportId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_quickrun_parameter (
  id            INT NOT NULL AUTO_INCREMENT,
  quickRunId    INT,
  paramName     VARCHAR(255),
  paramValue    LONGTEXT,
  paramDataType VARCHAR(100),
  PRIMARY KEY (id),
  KEY idx_ai_quickrun_parameter_qr (quickRunId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_quicklink (
  id          INT NOT NULL AUTO_INCREMENT,
  name        VARCHAR(255),
  link        VARCHAR(1000),
  path        VARCHAR(1000),
  shortcutKey VARCHAR(50),
  owner       VARCHAR(100),
  PRIMARY KEY (id),
  KEY idx_ai_quicklink_owner (owner, shortcutKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_annotation (
  id               INT NOT NULL AUTO_INCREMENT,
  annotationKey    VARCHAR(255),
  description      LONGTEXT,
  shortDescription VARCHAR(1000),
  startDate        DATETIME,
  endDate          DATETIME,
  groupName        VARCHAR(255),
  owner            VARCHAR(100),
  visibilityType   VARCHAR(3),
  PRIMARY KEY (id),
  KEY idx_ai_annotation_owner (owner)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_anot_privilege (
  id              INT NOT NULL AUTO_INCREMENT,
  dashboard_id    VARCHAR(100),
  widget_id       VARCHAR(100),
  user_role_name  VARCHAR(100),
  privilege_type  VARCHAR(10),
  owner           VARCHAR(100),
  privilege_value VARCHAR(50),
  PRIMARY KEY (id),
  KEY idx_ai_anot_privilege_widget (dashboard_id, widget_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_alertSuccess (
  id            INT NOT NULL AUTO_INCREMENT,
  alertId       INT,
  status        VARCHAR(20),
  dateExecuted  DATETIME,
  owner         VARCHAR(100),
  actualValue   VARCHAR(255),
  conditionName VARCHAR(255),
  valOne        VARCHAR(255),
  valTwo        VARCHAR(255),
  mailedTo      LONGTEXT,
  PRIMARY KEY (id),
  KEY idx_ai_alertSuccess_alert (alertId),
  KEY idx_ai_alertSuccess_owner (owner)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_embed (
  id         INT NOT NULL AUTO_INCREMENT,
  keyinfo    VARCHAR(1000),
  fileid     INT,
  filename   VARCHAR(255),
  section    VARCHAR(100),
  owner      VARCHAR(100),
  validity   DATETIME NULL,
  bypass     VARCHAR(10),
  token      VARCHAR(1000),
  department VARCHAR(50),
  PRIMARY KEY (id),
  KEY idx_ai_embed_keyinfo (keyinfo(191)),
  KEY idx_ai_embed_department (department)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Data sources and external databases
-- ---------------------------------------------------------------------------

CREATE TABLE ai_datasource (
  id                   INT NOT NULL AUTO_INCREMENT,
  protocol             VARCHAR(20),
  type_database        VARCHAR(50),
  name                 VARCHAR(100),
  jndi                 INT,
  driver_class_name    VARCHAR(255),
  url                  VARCHAR(1000),
  username             VARCHAR(255),
  password             VARCHAR(1000),
  g_credential         LONGTEXT,
  g_key_type           VARCHAR(10),
  g_project_id         VARCHAR(255),
  g_filename           VARCHAR(255),
  g_service_account_id VARCHAR(255),
  olapDriver           VARCHAR(255),
  olapConnStr          VARCHAR(1000),
  waitTime             BIGINT,
  department           VARCHAR(50),
  PRIMARY KEY (id),
  KEY idx_ai_datasource_name (name),
  KEY idx_ai_datasource_department (department)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- The datasource protocols (ai_datasource.protocol), read into DatasourceTypeBean.
CREATE TABLE ai_datasource_type (
  id   INT NOT NULL AUTO_INCREMENT,
  name VARCHAR(100),
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_external_db (
  dbKey  VARCHAR(100) NOT NULL,
  dbName VARCHAR(255),
  PRIMARY KEY (dbKey)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE ai_extdb_priv (
  id            INT NOT NULL AUTO_INCREMENT,
  dbKey         VARCHAR(100),
  privilegeType VARCHAR(10),
  user_roleName VARCHAR(100),
  PRIMARY KEY (id),
  KEY idx_ai_extdb_priv_key (dbKey),
  KEY idx_ai_extdb_priv_user (user_roleName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------------------
-- Seed rows
-- ---------------------------------------------------------------------------

-- One row per name passed to AppConfig.getCategory; folderpath is exactly what it returns
-- (AppConfig.java getCategory). File queries inner-join ai_category, so files of a category
-- without a row are invisible.
INSERT INTO ai_category (category, folderpath) VALUES
  ('RESOURCES',         '/Resources'),
  ('APPROVAL',          '/Approval'),
  ('REPORTS',           '/Documents/Reports'),
  ('TEMP',              '/Documents/Reports/Output/Temp'),
  ('QUICKRUN',          '/Documents/QuickRun'),
  ('MAPPING',           '/Documents/Mapping'),
  ('MERGE',             '/Documents/Merge'),
  ('ADHOC',             '/Documents/ADHOC'),
  ('PARAMETERS',        '/Data/Parameters'),
  ('DATASETS',          '/Data/DataSets'),
  ('DATASOURCES',       '/Data/DataSources'),
  ('ALERTS',            '/Data/Alerts'),
  ('DASHBOARD',         '/Dashboard/Dashboards'),
  ('DASHBOARDS',        '/Dashboard/Dashboards'),
  ('DASHBOARD_REPORTS', '/Dashboard/Reports'),
  ('ANALYTIC',          '');

INSERT INTO ai_department (deptName, deptCode) VALUES ('Default', 'Default');

-- One row per protocol that DatasourceDao2 tests and registers (resolveUrl, registerInContext).
INSERT INTO ai_datasource_type (name) VALUES
  ('jdbc'),
  ('nosql'),
  ('custom'),
  ('bigquery'),
  ('olap');

-- Built-in administrator for the non-external login path (getTokenBasic compares the password
-- as stored). userType 'INT' is the value the file-visibility queries test for.
INSERT INTO ai_user (
  userName, department, password, status, userType,
  dashboardOption, alertsOption, reportOption, mergeReportOption, adhocOption, resourceOption,
  quickRunOption, mappingOption, messageOption, datasetOption, parameterOption, annotationOption,
  notificationOption, requestOption, adminOption, scheduleOption,
  notification, timezone, locale
) VALUES (
  'admin', 'Default', 'admin', 'Active', 'INT',
  '2', '2', '2', '2', '2', '2',
  '2', '2', '2', '2', '2', '2',
  '2', '2', '2', '2',
  0, 'SYSTEM', 'en'
);
