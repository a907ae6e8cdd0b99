-- Tables of the server's product database. The script runs once, when the database is
-- created (embedded Derby through ij; it also runs as is with psql on PostgreSQL).

-- Name/value properties: the schema version (equal to db.schema of product_info.properties),
-- gather markers and purge times. Every pooled connection's staleness check reads this table.
CREATE TABLE properties (name VARCHAR(128) NOT NULL PRIMARY KEY, value VARCHAR(1024));
INSERT INTO properties VALUES ('db.schema', '7.2.0');

-- Gather intervals: one row per gather (rollupType g) and per rolled up bucket (h, d, w, m, q, y).
CREATE TABLE act_gather (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL);
CREATE INDEX act_gather_ix ON act_gather (vector_id, rollupType, itsIntervalStart);

-- Statistics per vector and interval, columns in the order of sql.StatisticRecord. Suffix g holds
-- the gathers, h the hours, o the longer buckets (by rollupType), f the flow map gathers. pk is not
-- unique: the week and month rollups both copy the day rows' pk.
CREATE TABLE act_lgoc_stats_g (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_lgoc_stats_g_ix ON act_lgoc_stats_g (vector_id, itsIntervalStart);
CREATE TABLE act_lgoc_stats_h (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_lgoc_stats_h_ix ON act_lgoc_stats_h (vector_id, itsIntervalStart);
CREATE TABLE act_lgoc_stats_o (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_lgoc_stats_o_ix ON act_lgoc_stats_o (vector_id, itsIntervalStart);
CREATE TABLE act_lgoc_stats_f (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_lgoc_stats_f_ix ON act_lgoc_stats_f (vector_id, itsIntervalStart);
CREATE TABLE act_subn_stats_g (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_subn_stats_g_ix ON act_subn_stats_g (vector_id, itsIntervalStart);
CREATE TABLE act_subn_stats_h (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_subn_stats_h_ix ON act_subn_stats_h (vector_id, itsIntervalStart);
CREATE TABLE act_subn_stats_o (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_subn_stats_o_ix ON act_subn_stats_o (vector_id, itsIntervalStart);
CREATE TABLE act_subn_stats_f (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_subn_stats_f_ix ON act_subn_stats_f (vector_id, itsIntervalStart);
CREATE TABLE act_dmsd_stats_g (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_dmsd_stats_g_ix ON act_dmsd_stats_g (vector_id, itsIntervalStart);
CREATE TABLE act_dmsd_stats_h (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_dmsd_stats_h_ix ON act_dmsd_stats_h (vector_id, itsIntervalStart);
CREATE TABLE act_dmsd_stats_o (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_dmsd_stats_o_ix ON act_dmsd_stats_o (vector_id, itsIntervalStart);
CREATE TABLE act_dmsd_stats_f (
  pk VARCHAR(24) NOT NULL, vector_id VARCHAR(24) NOT NULL, rollupType CHAR(1) NOT NULL,
  itsTotalCalls BIGINT, itsTotalFaults BIGINT, itsTotalSecurityFaults BIGINT,
  itsIntervalStart TIMESTAMP NOT NULL, itsIntervalEnd TIMESTAMP NOT NULL,
  itsAlarmCount BIGINT, itsWarningCount BIGINT, itsSLAIncidentCount BIGINT,
  CoTimeSum BIGINT, CoTimeSumSquare DOUBLE PRECISION, CoTimeMin BIGINT, CoTimeMax BIGINT,
  RelTimeSum BIGINT, RelTimeSumSquare DOUBLE PRECISION, RelTimeMin BIGINT, RelTimeMax BIGINT,
  RespTimeSum BIGINT, RespTimeSumSquare DOUBLE PRECISION, RespTimeMin BIGINT, RespTimeMax BIGINT,
  TotByteSum BIGINT, TotByteSumSquare DOUBLE PRECISION, TotByteMin BIGINT, TotByteMax BIGINT,
  TotRecSum BIGINT, TotRecSumSquare DOUBLE PRECISION, TotRecMin BIGINT, TotRecMax BIGINT,
  ValueSum BIGINT, ValueSumSquare DOUBLE PRECISION, ValueMin BIGINT, ValueMax BIGINT);
CREATE INDEX act_dmsd_stats_f_ix ON act_dmsd_stats_f (vector_id, itsIntervalStart);
