-- Oracle schema of the CAS security providers: the tables, view and sequences their SQL uses,
-- and the rows the code needs (the default validator, the CAS application, the audit templates).

CREATE SEQUENCE CAS_SEC_USER_MT_SEQ;
CREATE SEQUENCE CAS_USER_PROFILE_MT_SEQ;
CREATE SEQUENCE CAS_SEC_GROUP_MT_SEQ;
CREATE SEQUENCE CAS_SEC_USER_GROUP_ML_SEQ;
CREATE SEQUENCE CAS_SEC_GROUP_HIERARCHY_ML_SEQ;
CREATE SEQUENCE CAS_SEC_PERMISSION_MT_SEQ;
-- application 1 is the CAS application itself, seeded below
CREATE SEQUENCE CAS_SEC_APPLICATION_MT_SEQ START WITH 2;
CREATE SEQUENCE CAS_SEC_AUDIT_LOG_MT_SEQ;

CREATE TABLE CAS_SEC_USER_MT (
  user_id            NUMBER(10) PRIMARY KEY,
  user_name          VARCHAR2(100) NOT NULL UNIQUE,
  password           VARCHAR2(255),
  security_question  VARCHAR2(255),
  security_answer    VARCHAR2(255),
  description        VARCHAR2(255),
  create_user        VARCHAR2(100),
  create_date        DATE DEFAULT SYSDATE,
  last_update_user   VARCHAR2(100),
  last_update_date   DATE
);

CREATE TABLE CAS_USER_PROFILE_MT (
  user_profile_id                NUMBER(10) PRIMARY KEY,
  user_name                      VARCHAR2(100) NOT NULL UNIQUE,
  last_name                      VARCHAR2(100),
  first_name                     VARCHAR2(100),
  middle_name                    VARCHAR2(100),
  title                          VARCHAR2(100),
  email_address                  VARCHAR2(255),
  is_active                      CHAR(1) DEFAULT 'Y' NOT NULL,
  create_user                    VARCHAR2(100),
  create_date                    DATE DEFAULT SYSDATE,
  last_update_user               VARCHAR2(100),
  last_update_date               DATE,
  sec_user_id                    NUMBER(10) NOT NULL UNIQUE REFERENCES CAS_SEC_USER_MT (user_id),
  user_type_code                 VARCHAR2(30),
  is_account_locked              CHAR(1) DEFAULT 'N',
  location_code                  VARCHAR2(30),
  company_name                   VARCHAR2(255),
  user_profile_state_code        VARCHAR2(30),
  user_profile_state_code_upd_dt DATE
);

-- A user without a profile row is active.
CREATE VIEW CAS_SEC_USER_PROFILE_MV AS
SELECT u.user_id, u.user_name, u.password, u.security_question, u.security_answer,
       NVL(p.is_active, 'Y') is_active, u.description, u.create_date, u.create_user,
       p.user_profile_id, p.last_name, p.first_name, p.middle_name, p.title, p.email_address,
       p.company_name, p.user_profile_state_code, p.user_profile_state_code_upd_dt,
       p.user_type_code, p.is_account_locked, p.location_code
  FROM CAS_SEC_USER_MT u LEFT OUTER JOIN CAS_USER_PROFILE_MT p ON p.sec_user_id = u.user_id;

CREATE TABLE CAS_SEC_APPLICATION_MT (
  application_id    NUMBER(10) DEFAULT CAS_SEC_APPLICATION_MT_SEQ.NEXTVAL PRIMARY KEY,
  application_name  VARCHAR2(100) NOT NULL UNIQUE,
  description       VARCHAR2(255),
  create_user       VARCHAR2(100),
  create_date       DATE DEFAULT SYSDATE
);

CREATE TABLE CAS_SEC_GROUP_MT (
  group_id          NUMBER(10) PRIMARY KEY,
  group_name        VARCHAR2(100) NOT NULL UNIQUE,
  description       VARCHAR2(255),
  create_user       VARCHAR2(100),
  create_date       DATE DEFAULT SYSDATE,
  last_update_user  VARCHAR2(100),
  last_update_date  DATE,
  application_id    NUMBER(10) REFERENCES CAS_SEC_APPLICATION_MT (application_id),
  permission_mask   VARCHAR2(4000)
);

CREATE TABLE CAS_SEC_USER_GROUP_ML (
  user_group_id  NUMBER(10) PRIMARY KEY,
  group_id       NUMBER(10) NOT NULL REFERENCES CAS_SEC_GROUP_MT (group_id),
  user_id        NUMBER(10) NOT NULL REFERENCES CAS_SEC_USER_MT (user_id),
  create_user    VARCHAR2(100),
  create_date    DATE DEFAULT SYSDATE,
  is_active      CHAR(1) DEFAULT 'Y' NOT NULL
);

-- No code deletes hierarchy rows: they go with their groups.
CREATE TABLE CAS_SEC_GROUP_HIERARCHY_ML (
  group_hierarchy_id  NUMBER(10) PRIMARY KEY,
  parent_group_id     NUMBER(10) NOT NULL REFERENCES CAS_SEC_GROUP_MT (group_id) ON DELETE CASCADE,
  child_group_id      NUMBER(10) NOT NULL REFERENCES CAS_SEC_GROUP_MT (group_id) ON DELETE CASCADE,
  create_user         VARCHAR2(100),
  create_date         DATE DEFAULT SYSDATE
);

-- Positions are 0..n-1 per application; a delete shifts the later ones down before it runs, so
-- they are not unique.
CREATE TABLE CAS_SEC_PERMISSION_MT (
  permission_id    NUMBER(10) PRIMARY KEY,
  application_id   NUMBER(10) NOT NULL REFERENCES CAS_SEC_APPLICATION_MT (application_id) ON DELETE CASCADE,
  permission_name  VARCHAR2(100) NOT NULL,
  mask_position    NUMBER(5) NOT NULL,
  create_user      VARCHAR2(100)
);

CREATE TABLE CAS_SEC_USER_PROPERTY_MT (
  user_id         NUMBER(10) NOT NULL REFERENCES CAS_SEC_USER_MT (user_id) ON DELETE CASCADE,
  property_name   VARCHAR2(100) NOT NULL,
  property_value  VARCHAR2(4000),
  create_date     DATE DEFAULT SYSDATE,
  PRIMARY KEY (user_id, property_name)
);

CREATE TABLE CAS_VALIDATOR_MZ (
  validator_id                    NUMBER(10) PRIMARY KEY,
  validator_name                  VARCHAR2(100) NOT NULL UNIQUE,
  max_age                         NUMBER(5) NOT NULL,
  min_age                         NUMBER(5) NOT NULL,
  inactivity_age                  NUMBER(5) NOT NULL,
  password_count                  NUMBER(5) NOT NULL,
  min_old_pass_age                NUMBER(5) NOT NULL,
  password_class                  VARCHAR2(255) NOT NULL,
  max_unsuccessful_login_attempt  NUMBER(5) NOT NULL CHECK (max_unsuccessful_login_attempt > 0),
  priority                        NUMBER(5) NOT NULL,
  password_min_length             NUMBER(5) NOT NULL,
  password_max_length             NUMBER(5) NOT NULL,
  password_valid_characters       VARCHAR2(255)
);

CREATE TABLE CAS_SEC_GROUP_VALIDATOR_ML (
  group_id          NUMBER(10) NOT NULL UNIQUE REFERENCES CAS_SEC_GROUP_MT (group_id),
  validator_id      NUMBER(10) NOT NULL REFERENCES CAS_VALIDATOR_MZ (validator_id),
  create_user       VARCHAR2(100),
  create_date       DATE DEFAULT SYSDATE,
  last_update_user  VARCHAR2(100),
  last_update_date  DATE
);

CREATE TABLE CAS_VALIDATOR_HISTORY_MT (
  user_name    VARCHAR2(100) NOT NULL,
  password     VARCHAR2(255) NOT NULL,
  create_date  DATE DEFAULT SYSDATE NOT NULL,
  is_active    CHAR(1) DEFAULT 'Y' NOT NULL
);
CREATE INDEX CAS_VALIDATOR_HISTORY_MT_IX ON CAS_VALIDATOR_HISTORY_MT (user_name, create_date);

CREATE TABLE CAS_VALIDATOR_ACCESS_MT (
  user_name                      VARCHAR2(100) PRIMARY KEY,
  first_access_date              DATE DEFAULT SYSDATE,
  last_access_date               DATE DEFAULT SYSDATE,
  last_unsuccessful_login_count  NUMBER(5) DEFAULT 0 NOT NULL
);

CREATE TABLE CAS_VALIDATOR_AUTH_MZ (
  authenticator_id  NUMBER(10) PRIMARY KEY,
  validator_id      NUMBER(10) NOT NULL REFERENCES CAS_VALIDATOR_MZ (validator_id),
  type              VARCHAR2(30),
  datasource        VARCHAR2(100),
  user_table        VARCHAR2(128),
  user_column       VARCHAR2(128),
  date_column       VARCHAR2(128),
  external_table    CHAR(1),
  password_class    VARCHAR2(255)
);

CREATE TABLE CAS_SEC_AUDIT_LOG_MT (
  log_id       NUMBER(12) DEFAULT CAS_SEC_AUDIT_LOG_MT_SEQ.NEXTVAL PRIMARY KEY,
  log_type     VARCHAR2(100) NOT NULL,
  user_name    VARCHAR2(100),
  create_date  DATE DEFAULT SYSDATE,
  log_details  VARCHAR2(4000)
);

CREATE TABLE CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (
  log_type      VARCHAR2(100) PRIMARY KEY,
  log_template  VARCHAR2(4000)
);

-- validator_id = ValidatorVO.DEFAULT_VALIDATOR_ID
INSERT INTO CAS_VALIDATOR_MZ (validator_id, validator_name, max_age, min_age, inactivity_age,
  password_count, min_old_pass_age, password_class, max_unsuccessful_login_attempt, priority,
  password_min_length, password_max_length, password_valid_characters)
VALUES (1, 'DEFAULT', 90, 0, 90, 3, 0,
  'com.fentaro.security.providers.authentication.validator.DefaultValidator', 3, 100, 6, 20,
  'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!#$%&*+-.=?@_');

INSERT INTO CAS_SEC_APPLICATION_MT (application_id, application_name, description, create_user)
VALUES (1, 'CAS', 'CAS security administration', 'SYSTEM');

INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('USER_CREATED', 'User {0} created');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('USER_DELETED', 'User {0} deleted');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('USER_ACTIVATED', 'User {0} activated');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('USER_DEACTIVATED', 'User {0} deactivated');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('USER_DETAILS_UPDATED', 'User {0}: e-mail changed from {1} to {2}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('SEC_QUESTION_CHANGED', 'Security question changed for user {0}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('SEC_ANSWER_CHANGED', 'Security answer changed for user {0}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('PASSWORD_CHANGED', 'Password changed for user {0}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('PASSWORD_RESET', 'Password reset for user {0}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('ACCOUNT_LOCKED', 'User account {0} locked');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('ACCOUNT_UNLOCKED', 'User account {0} unlocked');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('LOGIN_FAILED', 'Login failed for user {0}: {1}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('GROUP_CREATED', 'Group {0} created');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('GROUP_DELETED', 'Group {0} deleted');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('GROUP_UPDATED', 'Group {0}: description changed from {1} to {2}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('APPLICATION_CREATED', 'Application {0} created');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('APPLICATION_DELETED', 'Application {0} deleted');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('APPLICATION_UPDATED', 'Application {0}: description changed from {1} to {2}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('ADMINISTRATIVE_GROUPS_UPDATED', 'Group {0} membership changed; added to: {1}; removed from: {2}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('ADMINISTRATIVE_GROUPS_ADDED', 'Group {0} added to group(s) {1}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('ADMINISTRATIVE_GROUPS_REMOVED', 'Group {0} removed from group(s) {1}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('USER_GROUP_ACCESS_UPDATED', 'User {0} group access changed; added: {1}; removed: {2}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('USER_GROUP_ACCESS_ADDED', 'User {0} added to group(s) {1}');
INSERT INTO CAS_SEC_AUDIT_LOG_TEMPLATE_MZ (log_type, log_template) VALUES ('USER_GROUP_ACCESS_REMOVED', 'User {0} removed from group(s) {1}');
