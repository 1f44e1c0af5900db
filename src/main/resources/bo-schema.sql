-- Definition store of the business-object module (MariaDB), applied at start by Boot's SQL init.

CREATE TABLE IF NOT EXISTS IBPS_BO_DEF (
	ID_ varchar(64) NOT NULL,
	CODE_ varchar(128) NOT NULL,
	NAME_ varchar(256),
	DESC_ varchar(1024),
	BO_TYPE_ varchar(32),
	DS_ALIAS_ varchar(128),
	DS_NAME_ varchar(256),
	VERSION_ int,
	IS_MAIN_ char(1),
	STATE_ varchar(32),
	STATUS_ varchar(32),
	IS_CREATE_TABLE_ char(1),
	TYPE_ID_ varchar(64),
	OPTIONS_ text,
	DATA_FORMAT_ varchar(32),
	PK_ varchar(128),
	CREATE_BY_ varchar(64),
	CREATE_TIME_ datetime,
	UPDATE_BY_ varchar(64),
	UPDATE_TIME_ datetime,
	PRIMARY KEY (ID_),
	KEY IDX_BO_DEF_CODE (CODE_)
);

CREATE TABLE IF NOT EXISTS IBPS_BO_ATTR (
	ID_ varchar(64) NOT NULL,
	DEF_ID_ varchar(64) NOT NULL,
	CODE_ varchar(128) NOT NULL,
	NAME_ varchar(256),
	DESC_ varchar(1024),
	FIELD_NAME_ varchar(128),
	TYPE_ varchar(32),
	DATA_TYPE_ varchar(32),
	FORMAT_ varchar(128),
	ATTR_LENGTH_ int,
	PRECISION_ int,
	DEF_VALUE_ varchar(512),
	IS_NULL_ char(1),
	IS_INDEX_ char(1),
	SN_ int,
	PRIMARY KEY (ID_),
	KEY IDX_BO_ATTR_DEF (DEF_ID_)
);

CREATE TABLE IF NOT EXISTS IBPS_BO_ATTR_COLUMN (
	ID_ varchar(64) NOT NULL,
	DEF_ID_ varchar(64) NOT NULL,
	ATTR_CODE_ varchar(128),
	FIELD_NAME_ varchar(128),
	PRIMARY KEY (ID_),
	KEY IDX_BO_ATTR_COLUMN_DEF (DEF_ID_)
);

CREATE TABLE IF NOT EXISTS IBPS_BO_DEF_REL (
	ID_ varchar(64) NOT NULL,
	PARENT_ID_ varchar(64),
	SUB_ID_ varchar(64),
	FK_ varchar(128),
	FROM_ATTR_ varchar(128),
	RELATION_ varchar(32),
	PATH_ varchar(1024),
	PRIMARY KEY (ID_),
	KEY IDX_BO_DEF_REL_PARENT (PARENT_ID_),
	KEY IDX_BO_DEF_REL_SUB (SUB_ID_)
);

CREATE TABLE IF NOT EXISTS IBPS_BO_TABLE (
	ID_ varchar(64) NOT NULL,
	NAME_ varchar(128) NOT NULL,
	COMMENT_ varchar(256),
	DEF_CODE_ varchar(128) NOT NULL,
	DEF_VERSION_ int,
	DS_ALIAS_ varchar(128),
	IS_EXTERNAL_ char(1),
	CREATE_TIME_ datetime,
	UPDATE_TIME_ datetime,
	PRIMARY KEY (ID_),
	UNIQUE KEY UK_BO_TABLE_CODE (DEF_CODE_)
);

CREATE TABLE IF NOT EXISTS IBPS_BO_INSTANCE (
	ID_ varchar(64) NOT NULL,
	DEF_ID_ varchar(64),
	DATA_ longtext,
	CREATE_BY_ varchar(64),
	CREATE_TIME_ datetime,
	UPDATE_BY_ varchar(64),
	UPDATE_TIME_ datetime,
	PRIMARY KEY (ID_)
);
