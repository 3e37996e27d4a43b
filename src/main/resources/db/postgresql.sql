-- Metadata schema for the "postgresql" dialect (Database=postgresql), department "Default"
-- (unprefixed tables): the tables and seed rows of mariadb.sql in PostgreSQL's form.
-- Load into a fresh, empty database, e.g.: psql -U activei -d activei -f postgresql.sql
--
-- Rules the DAO code imposes on this schema (see mariadb.sql for the others):
--  * Columns are unquoted, so PostgreSQL stores them in lower case; queries that read maps
--    quote their aliases. Timestamps are "timestamp without time zone" (the PostgreSQL DAOs
--    shift them with timezone(:timezone::interval, ...)).
--  * The file DAO orders by an id list with idx() of the intarray extension, and reads
--    "from dual".

CREATE EXTENSION IF NOT EXISTS intarray;
CREATE VIEW dual AS SELECT 'X'::varchar AS dummy;

-- ---------------------------------------------------------------------------
-- Users, roles, licences, sessions (shared tables, never prefixed)
-- ---------------------------------------------------------------------------

CREATE TABLE ai_user (
  id                 SERIAL,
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
  showimage          TEXT,
  theme              VARCHAR(50),
  homeFolder         VARCHAR(255),
  PRIMARY KEY (id),
  CONSTRAINT uk_ai_user_name_dept UNIQUE (userName, department)
);

CREATE TABLE ai_role (
  id                 SERIAL,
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
  CONSTRAINT uk_ai_role_name_dept UNIQUE (name, department)
);

CREATE TABLE ai_user_role (
  id       SERIAL,
  userName VARCHAR(100),
  roleName VARCHAR(100),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_user_role_user ON ai_user_role (userName);
CREATE INDEX idx_ai_user_role_role ON ai_user_role (roleName);

CREATE TABLE ai_ldap_user_role (
  id                 SERIAL,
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
  CONSTRAINT uk_ai_ldap_user_role UNIQUE (user_role, user_roleName)
);

CREATE TABLE ai_backupuser (
  id       SERIAL,
  userName VARCHAR(100),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_backupuser_user ON ai_backupuser (userName);

CREATE TABLE ai_license (
  id               SERIAL,
  machine_id       VARCHAR(255),
  machine_name     VARCHAR(255),
  license_filename VARCHAR(255),
  cpuoruser        INT,
  ulimit           INT,
  created_on       TIMESTAMP,
  expiry_date      TIMESTAMP,
  last_used        TIMESTAMP,
  status           VARCHAR(20),
  is_primary       INT,
  token            VARCHAR(512),
  PRIMARY KEY (id),
  CONSTRAINT uk_ai_license_machine UNIQUE (machine_name)
);

CREATE TABLE ai_session (
  id         SERIAL,
  userName   VARCHAR(100),
  loginTime  TIMESTAMP,
  expireTime TIMESTAMP,
  token      VARCHAR(64),
  ipAddress  VARCHAR(255),
  agent      VARCHAR(1000),
  PRIMARY KEY (id),
  CONSTRAINT uk_ai_session_user UNIQUE (userName)
);
CREATE INDEX idx_ai_session_token ON ai_session (token);

CREATE TABLE ai_userlog_details (
  id        SERIAL,
  sid       INT,
  details   TEXT,
  sectionIn VARCHAR(50),
  fileId    VARCHAR(1000),
  atTime    TIMESTAMP,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_userlog_details_sid ON ai_userlog_details (sid);

CREATE TABLE ai_audit (
  id           SERIAL,
  resourceId   VARCHAR(1000),
  resourceType VARCHAR(50),
  actionType   VARCHAR(30),
  userName     VARCHAR(100),
  startTime    TIMESTAMP,
  comments     TEXT,
  oldValues    TEXT,
  newValues    TEXT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_audit_user ON ai_audit (userName);
CREATE INDEX idx_ai_audit_resource ON ai_audit (resourceType, resourceId);
CREATE INDEX idx_ai_audit_start ON ai_audit (startTime);

CREATE TABLE ai_department (
  id       SERIAL,
  deptName VARCHAR(255),
  deptCode VARCHAR(50),
  PRIMARY KEY (id),
  CONSTRAINT uk_ai_department_code UNIQUE (deptCode)
);

CREATE TABLE ai_email_users (
  email       VARCHAR(255),
  displayname VARCHAR(255),
  status      VARCHAR(20),
  department  VARCHAR(50)
);
CREATE INDEX idx_ai_email_users ON ai_email_users (department, email);

-- ---------------------------------------------------------------------------
-- Files and folders
-- ---------------------------------------------------------------------------

CREATE TABLE ai_category (
  category   VARCHAR(50) NOT NULL,
  folderpath VARCHAR(255),
  PRIMARY KEY (category)
);

CREATE TABLE ai_fileandfolder (
  id             SERIAL,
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
  createdOn      TIMESTAMP,
  isDefault      INT,
  lastUpdatedOn  TIMESTAMP,
  lastUpdatedBy  VARCHAR(100),
  isArchivable   INT,
  isArchived     INT,
  isPurgeable    INT,
  isPurged       INT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_fileandfolder_ident ON ai_fileandfolder (category, path, name, type);
CREATE INDEX idx_ai_fileandfolder_owner ON ai_fileandfolder (owner);

CREATE TABLE ai_privilege (
  id             SERIAL,
  fileId         INT,
  privilegeType  VARCHAR(10),
  user_roleName  VARCHAR(100),
  privilegeValue VARCHAR(50),
  canedit        INT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_privilege_file ON ai_privilege (fileId);
CREATE INDEX idx_ai_privilege_user ON ai_privilege (user_roleName, privilegeType);

CREATE TABLE ai_filefolder_output (
  id         SERIAL,
  fileId     INT,
  outputType VARCHAR(50),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_filefolder_output_file ON ai_filefolder_output (fileId);

CREATE TABLE ai_file_output (
  id     SERIAL,
  fileid INT,
  oid    INT,
  status VARCHAR(20),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_file_output_file ON ai_file_output (fileid, oid);

CREATE TABLE ai_filetype (
  id              SERIAL,
  fileType        VARCHAR(50),
  longDescription VARCHAR(255),
  isOutputType    INT,
  className       VARCHAR(255),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_filetype_type ON ai_filetype (fileType);

CREATE TABLE ai_filetype_output (
  id         SERIAL,
  fileType   VARCHAR(50),
  outputType VARCHAR(50),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_filetype_output_type ON ai_filetype_output (fileType);

CREATE TABLE ai_lovrow_mapping (
  id       SERIAL,
  lovId    INT,
  mapId    INT,
  rowNo    VARCHAR(50),
  owner    VARCHAR(100),
  comments TEXT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_lovrow_mapping_lov ON ai_lovrow_mapping (lovId);

CREATE TABLE ai_parameter (
  id                SERIAL,
  name              VARCHAR(255),
  datatype          VARCHAR(100),
  displayName       VARCHAR(255),
  displayType       VARCHAR(100),
  defaultValue      TEXT,
  defaultValueType  VARCHAR(100),
  helpText          TEXT,
  format            VARCHAR(255),
  isVisible         INT,
  isRequired        INT,
  filterBy          VARCHAR(255),
  filterCondition   TEXT,
  linkedParam       VARCHAR(255),
  dataSetId         INT,
  dataSetColumnName VARCHAR(255),
  userName          VARCHAR(100),
  value_displayText TEXT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_parameter_user ON ai_parameter (userName);

-- ---------------------------------------------------------------------------
-- Requests, schedules, events
-- ---------------------------------------------------------------------------

CREATE TABLE ai_request (
  id                          SERIAL,
  groupId                     INT,
  onSuccessNextJobId          INT,
  onFailNextJobId             INT,
  frequency                   VARCHAR(50),
  status                      VARCHAR(50),
  startDate                   TIMESTAMP,
  endDate                     TIMESTAMP,
  approvalRequired            INT,
  groupApprovalRequired       INT,
  userName                    VARCHAR(100),
  privilegeTemplateId         VARCHAR(255),
  reportStatus                VARCHAR(50),
  priority                    TIMESTAMP,
  created_by                  VARCHAR(100),
  created_on                  TIMESTAMP,
  last_updated_by             VARCHAR(100),
  last_updated_on             TIMESTAMP,
  fileId                      VARCHAR(255),
  output_path                 TEXT,
  output_name                 VARCHAR(255),
  output_format               VARCHAR(255),
  output_id                   INT,
  delivery_path               TEXT,
  email_address               TEXT,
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
  approvalTo_id               TEXT,
  approvalTo_entity           VARCHAR(50),
  groupApprovalTo_id          TEXT,
  groupApprovalTo_entity      VARCHAR(50),
  approvedBy                  VARCHAR(255),
  groupApprovedBy             TEXT,
  approvalNotificationId      INT,
  grpApprovalNotificationId   INT,
  groupName                   VARCHAR(255),
  reportEndUser               VARCHAR(100),
  email_toUsers               TEXT,
  email_toRoles               TEXT,
  requestFor                  VARCHAR(50),
  output_privileges           TEXT,
  output_visibility           VARCHAR(10),
  output_suffix               VARCHAR(255),
  email_templateId            INT,
  recurringId                 INT,
  nextCreated                 INT,
  email_cc                    TEXT,
  email_required_cc           INT,
  email_cc_tousers            TEXT,
  email_cc_toroles            TEXT,
  email_bcc                   TEXT,
  email_required_bcc          INT,
  email_bcc_tousers           TEXT,
  email_bcc_toroles           TEXT,
  exportReport                INT,
  inlineReport                INT,
  nbid                        INT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_request_group ON ai_request (groupId);
CREATE INDEX idx_ai_request_recurring ON ai_request (recurringId);
CREATE INDEX idx_ai_request_user ON ai_request (userName);

CREATE TABLE ai_request_parameter (
  id            SERIAL,
  requestId     INT,
  paramName     VARCHAR(255),
  paramValue    TEXT,
  paramDataType VARCHAR(100),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_request_parameter_req ON ai_request_parameter (requestId);

CREATE TABLE ai_request_task (
  id        SERIAL,
  requestId INT,
  name      VARCHAR(100),
  status    VARCHAR(30),
  comments  TEXT,
  userName  VARCHAR(100),
  trial     INT,
  startTime TIMESTAMP,
  endTime   TIMESTAMP,
  errorLog  TEXT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_request_task_req ON ai_request_task (requestId, name);
CREATE INDEX idx_ai_request_task_user ON ai_request_task (userName);

-- scheduleTime is a time of day: RequestService parses it with "HH:mm:ss" and
-- AiRequestDao.updateRecurringRequest binds it as Types.TIME, which a TIMESTAMP column rejects
-- in strict mode.
CREATE TABLE ai_recurring_request (
  id              SERIAL,
  requestId       INT,
  userName        VARCHAR(100),
  description     VARCHAR(1000),
  schedulePattern VARCHAR(255),
  scheduleTime    TIME,
  startDate       TIMESTAMP,
  endDate         TIMESTAMP,
  status          VARCHAR(30),
  nextRuntime     TIMESTAMP,
  lastRunTime     TIMESTAMP,
  sch_status      VARCHAR(30),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_recurring_request_req ON ai_recurring_request (requestId);
CREATE INDEX idx_ai_recurring_request_user ON ai_recurring_request (userName);

CREATE TABLE ai_report_management (
  id              SERIAL,
  lovId           INT,
  lovMappingId    INT,
  lovRowId        VARCHAR(50),
  name            VARCHAR(255),
  previousRunId   INT,
  previousRunTime TIMESTAMP,
  currentRunId    INT,
  currentRunTime  TIMESTAMP,
  owner           VARCHAR(100),
  comments        TEXT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_report_management_lov ON ai_report_management (lovId, lovMappingId, lovRowId);
CREATE INDEX idx_ai_report_management_run ON ai_report_management (currentRunId);

CREATE TABLE ai_time_scheduler_cron (
  id                SERIAL,
  name              VARCHAR(255),
  interval_time     VARCHAR(50),
  start_time        TIMESTAMP,
  end_time          TIMESTAMP,
  actual_start_time TIMESTAMP,
  actual_end_time   TIMESTAMP,
  cron_expression   VARCHAR(255),
  extra_info        TEXT,
  status            VARCHAR(20),
  type_of_job       VARCHAR(20),
  req_rec_id        INT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_time_scheduler_cron_rec ON ai_time_scheduler_cron (req_rec_id);

CREATE TABLE ai_event (
  id               SERIAL,
  description      VARCHAR(1000),
  type             VARCHAR(50),
  event_number     VARCHAR(100),
  owner            VARCHAR(100),
  email_templateId INT,
  PRIMARY KEY (id),
  CONSTRAINT uk_ai_event_owner_number UNIQUE (owner, event_number)
);

CREATE TABLE ai_event_request (
  id         SERIAL,
  event_id   INT,
  request_id INT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_event_request_event ON ai_event_request (event_id);
CREATE INDEX idx_ai_event_request_req ON ai_event_request (request_id);

CREATE TABLE ai_event_mail (
  id        SERIAL,
  event_id  INT,
  recipient VARCHAR(255),
  entity    VARCHAR(20),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_event_mail_event ON ai_event_mail (event_id);

-- ---------------------------------------------------------------------------
-- Notifications and dynamic messages
-- ---------------------------------------------------------------------------

CREATE TABLE ai_notification (
  id                        SERIAL,
  user_roleName             VARCHAR(255),
  notifiedTo                VARCHAR(10),
  readStatus                INT,
  message                   TEXT,
  notification_type         VARCHAR(30),
  createdOn                 TIMESTAMP,
  acknowledgement           VARCHAR(1000),
  acknowledgedBy            VARCHAR(100),
  acknowledgedOn            TIMESTAMP,
  comments                  TEXT,
  approvalReport_outputType VARCHAR(50),
  approvalReport_outputId   INT,
  sender                    VARCHAR(100),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_notification_recipient ON ai_notification (user_roleName, notifiedTo);
CREATE INDEX idx_ai_notification_created ON ai_notification (createdOn);

CREATE TABLE ai_im_comments (
  id              SERIAL,
  notification_id INT,
  comments        TEXT,
  owner_count     INT,
  user_count      INT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_im_comments_notification ON ai_im_comments (notification_id);

CREATE TABLE ai_dm (
  id             SERIAL,
  type           VARCHAR(50),
  subject        VARCHAR(500),
  description    TEXT,
  owner          VARCHAR(100),
  visibility     VARCHAR(20),
  active         VARCHAR(10),
  start_date     TIMESTAMP,
  end_date       TIMESTAMP,
  created_on     TIMESTAMP,
  lastupdated_on TIMESTAMP,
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
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_dm_owner ON ai_dm (owner);

CREATE TABLE ai_dm_privilege (
  id             SERIAL,
  dm_id          INT,
  privilegeType  VARCHAR(10),
  user_roleName  VARCHAR(100),
  isAcknowledged VARCHAR(1),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_dm_privilege_dm ON ai_dm_privilege (dm_id);

CREATE TABLE ai_dm_detail (
  id                 SERIAL,
  dm_id              INT,
  acknowledging_user VARCHAR(100),
  comments           TEXT,
  owner              VARCHAR(100),
  optionselected     VARCHAR(255),
  datetime           TIMESTAMP,
  owner_count        INT,
  user_count         INT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_dm_detail_dm_user ON ai_dm_detail (dm_id, acknowledging_user);

CREATE TABLE ai_dm_applicable_area (
  id                    SERIAL,
  dm_id                 INT,
  applicableTo_area     VARCHAR(20),
  applicableTo_area_val VARCHAR(255),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_dm_applicable_area_dm ON ai_dm_applicable_area (dm_id);

-- ---------------------------------------------------------------------------
-- Quick run, quick links, annotations, widget privileges, alerts, embeds
-- ---------------------------------------------------------------------------

CREATE TABLE ai_quickrun (
  id       SERIAL,
  name     VARCHAR(255),
  reportId INT,
  userName VARCHAR(100),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_quickrun_user ON ai_quickrun (userName, reportId);

CREATE TABLE ai_quickrun_parameter (
  id            SERIAL,
  quickRunId    INT,
  paramName     VARCHAR(255),
  paramValue    TEXT,
  paramDataType VARCHAR(100),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_quickrun_parameter_qr ON ai_quickrun_parameter (quickRunId);

CREATE TABLE ai_quicklink (
  id          SERIAL,
  name        VARCHAR(255),
  link        VARCHAR(1000),
  path        VARCHAR(1000),
  shortcutKey VARCHAR(50),
  owner       VARCHAR(100),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_quicklink_owner ON ai_quicklink (owner, shortcutKey);

CREATE TABLE ai_annotation (
  id               SERIAL,
  annotationKey    VARCHAR(255),
  description      TEXT,
  shortDescription VARCHAR(1000),
  startDate        TIMESTAMP,
  endDate          TIMESTAMP,
  groupName        VARCHAR(255),
  owner            VARCHAR(100),
  visibilityType   VARCHAR(3),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_annotation_owner ON ai_annotation (owner);

CREATE TABLE ai_anot_privilege (
  id              SERIAL,
  dashboard_id    VARCHAR(100),
  widget_id       VARCHAR(100),
  user_role_name  VARCHAR(100),
  privilege_type  VARCHAR(10),
  owner           VARCHAR(100),
  privilege_value VARCHAR(50),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_anot_privilege_widget ON ai_anot_privilege (dashboard_id, widget_id);

CREATE TABLE ai_alertSuccess (
  id            SERIAL,
  alertId       INT,
  status        VARCHAR(20),
  dateExecuted  TIMESTAMP,
  owner         VARCHAR(100),
  actualValue   VARCHAR(255),
  conditionName VARCHAR(255),
  valOne        VARCHAR(255),
  valTwo        VARCHAR(255),
  mailedTo      TEXT,
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_alertSuccess_alert ON ai_alertSuccess (alertId);
CREATE INDEX idx_ai_alertSuccess_owner ON ai_alertSuccess (owner);

CREATE TABLE ai_embed (
  id         SERIAL,
  keyinfo    VARCHAR(1000),
  fileid     INT,
  filename   VARCHAR(255),
  section    VARCHAR(100),
  owner      VARCHAR(100),
  validity   TIMESTAMP,
  bypass     VARCHAR(10),
  token      VARCHAR(1000),
  department VARCHAR(50),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_embed_keyinfo ON ai_embed (keyinfo);
CREATE INDEX idx_ai_embed_department ON ai_embed (department);

-- ---------------------------------------------------------------------------
-- Data sources and external databases
-- ---------------------------------------------------------------------------

CREATE TABLE ai_datasource (
  id                   SERIAL,
  protocol             VARCHAR(20),
  type_database        VARCHAR(50),
  name                 VARCHAR(100),
  jndi                 INT,
  driver_class_name    VARCHAR(255),
  url                  VARCHAR(1000),
  username             VARCHAR(255),
  password             VARCHAR(1000),
  g_credential         TEXT,
  g_key_type           VARCHAR(10),
  g_project_id         VARCHAR(255),
  g_filename           VARCHAR(255),
  g_service_account_id VARCHAR(255),
  olapDriver           VARCHAR(255),
  olapConnStr          VARCHAR(1000),
  waitTime             BIGINT,
  department           VARCHAR(50),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_datasource_name ON ai_datasource (name);
CREATE INDEX idx_ai_datasource_department ON ai_datasource (department);

-- The datasource protocols (ai_datasource.protocol), read into DatasourceTypeBean.
CREATE TABLE ai_datasource_type (
  id   SERIAL,
  name VARCHAR(100),
  PRIMARY KEY (id)
);

CREATE TABLE ai_external_db (
  dbKey  VARCHAR(100) NOT NULL,
  dbName VARCHAR(255),
  PRIMARY KEY (dbKey)
);

CREATE TABLE ai_extdb_priv (
  id            SERIAL,
  dbKey         VARCHAR(100),
  privilegeType VARCHAR(10),
  user_roleName VARCHAR(100),
  PRIMARY KEY (id)
);
CREATE INDEX idx_ai_extdb_priv_key ON ai_extdb_priv (dbKey);
CREATE INDEX idx_ai_extdb_priv_user ON ai_extdb_priv (user_roleName);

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

