-- Schema of the relational database that JDBCDatabase uses. The default dbUrl runs this script
-- at each connection, so the tables are made on the first start and kept after.
CREATE TABLE IF NOT EXISTS url (
  id BIGINT,
  url VARCHAR(255),
  ipaddress VARCHAR(255),
  client VARCHAR(100),
  actiononfailure INT,
  maxretry INT,
  retrydelay INT,
  clientemail VARCHAR(255),
  contentaction INT,
  contentregexp VARCHAR(255),
  urluser VARCHAR(100),
  urlpwd VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS remoteagent (
  name VARCHAR(100),
  url VARCHAR(255),
  port INT
);
CREATE TABLE IF NOT EXISTS kobby (
  name VARCHAR(100),
  email VARCHAR(255),
  hostmailaddress VARCHAR(255),
  availability INT
);
CREATE TABLE IF NOT EXISTS client (
  clientid VARCHAR(100),
  username VARCHAR(100),
  password VARCHAR(100),
  title VARCHAR(20),
  forename VARCHAR(100),
  surname VARCHAR(100),
  emailaddress VARCHAR(255),
  pageremail VARCHAR(255),
  memo VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS event (
  timestamp_gmt TIMESTAMP,
  agent VARCHAR(100),
  url VARCHAR(255),
  eventtype VARCHAR(20),
  timestamp TIMESTAMP,
  message VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS perf (
  timestamp_gmt TIMESTAMP,
  type VARCHAR(20),
  branch VARCHAR(20),
  name VARCHAR(100),
  client VARCHAR(100),
  url VARCHAR(255),
  perf REAL
);
